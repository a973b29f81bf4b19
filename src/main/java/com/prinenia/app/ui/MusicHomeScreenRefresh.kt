/*
 * Marks the home screen as refreshing, clears any old message, reloads discover, recommended and
 * chart lists for the platform through refreshContent, then ends the refreshing state.
 */
package com.prinenia.app.ui

import androidx.compose.runtime.MutableState
import com.prinenia.app.data.MusicChart
import com.prinenia.app.data.MusicPlatform
import com.prinenia.app.data.MusicSong
import com.prinenia.app.data.MusicUserPlaylist

suspend fun refreshMusicHome(
   refreshing: MutableState<Boolean>,
   message: MutableState<String>,
   platform: MusicPlatform,
   discover: MutableState<List<MusicSong>>,
   recommended: MutableState<List<MusicUserPlaylist>>,
   charts: MutableState<List<MusicChart>>
 ) {
  refreshing.value = true
  // Clearing first means any message left afterwards came from this refresh, since refreshContent
  // is also given the message state.
  message.value = ""
  refreshContent(platform, discover, message, recommended, charts)
  refreshing.value = false
}
