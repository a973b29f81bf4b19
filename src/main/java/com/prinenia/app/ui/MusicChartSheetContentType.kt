/*
 * Adapts a content-type function for songs into a lookup by index into a fixed song list.
 */
package com.prinenia.app.ui

import com.prinenia.app.data.MusicSong

internal class MusicChartSheetContentType(

  private val contentType: (MusicSong) -> Any?,

  private val items: List<MusicSong>

) : (Int) -> Any? {

  override fun invoke(index: Int): Any? = contentType(items[index])

}
