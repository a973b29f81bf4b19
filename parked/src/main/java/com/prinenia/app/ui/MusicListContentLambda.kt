package com.prinenia.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.prinenia.app.data.MusicPlatform
import kotlinx.coroutines.CoroutineScope

// Builds the lazy list content from the captured screen state.
class MusicListContentLambda(
   val onSelect: (Any?) -> Any?,
   val onDismiss: () -> Any?,
   val title: String,
   val subtitle: String,
   val showDialog: MutableState<*>,
   val scope: CoroutineScope,
   val nameState: MutableState<*>,
   val creatingState: MutableState<*>,
   val showState: MutableState<*>,
   val onCancel: () -> Any?,
   val pendingState: MutableState<*>,
   val platform: MusicPlatform,
   val onRefresh: () -> Any?,
   val items: List<*>,
   val onLoad: () -> Any?,
   val loadingState: MutableState<*>,
   val errorState: MutableState<*>,
   val selectedState: MutableState<*>,
   val queryState: MutableState<*>,
   val expandedState: MutableState<*>,
   val refreshingState: MutableState<*>,
   val messageState: MutableState<*>,
   val deletingState: MutableState<*>,
   val pendingDeleteState: MutableState<*>,
   val otherPlatform: MusicPlatform,
   val busyState: MutableState<*>
) : Function1<LazyListScope, Any?> {
    /**
     * Forwards every captured value, then the list scope, to musicListContent. The positional
     * order must match that function's parameters. Many of them share the type MutableState<*> or
     * a callback type, so swapping two would still compile and wire the wrong state.
     */
    override fun invoke(listScope: LazyListScope): Any? = musicListContent(onSelect, onDismiss, title, subtitle, showDialog, scope, nameState, creatingState, showState, onCancel, pendingState, platform, onRefresh, items, onLoad, loadingState, errorState, selectedState, queryState, expandedState, refreshingState, messageState, deletingState, pendingDeleteState, otherPlatform, busyState, listScope)
}
