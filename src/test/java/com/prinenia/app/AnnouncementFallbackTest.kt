package com.prinenia.app

import androidx.test.core.app.ApplicationProvider
import com.prinenia.app.data.AnnouncementRepo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnnouncementFallbackTest {
    @Test
    fun unreachableSourceFallsBackToBundledAnnouncements() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        AnnouncementRepo.saveSourceUrl(context, "https://127.0.0.1:1/none.json")
        val list = AnnouncementRepo.load(context)
        assertEquals("欢迎使用 MUSE", list.first().title)
        assertTrue(AnnouncementRepo.error, AnnouncementRepo.error.contains("内置公告"))
    }
}
