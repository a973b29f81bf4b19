package com.prinenia.app.ui

/** Default content type for lazy list items: always none. */
object ItemsDefaultContentType : (Any?) -> Void? {
    /**
     * Returning null gives every item the same, unspecified content type.
     */
    override fun invoke(it: Any?): Void? = null
}
