package com.prinenia.app.ui

import kotlin.jvm.functions.Function1

/**
 * Returns a null key for every item, so the lazy list falls back to position-based keys.
 */
internal object MusicSearchItemsNoKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Nothing? = null
}
