/*
 * A single shared function object that returns null for any argument.
 */
package com.prinenia.app.ui

internal object SongsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
