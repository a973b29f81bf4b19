/*
 * Checks that MainActivity's shell follows LocalStore: colours read back from a drawn bitmap, page
 * transition and predictive back measured by holding the clock and reading node bounds, back-stack
 * handling, and a navigation rail on a wide window. reset() fixes light mode, the Violet palette,
 * the fade transition and predictive back before each test, and restoreDefaults() returns them to
 * the defaults after it, because LocalStore outlives each activity. GraphicsMode NATIVE makes
 * Robolectric draw real pixels, which screen() needs.
 */
package com.prinenia.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.BackEventCompat
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.prinenia.app.data.LocalStore
import com.prinenia.app.data.PageTransition
import com.prinenia.app.data.PaletteId
import com.prinenia.app.data.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The app shell (AppRoot in MuseTheme) from MainActivity: theme settings, page transition, back, tablet rail. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppShellTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Text of the home search box and of the search page; the helpers tell which page is shown by
     * looking for these.
     */
    private val searchEntry = "搜索歌曲、歌手、歌单"
    private val searchPage = "搜索歌曲 / 歌手"

    @Before
    fun reset() {
        // LocalStore outlives each test's activity, so every test starts from the same settings.
        LocalStore.setThemeMode(ThemeMode.Light)
        LocalStore.setPalette(PaletteId.Violet)
        LocalStore.setPageTransition(PageTransition.Fade)
        LocalStore.setPredictiveBack(true)
        // Lets the freshly launched activity recompose with these settings before a test reads the
        // screen.
        rule.waitForIdle()
    }

    /** Leaves the stored settings at their defaults for the tests that follow in this JVM. */
    @After
    fun restoreDefaults() {
        LocalStore.setThemeMode(ThemeMode.System)
        LocalStore.setPalette(PaletteId.Dynamic)
        LocalStore.setPageTransition(PageTransition.Fade)
        LocalStore.setPredictiveBack(true)
    }

    /**
     * Draws the decor view into an ARGB_8888 bitmap and returns its pixels row by row, so index 0
     * is the top-left corner.
     */
    private fun screen(): IntArray {
        rule.waitForIdle()
        val v = rule.activity.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        return IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
    }

    /**
     * A hex literal such as 0xFF6B4FA8 is a Long in Kotlin; its toInt() keeps the same 32 bits,
     * matching the Int pixels from getPixels.
     */
    private fun IntArray.count(argb: Long) = count { it == argb.toInt() }

    @Test
    fun paletteAndDarkModeRecolourTheHomeScreen() {
        var px = screen()
        // In light mode the top-left pixel is the background colour.
        assertEquals(0xFFF6F7FB.toInt(), px[0])
        // The Violet colour is drawn somewhere, while the colour checked after the switch to Jade
        // is not drawn yet.
        assertTrue(px.count(0xFF6B4FA8) > 0)
        assertEquals(0, px.count(0xFF2E7D5B))

        // The change runs on the main thread; screen() then waits for idle before it draws.
        rule.runOnUiThread { LocalStore.setPalette(PaletteId.Jade) }
        px = screen()
        assertTrue(px.count(0xFF2E7D5B) > 0)
        assertEquals(0, px.count(0xFF6B4FA8))

        rule.runOnUiThread { LocalStore.setThemeMode(ThemeMode.Dark) }
        // In dark mode the same corner pixel changes to the dark background.
        assertEquals(0xFF121317.toInt(), screen()[0])
    }

    /** Opens Search with the clock held, runs a few frames and tells whether the home page is still drawn. */
    private fun homeStillShownAfterOpeningSearch(): Boolean {
        // With autoAdvance off only the four frames below pass, so a fading transition still has
        // the home page composed while None has already removed it.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText(searchEntry).performClick()
        repeat(4) { rule.mainClock.advanceTimeByFrame() }
        // fetchSemanticsNodes only counts matches, so the result is returned instead of an
        // assertion failing.
        val shown = rule.onAllNodes(androidx.compose.ui.test.hasText(searchEntry)).fetchSemanticsNodes().isNotEmpty()
        // The clock runs again before back, so the pop completes and the next call starts on home.
        rule.mainClock.autoAdvance = true
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        return shown
    }

    /**
     * Opens Search, runs a left-edge back gesture up to the given progress and returns how far the
     * search page's left edge moved; onBackPressed then completes the gesture.
     */
    private fun searchLeftAfterBackGesture(progress: Float): Float {
        rule.onNodeWithText(searchEntry).performClick()
        rule.waitForIdle()
        val before = rule.onNodeWithText(searchPage).fetchSemanticsNode().boundsInRoot.left
        val dispatcher = rule.activity.onBackPressedDispatcher
        rule.runOnUiThread {
            // A start event at progress 0, then a progress event at x 200 with the given progress.
            dispatcher.dispatchOnBackStarted(BackEventCompat(0f, 400f, 0f, BackEventCompat.EDGE_LEFT))
            dispatcher.dispatchOnBackProgressed(BackEventCompat(200f, 400f, progress, BackEventCompat.EDGE_LEFT))
        }
        rule.waitForIdle()
        val moved = rule.onNodeWithText(searchPage).fetchSemanticsNode().boundsInRoot.left - before
        rule.runOnUiThread { dispatcher.onBackPressed() }
        rule.waitForIdle()
        // The completed gesture must have returned to home.
        rule.onNodeWithText(searchEntry).assertExists()
        return moved
    }

    @Test
    fun transitionAndPredictiveBackSettingsReachTheShell() {
        // Fade keeps home composed for the held frames; after switching to None, home is gone in
        // the same frames.
        assertTrue(homeStillShownAfterOpeningSearch())
        rule.runOnUiThread { LocalStore.setPageTransition(PageTransition.None) }
        assertFalse(homeStillShownAfterOpeningSearch())

        // Predictive back shrinks the page towards its centre while the gesture runs.
        assertTrue(searchLeftAfterBackGesture(1f) > 0f)
        rule.runOnUiThread { LocalStore.setPredictiveBack(false) }
        // With predictive back off, the page does not move during the gesture, so the shift is
        // exactly 0f.
        assertEquals(0f, searchLeftAfterBackGesture(1f))
    }

    @Test
    fun backPopsOnePageThenHandsBackToTheActivity() {
        rule.onNodeWithText(searchEntry).performClick()
        rule.onNodeWithText(searchPage).assertExists()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText(searchEntry).assertExists()
        rule.onNodeWithText(searchPage).assertDoesNotExist()
        // The first back pops Search inside the app and the activity stays; the second has no page
        // to pop and finishes it.
        assertFalse(rule.activity.isFinishing)
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    fun tabletRailSwitchesTopLevelPages() {
        // At 1280 by 800 dp the rail switches top-level pages, and the chart page is gone once
        // Search is picked.
        rule.onNodeWithText("榜单").performClick()
        rule.onNodeWithText("榜单电台").assertExists()
        rule.onNodeWithText("搜索").performClick()
        rule.onNodeWithText(searchPage).assertExists()
        rule.onNodeWithText("榜单电台").assertDoesNotExist()
        rule.onNodeWithText("发现").performClick()
        rule.onNodeWithText(searchEntry).assertExists()
    }
}
