/*
 * Renders the artists block of a search list as a lazy-list item: a 24 dp gap, then
 * DirectArtistsSection, with both callbacks passed through unchanged.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MusicSearchArtistsItem(
    private val onOpenArtists: () -> Unit,
    private val onPickArtist: (String) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
                // The spacer comes before the section, so the gap separates it from the list item
                // above.
                Spacer(modifier = Modifier.height(24.dp))
                DirectArtistsSection(
                    onOpenArtists = onOpenArtists,
                    onPickArtist = onPickArtist,
                )
    }
}
