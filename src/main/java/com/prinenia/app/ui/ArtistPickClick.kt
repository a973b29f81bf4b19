/*
 * Wraps one artist seed as a no-argument click handler that passes the artist's name on.
 */
package com.prinenia.app.ui

internal class ArtistPickClick(
    private val onPickArtist: (String) -> Unit,
    private val artist: ArtistSeed,
) : () -> Unit {
    override fun invoke() {
        onPickArtist(artist.name)
    }
}
