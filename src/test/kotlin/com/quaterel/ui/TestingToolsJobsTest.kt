/*
 * Robolectric UI tests for the password-guarded testing pages under Settings. Before each test the
 * lock is given the password ridge42 and locked, so every page is first unlocked with enter. The
 * tests feed AppCore.tracker synthetic GPS fixes and motion readings while Clock.source returns a
 * hand-advanced time. They restore the real clock before opening a page, then check both what is
 * on screen and the stores behind it (TestLock, RideRecorder, CrashReplayStore and tracker.test).
 */
package com.quaterel.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.graphics.toArgb
import org.robolectric.annotation.GraphicsMode
import com.quaterel.core.fmtLap
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.quaterel.app.AppCore
import com.quaterel.app.MainActivity
import com.quaterel.core.Cfg
import com.quaterel.core.Clock
import com.quaterel.core.CrashReplayStore
import com.quaterel.core.Fix
import com.quaterel.core.RideRecorder
import com.quaterel.core.TestLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** M1 test mode, M2 recorded rides, M3 crash replays, M4 the testing lock; each starts behind the lock. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class TestingToolsJobsTest {
    @get:Rule(order = 0) val start = appStart()
    /**
     * Its order puts afterAppStart inside appStart and outside the activity launch.
     */
    @get:Rule(order = 1) val fresh = afterAppStart()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    @Before fun lockIt() { TestLock.setPassword("ridge42"); TestLock.lock() }

    private fun open(text: String) { rule.tap("Settings"); rule.scrollTap(text) }
    /**
     * settle() lets the typed text reach the field's state before Unlock reads it.
     */
    private fun enter(pw: String) { rule.onAllNodes(hasSetTextAction())[0].performTextInput(pw); rule.settle(); rule.tap("Unlock") }

    @Test
    fun testingLockGuardsItsPageAndCoolsDownAfterFiveMisses() {
        open("Testing lock")
        rule.onNodeWithText("Enter the password to open Testing lock.").assertExists()
        enter("wrong")
        rule.onNodeWithText("Wrong password.").assertExists()
        enter("ridge42")
        rule.onNodeWithText("Testing lock is on").assertExists()
        val f = rule.onAllNodes(hasSetTextAction())
        // Three characters is under the four-character minimum, so the hint appears before
        // anything is saved.
        f[0].performTextInput("abc"); rule.settle()
        rule.onNodeWithText("Use at least 4 characters.").assertExists()
        // Appending "d" makes field 0 read "abcd", and field 1 gets the same value as the
        // confirmation.
        f[0].performTextInput("d"); f[1].performTextInput("abcd"); rule.settle()
        // The words "Change password" are on more than one node; the last one is clicked.
        rule.onAllNodesWithText("Change password").onLast().performClick(); rule.settle()
        rule.onNodeWithText("Password saved.").assertExists()
        rule.scrollTap("Lock now")
        // Five wrong tries in a row start a 30-second cooldown.
        repeat(5) { enter("nope") }
        rule.onNodeWithText("Too many wrong tries. Wait 30 seconds.").assertExists()
        enter("abcd")
        // Even the right new password is refused while the cooldown lasts.
        assertFalse(TestLock.unlocked)
        val real = Clock.source
        // 31 s is just past the 30 s wait, so this attempt unlocks. The real clock is put back
        // straight after it.
        Clock.source = { System.currentTimeMillis() + 31_000 }
        enter("abcd"); Clock.source = real
        rule.scrollTap("Turn off the lock"); rule.tap("Turn off")
        rule.onNodeWithText("Testing lock is off").assertExists()
        // Turning the lock off also removes the stored password.
        assertFalse(TestLock.hasPassword)
    }

    @Test
    fun testModeRunsAPretendRiderAndTakesAPastedLap() {
        open("Test mode"); enter("ridge42")
        // The page has a single toggleable node, the test-mode switch. The second of settle time
        // lets the pretend rider produce a fix.
        rule.onNode(isToggleable()).performClick(); rule.settle(1000)
        rule.onNodeWithText("Test mode is on").assertExists()
        rule.onNodeWithText("Simulate a jump").assertExists()
        assertNotNull(AppCore.tracker.lap.lastFix)
        val clip = AppCore.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        fun paste(text: String) { clip.setPrimaryClip(ClipData.newPlainText("lap", text)); rule.scrollTap("Paste a lap from the clipboard") }
        paste("see you at the track")
        rule.onNodeWithText("Nothing to load. Copy the lap message first, then tap this.").assertExists()
        // The header line is followed by latitude,longitude pairs separated by ";". The last
        // pair's latitude of 99 is out of range, so only 3 of the 4 pairs load.
        paste("QUATEREL-LAP-1\n37.330000,-122.030000;37.331000,-122.030000;37.331000,-122.029000;99,999")
        rule.onNodeWithText("Loaded a lap with 3 points.").assertExists()
        // The other cards follow the new lap: its size, the pretend rider's lap time.
        val t = AppCore.tracker.test
        rule.onNodeWithText("3 points  ·", substring = true).assertExists()
        // The expected text is built from the tracker's own lap time, so the card must match
        // whatever lapSeconds works out to.
        rule.onNodeWithText("About " + fmtLap(t.lapSeconds) + " a lap").assertExists()
        rule.scrollTap("Share this lap with another phone")
        // Sharing goes through a chooser, so the real send intent sits in the chooser's
        // EXTRA_INTENT.
        val sent = shadowOf(AppCore.app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(AppCore.tracker.test.exportLapText(), sent.getStringExtra(Intent.EXTRA_TEXT))
        rule.scrollTap("Draw your own lap")
        rule.onNodeWithText("green = start", substring = true).assertExists()
        rule.back()
        rule.scrollTap("Clear the drawn lap")
        rule.onNodeWithText("None yet, so the rider circles").assertExists()
        // With no drawn lap there is nothing to share, so the share row disappears.
        rule.onNodeWithText("Share this lap with another phone").assertDoesNotExist()
        rule.onNode(isToggleable()).performClick(); rule.settle()
        assertFalse(AppCore.tracker.test.testMode)
        rule.onNodeWithText("Simulate a jump").assertDoesNotExist()
    }

    @Test
    fun recordedRidesReplayThroughTheTrackerAndCanBeDeleted() {
        val tr = AppCore.tracker
        // Time starts ten minutes ahead of the wall clock and only moves when fix() or the gap
        // below adds to it.
        var now = System.currentTimeMillis() + 600_000
        Clock.source = { now }
        for (n in listOf(25, 30)) {
            // Each fix is 200 ms after the last and steps 0.00002° further north, unless i stays 0
            // as it does while waiting.
            fun fix(i: Int) { now += 200; tr.onFix(Fix(-37.0 + i * 0.00002, 145.0, 10.0, 5.0, 80.0, now, 0.0)) }
            // Five readings while waiting at the start, which the recorder keeps too.
            for (i in 0 until 5) fix(0)
            // For n = 25 this gives 5 waiting fixes plus i = 1..20, 25 in all; for n = 30 it gives
            // 5 + 25 = 30, matching the counts checked below.
            tr.startSession(); for (i in 1 until n - 4) fix(i); tr.stopSession()
            // A two-minute gap keeps the two rides apart.
            now += 120_000
        }
        // The real clock is restored before the UI opens, so the replay runs in real time.
        Clock.source = { System.currentTimeMillis() }
        open("Recorded rides"); enter("ridge42")
        rule.onNodeWithText("30 GPS readings", substring = true).assertExists()
        rule.onNodeWithText("25 GPS readings", substring = true).assertExists()
        rule.tap("Play")
        assertTrue(tr.test.replaying && tr.test.testMode)
        // The progress bar above Stop the replay fills as the ride plays (about 6 s at 1x).
        fun bar(): Int {
            val top = rule.onNodeWithText("Stop the replay").fetchSemanticsNode().boundsInWindow.top.toInt()
            val img = rule.windowImage()
            // maxOf keeps the band from starting above the top of the window.
            return (maxOf(0, top - (60 * rule.density.density).toInt()) until top).sumOf { y -> (0 until img.width).count { x -> img.getPixel(x, y) == Pal.accent.toArgb() } }
        }
        val early = bar()
        Thread.sleep(2000); rule.settle()
        assertTrue(bar() > early)
        // Polls for at most 50 rounds of about 300 ms, stopping as soon as replaying turns false.
        for (i in 0 until 50) { if (!tr.test.replaying) break; rule.settle(200); Thread.sleep(100) }
        // A finished replay reports exactly full progress and switches test mode back off.
        assertEquals(1.0, tr.test.replayProgress, 0.0)
        assertFalse(tr.test.testMode)
        // This Delete removes the 30-reading ride, recorded second, which leaves only the
        // 25-reading one.
        rule.tap("Delete")
        rule.onNodeWithText("30 GPS readings", substring = true).assertDoesNotExist()
        assertEquals(listOf(25), RideRecorder.infos().map { it.fixCount })
    }

    @Test
    fun crashReplaysListHardHitsWithDetailAndClear() {
        // Crash detection must be on, or the hard hits below would not be kept as replays.
        Cfg.crashOn = true
        var now = System.currentTimeMillis()
        Clock.source = { now }
        // Each pass sends 320 readings 100 ms apart, 32 s in all, at 1.0 except a single peak at
        // reading 100. The peaks of 20.0 and 11.0 make two replays.
        for (peak in listOf(20.0, 11.0)) for (i in 0 until 320) { now += 100; AppCore.tracker.onMotion(if (i == 100) peak else 1.0, now) }
        Clock.source = { System.currentTimeMillis() }
        open("Crash replays"); enter("ridge42")
        rule.onNodeWithText("2 crash replays").assertExists()
        // The row is matched by its peak label substring.
        rule.scrollTap("Peak 20.0 g", substring = true)
        rule.onNodeWithText("PEAK").assertExists()
        rule.onNodeWithText("20.0 g").assertExists()
        rule.back()
        rule.scrollTap("Delete all replays"); rule.tap("Delete all")
        rule.onNodeWithText("No crash replays").assertExists()
        assertTrue(CrashReplayStore.list().isEmpty())
    }
}
