/*
 * Walks through the first-run flow, running setup again, the What's new sheet and each permission
 * request. Each test checks both the screens and what Cfg, Onboard and AppCore hold afterwards.
 * Three rules prepare each test before MainActivity launches: appStart with a flag chosen by test
 * name, then afterAppStart, then the activity rule. afterAppStart clears state left by earlier
 * tests and, for upgrade tests, marks an older version as last seen. Permission prompts are
 * answered by hand through Robolectric shadows, since no system dialog appears.
 */
package com.quaterel.ui

import android.Manifest.permission.*
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.core.content.FileProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.quaterel.app.AppCore
import com.quaterel.app.MainActivity
import com.quaterel.app.TrackingService
import com.quaterel.core.Cfg
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.atomic.AtomicBoolean

/** J1 first launch (setup steps, tour, what's new), J2 run setup again, J3 permission requests. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OnboardingJobsTest {
    /**
     * The appStart argument is false only for tests whose names start with "new". The rule is
     * built per test from its Description.
     */
    @get:Rule(order = 0) val start = TestRule { b, d -> appStart(!d.methodName.startsWith("new")).apply(b, d) }
    /**
     * Only for tests whose names start with "upgrad": an older last-seen version and a reset
     * pre-ride flag make the app treat the launch as an upgrade.
     */
    @get:Rule(order = 1) val upgrade = afterAppStart { d ->
        if (d.methodName.startsWith("upgrad")) { Cfg.lastSeenVersion = "beta 9.6"; AppCore.preRideShown = false }
    }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    // performScrollTo waits for the scroll to land, which needs the clock running.
    private fun next(n: Int) = repeat(n) { rule.tap("Next") }
    /**
     * Reaches the setup flow from Settings, scrolling to the row first.
     */
    private fun runSetupAgain() { rule.tap("Settings"); rule.scrollTap("Run setup again"); rule.tap("Start setup") }

    @Test
    fun newRiderGoesThroughEverySetupStepAndTheTour() {
        rule.settle(2000)
        for (t in listOf("Riding is dangerous", "Numbers are estimates", "Crash alerts can fail", "Age")) rule.tap(t)
        rule.tap("I agree"); rule.tap("Start setup")
        rule.onNodeWithText("STEP 2 OF 11").assertExists()
        next(1)
        rule.tap("Just cruising"); rule.tap("Riding alone")
        // Each choice adds its preset to Onboard.presets.
        assertEquals(setOf("cruise", "solo"), Onboard.presets)
        // Eight Next taps in all reach the summary, picking mph on the way.
        next(2); rule.tap("mph"); next(6)
        // The name was left empty: the summary flags it and jumps back to fix it.
        rule.scrollTap("No name yet")
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Kai"); rule.settle()
        rule.tap("Back to summary")
        rule.onNodeWithText("Kai").assertExists()
        rule.onNodeWithText("mph · metres").assertExists()
        rule.tap("Show me around")
        rule.onNodeWithText("A quick look around. Tap to skip ahead, hold to pause.").assertExists()
        rule.tap("Skip")
        assertTrue(Onboard.firstRunDone())
        // The summary choices must land in Cfg and the tracker, with crash alerts on.
        assertEquals("Kai", Cfg.riderName); assertTrue(Cfg.useMph); assertTrue(AppCore.tracker.crash.enabled)
        rule.onNodeWithText("History").assertExists()
        // A new rider has nothing new to be told.
        rule.settle(2500)
        rule.onNodeWithText("What's new").assertDoesNotExist()
        // The current version is recorded as seen even though no sheet was shown.
        assertEquals("beta 9.8", Cfg.lastSeenVersion)
    }

    @Test
    fun upgradingRiderSeesWhatsNewOnce() {
        // The sheet is checked only after this delay.
        rule.settle(2500)
        rule.onNodeWithText("What's new").assertExists()
        rule.onNodeWithText("The Social tab").assertExists()
        rule.tap("Got it")
        // Dismissing stores the current version, so the sheet does not come back.
        assertEquals("beta 9.8", Cfg.lastSeenVersion)
        rule.onNodeWithText("What's new").assertDoesNotExist()
    }

    @Test
    fun runSetupAgainFromSettings() {
        runSetupAgain()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Ana"); rule.settle()
        // Skipping still keeps the name typed before it.
        rule.tap("Skip setup"); rule.tap("Skip")
        assertEquals("Ana", Cfg.riderName)
        // Back at the main screen with the onboarding step reset and first run marked done.
        assertTrue(Nav.stack.isEmpty() && Onboard.step == 0 && Onboard.firstRunDone())
        rule.onNodeWithText("Run setup again").assertExists()
    }

    @Test
    fun permissionsStepAsksForEachPermission() {
        val app = shadowOf(AppCore.app)
        // Eight Next taps reach the permissions step.
        runSetupAgain(); next(8)
        rule.onNodeWithText("Do it now and there are no pop-ups mid-ride.").assertExists()
        // Cleared so that nextStartedService below can only be a service started after this point.
        app.clearStartedServices()
        // Answers the last permission request by feeding the activity a result for every
        // permission, granting them first when asked. It returns the list that was requested.
        fun answer(grant: Boolean): List<String> {
            val req = shadowOf(rule.activity).lastRequestedPermission
            if (grant) app.grantPermissions(*req.requestedPermissions)
            rule.runOnUiThread { rule.activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                IntArray(req.requestedPermissions.size) { if (grant) PERMISSION_GRANTED else PERMISSION_DENIED }) }
            rule.settle(); return req.requestedPermissions.toList()
        }
        rule.scrollTap("Allow location")
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS), answer(true))
        // Granting location starts TrackingService.
        assertEquals(TrackingService::class.java.name, app.nextStartedService.component!!.className)
        rule.onNodeWithText("Granted").assertExists()
        rule.scrollTap("Allow sending texts")
        assertEquals(listOf(SEND_SMS), answer(false))
        // A refusal leaves the button in place.
        rule.onNodeWithText("Allow sending texts").assertExists()
        rule.scrollTap("Allow camera")
        assertEquals(listOf(CAMERA), answer(false))
        // Asked once and refused: the second tap opens the app's settings page instead.
        rule.scrollTap("Allow camera")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.nextStartedActivity.action)
        rule.scrollTap("Allow music access")
        // Music access opens notification listener settings instead of a permission request.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, app.nextStartedActivity.action)
        rule.onNodeWithText("Done").assertExists()
    }
}

/** Runs [then] before the activity starts, after clearing what earlier tests left: a redraw flag set on a dropped looper, file roots of an old data dir. */
internal fun afterAppStart(then: (Description) -> Unit = {}) = TestRule { b, d -> object : Statement() { override fun evaluate() {
    (AppCore::class.java.getDeclaredField("pending").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    // Runs after appStart (order 0) and before the activity rule, so whatever then sets is in
    // place when MainActivity launches.
    then(d); b.evaluate() } } }
