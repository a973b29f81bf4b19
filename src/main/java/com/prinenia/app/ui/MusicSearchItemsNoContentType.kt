/*
 * Content-type function that returns null for every item it receives.
 */
package com.prinenia.app.ui

internal object MusicSearchItemsNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
