/*
 * Turns a key function for charts into a key lookup by index over the given charts.
 */
package com.prinenia.app.ui

import com.prinenia.app.data.MusicChart

internal class MusicChartsScreenKey(

  private val key: (MusicChart) -> Any,

  private val items: List<MusicChart>

) : (Int) -> Any {

  override fun invoke(index: Int): Any = key(items[index])

}
