/*
 * Suspending wrapper that lets UI code start AnnouncementRepo loading from a coroutine.
 */
package com.prinenia.app.ui

import android.content.Context
import com.prinenia.app.data.AnnouncementRepo

internal suspend fun loadAnnouncements(context: Context) {
    AnnouncementRepo.load(context)
}
