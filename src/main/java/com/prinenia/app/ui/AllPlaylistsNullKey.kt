/*
 * Key function that ignores its item and always returns null.
 */
package com.prinenia.app.ui

object AllPlaylistsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
