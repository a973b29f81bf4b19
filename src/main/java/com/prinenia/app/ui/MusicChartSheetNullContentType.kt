/*
 * Gives every song a null content type, whatever the song.
 */
package com.prinenia.app.ui

import com.prinenia.app.data.MusicSong

internal object MusicChartSheetNullContentType : (MusicSong) -> Unit? {

  override fun invoke(value: MusicSong): Unit? = null

}
