/*
 * Defines every screen the app can navigate to as one closed set: singleton objects for screens
 * without arguments and data classes for screens that carry one.
 */
package com.prinenia.app.ui

import com.prinenia.app.data.Announcement
import com.prinenia.app.data.MusicPlatform

/** Navigation destinations. */
sealed interface Dest {
    data object Music : Dest
    /**
     * The query defaults to empty, and two instances are equal when their queries match, because
     * data classes compare by value.
     */
    data class MusicSearch(val initialQuery: String = "") : Dest
    data object MusicRanking : Dest
    data object MusicPlayer : Dest
    data object MusicCharts : Dest
    data object MusicArtists : Dest
    data class MusicArtist(val name: String) : Dest
    data object MusicSettings : Dest
    data object MusicSource : Dest
    data object MusicAnnouncements : Dest
    /**
     * Carries the whole announcement rather than a key.
     */
    data class MusicAnnouncement(val item: Announcement) : Dest
    data class MusicLogin(val platform: MusicPlatform) : Dest
    data object MusicAccount : Dest
    data class MusicPlatformAccount(val platform: MusicPlatform) : Dest
    data object MusicOffline : Dest
    data object MusicRecognize : Dest
    data object Licenses : Dest
    data object About : Dest

    data object Settings : Dest

    data object Update : Dest
}
