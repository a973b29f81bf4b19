/*
 * Content-type function that returns null for every playlist, so no playlist gets its own type.
 */
package com.prinenia.app.ui

import com.prinenia.app.data.MusicUserPlaylist

object MusicHomeDiscoverDefaultContentType : (MusicUserPlaylist) -> Nothing? {
    override fun invoke(playlist: MusicUserPlaylist): Nothing? = null
}
