/*
 * Fills top songs for all charts concurrently, one async job each; awaitAll returns them in input
 * order.
 */
package com.prinenia.app.data

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun fillChartTopSongsAll(list: List<MusicChart>, count: Int): List<MusicChart> =
    coroutineScope {
        list.mapIndexed { index, chart ->
            async { fillChartTopSongsItem(index, count, chart) }
        }.awaitAll()
    }
