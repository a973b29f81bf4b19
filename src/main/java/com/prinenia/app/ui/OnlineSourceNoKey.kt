/*
 * Item-to-key function that returns null for every item it is given.
 */
package com.prinenia.app.ui

object OnlineSourceNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
