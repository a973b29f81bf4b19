package com.prinenia.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.DividerKt
import androidx.compose.material3.IconKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinenia.app.data.MusicPlatform
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function4
import kotlinx.coroutines.CoroutineScope

// Row of a numbered search hint; tapping it runs a search for that hint.
internal class MusicSearchIndexedItem(private val items: List<Pair<String, String>>, private val scope: CoroutineScope, private val platform: MusicPlatform, private val query: MutableState<String>, private val searched: MutableState<Boolean>, private val loading: MutableState<Boolean>, private val message: MutableState<String>, private val results: MutableState<List<Any>>, private val playlistResults: MutableState<List<Any>>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Bits 6 of flags describe itemScope and bits 48 describe index. When the caller has not
     * filled them in, changed() sets them here so the skip test below can rely on them.
     */
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, flags: Int) {
        var dirty = flags
        with (composer) {
            sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
            if (flags and 6 == 0) {
                dirty = dirty or if (changed(itemScope)) 4 else 2
            }
            if (flags and 48 == 0) {
                dirty = dirty or if ((changed(index))) 32 else 16
            }
            // The row is skipped only when neither itemScope nor index changed and the composer
            // allows skipping.
            if (dirty and 147 xor 146 != 0 || !skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(-1091073711, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)")
                }
                val entry = items[index]
                startReplaceGroup(1127123732)
                val modifier = Modifier.fillMaxWidth()
                startReplaceGroup(1144740549)
                // The click handler is rebuilt when the scope instance, the platform or the entry
                // changes. Without these keys it would search with an old platform or hint.
                val invalid = (changedInstance(scope) or changed(platform) or changed(entry))
                var clickValue = rememberedValue()
                if (invalid or (clickValue === Composer.Companion.Empty)) {
                    val currentScope = scope
                    val currentPlatform = platform
                    clickValue = object : Function0<Unit> {
                        override fun invoke() {
                            // Only a hint whose second element is exactly "歌手" searches as "歌手".
                            // Every other value searches as "单曲".
                            searchSingleMusicResult(query, searched, loading, message, currentPlatform, entry.first, currentScope, results, playlistResults, if (entry.second == "歌手") "歌手" else "单曲")
                        }
                    }
                    updateRememberedValue(clickValue)
                }
                val onClick = (clickValue as Function0<Unit>)
                endReplaceGroup()
                val rowModifier = modifier.clickable(onClick = onClick).padding(vertical = 12.dp)
                val verticalAlignment = Alignment.CenterVertically
                sourceInformationMarkerStart(composer, 693286680, "CC(Row)P(2,1,3)99@5018L58,100@5081L130:Row.kt#2w3rfo")
                val measurePolicy = RowKt.rowMeasurePolicy(Arrangement.Start, verticalAlignment, composer, 48)
                sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
                val compositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
                val localMap = currentCompositionLocalMap
                val materialized = ComposedModifierKt.materializeModifier(composer, rowModifier)
                val constructor = ComposeUiNode.Constructor
                sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
                if (applier !is Applier<*>) ComposablesKt.invalidApplier()
                startReusableNode()
                // A new node is created only while inserting. Otherwise the existing node is
                // reused, and only the properties set below are applied to it.
                if (inserting) createNode(constructor) else useNode()
                val updater = Updater.constructor_impl(composer)
                Updater.set_impl_2(updater, measurePolicy, ComposeUiNode.SetMeasurePolicy)
                Updater.set_impl_2(updater, localMap, ComposeUiNode.SetResolvedCompositionLocals)
                val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
                // Only push the key hash to the node when it is new or has changed.
                if (updater.inserting || updater.rememberedValue() != compositeKeyHash) {
                    updater.updateRememberedValue(compositeKeyHash)
                    updater.apply(compositeKeyHash, setCompositeKeyHash)
                }
                Updater.set_impl_2(updater, materialized, ComposeUiNode.SetModifier)
                sourceInformationMarkerStart(composer, -407840262, "C101@5126L9:Row.kt#2w3rfo")
                val rowScope: RowScope = RowScopeInstance
                // The number is one-based and padded to two digits. Index 0 shows "01" and index 9
                // shows "10", while index 99 shows "100" with no padding.
                TextKt.Text__4IGK_g((index + 1).toString().padStart(2, '0'), Modifier.width(36.dp), musicBlue, 14.sp, null, FontWeight.Medium, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 200112, 0, 131024)
                // The weight lets the title take whatever width is left after the fixed 36dp
                // number column and the 16dp icon.
                TextKt.Text__4IGK_g(entry.first, with(rowScope) { Modifier.weight(1.0f) }, musicTitle, 15.sp, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3456, 0, 131056)
                val icon: ImageVector = if (entry.second == "歌手") Icons.Filled.Person else Icons.Filled.MusicNote
                IconKt.Icon_ww6aTOc(icon, null, Modifier.size(16.dp), musicBlue, composer, 3504, 0)
                sourceInformationMarkerEnd(composer)
                // endNode closes the Row node. The three marker ends that follow close the
                // ReusableComposeNode, Layout and Row markers in reverse order and must stay
                // balanced with their starts.
                endNode()
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                // The divider sits outside the Row, so it is drawn below each hint across the full
                // item width.
                DividerKt.HorizontalDivider_9IZ8Weo(null, 0.7.dp, Color(0xFFEDEFF4), composer, 432, 1)
                endReplaceGroup()
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
                return
            }
            skipToGroupEnd()
        }
    }
}
