/*
 * Draws the header of the artist directory: a title, the short name of the chosen platform, a
 * search field, one tab per MusicPlatform and a row of category chips. The caller passes in three
 * MutableState holders and keeps them, so they are the only state shared with the rest of the
 * screen. Typing writes the query, a chip writes the category, and a tab goes through
 * selectPlatform, which sets the platform and resets the category. These values are read during
 * composition, so any change to them recomposes this header.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinenia.app.data.MusicPlatform

// The artist directory's categories (MusicRepoFetchArtistDirectory.kt maps each to its list).
// "全部" must stay spelled exactly as in selectPlatform, or a platform switch would
// select a category not in this list.
internal val artistCategories = listOf(
    "全部", "华语男", "华语女", "华语组合",
    "欧美男", "欧美女", "欧美组合",
    "日本男", "日本女", "日本组合",
    "韩国男", "韩国女", "韩国组合", "其他",
)

/**
 * Holds no state of its own; each call reads and writes the three holders owned by the caller.
 */
internal class MusicArtistsItem(
    private val platformState: androidx.compose.runtime.MutableState<MusicPlatform>,
    private val queryState: androidx.compose.runtime.MutableState<String>,
    private val categoryState: androidx.compose.runtime.MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Spacer(Modifier.height(18.dp))
                Text(
                    text = "歌手大全",
                    color = ArtistInk,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(4.dp))
                // Reading platformState here means a platform switch also recomposes this
                // subtitle.
                Text(
                    text = platformState.value.short,
                    color = ArtistInk,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(14.dp))
                OutlinedTextField(
                    value = queryState.value,
                    onValueChange = remember { { queryState.value = it } },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("歌手名", fontSize = 14.sp, color = ArtistMuted) },
                    leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null, modifier = Modifier.size(18.dp)) },
                    trailingIcon = { queryTrailingIcon(queryState) },
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp),
                )
                Spacer(Modifier.height(18.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    // One tab for each enum entry, in declaration order, each given equal weight;
                    // adding a MusicPlatform adds a tab with no other change here.
                    MusicPlatform.entries.forEach { platform ->
                        val selected = platformState.value == platform
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .clickable(
                                    onClick = remember(platform) { { selectPlatform(platform, platformState, categoryState) } },
                                )
                                .padding(horizontal = 0.dp, vertical = 6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top,
                        ) {
                            Text(
                                text = platform.short,
                                color = if (selected) ArtistBlue else ArtistMuted,
                                fontSize = 14.sp,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                                )
                            Spacer(Modifier.height(7.dp))
                            // The underline is always laid out and is only transparent when its
                            // tab is unselected, so switching tabs never changes the height of the
                            // row.
                            Box(
                                modifier = Modifier
                                    .width(62.dp)
                                    .height(2.5.dp)
                                    .clip(RoundedCornerShape(50))
                                    .background(if (selected) ArtistBlue else Color.Transparent),
                            )
                        }
                    }
                }
                HorizontalDivider(color = Color(0xFFE6E8EF))
                Spacer(Modifier.height(14.dp))

                // The chips come from artistCategories and are compared against categoryState;
                // picking a chip writes its label and leaves the platform as it is.
                ArtistChipRow(
                    items = artistCategories,
                    selected = categoryState.value,
                    onPick = remember { { categoryState.value = it } },
                )
                Spacer(Modifier.height(20.dp))

    }

    // Switching the platform resets the category filter to "全部".
    private fun selectPlatform(
        platform: MusicPlatform,
        platformState: androidx.compose.runtime.MutableState<MusicPlatform>,
        categoryState: androidx.compose.runtime.MutableState<String>,
    ) {
        platformState.value = platform
        // The platform is written first and then the category, both inside one click handler, so
        // the next recomposition sees both new values together.
        categoryState.value = "全部"
    }
}
