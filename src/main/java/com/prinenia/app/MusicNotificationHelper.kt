/*
 * Mirrors the track in MusicRepo into a shared media session and, when allowed, a MediaStyle
 * notification. update drives everything: with no track it tears both down, otherwise it creates
 * the session on first use, starts a cover download, pushes metadata and playback state, and posts
 * or cancels the notification as MusicSystemLive decides. The session, wanted cover URL, download
 * job and decoded bitmap are singleton state shared across calls. A finished download calls update
 * again so the cover appears on a second pass. Session callbacks change MusicRepo and then
 * republish, while the notification buttons broadcast the ACTION_ constants to
 * MusicNotificationReceiver.
 */
package com.prinenia.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import com.prinenia.app.data.MusicRepo
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object MusicNotificationHelper {

    const val CHANNEL_ID = "muse_music_playback"
    private const val NOTIFICATION_ID = 2001
    private const val SESSION_TAG = "MUSE_PLAYBACK"

    const val ACTION_PREV = "com.prinenia.app.MUSIC_PREV"
    const val ACTION_TOGGLE = "com.prinenia.app.MUSIC_TOGGLE"
    const val ACTION_NEXT = "com.prinenia.app.MUSIC_NEXT"

    /**
     * SupervisorJob keeps one failed child from cancelling the scope for later cover loads, and IO
     * suits the blocking HTTP read.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var session: MediaSessionCompat? = null
    private var coverJob: Job? = null
    /**
     * Cover URL currently wanted, with empty meaning none; prepareCover compares against it to
     * skip repeat loads and to drop results for a track that is no longer current.
     */
    private var coverUrl: String = ""
    /**
     * A finished cover load writes this on the main thread; update reads it on the caller's thread.
     */
    @Volatile private var coverBitmap: Bitmap? = null

    /**
     * Channels exist only from API 26, so older devices return at once; the channel is created
     * only if missing, and IMPORTANCE_LOW keeps the frequent updates from making sound.
     */
    private fun channel(context: Context) {
        if (Build.VERSION.SDK_INT < 26) return
        val manager = context.getSystemService(NotificationManager::class.java)
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "MUSE 播放控制",
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = "MUSE 当前播放歌曲与系统媒体控制，也用于流体云、超级岛和原子岛"
                    setShowBadge(false)
                }
            )
        }
    }

    /**
     * Returns the cached session or builds one on the application context; its callback keeps the
     * context passed on this first call and uses it for every later update.
     */
    private fun mediaSession(context: Context): MediaSessionCompat {
        session?.let { return it }
        return MediaSessionCompat(context.applicationContext, SESSION_TAG).apply {
            setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
            )
            setCallback(object : MediaSessionCompat.Callback() {
                // togglePlay flips the state, so play and pause check isPlaying first to make a
                // repeated request a no-op; stop is handled like pause.
                override fun onPlay() { if (!MusicRepo.isPlaying) MusicRepo.togglePlay(); update(context) }
                override fun onPause() { if (MusicRepo.isPlaying) MusicRepo.togglePlay(); update(context) }
                override fun onSkipToNext() { MusicRepo.playNext(); update(context) }
                override fun onSkipToPrevious() { MusicRepo.playPrev(); update(context) }
                override fun onSeekTo(pos: Long) { MusicRepo.seekTo(pos.toInt()); update(context) }
                override fun onStop() { if (MusicRepo.isPlaying) MusicRepo.togglePlay(); update(context) }
            })
            isActive = true
        }.also { session = it }
    }

    /**
     * A repeated URL returns early, so the many update calls during playback do not restart the
     * download. A new URL clears the old bitmap and cancels the running job before anything else,
     * so the previous cover is never shown with the new track. A blank URL stops there and leaves
     * no cover.
     */
    private fun prepareCover(context: Context, url: String) {
        if (coverUrl == url) return
        coverUrl = url
        coverBitmap = null
        coverJob?.cancel()
        if (url.isBlank()) return
        coverJob = scope.launch {
            // Network errors and bad URLs become null through runCatching, and decodeStream also
            // gives null for undecodable data; in both cases nothing is updated and the logo
            // stays.
            val bitmap = runCatching {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 8_000
                connection.readTimeout = 12_000
                connection.setRequestProperty("User-Agent", "Mozilla/5.0")
                connection.inputStream.use { stream -> BitmapFactory.decodeStream(stream) }
                    .also { connection.disconnect() }
            }.getOrNull()
            // 异步加载完成后回到主线程（切歌也在主线程）校验是否已切歌，避免封面错配。
            if (bitmap != null) withContext(Dispatchers.Main) {
                if (url != coverUrl) return@withContext
                coverBitmap = bitmap
                // This second update does not loop, because coverUrl is unchanged and prepareCover
                // returns early.
                update(context)
            }
        }
    }

    @Suppress("DEPRECATION")
    fun update(context: Context?) {
        // A null context makes the call a no-op.
        if (context == null) return
        val manager = context.getSystemService(NotificationManager::class.java)
        val track = MusicRepo.nowPlaying
        // With no track, coverUrl is reset so the same cover is downloaded again when a track with
        // it returns.
        if (track == null) {
            manager.cancel(NOTIFICATION_ID)
            session?.isActive = false
            coverUrl = ""
            coverBitmap = null
            coverJob?.cancel()
            return
        }

        val mediaSession = mediaSession(context)
        mediaSession.isActive = true
        // This must run before coverBitmap is read below, since a changed URL clears it here.
        prepareCover(context, track.cover)
        val title = track.name.ifBlank { "正在播放" }
        val artist = track.artist.ifBlank { "未知歌手" }

        // Duration is forced to at least 1, so an unknown duration of 0 is reported as 1 ms.
        val metadata = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "MUSE")
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, artist)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, artist)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, "MUSE · 在线听歌")
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, MusicRepo.playerDurationMs.coerceAtLeast(1).toLong())
        if (track.cover.isNotBlank()) {
            metadata.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, track.cover)
            metadata.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, track.cover)
        }
        coverBitmap?.let { bitmap ->
            metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
            metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap)
            metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bitmap)
        }
        mediaSession.setMetadata(metadata.build())
        // With speed 1f, the system can advance the shown position from this snapshot between
        // updates.
        mediaSession.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_PLAY_PAUSE or
                        PlaybackStateCompat.ACTION_STOP or
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                        PlaybackStateCompat.ACTION_SEEK_TO
                )
                .setState(
                    if (MusicRepo.isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED,
                    MusicRepo.positionMs.coerceAtLeast(0).toLong(),
                    1f
                )
                .build()
        )

        // The session stays current even when the notification is not posted; only the
        // notification is removed.
        if (!MusicSystemLive.shouldPostMediaNotification()) {
            manager.cancel(NOTIFICATION_ID)
            return
        }

        channel(context)
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later, and
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        val openApp = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        mediaSession.setSessionActivity(openApp)

        // Each button gets its own request code, 1 to 3, so the three broadcasts stay separate
        // PendingIntents.
        fun action(action: String, request: Int): PendingIntent = PendingIntent.getBroadcast(
            context,
            request,
            Intent(context, MusicNotificationReceiver::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Without a loaded cover, the logo resource is decoded again on every update. In the
        // content text, blank parts are dropped: artist "A" while playing gives "A · 播放中", and a
        // blank artist while paused gives "已暂停". The progress position is clamped to 0 through
        // max(duration, 1), so duration 0 and position 500 shows 1 of 1. The notification is
        // silent unless the backup notification is on.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_music)
            .setLargeIcon(coverBitmap ?: BitmapFactory.decodeResource(context.resources, R.drawable.muse_logo))
            .setContentTitle(track.name.ifBlank { "正在播放" })
            .setContentText(listOf(
                track.artist,
                if (MusicRepo.isPlaying) "播放中" else "已暂停"
            ).filter(String::isNotBlank).joinToString(" · "))
            .setContentIntent(openApp)
            .setOnlyAlertOnce(true)
            .setOngoing(MusicRepo.isPlaying) // 播放中常驻，暂停后允许滑掉
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .setSubText("MUSE · 在线听歌")
            .setSilent(!MusicRepo.backupNotification())
            .setProgress(
                MusicRepo.playerDurationMs.coerceAtLeast(1),
                MusicRepo.positionMs.coerceIn(0, MusicRepo.playerDurationMs.coerceAtLeast(1)),
                false
            )
            .setColorized(true)
            .setColor(0xFF202840.toInt())
            .addAction(android.R.drawable.ic_media_previous, "上一首", action(ACTION_PREV, 1))
            .addAction(
                if (MusicRepo.isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                if (MusicRepo.isPlaying) "暂停" else "播放",
                action(ACTION_TOGGLE, 2)
            )
            .addAction(android.R.drawable.ic_media_next, "下一首", action(ACTION_NEXT, 3))
            .setStyle(
                MediaStyle()
                    .setMediaSession(mediaSession.sessionToken)
                    .setShowActionsInCompactView(0, 1, 2)
            )
            .build()
        // The fixed ID replaces the previous notification instead of stacking new ones.
        manager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * Only hides the notification and deactivates the session; the session object and the cover
     * state are kept for the next update.
     */
    fun cancel(context: Context?) {
        context?.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
        session?.isActive = false
    }
}
