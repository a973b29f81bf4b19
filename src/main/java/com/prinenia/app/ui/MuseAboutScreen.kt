/*
 * Builds the app's about screen as one vertically scrolling column: logo, name and version, a team
 * card that expands to show member cards, and link rows that either call the screen's callbacks or
 * open sheets. Three remembered values drive what is shown: teamExpanded toggles the member list
 * and the chevron, showDonate shows a modal sponsor sheet, and a nullable legalDoc picks which
 * legal sheet appears. Member avatars load per QQ number on the IO dispatcher and fall back to the
 * name's first character. Tapping a member card tries several QQ URI schemes in order and ends at
 * a web page.
 */
package com.prinenia.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.VolunteerActivism
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinenia.app.BuildConfig
import com.prinenia.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Its size feeds the member count text, and its first three entries feed the stacked avatar row.
 */
private val teamMembers = listOf(
    TeamMember("阿青", "开发者", "10000001"),
    TeamMember("阿木", "接口提供", "10000002")
)
/** 关于页：品牌信息、开发团队与各入口 */

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MuseAboutScreen(
    onBack: () -> Unit,
    onUpdate: () -> Unit,
    onLicenses: () -> Unit
) {
    val context = LocalContext.current
    var teamExpanded by remember { mutableStateOf(false) }
    var showDonate by remember { mutableStateOf(false) }
    // Null means no legal sheet; a link row sets one document, and dismissing the sheet clears it,
    // so at most one legal sheet shows at a time.
    var legalDoc by remember { mutableStateOf<LegalDoc?>(null) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
    ) {
        Spacer(Modifier.height(8.dp))
        BackIcon(onBack)
        Spacer(Modifier.height(24.dp))

        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painter = painterResource(R.drawable.muse_logo),
                contentDescription = "MUSE 图标",
                modifier = Modifier.size(96.dp).clip(RoundedCornerShape(24.dp))
            )
            Spacer(Modifier.height(16.dp))
            Text("MUSE", color = ink, fontSize = 32.sp, fontWeight = FontWeight.Bold, letterSpacing = 3.sp)
            Spacer(Modifier.height(4.dp))
            Text("在线音乐播放器", color = inkMuted, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            Text("版本 ${BuildConfig.VERSION_NAME}", color = inkMuted, fontSize = 11.sp)
        }

        Spacer(Modifier.height(22.dp))
        Text(
            "MUSE 是一个在线音乐播放器，支持发现、搜索、歌词、评论、歌单、收藏与播放队列。",
            modifier = Modifier.fillMaxWidth(),
            color = inkMuted,
            fontSize = 13.sp,
            lineHeight = 21.sp,
            textAlign = TextAlign.Center
        )

        Spacer(Modifier.height(22.dp))
        // Clicking the card toggles the member list open or closed.
        AppCard(
            contentPadding = PaddingValues(14.dp),
            onClick = { teamExpanded = !teamExpanded },
            color = Color(0xFFEAF1FF),
            shadowColor = Color.Transparent
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.width(66.dp).height(38.dp), contentAlignment = Alignment.TopStart) {
                    // Each avatar is shifted 22dp right of the previous one, so with two 36dp
                    // avatars the second spans 22dp to 58dp and fits inside the 66dp box while
                    // overlapping the first.
                    teamMembers.take(3).forEachIndexed { index, member ->
                        QqAvatar(
                            member.qq,
                            36.dp,
                            member.name.take(1),
                            { teamExpanded = true },
                            Modifier.align(Alignment.CenterStart).offset(x = (index * 22).dp)
                        )
                    }
                }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text("开发团队", color = Color(0xFF1F2A44), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(2.dp))
                    Text("${teamMembers.size} 位成员", color = Color(0xFF5C6780), fontSize = 10.5.sp)
                }
                // The same chevron points one way when expanded (-90 degrees) and the opposite way
                // when collapsed (90 degrees).
                Chevron(Modifier.rotate(if (teamExpanded) -90f else 90f))
            }
            // Member cards are composed only while expanded, with an animated enter and exit.
            AnimatedVisibility(teamExpanded) {
                Column {
                    teamMembers.forEach { member ->
                        TeamMemberCard(member, context)
                    }
                }
            }
        }

        Spacer(Modifier.height(20.dp))
        AboutLinkRow(Icons.Filled.SystemUpdate, "检查更新", "当前版本 ${BuildConfig.VERSION_NAME}", onUpdate)
        Spacer(Modifier.height(9.dp))
        AboutLinkRow(Icons.Filled.Code, "开源许可", "查看本应用使用的开源库与协议", onLicenses)
        Spacer(Modifier.height(9.dp))
        // The legal rows only set legalDoc; the sheet itself is composed at the bottom of this
        // function.
        AboutLinkRow(Icons.Filled.Lock, "隐私政策", "了解 MUSE 如何处理数据与账号信息") { legalDoc = LegalDoc.Privacy }
        Spacer(Modifier.height(9.dp))
        AboutLinkRow(Icons.Filled.Description, "用户协议", "使用 MUSE 前请先阅读") { legalDoc = LegalDoc.Terms }
        Spacer(Modifier.height(9.dp))
        AboutLinkRow(Icons.Filled.Info, "权限说明", "查看本应用用到的所有系统权限") { legalDoc = LegalDoc.Permissions }
        Spacer(Modifier.height(9.dp))
        AboutLinkRow(Icons.Filled.VolunteerActivism, "赞助", "扫码支持 MUSE 继续开发") { showDonate = true }

        Spacer(Modifier.height(30.dp))
    }
    // The sheet state is remembered only while showDonate is true. skipPartiallyExpanded makes the
    // sheet open straight to full height.
    if (showDonate) {
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { showDonate = false },
            sheetState = sheetState,
            containerColor = Color(0xFFF7F7FB),
            dragHandle = { SheetDragHandle() }
        ) { SponsorSheet() }
    }
    // Composed outside the scrolling column so the sheet is not part of the scrolled content.
    legalDoc?.let { MuseLegalSheet(doc = it, onDismiss = { legalDoc = null }) }
}

@Composable
private fun TeamMemberCard(member: TeamMember, context: Context) {
    AppCard(
        Modifier.width(158.dp),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 7.dp),
        onClick = { openQq(context, member.qq) },
        color = Color(0xFFF1F6FF),
        shadowColor = Color(0xFFE1EAFB)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            QqAvatar(member.qq, 32.dp, member.name.take(1), { openQq(context, member.qq) })
            Spacer(Modifier.width(7.dp))
            // The weighted row gives name and role the space left after the avatar; both are
            // single-line and end in an ellipsis, so a long name squeezes the role first.
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    member.name,
                    color = Color(0xFF1F2A44),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    "· ${member.role}",
                    color = Color(0xFF66738C),
                    fontSize = 8.5.sp,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

@Composable
private fun AboutLinkRow(icon: androidx.compose.ui.graphics.vector.ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    AppCard(
        contentPadding = PaddingValues(16.dp),
        onClick = onClick,
        color = softGray,
        shadowColor = Color.Transparent
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StarIconBadge(icon, Modifier, 46.dp, 18.dp)
            Spacer(Modifier.width(13.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(3.dp))
                Text(subtitle, color = inkMuted, fontSize = 11.sp)
            }
            Chevron()
        }
    }
}

/** 依次尝试 QQ 的各个跳转协议，全部失败时回退到网页。 */
private fun openQq(context: Context, qq: String) {
    // With no number there is no profile to open, so it only tries to launch QQ through its bare
    // scheme and silently ignores failure.
    if (qq.isBlank()) {
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("mqq://")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        return
    }
    // The three app URIs are tried in order. forEach and runCatching are both inline, so the
    // return inside the lambda leaves openQq as soon as one startActivity does not throw. A throw,
    // such as ActivityNotFoundException when no app handles that scheme, is caught and the next
    // URI is tried.
    listOf(
        "mqqapi://card/show_pslcard?src_type=internal&version=1&uin=$qq&card_type=person&source=qrcode",
        "mqq://im/chat?chat_type=wpa&uin=$qq&version=1&src_type=web",
        "mqqwpa://im/chat?chat_type=wpa&uin=$qq&version=1&src_type=web"
    ).forEach { uri ->
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK lets the launch work when the context is not an Activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
    }
    // Reached only when every app URI threw; this opens a browser page for the number, and a
    // failure here is also ignored.
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://wpa.qq.com/msgrd?v=3&uin=$qq&site=qq&menu=yes"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

@Composable
private fun QqAvatar(qq: String, size: Dp, initial: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Keyed on qq, so a new number resets the bitmap to null and the initial shows until the new
    // load finishes.
    var avatar by remember(qq) { mutableStateOf<ImageBitmap?>(null) }
    // The effect restarts when qq changes, which cancels any load still running for the old
    // number. Loading runs on the IO dispatcher, and the result is assigned back in the effect's
    // own coroutine. A blank number skips loading and leaves null.
    LaunchedEffect(qq) { avatar = if (qq.isBlank()) null else withContext(Dispatchers.IO) { loadQqAvatar(qq) } }
    Box(
        modifier.size(size).clip(CircleShape).background(Color(0xFFDCE6FF)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Shows the cropped bitmap once loaded; otherwise it shows the initial, or a fixed
        // placeholder character when the initial is blank.
        avatar?.let { bitmap ->
            Image(
                bitmap,
                contentDescription = "成员头像",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } ?: Text(
            initial.ifBlank { "成" },
            color = brand,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
