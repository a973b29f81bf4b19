/*
 * Turns a key function for songs into a key lookup by index over the given songs.
 */
package com.prinenia.app.ui

import com.prinenia.app.data.MusicSong

internal class MusicChartSheetKey(

  private val key: (MusicSong) -> Any,

  private val items: List<MusicSong>

) : (Int) -> Any {

  override fun invoke(index: Int): Any = key(items[index])

}
