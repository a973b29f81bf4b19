/*
 * A single shared function object that returns null for any argument.
 */
package com.prinenia.app.ui

internal object ListNullKey : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
