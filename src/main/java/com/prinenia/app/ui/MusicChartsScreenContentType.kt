/*
 * Adapts a content-type function for charts into a lookup by index into a fixed chart list.
 */
package com.prinenia.app.ui

import com.prinenia.app.data.MusicChart

internal class MusicChartsScreenContentType(

  private val contentType: (MusicChart) -> Any?,

  private val items: List<MusicChart>

) : (Int) -> Any? {

  override fun invoke(index: Int): Any? = contentType(items[index])

}
