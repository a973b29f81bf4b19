package com.prinenia.app.ui

import androidx.compose.runtime.Composer
import com.prinenia.app.data.MusicSong
import com.prinenia.app.data.PlayerStyle

// Composes a song item from the captured arguments.
class SongItemContentLambda(
   val song: MusicSong,
   val index: Int,
   val selected: Boolean,
   val progress: Float,
   val count: Int,
   val loading: Boolean,
   val expanded: Boolean,
   val style: PlayerStyle,
   val onClick: () -> Any?,
   val onLeft: (Any?) -> Any?,
   val onRight: (Any?) -> Any?,
   val onMore: (Any?) -> Any?,
   val columns: Int,
   val rows: Int
) : Function2<Composer, Int, Any?> {
    /**
     * Composer and changed go last. The Int and callback arguments share types, so getting their
     * order wrong would still compile.
     */
    override fun invoke(composer: Composer, changed: Int): Any? = songItemContent(song, index, selected, progress, count, loading, expanded, style, onClick, onLeft, onRight, onMore, columns, rows, composer, changed)
}
