/*
 * Launches MainActivity under Robolectric and checks that the home screen shows 发现 at once, while
 * the chart section and the startup update dialog each appear within ten seconds, after loads from
 * the server that init starts for each test instance.
 */
package com.prinenia.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    init { StubServer.start() }

    @Test
    fun startsOnTheHomeScreen() {
        compose.onNodeWithText("发现").assertIsDisplayed()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("排行榜").fetchSemanticsNodes().isNotEmpty() }
        // The stand-in announces a newer version, so the startup update dialog offers it.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("稍后再说").fetchSemanticsNodes().isNotEmpty() }
    }
}
