/*
 * Draws a 28 dp heart that shows whether MusicRepo counts the song as a favorite: filled and
 * tinted when it does, and outlined in 86% opaque white when it does not.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.prinenia.app.data.MusicRepo
import com.prinenia.app.data.MusicSong

internal class MusicFavoriteIcon(private val song: MusicSong) {
    @Composable
    operator fun invoke() {
        // This text becomes the icon's content description. The icon, this text and the tint below
        // each call isFavorite on their own.
        val text = if (MusicRepo.isFavorite(song)) "取消收藏" else "收藏"
        Icon(if (MusicRepo.isFavorite(song)) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, text, Modifier.size(28.dp), if (MusicRepo.isFavorite(song)) Color(0xFFFF5B70) else Color.White.copy(alpha = 0.86f))
    }
}
