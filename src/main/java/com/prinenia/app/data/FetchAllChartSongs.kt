/*
 * Fetches the first 12 charts concurrently in the receiver scope and joins the results in chart
 * order; failing charts add nothing.
 */
package com.prinenia.app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

suspend fun CoroutineScope.fetchAllChartSongs(charts: List<MusicChart>, perChart: Int) = charts.take(12).map { chart ->
    async { fetchChartSongsSafely(chart, perChart) }
}.awaitAll().flatten()
