package com.prinenia.app.ui

/** Default content type for lazy list items: always none. */
object ItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returning null gives every item the same, unspecified content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
