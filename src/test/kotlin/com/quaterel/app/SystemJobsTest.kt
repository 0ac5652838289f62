/*
 * Drives MainActivity under Robolectric on a fixed screen size to check the app's system-facing
 * jobs. These are launcher shortcut actions, the GPS tracking service, the home screen widget
 * after a ride, and deep links. Each check launches the activity through ActivityScenario, lets
 * the Compose tree settle, then asserts on app state or on Robolectric's shadows. The scenario
 * closes when the check returns, so assertions placed after launch see the app after the activity
 * is gone.
 */
package com.quaterel.app

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quaterel.R
import com.quaterel.core.Cfg
import com.quaterel.core.Clock
import com.quaterel.core.Fix
import com.quaterel.ui.Dest
import com.quaterel.ui.Nav
import com.quaterel.ui.appStart
import com.quaterel.ui.settle
import com.quaterel.ui.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SystemJobsTest {
    /**
     * The lower order makes appStart the outer rule, applied around the Compose rule.
     */
    @get:Rule(order = 0) val start = appStart()
    /**
     * An empty Compose rule starts no activity itself; ActivityScenario does that, and the rule
     * only finds and clicks nodes.
     */
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Opens the activity with the given intent, settles the UI, runs the check, then closes the
     * scenario through use.
     */
    private fun launch(i: Intent = Intent(app, MainActivity::class.java), check: () -> Unit) =
        ActivityScenario.launch<MainActivity>(i).use { rule.settle(500); check() }
    /**
     * The same launch, with a shortcut action set on the intent.
     */
    private fun quick(action: String, check: () -> Unit) = launch(Intent(app, MainActivity::class.java).setAction(action), check)

    @Test
    fun launcherShortcutsTurnCrashDetectionOnOpenPreRideAndStartARide() {
        // The crash shortcut only switches detection on and leaves navigation on tab 0.
        quick(MainActivity.QUICK_CRASH_ON) { assertTrue(AppCore.tracker.crash.enabled); assertEquals(0, Nav.tab) }
        quick(MainActivity.QUICK_PRE_RIDE) {
            assertEquals(Dest.PreRide, Nav.top()); rule.onNodeWithText("Pre-ride check").assertExists()
        }
        quick(MainActivity.QUICK_START_RIDE) {
            // The start-ride shortcut turns on ride mode and starts a tracker session without
            // leaving tab 0.
            assertTrue(Cfg.rideMode && AppCore.tracker.sessionRunning); assertEquals(0, Nav.tab)
        }
    }

    @Test
    fun trackingServiceFeedsGpsIntoTheTrackerAndStopsWithTheAppUnlessRiding() {
        // Granting location before launch is what lets the activity start TrackingService.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use { sc ->
            rule.settle()
            val started = shadowOf(app).nextStartedService
            assertEquals(TrackingService::class.java.name, started.component?.className)
            // Robolectric only records a started service. The test builds the service itself from
            // the recorded intent so that it registers for location updates.
            Robolectric.buildService(TrackingService::class.java, started).create().startCommand(0, 1)
            // This fix has 6 m accuracy, which the tracker reports as "GPS good, 6 m".
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = -37.8; longitude = 145.0; accuracy = 6f; speed = 9f; time = Clock.now()
            })
            rule.settle()
            assertEquals(-37.8, AppCore.tracker.lap.lastFix!!.lat, 1e-9)
            assertEquals("GPS good, 6 m", AppCore.tracker.gpsMessage)
            // With a session running, moving the activity back to CREATED must not stop the
            // service.
            AppCore.tracker.startSession(); sc.moveToState(Lifecycle.State.CREATED)
            assertNull(shadowOf(app).nextStoppedService)
            // Once the session has ended, the next trip through RESUMED to CREATED records a stop
            // of TrackingService.
            AppCore.stopSession(); sc.moveToState(Lifecycle.State.RESUMED); sc.moveToState(Lifecycle.State.CREATED)
            assertEquals(TrackingService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        }
    }

    @Test
    fun endingARideRefreshesTheHomeScreenWidget() {
        // The widget is created through the shadow manager, and its text is read from the views it
        // renders.
        val mgr = shadowOf(AppWidgetManager.getInstance(app))
        val id = mgr.createWidget(QuateRelWidget::class.java, R.layout.widget_quaterel)
        fun text(v: Int) = mgr.getViewFor(id).findViewById<TextView>(v)!!.text.toString()
        assertEquals("No rides yet", text(R.id.widget_title))
        launch {
            rule.tap("LAPS")
            rule.tap("Ride"); rule.tap("Start ride")
            val t0 = Clock.now() - 120_000
            // Builds 31 fixes one second apart that step 10 m north each time, because 10 / 111
            // 320 degrees of latitude is about 10 m. The 30 legs make 300 m, shown on the widget
            // as 0.3 km. The times start two minutes back, so the last fix is about 90 s old.
            for (i in 0..30) AppCore.tracker.onFix(Fix(-37.8 + i * 10 / 111_320.0, 145.0, 10.0, 5.0, 50.0, t0 + i * 1000L))
            rule.settle(); rule.tap("End ride"); rule.onAllNodesWithText("End ride").onLast().performClick(); rule.settle()
        }
        // The widget is checked after the scenario has closed, so ending the ride alone must have
        // refreshed it.
        assertEquals("Last: My Track · 0.3 km", text(R.id.widget_title))
        assertTrue(text(R.id.widget_sub).startsWith("This week: 1 ride,"))
    }

    @Test
    fun deepLinksOpenTheFriendCodeAndJoinTheGroup() {
        // The relay is pointed at a loopback address before the join link switches the group on.
        Cfg.relayHost = "127.0.0.1:18883"
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("quaterel://join?code=TRAIL42"))) {
            assertEquals("TRAIL42", Cfg.groupCode); assertTrue(Cfg.groupOn)
        }
        // A friend link without a code leaves nothing pending.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("quaterel://friend"))) { assertNull(AppCore.pendingFriendCode) }
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("quaterel://friend?code=ABCD2345EF"))) {
            rule.onNodeWithText("ABCD2345EF").assertExists()
            // Once the code is on screen, the pending code has been taken and cleared.
            assertNull(AppCore.pendingFriendCode)
        }
    }
}
