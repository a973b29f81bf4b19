/*
 * Key function that returns null for every item it receives.
 */
package com.prinenia.app.ui

internal object MusicSearchItemsNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
