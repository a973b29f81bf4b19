package com.prinenia.app.ui

import kotlin.jvm.internal.Lambda

/** Default content type for lazy list items: always none. */
object ItemsDefaultContentType : Lambda<Void?>(1), Function1<Any?, Void?> {
    /**
     * Returning null gives every item the same, unspecified content type.
     */
    override fun invoke(it: Any?): Void? = null
}
