/*
 * Wraps one search suggestion as a no-argument click handler. Invoking it runs
 * musicSearchScreenSearch with the captured screen state and the pair's first component as the
 * query.
 */
package com.prinenia.app.ui

import androidx.compose.runtime.MutableState

import com.prinenia.app.data.MusicPlatform
import com.prinenia.app.data.MusicSong
import com.prinenia.app.data.MusicUserPlaylist

import kotlinx.coroutines.CoroutineScope

internal class MusicSearchItemClick(
    private val item: Pair<String, String>,
    private val scope: CoroutineScope,
    private val query: MutableState<String>,
    private val searched: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val platform: MusicPlatform,
    private val results: MutableState<List<MusicSong>>,
    private val playlistResults: MutableState<List<MusicUserPlaylist>>,
) : () -> Unit {
    override fun invoke() {
        // Only item.first reaches the search. A pair such as ("jazz", "x") searches for "jazz",
        // and the second component plays no part in this call.
        musicSearchScreenSearch(
            scope = scope,
            query = query,
            searched = searched,
            loading = loading,
            message = message,
            platform = platform,
            results = results,
            playlistResults = playlistResults,
            searchQuery = item.first,
        )
    }
}
