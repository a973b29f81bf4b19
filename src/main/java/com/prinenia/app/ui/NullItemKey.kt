/*
 * A key function that returns null for every item, whatever the item is.
 */
package com.prinenia.app.ui

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
