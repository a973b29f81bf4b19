/*
 * Runs the repository's playlist creation with the typed name, then closes the create dialog state
 * and shows the returned message as a short toast.
 */
package com.prinenia.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.prinenia.app.data.MusicPlatform
import com.prinenia.app.data.MusicRepo

suspend fun createPlaylistFromHome(
   platform: MusicPlatform,
   context: Context,
   newPlaylistName: MutableState<String>,
   creatingPlaylist: MutableState<Boolean>,
   showCreatePlaylist: MutableState<Boolean>
 ) {
  val message = MusicRepo.createPlaylist(platform, newPlaylistName.value)
  // This function only clears the flag after the repository returns; setting it to true is left to
  // the caller.
  creatingPlaylist.value = false
  showCreatePlaylist.value = false
  Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
