/*
 * Gives every chart a null content type, whatever the chart.
 */
package com.prinenia.app.ui

import com.prinenia.app.data.MusicChart

internal object MusicChartsScreenNullContentType : (MusicChart) -> Unit? {

  override fun invoke(value: MusicChart): Unit? = null

}
