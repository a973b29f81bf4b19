package com.prinenia.app.ui

import kotlin.jvm.functions.Function1

/**
 * Gives every item a null content type, so all rows count as one type when the list reuses item
 * slots.
 */
internal object MusicSearchItemsNoContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Nothing? = null
}
