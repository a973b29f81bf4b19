/*
 * Builds the artist browsing screens in Compose: a full screen that lists artists from MusicRepo
 * in a four-column grid, and a compact home-page strip that links into it. The full screen keeps
 * platform, category, query and the loaded directory as remembered state. The platform switcher,
 * category chips and search field write that state, and a LaunchedEffect keyed on the first three
 * reloads the directory whenever any of them changes. Results are mapped into ArtistSeed and drawn
 * by ArtistCell. A built-in seed list supplies the first grid, the fallback when browsing returns
 * nothing, and the five entries of the strip.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.prinenia.app.data.MusicPlatform
import com.prinenia.app.data.MusicRepo

import kotlinx.coroutines.delay

/**
 * Colors marked internal are visible to other files of the module; ArtistPanel stays private to
 * these composables as the pill and chip background.
 */
internal val ArtistInk = Color(0xFF20222B)
internal val ArtistMuted = Color(0xFF80848F)
private val ArtistPanel = Color(0xFFF4F5F9)
internal val ArtistBlue = Color(0xFF4D5E8E)
internal val ArtistSoftBlue = Color(0xFFC9D6F4)

/**
 * Built-in directory in the same shape that repository results are mapped into: name, avatar image
 * URL, and a song count that the ▶ badge prints. It seeds the grid before the first load and
 * replaces an empty browse result, and its first five entries feed DirectArtistsSection.
 */
private val artists = listOf(
    ArtistSeed("周杰伦", "https://p2.music.126.net/NWv6PtSBkyWZzqbJVzBr7g==/109951169164936450.jpg", 591),
    ArtistSeed("陈奕迅", "https://p2.music.126.net/5KJI2mq0G0OQHQaAfAJfwg==/109951173289563385.jpg", 1867),
    ArtistSeed("林俊杰", "https://p1.music.126.net/78q0jUUJ0h08GxAs2G-tCA==/109951168529051968.jpg", 605),
    ArtistSeed("王靖雯不胖", "https://p2.music.126.net/zjTis9PBE2l7GS0N4jiN0A==/109951173443601654.jpg", 259),
    ArtistSeed("薛之谦", "https://p2.music.126.net/Z2x6knGRr7eRrZeOlgCngA==/109951172414270313.jpg", 312),
    ArtistSeed("G.E.M.邓紫棋", "https://p2.music.126.net/fq1O8ZRT5_FHzg_uLEtUQA==/109951167773880633.jpg", 421),
    ArtistSeed("时代少年团", "https://p1.music.126.net/OmqKrNVdTT9r_5KQHRhlsQ==/109951173207125852.jpg", 222),
    ArtistSeed("许嵩", "https://p2.music.126.net/FLHG9Ou-sIq9F6dPe7SuNw==/109951169440811453.jpg", 233),
    ArtistSeed("周深", "https://p2.music.126.net/t257JtUSkizwFqtfur41nw==/109951168649079639.jpg", 978),
    ArtistSeed("任然", "https://p2.music.126.net/GL0xcgu4OUml509BbW2qAQ==/109951163137467389.jpg", 343),
    ArtistSeed("李荣浩", "https://p2.music.126.net/FlL7wkN6VBoGTj3Df7s2_w==/109951170316908673.jpg", 246),
    ArtistSeed("程响", "https://p1.music.126.net/T-HudMiTDp3iSgSfkkhqmQ==/109951165134947137.jpg", 400),
    ArtistSeed("孙燕姿", "https://p1.music.126.net/VED2XoZcISpeGUTE_Q6lTA==/109951170045683199.jpg", 609),
    ArtistSeed("汪苏泷", "https://p2.music.126.net/YrjCHWk_OQhjlc5ycLpY3A==/109951172494696852.jpg", 725),
    ArtistSeed("毛不易", "https://p1.music.126.net/BGXHSF_DfcwTqdmMb6C_-g==/109951169875197682.jpg", 455),
    ArtistSeed("张杰", "https://p1.music.126.net/PxsdyHtM0yMi1cIIDk_MFw==/109951169294511651.jpg", 897),
)

/**
 * Takes the starting platform and two callbacks. Back navigation and artist picks leave the screen
 * through those callbacks, while every other interaction only changes local remembered state.
 */
@Composable
fun MusicArtistsScreen(
    initialPlatform: MusicPlatform,
    onBack: () -> Unit,
    onPickArtist: (String) -> Unit,
) {
    // Seeded once from initialPlatform; because remember has no key, a later change of the
    // parameter does not reset the selection.
    var platform by remember { mutableStateOf(initialPlatform) }
    // "全部" is the first chip; the directory reads it, like any unknown label, as its default category.
    var category by remember { mutableStateOf("全部") }
    var query by remember { mutableStateOf("") }
    // Starts as the seed list, but the effect sets loading on its first run, so the skeleton shows
    // until the first fetch returns.
    var directory by remember { mutableStateOf(artists) }
    var loading by remember { mutableStateOf(false) }

    // Any change of the three keys cancels the running block and starts a new one. With the delay
    // below, only the last keystroke in a 320 ms burst reaches the repository; a cancelled run may
    // leave loading true, which the next run sets again and then clears.
    LaunchedEffect(platform, category, query) {
        // Debounce only while the user is typing a search
        if (query.isNotBlank()) delay(320)
        loading = true
        // A blank query browses by platform and category, and a non-blank one searches by platform
        // only, so the selected category chip has no effect during a search.
        val dynamic = if (query.isBlank()) {
            MusicRepo.fetchArtistDirectory(platform, category)
        } else {
            MusicRepo.searchArtistDirectory(platform, query)
        }.map { ArtistSeed(it.name, it.avatar, it.musicCount) }
        // An empty browse falls back to the seed list, while an empty search stays empty so the
        // placeholder appears. For example, a search with no matches yields emptyList() and shows
        // the 暂无数据 item.
        directory = dynamic.ifEmpty { if (query.isBlank()) artists else emptyList() }
        loading = false
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Color.White),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(58.dp)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BackIcon(onBack)
        }
        // weight(1f) gives the list all the height below the fixed 58 dp top bar, so it scrolls
        // while the bar stays put.
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 26.dp),
        ) {
            // The whole header (title, switcher, filter labels, category chips and search field)
            // is a single lazy item, so it scrolls away together with the grid.
            item {
                Text("艺人", color = ArtistInk, fontSize = 34.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(18.dp))
                Row(Modifier.fillMaxWidth()) {
                    PlatformPillSwitcher(platform, { platform = it }, Modifier.weight(1f))
                }
                Spacer(Modifier.height(14.dp))
                // These labels are display-only: ArtistFilterRow takes no callback and never
                // changes category.
                ArtistFilterRow(listOf("全部", "男歌手", "女歌手", "组合", "韩国", "日本"))
                Spacer(Modifier.height(14.dp))
                // Tapping a chip sets category, which restarts the effect; the chip whose label
                // equals category is drawn as selected.
                ArtistChipRow(artistCategories, category) { category = it }
                Spacer(Modifier.height(18.dp))
                DarkSearchField(query, { query = it }, "搜索歌手 / 组合")
                Spacer(Modifier.height(18.dp))
            }
            // Loading takes precedence over content, so the previous grid is hidden, not shown
            // stale, while a fetch runs.
            if (loading) {
                item { MusicSearchSkeleton(3) }
            } else if (directory.isEmpty()) {
                item { SkeletonEmptyPlaceholder("暂无数据") }
            } else {
                // Splits the directory into rows of four; for example, 10 artists give rows of 4,
                // 4 and 2.
                val rows = directory.chunked(4)
                items(rows.size) { rowIndex ->
                    Row(
                        Modifier.fillMaxWidth().padding(bottom = 22.dp),
                        horizontalArrangement = Arrangement.spacedBy(34.dp),
                    ) {
                        // index is the position within the row, so the third cell of every row
                        // carries the song-count badge; each cell gets weight 1 to share the row
                        // width.
                        rows[rowIndex].forEachIndexed { index, artist ->
                            ArtistCell(artist, index == 2, Modifier.weight(1f), ArtistPickClick(onPickArtist, artist))
                        }
                        // Pads a short last row with weighted spacers so its cells keep the width
                        // of full rows; in the 10-artist example, the last row gets two spacers.
                        repeat(4 - rows[rowIndex].size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}

/**
 * Renders labels with a trailing v marker; nothing here is clickable or tracks a selection.
 */
@Composable
private fun ArtistFilterRow(items: List<String>) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(items.size) { index ->
            val label = items[index]
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = ArtistPanel,
                shadowElevation = 0.5.dp,
            ) {
                Row(Modifier.padding(horizontal = 13.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(label, color = ArtistInk.copy(alpha = 0.88f), fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    Text(" v", color = ArtistBlue, fontSize = 11.sp)
                }
            }
        }
    }
}

/**
 * Selection is by string equality with selected, so duplicate labels would both highlight, and a
 * selected value absent from items highlights nothing.
 */
@Composable
internal fun ArtistChipRow(items: List<String>, selected: String, onPick: (String) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(items.size) { index ->
            val label = items[index]
            val active = label == selected
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = if (active) ArtistInk else ArtistPanel,
                contentColor = if (active) Color.White else ArtistInk.copy(alpha = 0.78f),
                modifier = Modifier.clickable { onPick(label) },
            ) {
                Text(
                    label,
                    modifier = Modifier.padding(horizontal = 15.dp, vertical = 8.dp),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * Draws one grid cell: a circular 78 dp avatar cropped to fill, an optional badge over its bottom
 * edge, and a single-line name that ends in an ellipsis when too long. The whole column is the
 * click target.
 */
@Composable
internal fun ArtistCell(
    artist: ArtistSeed,
    badge: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Column(
        modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(78.dp)) {
            AsyncImage(
                model = artist.pic,
                contentDescription = artist.name,
                modifier = Modifier.fillMaxSize().clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
            // The badge is placed after the image inside the Box, so it is drawn on top of the
            // avatar.
            if (badge) {
                Box(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 3.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color.Black.copy(alpha = 0.52f))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                ) {
                    // songs is printed as given, with no formatting for large counts.
                    Text("▶ ${artist.songs}首", color = Color.White, fontSize = 9.sp)
                }
            }
        }
        Spacer(Modifier.height(7.dp))
        Text(
            artist.name,
            color = ArtistInk,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Compact strip for a parent screen: a header whose 全部 › pill calls onOpenArtists, and a
 * horizontal row of the first five seed artists. It never queries MusicRepo, so it always shows
 * the same entries, each with the badge, and it passes the artist's name straight to onPickArtist.
 */
@Composable
fun DirectArtistsSection(onOpenArtists: () -> Unit, onPickArtist: (String) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("直接找歌手", color = ArtistInk, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Box(
                Modifier
                    .clip(RoundedCornerShape(50))
                    .background(ArtistPanel)
                    .clickable(onClick = onOpenArtists)
                    .padding(horizontal = 13.dp, vertical = 6.dp),
            ) { Text("全部 ›", color = ArtistBlue, fontSize = 11.sp) }
        }
        Spacer(Modifier.height(14.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            // take(5) is evaluated again for the count and for each item; with fewer than five
            // seeds, all of them are shown.
            items(artists.take(5).size) { index ->
                val artist = artists.take(5)[index]
                Column(
                    Modifier.clickable { onPickArtist(artist.name) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(Modifier.size(76.dp)) {
                        AsyncImage(
                            artist.pic,
                            artist.name,
                            modifier = Modifier.fillMaxSize().clip(CircleShape),
                            contentScale = ContentScale.Crop,
                        )
                        Box(
                            Modifier.align(Alignment.BottomCenter).padding(bottom = 3.dp).clip(RoundedCornerShape(50))
                                .background(Color.Black.copy(alpha = 0.52f)).padding(horizontal = 6.dp, vertical = 2.dp),
                        ) { Text("▶ ${artist.songs}首", color = Color.White, fontSize = 9.sp) }
                    }
                    Spacer(Modifier.height(6.dp))
                    // softWrap false keeps long names on one line; with no overflow setting, the
                    // text is clipped at the cell edge.
                    Text(artist.name, color = ArtistInk, fontSize = 11.sp, maxLines = 1, softWrap = false)
                }
            }
        }
    }
}
