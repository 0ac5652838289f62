/*
 * Walks the Settings pages of MainActivity: search and quick switches on the home page, appearance
 * looks, display units and screen size, privacy, terms, the change log and the tutorial. press()
 * fires a node's click action and settles, and has() matches part of the text in any case. Each
 * test reads the result back from Cfg, Units, Look or Nav.
 */
package com.quaterel.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.quaterel.app.MainActivity
import com.quaterel.core.Cfg
import com.quaterel.core.Units
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Settings jobs I1-I5: the home index, appearance, display and units, privacy, terms/change log/tutorial. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class SettingsJobsTest {
    @get:Rule(order = 0) val start = appStart()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Runs the OnClick semantics action on the first or last matching node, then settles so the
     * next check sees the new screen.
     */
    private fun press(t: String, last: Boolean = false) {
        rule.onAllNodesWithText(t).let { if (last) it.onLast() else it.onFirst() }.performSemanticsAction(SemanticsActions.OnClick); rule.settle()
    }
    private fun row(t: String) { rule.tap("Settings"); press(t, last = true) }
    private fun has(t: String) = rule.onAllNodes(hasText(t, substring = true, ignoreCase = true)).onFirst().assertExists()
    /**
     * Replaces the text in the first text field on screen, the settings search box.
     */
    private fun search(q: String) { rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(q); rule.settle() }

    @Test fun settingsHomeSearchesQuickSwitchesAndOpensTheSecretMenu() {
        rule.tap("Settings")
        search("fahrenheit")
        has("Display and units")
        // Searching "fahrenheit" keeps Display and units and filters out the Bikes row.
        rule.onAllNodesWithText("Bikes").assertCountEquals(0)
        search("zzz")
        has("Nothing matches \"zzz\"")
        // An empty query brings the full list back before the quick switch is pressed.
        search("")
        press("Miles per hour")
        assertTrue(Cfg.useMph)
        has("mph  ·  m")
        has("Not set")
        repeat(7) { press("Version beta 9.8") }
        assertSame(Dest.Secret, Nav.top())
    }

    @Test fun appearanceAppliesAQuickLookOnlyOnApply() {
        row("Appearance")
        // Choosing Stealth alone leaves lookCards at "panel", so the look takes effect only on
        // Apply.
        press("Stealth")
        assertEquals("panel", Cfg.lookCards)
        press("Apply look")
        assertEquals(listOf("outline", "black", "thin"), listOf(Cfg.lookCards, Cfg.lookBackground, Cfg.lookGauge))
        press("Back to the standard QuateRel look")
        assertEquals(listOf("panel", "black", "dash"), listOf(Cfg.lookCards, Cfg.lookBackground, Cfg.lookGauge))
    }

    @Test fun displayTilesSetUnitsAndScreenSize() {
        row("Display and units")
        press("mph")
        has("39 mph")
        press("Knots"); press("Yards"); press("°F"); press("UK gallons")
        assertEquals(listOf("kn", "yd", "°F", "galUK"), listOf(Units.speedUnit(), Units.distLabel(), Units.tempLabel(), Units.fuelUnit))
        // Choosing knots clears useMph, which the mph tile had set.
        assertFalse(Cfg.useMph)
        press("Small")
        assertEquals("small", Look.sizeClass())
        press("Medium")
        assertEquals("standard", Look.sizeClass())
        press("Big buttons")
        assertTrue(Cfg.glovesMode); rule.onAllNodes(isToggleable())[0].assertIsOn()
        // The reset asks for confirmation first, and Reset confirms it.
        press("Reset display and units"); rule.tap("Reset")
        assertEquals(listOf("km/h", "m", "°C", "L", "auto"), listOf(Units.speedUnit(), Units.distLabel(), Units.tempLabel(), Units.fuelUnit, Cfg.screenSizeMode))
    }

    @Test fun privacyExplainsAndTurnsOffTheUsageCount() {
        row("Privacy")
        has("Stays on your phone"); has("Anonymous usage count")
        assertTrue(Cfg.usageOn)
        press("Count anonymous app use")
        assertFalse(Cfg.usageOn)
        rule.onNode(isToggleable()).assertIsOff()
    }

    @Test fun termsChangeLogAndTutorial() {
        row("Terms of service")
        has("You agreed to these terms on")
        press("1. Using QuateRel")
        has("free hobby app")
        rule.back(); press("Change log", last = true)
        has("beta 9.8  ·  ")
        rule.back(); press("Tutorial", last = true)
        has("Welcome to QuateRel")
        // The tutorial moves on by itself: 4.5 s to the speed screen, then another 7 s to lap
        // timing.
        rule.settle(4500)
        has("Your speed screen")
        rule.settle(7000)
        has("Lap timing")
        press("Skip")
        // Skip leaves the navigation stack empty.
        assertTrue(Nav.stack.isEmpty())
    }
}
