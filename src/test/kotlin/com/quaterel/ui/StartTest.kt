/*
 * Runs a fresh, not yet onboarded install through splash, terms, setup and every tab, saving key
 * screens as a PNG plus a semantics dump for each.
 */
package com.quaterel.ui

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.quaterel.app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The app's start: splash, terms, first-run setup, then the tabs. Writes the first screens to target/start-screens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartTest {
    /**
     * onboarded = false makes the activity open on the first-run screens.
     */
    @get:Rule(order = 0) val start = appStart(onboarded = false)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun shot(name: String) {
        val out = File("target/start-screens").apply { mkdirs() }
        // PNG ignores the quality value of 100, so the capture is lossless.
        File(out, "$name.png").outputStream().use { rule.windowImage().compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(out, "$name.txt").writeText(rule.onRoot().printToString())
    }

    @Test
    fun newRiderGoesThroughSplashTermsAndSetupToTheSpeedTab() {
        rule.onNodeWithText("QUATEREL").assertExists()
        shot("1-splash")
        // The wait takes the test past the splash onto the terms page.
        rule.settle(2000)
        rule.onNodeWithText("Tick all 4 to continue").assertExists()
        shot("2-terms")
        // "I agree" only works once every point is ticked.
        rule.tap("Riding is dangerous"); rule.tap("Numbers are estimates")
        rule.tap("Crash alerts can fail"); rule.tap("Age")
        rule.tap("I agree")
        assertTrue(Terms.accepted)
        rule.onNodeWithText("Start setup").assertExists()
        shot("3-setup")
        rule.tap("Skip setup")
        rule.tap("Skip")
        assertTrue(Onboard.firstRunDone())
        // Ending on Speed shows that it is tab 0 and that every tab opens without error.
        for (tab in listOf("Laps", "Map", "History", "Settings", "Social", "Speed")) rule.tap(tab)
        assertEquals(0, Nav.tab)
        shot("4-speed")
    }
}
