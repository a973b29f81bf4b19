/*
 * Lazy-list item content that adds a 20dp gap above the artists section and passes both callbacks
 * through unchanged, so it fits wherever an item lambda taking LazyItemScope is expected.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DirectArtistsItem(
    private val onOpenArtists: () -> Unit,
    private val onPickArtist: (String) -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Spacer(Modifier.height(20.dp))
        DirectArtistsSection(onOpenArtists = onOpenArtists, onPickArtist = onPickArtist)
    }
}
