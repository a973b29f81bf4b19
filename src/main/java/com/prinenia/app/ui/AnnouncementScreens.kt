/*
 * Renders the announcement list and detail screens from data held by AnnouncementRepo. The list
 * screen starts a load when it enters composition and offers a manual refresh. It then picks one
 * of three bodies: a spinner, an empty placeholder, or one card per announcement, with an error
 * banner above the last two when needed. Tapping a card passes that announcement to the caller's
 * onOpen callback, and the caller is expected to show MusicAnnouncementDetailScreen with it. The
 * detail screen only reads the Announcement it is given and never touches the repository.
 */
package com.prinenia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.rounded.HelpOutline
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.prinenia.app.data.Announcement
import com.prinenia.app.data.AnnouncementRepo
import kotlinx.coroutines.launch

/**
 * Shows whatever list, loading flag and error text AnnouncementRepo exposes during composition, so
 * loading and refreshing happen in the repository while this function only decides what to draw.
 * Navigation back and into a detail view is handed to the two callbacks.
 */
@Composable
fun MusicAnnouncementListScreen(onBack: () -> Unit, onOpen: (Announcement) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These three values are read once per composition, so each recomposition of this screen picks
    // up the repository's current list, loading flag and error text together.
    val announcements = AnnouncementRepo.announcements
    val loading = AnnouncementRepo.loading
    val error = AnnouncementRepo.error
    // Local flag for the help dialog. It survives recomposition through remember but is not saved
    // across a configuration change.
    var showHelp by remember { mutableStateOf(false) }
    // Keyed on Unit, so the initial load runs once each time this screen enters composition, not
    // on every recomposition. Both this load and the refresh button's load run inside coroutines.
    LaunchedEffect(Unit) { AnnouncementRepo.load(context) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().height(56.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BackIcon(onBack)
            Spacer(Modifier.weight(1f))
            // The refresh button launches a second call to the same load in the screen's coroutine
            // scope. It is disabled while loading is true, so a refresh cannot be started from
            // here while a load is already running.
            IconButton(
                onClick = { scope.launch { AnnouncementRepo.load(context) } },
                enabled = !loading,
            ) {
                Icon(
                    Icons.Rounded.Refresh,
                    contentDescription = "刷新公告",
                    modifier = Modifier.size(24.dp),
                    tint = musicGray,
                )
            }
            IconButton(onClick = { showHelp = true }) {
                Icon(
                    Icons.Rounded.HelpOutline,
                    contentDescription = "公告说明",
                    modifier = Modifier.size(24.dp),
                    tint = musicGray,
                )
            }
        }
        Spacer(Modifier.height(22.dp))
        Text(
            text = "公告",
            color = musicTitle,
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "应用更新、功能说明与重要通知",
            color = inkMuted,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(22.dp))
        // The full-size spinner appears only when nothing is on screen yet. A refresh over an
        // existing list keeps the cards visible and only disables the refresh button. For example,
        // loading=true with 5 items shows the 5 cards, while loading=true with 0 items shows the
        // spinner.
        if (loading && announcements.isEmpty()) {
            Box(
                Modifier.fillMaxWidth().height(180.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(30.dp),
                    color = musicBlue,
                    strokeWidth = 3.dp,
                )
            }
        } else {
            // The error banner is independent of the list. A failed refresh that left earlier
            // items in place shows the banner above those cards, and with no items it sits above
            // the empty placeholder.
            if (error.isNotBlank()) {
                Box(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                        .background(Color(0xFFFFF4E6)).padding(horizontal = 14.dp, vertical = 10.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(text = error, color = Color(0xFF9A5B16), fontSize = 11.sp)
                }
                Spacer(Modifier.height(12.dp))
            }
            // This branch is also reached when loading has finished with an empty list, or when an
            // error left nothing to show.
            if (announcements.isEmpty()) {
                Box(
                    Modifier.fillMaxWidth().height(180.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("暂时没有公告", color = inkMuted, fontSize = 13.sp)
                }
            } else {
                // Cards are laid out eagerly inside the scrolling Column, not lazily, so every
                // announcement is composed at once. Each card's click closes over its own
                // announcement.
                announcements.forEach { announcement ->
                    AnnouncementCard(announcement) { onOpen(announcement) }
                    Spacer(Modifier.height(14.dp))
                }
            }
        }
        Spacer(Modifier.height(28.dp))
    }
    // The dialog is placed outside the scrolling Column, so it does not scroll with the page.
    // Tapping outside and pressing the confirm button both clear the same flag.
    if (showHelp) {
        AlertDialog(
            onDismissRequest = { showHelp = false },
            confirmButton = {
                TextButton(onClick = { showHelp = false }) {
                    Text("知道了", color = musicBlue)
                }
            },
            title = { Text("何为公告？", color = musicTitle, fontSize = 18.sp) },
            text = {
                Text(
                    text = "公告由 MUSE 创始人发布，会以更直接的方式分享最新动态与功能，包括但不限于更新、公测、新功能说明、日常维护以及重要通知，帮助你用好应用和充分了解动态。",
                    color = inkMuted,
                    fontSize = 13.sp,
                    lineHeight = 22.sp,
                )
            },
        )
    }
}

/**
 * One tappable summary card. The header shows the icon, a title of up to two lines and the date,
 * plus a pinned badge when set. An optional cover and summary follow, then a trailing "view
 * details" hint.
 */
@Composable
private fun AnnouncementCard(announcement: Announcement, onClick: () -> Unit) {
    // The click target is applied after clip and background but before padding, so the whole
    // rounded area, padding included, responds to taps and the ripple is clipped to the corners.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp))
            .background(softGray).clickable(onClick = onClick).padding(18.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier.size(48.dp).clip(CircleShape).background(Color(0xFFE8EBF5)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Campaign,
                    contentDescription = null,
                    modifier = Modifier.size(26.dp),
                    tint = musicBlue,
                )
            }
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = announcement.title,
                    color = musicTitle,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 24.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(7.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Filled.AccessTime,
                        contentDescription = null,
                        modifier = Modifier.size(13.dp),
                        tint = inkMuted,
                    )
                    Spacer(Modifier.width(4.dp))
                    // A blank date falls back to a fixed "no date" label instead of leaving an
                    // empty line next to the clock icon.
                    Text(
                        text = announcement.date.ifBlank { "未标注日期" },
                        color = inkMuted,
                        fontSize = 10.sp,
                    )
                }
            }
            // The badge sits after the weight(1f) column, so it keeps its natural width at the end
            // of the row. A long title wraps or is cut with an ellipsis instead of pushing the
            // badge off.
            if (announcement.pinned) {
                Spacer(Modifier.width(8.dp))
                Row(
                    modifier = Modifier.clip(RoundedCornerShape(50)).background(Color(0xFFDCE3FF))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Filled.PushPin,
                        contentDescription = null,
                        modifier = Modifier.size(11.dp),
                        tint = musicBlue,
                    )
                    Spacer(Modifier.width(3.dp))
                    Text(
                        text = "置顶",
                        color = musicBlue,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
        // A cover is drawn only for a non-blank value. It is cropped to a fixed 16:9 frame so
        // every card's image has the same shape regardless of the source's size.
        if (announcement.cover.isNotBlank()) {
            Spacer(Modifier.height(14.dp))
            AsyncImage(
                model = announcement.cover,
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(16.dp)),
                contentScale = ContentScale.Crop,
            )
        }
        // The summary is capped at three lines here. The detail screen shows content, or this same
        // summary when content is blank, without a line limit.
        if (announcement.summary.isNotBlank()) {
            Spacer(Modifier.height(14.dp))
            Text(
                text = announcement.summary,
                color = inkMuted,
                fontSize = 13.sp,
                lineHeight = 22.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // This row is only a visual hint with no click handler of its own. Taps on it reach the
        // card's clickable modifier.
        Spacer(Modifier.height(14.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("查看详情", color = musicBlue, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.width(3.dp))
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = musicBlue,
            )
        }
    }
}

/**
 * Draws one announcement in full: a back row, a pinned badge when set, the title, the date line,
 * every image, then the body text, all in one vertically scrolling column.
 */
@Composable
fun MusicAnnouncementDetailScreen(item: Announcement, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
        Row(modifier = Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
            BackIcon(onBack)
        }
        Spacer(Modifier.height(22.dp))
        // Same pill badge as on the card, with slightly wider padding and a longer label.
        if (item.pinned) {
            Row(
                modifier = Modifier.clip(RoundedCornerShape(50)).background(Color(0xFFDCE3FF))
                    .padding(horizontal = 9.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.PushPin, null, Modifier.size(12.dp), tint = musicBlue)
                Spacer(Modifier.width(4.dp))
                Text("置顶公告", color = musicBlue, fontSize = 10.sp)
            }
            Spacer(Modifier.height(12.dp))
        }
        Text(
            text = item.title,
            color = musicTitle,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 38.sp,
        )
        Spacer(Modifier.height(10.dp))
        // Reuses the card's blank-date fallback, placed inside a "published on" prefix.
        Text(
            text = "发布于 ${item.date.ifBlank { "未标注日期" }}",
            color = inkMuted,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(24.dp))
        // The cover is put first, then the extra images. Blank entries are dropped and repeats
        // removed, keeping the first occurrence. For example, cover "a" with images ["", "a", "b"]
        // gives ["a", "a", "", "b"] before filtering, and ["a", "b"] after.
        val images = listOf(item.cover).plus(item.images).filter { it.isNotBlank() }.distinct()
        // FillWidth with no fixed aspect ratio lets each image take its own height at full width,
        // unlike the cropped 16:9 cover on the list card.
        images.forEach { image ->
            AsyncImage(
                model = image,
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)),
                contentScale = ContentScale.FillWidth,
            )
            Spacer(Modifier.height(14.dp))
        }
        // When content is blank the summary is shown instead, so an announcement with only a
        // summary still has a body. If both are blank, an empty Text is drawn.
        Text(
            text = item.content.ifBlank { item.summary },
            color = ink,
            fontSize = 16.sp,
            lineHeight = 27.sp,
        )
        Spacer(Modifier.height(40.dp))
    }
}
