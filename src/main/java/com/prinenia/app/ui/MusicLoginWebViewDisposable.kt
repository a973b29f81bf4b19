/*
 * Tears down the login WebView when its DisposableEffect leaves composition.
 */
package com.prinenia.app.ui

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class MusicLoginWebViewDisposable(private val webView: MutableState<WebView?>) : DisposableEffectResult {
    override fun dispose() {
        webView.value?.stopLoading()
        webView.value?.destroy()
        // Clearing the state means later readers see null instead of the destroyed view.
        webView.value = null
    }
}
