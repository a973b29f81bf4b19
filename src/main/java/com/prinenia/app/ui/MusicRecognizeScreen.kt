/*
 * Implements a song-recognition screen that records from the microphone or takes a picked audio
 * file, sends the audio for recognition, and then searches the music library for playable
 * versions. Recording follows a sequence of startRecording, a one-second timer, optionally
 * checkClip, and finishRecording. All of these share the remembered state flags, the recorder and
 * a session counter. Every network result is checked against that counter, so a reply from an
 * earlier session cannot overwrite a newer one. The built-in token records a single clip, while a
 * custom token tries an early check and keeps recording if it fails. Successful results are ranked
 * by rankOriginalFirst and shown in RecognitionResultCard.
 */
package com.prinenia.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinenia.app.data.MusicRecognitionRepo
import com.prinenia.app.data.MusicRecognitionResult
import com.prinenia.app.data.MusicRepo
import com.prinenia.app.data.MusicSong
import com.prinenia.app.data.StreamingWavRecorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/** 使用内置 Token 时，录满这么多秒就直接识别。 */
private const val BUILTIN_SINGLE_SHOT_SECOND = 10

/** 使用自填 Token 时，录到这一秒先试识别一次当前音频。 */
private const val CUSTOM_FIRST_CHECK_SECOND = 7

/** 录音最长秒数，录满即识别。 */
private const val MAX_RECORD_SECONDS = 14

/**
 * 听歌识曲：用麦克风录音识别，也可以选本地音频文件识别。
 */
@Composable
fun MusicRecognizeScreen(onBack: () -> Unit, onOpenPlayer: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // True only while the recorder is capturing. It is the key of the timer effect, so flipping it
    // starts or cancels the counting loop.
    var listening by remember { mutableStateOf(false) }
    // True while a final recognition request is in flight. While set, it disables the mic button,
    // the file picker and new recordings.
    var recognizing by remember { mutableStateOf(false) }
    // True while the mid-recording check from checkClip is pending. The status text uses it to say
    // a match will show immediately.
    var checkingClip by remember { mutableStateOf(false) }
    // Whole seconds recorded in the current session. It is reset to 0 by startRecording, drives
    // the progress ring, and is embedded in the uploaded file name.
    var seconds by remember { mutableIntStateOf(0) }
    // Incremented on every startRecording. Async callbacks capture it and drop their result if it
    // has changed, which means a newer session has begun.
    var sessionToken by remember { mutableIntStateOf(0) }
    // Fixed at the start of each session from whether the built-in token is in use. When true, the
    // timer stops at 10 seconds and never runs the 7-second check.
    var singleShotMode by remember { mutableStateOf(false) }
    // The live recorder for the current session, or null when idle. Only startRecording assigns
    // it, and stopRecorder clears it.
    val recorderState = remember { mutableStateOf<StreamingWavRecorder?>(null) }
    var recorder by recorderState
    // Coroutine of the pending mid-recording check. It is cancelled whenever a session finishes,
    // restarts or the screen is disposed.
    var checkJob by remember { mutableStateOf<Job?>(null) }
    // Latest recognition result or local error message. When null, no result card is shown.
    var outcome by remember { mutableStateOf<MusicRecognitionResult?>(null) }
    // At most five library songs for the current result, ordered by rankOriginalFirst. The list is
    // emptied on failure, retry or a new session.
    val matchesState = remember { mutableStateOf<List<MusicSong>>(emptyList()) }
    var matches by matchesState
    // 自定义 Token 设置对话框
    var showTokenDialog by remember { mutableStateOf(false) }
    // Editable copy of the saved token. It is refilled from storage each time the settings dialog
    // opens, so abandoned edits are discarded.
    var tokenDraft by remember { mutableStateOf("") }

    fun updateMatches(result: MusicRecognitionResult) { updateMatches(scope, matchesState, result) }

    fun stopRecorder() { stopRecorder(recorderState) }

    /** 停止录音并识别刚录到的音频。 */
    fun finishRecording() {
        // Tapping stop and the timer can both reach this function. The listening guard makes the
        // second call a no-op.
        if (!listening) return
        val expectedToken = sessionToken
        listening = false
        checkingClip = false
        checkJob?.cancel()
        checkJob = null
        // The snapshot is taken before stopRecorder, while the recorder still exists. A null
        // snapshot is reported with the "recording too short" message and no request is sent.
        val bytes = recorder?.snapshotWav()
        stopRecorder()
        if (bytes == null) {
            recognizing = false
            outcome = MusicRecognitionResult(false, error = "录音太短了，再录一段副歌试试")
            return
        }

        recognizing = true

        // The session number captured above is compared after the request returns. If the user
        // started another recording meanwhile, this result and its match search are dropped.
        scope.launch {
            val result = MusicRecognitionRepo.recognizeBytes(
                bytes,
                "muse_${seconds}s.wav",
                "audio/wav",
                MusicRecognitionRepo.effectiveToken(ctx),
            )
            // 期间开始了新一轮录音时丢弃旧结果
            if (expectedToken != sessionToken) return@launch
            onMain {
                outcome = result
                recognizing = false
                updateMatches(result)
            }
        }
    }

    /** 录音途中先识别一次当前累计的音频，识别成功就提前结束录音。 */
    fun checkClip() {
        // Skips the check when recording has ended or a check is already pending. The isActive
        // test below also covers a job whose flag was already reset.
        if (!listening || checkingClip) return
        val currentJob = checkJob
        if (currentJob != null && currentJob.isActive) return

        // With no recorder or no snapshot, the function returns before setting checkingClip, so
        // recording simply continues.
        val capturedBytes = recorder?.snapshotWav() ?: return
        val expectedToken = sessionToken
        checkingClip = true
        checkJob = scope.launch {
            val result = MusicRecognitionRepo.recognizeBytes(
                capturedBytes,
                "muse_${seconds}s.wav",
                "audio/wav",
                MusicRecognitionRepo.effectiveToken(ctx),
            )
            if (expectedToken != sessionToken) return@launch
            onMain {
                checkingClip = false
                // Only a success while still listening ends the session early. On failure, only
                // checkingClip is cleared and the timer keeps going toward the 14-second limit.
                if (result.success && listening) {
                    listening = false
                    // Keeps the shown count at least 7. For example, a success that arrives at second
                    // 9 leaves 9, and one that arrives before the next tick shows 7.
                    seconds = maxOf(seconds, CUSTOM_FIRST_CHECK_SECOND)
                    stopRecorder()
                    recognizing = false
                    outcome = result
                    updateMatches(result)
                }
            }
        }
    }

    fun startRecording() {
        // A new session cannot start while one is recording or awaiting its final result.
        if (listening || recognizing) return
        // Bumping the counter first invalidates every callback still pending from the previous
        // session.
        sessionToken += 1
        val usingBuiltIn = MusicRecognitionRepo.isUsingBuiltInToken(ctx)
        singleShotMode = usingBuiltIn
        outcome = null
        matches = emptyList()
        seconds = 0
        checkingClip = false
        checkJob?.cancel()
        checkJob = null
        val r = StreamingWavRecorder(ctx)
        val ok = r.start()
        // When the recorder fails to start, it is never stored and listening stays false. Only the
        // error card is shown, and the timer does not run.
        if (!ok) {
            outcome = MusicRecognitionResult(false, error = "录音启动失败，请检查麦克风权限或是否被其他应用占用")
            return
        }
        recorder = r
        listening = true
    }

    // After the user grants microphone permission, recording begins directly, so no second tap is
    // needed.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            startRecording()
        } else {
            Toast.makeText(ctx, "需要麦克风权限才能听歌识曲", Toast.LENGTH_SHORT).show()
        }
    }

    // 本地音频文件识别
    val pickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) scope.launch {
            // The picker returns null when the user cancels, in which case nothing happens. A file
            // that cannot be copied, or that is under 1000 bytes, is rejected before any request.
            // The copy runs off the main thread, so a large or slow file does not freeze the screen.
            val f = withContext(Dispatchers.IO) { copyToCache(ctx, uri) }
            if (f == null || f.length() < 1000) {
                onMain { outcome = MusicRecognitionResult(false, error = "无法读取这个音频文件") }
                return@launch
            }
            onMain {
                recognizing = true
                outcome = null
            }
            val bytes = withContext(Dispatchers.IO) { f.readBytes() }
            val result = MusicRecognitionRepo.recognizeBytes(
                bytes,
                f.name,
                ctx.contentResolver.getType(uri) ?: "audio/*",
                MusicRecognitionRepo.effectiveToken(ctx),
            )
            onMain {
                outcome = result
                recognizing = false
                updateMatches(result)
            }
        }
    }

    // When the screen leaves composition, the pending check is cancelled and the microphone
    // released. Otherwise the recorder would keep capturing in the background.
    DisposableEffect(Unit) {
        onDispose {
            checkJob?.cancel()
            runCatching { recorder?.stop() }
        }
    }

    // 录音计时器
    LaunchedEffect(listening) {
        // The effect restarts each time listening changes, so it runs only for a fresh session
        // whose seconds were reset to 0. The first tick comes one second after the start.
        if (listening && seconds < MAX_RECORD_SECONDS) {
            kotlinx.coroutines.delay(1000)
            while (listening) {
                seconds += 1
                // With the built-in token, recording ends at 10 seconds and is recognized once.
                // The break stops this loop immediately instead of waiting for the key change to
                // cancel it.
                if (singleShotMode && seconds >= BUILTIN_SINGLE_SHOT_SECOND) {
                    finishRecording()
                    break
                }
                // With a custom token, the check fires exactly once, at second 7. The loop keeps
                // ticking while that check runs, and recording ends at 14 seconds at the latest.
                if (!singleShotMode && seconds == CUSTOM_FIRST_CHECK_SECOND) {
                    checkClip()
                }
                if (seconds >= MAX_RECORD_SECONDS) {
                    finishRecording()
                    break
                }
                // Covers a successful checkClip that cleared listening during this tick, so the
                // loop exits without another one-second delay.
                if (!listening) break
                kotlinx.coroutines.delay(1000)
            }
        }
    }

    // The ring fills over 14 seconds in both modes. For example, 7 seconds gives 0.5, which is a
    // 180-degree sweep. In single-shot mode the ring stops at 10/14, about 257 degrees.
    val progress = (seconds / MAX_RECORD_SECONDS.toFloat()).coerceIn(0f, 1f)

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 顶部工具条
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(top = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            BackIcon(onBack)
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text("听歌识曲", fontSize = 28.sp, fontWeight = FontWeight.Bold, color = musicTitle)
                Text(
                    "录音或选音频文件识别歌名",
                    fontSize = 11.sp,
                    color = inkMuted,
                )
            }
            // Opens the token dialog with the currently saved value as the starting draft.
            IconButton(onClick = {
                tokenDraft = MusicRecognitionRepo.savedToken(ctx)
                showTokenDialog = true
            }) {
                Icon(
                    Icons.Filled.Settings,
                    contentDescription = "设置 AudD Token",
                    tint = inkMuted,
                )
            }
            // File recognition is blocked while recording or recognizing, both in the enabled flag
            // and again inside the click handler. The picker is filtered to audio MIME types.
            IconButton(
                onClick = {
                    if (!listening && !recognizing) pickerLauncher.launch(arrayOf("audio/*"))
                },
                enabled = !listening && !recognizing,
            ) {
                Icon(
                    Icons.Filled.AudioFile,
                    contentDescription = "本地音乐识别",
                    tint = if (listening || recognizing) Color(0xFFB9BDC8) else musicBlue,
                )
            }
        }

        Spacer(Modifier.height(22.dp))

        // 中央麦克风按钮 + 进度环
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Canvas(modifier = Modifier.size(260.dp)) {
                // The ring diameter is shrunk by one stroke width because a stroke is centred on
                // its path. With a 260 dp canvas and an 8 dp stroke, the arc is 252 dp and offset
                // 4 dp, so the stroke edges touch the canvas bounds without clipping.
                val strokePx = 8.dp.toPx()
                val size = this.size.minDimension - strokePx
                val topLeft = Offset((this.size.width - size) / 2f, (this.size.height - size) / 2f)
                val arcSize = Size(size, size)
                // 背景环
                drawArc(
                    color = Color(0xFFE7EAF1),
                    startAngle = 0f,
                    sweepAngle = 360f,
                    useCenter = false,
                    topLeft = topLeft,
                    size = arcSize,
                    style = Stroke(width = strokePx),
                )
                // 进度环（仅录音时显示）
                if (listening) {
                    // The sweep starts at -90 degrees, which is the top of the circle, and grows
                    // clockwise with progress. It is drawn only while listening.
                    drawArc(
                        color = musicBlue,
                        startAngle = -90f,
                        sweepAngle = progress * 360f,
                        useCenter = false,
                        topLeft = topLeft,
                        size = arcSize,
                        style = Stroke(width = strokePx, cap = StrokeCap.Round),
                    )
                }
            }
            Box(
                modifier = Modifier
                    .size(176.dp)
                    .clip(RoundedCornerShape(58.dp))
                    .background(
                        when {
                            listening -> Color(0xFFFBE2DC)
                            else -> musicSoftBlue.copy(alpha = 0.82f)
                        }
                    )
                    .clickable(enabled = !recognizing) {
                        when {
                            listening -> finishRecording()
                            ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                                PackageManager.PERMISSION_GRANTED -> startRecording()
                            else -> permLauncher.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Recognizing is checked first, so the spinner wins over the stop and mic icons.
                when {
                    recognizing -> {
                        CircularProgressIndicator(
                            modifier = Modifier.size(42.dp),
                            color = musicBlue,
                            strokeWidth = 3.dp,
                        )
                    }
                    listening -> {
                        Icon(
                            Icons.Filled.Stop,
                            contentDescription = "停止聆听",
                            modifier = Modifier.size(52.dp),
                            tint = Color(0xFF7A2E1F),
                        )
                    }
                    else -> {
                        Icon(
                            Icons.Filled.Mic,
                            contentDescription = "开始听歌识曲",
                            modifier = Modifier.size(66.dp),
                            tint = musicBlue,
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(18.dp))

        Text(
            when {
                recognizing -> "正在识别…"
                listening -> "正在聆听..."
                else -> "轻触开始听歌识曲"
            },
            modifier = Modifier.fillMaxWidth(),
            fontSize = 23.sp,
            fontWeight = FontWeight.Bold,
            color = musicTitle,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(6.dp))
        // The cases are checked in order: a final request, then a pending mid-check, then
        // single-shot progress against 10, then custom-mode progress against 14.
        Text(
            when {
                recognizing -> "正在比对曲库，请稍候"
                listening && checkingClip -> "正在比对，识别到会立即显示"
                listening && singleShotMode -> "已录制 ${seconds} / ${BUILTIN_SINGLE_SHOT_SECOND} 秒，录满即识别"
                listening -> "已录制 ${seconds} / ${MAX_RECORD_SECONDS} 秒"
                else -> "让手机靠近音源，识别通常只需几秒"
            },
            modifier = Modifier.fillMaxWidth(),
            fontSize = 12.sp,
            color = inkMuted,
            textAlign = TextAlign.Center,
        )

        // The tips panel appears only when idle, so clearing a result with retry brings the tips
        // back.
        if (!listening && !recognizing) {
            Spacer(Modifier.height(22.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(softGray)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                RecognizeTip(Icons.Filled.VolumeUp, "保持音量适中，避免环境噪音")
                RecognizeTip(Icons.Filled.Mic, "话筒朝向音源，距离越近越准")
                RecognizeTip(Icons.Filled.MusicNote, "副歌或器乐段落的识别率更高")
            }
        }

        // onPick queues the top match and then starts playback in the screen scope. Retry only
        // clears the result and matches; it does not start a new recording.
        if (outcome != null) {
            Spacer(Modifier.height(18.dp))
            RecognitionResultCard(
                result = outcome!!,
                matches = matches,
                onPick = { song ->
                    MusicRepo.addToQueue(song)
                    scope.launch { playRecognizedSong(song, ctx, onOpenPlayer) }
                },
                onRetry = {
                    outcome = null
                    matches = emptyList()
                },
            )
        }

        // 自定义 Token 设置对话框
        if (showTokenDialog) {
            // The confirm button receives a getter for the draft and a setter for dialog
            // visibility, rather than the state values themselves.
            AlertDialog(
                onDismissRequest = { showTokenDialog = false },
                confirmButton = {
                    TokenConfirmButton(
                        ctx = ctx,
                        tokenDraft = { tokenDraft },
                        showTokenDialog = { showTokenDialog = it }
                    )
                },
                dismissButton = {
                    TextButton(onClick = { showTokenDialog = false }) { Text("取消") }
                },
                title = { Text("AudD Token 设置") },
                text = {
                    Column {
                        Text(
                            "内置公共 Token 每天只有 10 次额度，用完就会识别失败。填自己的 AudD Token 后，识别次数和成功率都会稳定很多。",
                            fontSize = 12.sp,
                            color = inkMuted,
                        )
                        Spacer(Modifier.height(12.dp))
                        OutlinedTextField(
                            value = tokenDraft,
                            onValueChange = { tokenDraft = it },
                            label = { Text("AudD Token（可留空用内置）") },
                            placeholder = { Text("如：YOUR_AUDD_TOKEN") },
                            singleLine = true,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "去 dashboard.audd.io 免费注册获取",
                            fontSize = 11.sp,
                            color = musicBlue,
                            modifier = Modifier.clickable {
                                // Opening the sign-up page is wrapped in runCatching, so a missing
                                // browser does not crash the screen.
                                runCatching {
                                    ctx.startActivity(
                                        Intent(Intent.ACTION_VIEW).apply {
                                            data = Uri.parse("https://dashboard.audd.io/")
                                        }
                                    )
                                }
                            },
                        )
                    }
                },
            )
        }
    }
}

/**
 * Shows one hint row: a tinted icon with no content description beside a short line of text.
 */
@Composable
private fun RecognizeTip(icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = musicBlue,
        )
        Spacer(Modifier.width(12.dp))
        Text(
            text,
            fontSize = 12.sp,
            color = musicTitle,
        )
    }
}

@Composable
private fun RecognitionResultCard(
    result: MusicRecognitionResult,
    matches: List<MusicSong>,
    onPick: (MusicSong) -> Unit,
    onRetry: () -> Unit,
) {
    // Shows either the recognized song with an optional play button, or a failure message. Both
    // forms end with a retry link.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(cardWhite)
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        if (result.success) {
            // The highest-ranked library match supplies the cover and the play action. Without a
            // match, the cover falls back to the one from the recognition result, and the play
            // button is hidden.
            val top = matches.firstOrNull()
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                MusicCover(top?.cover ?: result.cover, 62.dp)
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text("识别结果", fontSize = 10.sp, color = inkMuted)
                    Text(
                        result.title,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        color = musicTitle,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // When the artist is blank, the album is shown in the subtitle line instead.
                    Text(
                        if (result.artist.isNotBlank()) result.artist else result.album,
                        fontSize = 11.sp,
                        color = inkMuted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                if (top != null) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(musicBlue)
                            .clickable { onPick(top) }
                            .padding(horizontal = 13.dp, vertical = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                            Icon(Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(15.dp), tint = Color.White)
                            Text("播放", fontSize = 12.sp, color = Color.White, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
            if (matches.isEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "曲库里没有找到可播放版本，可以在搜索页手动搜歌名。",
                    fontSize = 10.sp,
                    color = inkMuted,
                )
            } else {
                Spacer(Modifier.height(6.dp))
                Text(
                    "已优先匹配原唱版本",
                    fontSize = 10.sp,
                    color = inkMuted,
                )
            }
        } else {
            Text(
                "识别失败",
                fontSize = 14.sp,
                color = Color(0xFFB33D3D),
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(4.dp))
            // A failure carrying a blank error text falls back to a generic "no song recognized"
            // message.
            Text(
                result.error.ifBlank { "没有识别到歌曲" },
                fontSize = 11.sp,
                color = inkMuted,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "重新识别",
            modifier = Modifier
                .clickable(onClick = onRetry)
                .padding(vertical = 4.dp),
            fontSize = 11.sp,
            color = musicBlue,
        )
    }
}

/** 识别成功后用"歌名 + 歌手"去搜索曲库，优先展示原唱版本。 */
fun updateMatches(scope: CoroutineScope, matches: MutableState<List<MusicSong>>, result: MusicRecognitionResult) {
    // A failed recognition clears any earlier matches instead of searching, so the card never
    // shows songs from a previous result.
    if (!result.success) {
        matches.value = emptyList()
        return
    }
    // The search runs in the screen scope. Blank fields are dropped before joining, so a
    // result with an empty artist searches by title alone. A search that throws falls back to
    // an empty list, which makes the card show its "not found" hint.
    scope.launch {
        val query = listOf(result.title, result.artist)
            .filter { it.isNotBlank() }
            .joinToString(" ")
        val found = runCatching {
            MusicRepo.search(
                MusicRepo.defaultPlatform(),
                query
            )
        }.getOrDefault(emptyList())
        onMain { matches.value = rankOriginalFirst(found, result.title, result.artist).take(5) }
    }
}

/**
 * Results come back from IO calls; the state they set is written on the main thread, where
 * composition runs. Under an unconfined dispatcher (the compose test rule's) the code after an IO
 * call runs on the IO thread, and a write there raced composition and was now and then never shown.
 */
internal suspend fun onMain(block: () -> Unit) = withContext(Dispatchers.Main.immediate) { block() }

// Any exception from stop is swallowed, and the reference is cleared either way, so later
// calls see no recorder.
fun stopRecorder(recorder: MutableState<StreamingWavRecorder?>) {
    runCatching { recorder.value?.stop() }
    recorder.value = null
}

private suspend fun playRecognizedSong(song: MusicSong, context: Context, onOpenPlayer: () -> Unit) {
    val error = MusicRepo.playSong(song)
    // A non-null result from playSong is an error message, so the player opens only on
    // success.
    if (error != null) Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
    else onOpenPlayer()
}

/**
 * Copies the picked document into the cache under a timestamped name. Any exception, or a stream
 * that cannot be opened, yields null instead of a file.
 */
private fun copyToCache(ctx: Context, uri: Uri): File? = runCatching {
    val name = ctx.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
        val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
    } ?: "recognize_audio"
    // The extension is taken from the display name, or "recognize_audio" when no name is found. A
    // name with no dot, or an extension outside the allowed set, becomes "mp3". For example,
    // "Track.FLAC" gives "flac", while "notes.txt" gives "mp3".
    val extension = name.substringAfterLast('.', "mp3").lowercase()
        .takeIf { it in setOf("mp3", "m4a", "wav", "flac", "ogg", "aac") }
        ?: "mp3"
    val target = File(ctx.cacheDir, "muse_upload_${System.currentTimeMillis()}.$extension")
    ctx.contentResolver.openInputStream(uri)?.use { input -> target.outputStream().use { input.copyTo(it) } }
        ?: return@runCatching null
    target
}.getOrNull()

/** 同名歌优先，歌手一致再加分，翻唱/伴奏/铃声片段等降权。 */
private fun rankOriginalFirst(
    songs: List<MusicSong>,
    title: String,
    artist: String,
): List<MusicSong> {
    // Ranks songs by score. An exact normalized title match adds 80 and a containment match adds
    // 35. An exact artist match adds 70 and a containment match adds 40, but the artist is scored
    // only when the recognized artist is non-blank. Any listed marker word anywhere in the name,
    // artist or album subtracts 55. For example, an exact title and artist with "live" in the
    // album scores 80 + 70 - 55 = 95, below a partial title with an exact artist at 105.
    val normTitle = normalizeSongText(title)
    val normArtist = normalizeSongText(artist)
    val badWords = listOf(
        "翻唱", "cover", "live", "现场", "伴奏", "instrumental", "karaoke",
        "dj", "remix", "铃声", "片段", "纯音乐", "钢琴版", "吉他版",
    )
    return songs.sortedByDescending { song ->
        val songTitle = normalizeSongText(song.name)
        val songArtist = normalizeSongText(song.artist)
        var score = 0
        if (songTitle == normTitle) score += 80
        else if (songTitle.contains(normTitle) || normTitle.contains(songTitle)) score += 35
        if (normArtist.isNotBlank()) {
            if (songArtist == normArtist) score += 70
            else if (songArtist.contains(normArtist) || normArtist.contains(songArtist)) score += 40
        }
        // Marker words are matched against raw lowercased text, not normalized text, and as plain
        // substrings. For example, any name containing "dj" loses 55.
        val rawText = "${song.name} ${song.artist} ${song.album}".lowercase()
        if (badWords.any { rawText.contains(it) }) score -= 55
        score
    }
}

/**
 * Lowercases the text and removes whitespace, ASCII punctuation, the listed full-width brackets,
 * the middle dot and dashes, so titles compare regardless of spacing or bracket style. For
 * example, "Hello, World (Live)" becomes "helloworldlive".
 */
private fun normalizeSongText(value: String): String {
    return value.lowercase()
        .replace(Regex("[\\s\\p{Punct}（）()【】《》「」『』·—\\-]+"), "")
        .trim()
}
