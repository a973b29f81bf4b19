/*
 * Matches the device maker from Build strings to decide whether the media notification is posted,
 * and adds simple tablet and orientation checks.
 */
package com.prinenia.app

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import com.prinenia.app.data.MusicRepo

object MusicSystemLive {
    fun vendor(): MusicLiveVendor {
        // Manufacturer and brand are joined and lowercased for substring matching, and the first
        // matching branch wins, e.g. "Xiaomi Redmi" gives XIAOMI.
        val brand = (Build.MANUFACTURER + " " + Build.BRAND).lowercase()
        return when {
            "xiaomi" in brand || "redmi" in brand || "poco" in brand -> MusicLiveVendor.XIAOMI
            "vivo" in brand || "iqoo" in brand -> MusicLiveVendor.VIVO
            "oppo" in brand || "realme" in brand || "oneplus" in brand || "oplus" in brand -> MusicLiveVendor.OPPO
            else -> MusicLiveVendor.OTHER
        }
    }

    /** 小米/vivo 机型保留媒体通知。 */
    fun keepsMediaNotification(): Boolean = when (vendor()) {
        MusicLiveVendor.XIAOMI, MusicLiveVendor.VIVO -> true
        else -> false
    }

    /** 是否发布 MediaStyle 通知：机型需要保留媒体通知，或开启了备用通知。 */
    fun shouldPostMediaNotification(): Boolean =
        keepsMediaNotification() || MusicRepo.backupNotification()

    /**
     * A smallest width of 600dp or more counts as a tablet, in either orientation.
     */
    fun isTablet(context: Context): Boolean =
        context.resources.configuration.smallestScreenWidthDp >= 600

    fun isLandscape(context: Context): Boolean =
        context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}
