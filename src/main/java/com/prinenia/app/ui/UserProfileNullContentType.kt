/*
 * Content-type function that ignores its song and always returns null.
 */
package com.prinenia.app.ui

import com.prinenia.app.data.MusicSong

internal object UserProfileNullContentType : (MusicSong) -> Any? {
    override fun invoke(item: MusicSong) = null
}
