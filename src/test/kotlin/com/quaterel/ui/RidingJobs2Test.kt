/*
 * Drives MainActivity under Robolectric and Compose test rules to check battery saving, the
 * pre-ride check, the acceleration timer, lean and wheelie reading, jump logging and the secret
 * menu. The tests feed in sensor events, battery broadcasts and GPS fixes by hand, and the app
 * reacts through the shared AppCore.tracker. ownClock points the global Clock at the field t, and
 * sensor() moves t forward before each event, so app time passes only as the test says. The @After
 * hook restores the real clock so later tests do not inherit the frozen one.
 */
package com.quaterel.ui

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.view.WindowManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.quaterel.app.AppCore
import com.quaterel.app.MainActivity
import com.quaterel.app.TrackingService
import com.quaterel.core.AccelTest
import com.quaterel.core.Cfg
import com.quaterel.core.Clock
import com.quaterel.core.Fix
import com.quaterel.core.JumpLogStore
import com.quaterel.core.PowerSaver
import com.quaterel.core.RiderStats
import com.quaterel.core.Ruig
import org.junit.After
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
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** Riding jobs A8-A13 (tall screen: nothing needs scrolling). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h4000dp")
class RidingJobs2Test {
    /**
     * The lower order makes appStart the outer rule, so it runs before the Compose rule launches
     * MainActivity.
     */
    @get:Rule(order = 0) val start = appStart()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Test time in epoch milliseconds. The app reads it only after ownClock, and sensor() and the
     * accel test's loop move it forward.
     */
    private var t = 1_700_000_000_000L
    private val sm get() = AppCore.app.getSystemService(SensorManager::class.java)!!

    /**
     * Clock.source is global, so without this reset every later test would keep reading the frozen
     * t.
     */
    @After fun realClock() { Clock.source = { System.currentTimeMillis() } }

    /**
     * Also turns off the pre-ride page on open and weather logging, so neither gets in the way of
     * the screen under test.
     */
    private fun ownClock() { Clock.source = { t }; Cfg.preRideOnOpen = false; Cfg.logWeather = false }
    /**
     * The sensors are added to the shadow SensorManager before TrackingService is created.
     * sensor() later finds them with getDefaultSensor, which returns only sensors added this way.
     */
    private fun tracking() {
        for (type in listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GRAVITY)) shadowOf(sm).addSensor(ShadowSensor.newInstance(type))
        Robolectric.buildService(TrackingService::class.java).create()
    }
    /**
     * The clock steps first and then one event goes to every registered listener, so readings sent
     * with stepMs 100 arrive 100 ms apart in app time.
     */
    private fun sensor(type: Int, x: Float, y: Float, z: Float, stepMs: Long) {
        t += stepMs
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sm.getDefaultSensor(type), floatArrayOf(x, y, z)).build())
    }
    /**
     * The scale is fixed at 100, so the level reads as a percent: battery(17) is 17%.
     */
    private fun battery(pct: Int) = AppCore.app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, pct).putExtra(BatteryManager.EXTRA_SCALE, 100))
    /**
     * Starts a session and sends one fix with its speed in m/s: 30 km/h becomes 30 / 3.6 ≈ 8.33
     * m/s.
     */
    private fun riding(kmh: Double) = rule.runOnIdle {
        AppCore.tracker.startSession(); AppCore.tracker.onFix(Fix(51.0, 4.0, kmh / 3.6, 5.0, 0.0, t))
    }

    @Test fun batterySavingDimsKeepsAwakeAndWarnsWhenLowWhileRiding() {
        Cfg.preRideOnOpen = false
        tracking(); battery(60); rule.settle()
        rule.open(Dest.BatterySaving)
        rule.onNodeWithText("Battery 60%").assertExists()
        rule.tap("Power saver on now")
        assertEquals(PowerSaver.brightness.toFloat(), rule.activity.window.attributes.screenBrightness)
        rule.tap("Always on")
        assertTrue(rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        rule.tap("Saver")
        assertEquals("saver", PowerSaver.locationMode)
        // At 18% with no session the low-battery banner stays hidden. It appears only once riding
        // and the level drops to 17%.
        battery(18); rule.settle()
        rule.onNodeWithText("BATTERY LOW").assertDoesNotExist()
        riding(30.0); battery(17); rule.settle()
        rule.onNodeWithText("BATTERY LOW").assertExists()
        rule.tap("OK")
        rule.onNodeWithText("BATTERY LOW").assertDoesNotExist()
    }

    @Test fun preRideCheckOpensOnLaunchAndEachCheckLinksToItsPage() {
        AppCore.tracker.onBattery(30, false)
        // The test expects the pre-ride page to come up on its own within the 2.5 s settle after
        // these flags change on the UI thread.
        rule.runOnIdle { AppCore.preRideShown = false; Onboard.tick++ }
        rule.settle(2500)
        assertEquals(Dest.PreRide, Nav.top())
        rule.onNodeWithText("30%. Fine for a short ride. Power saver stretches it.").assertExists()
        rule.onNodeWithText("Off. Turn it on if you ride on your own.").assertExists()
        rule.tap("Fuel")
        assertEquals(Dest.Fuel, Nav.top())
        rule.runOnIdle { Nav.pop() }; rule.settle()
        rule.tap("Show this when the app opens")
        assertTrue(!Cfg.preRideOnOpen)
        rule.tap("Ready to ride")
        assertNull(Nav.top()); assertEquals(0, Nav.tab)
    }

    @Test fun accelTestWaitsForAStopThenTimesTheLaunch() {
        ownClock()
        rule.open("accel")
        riding(30.0)
        rule.tap("ARM")
        rule.onNodeWithText("Come to a complete stop first.").assertExists()
        // Ten fixes one second apart at 0, 10 … 90 km/h, each moving latitude by kmh / 1e5
        // degrees. The first one, at 0 km/h, is the stop the armed timer waits for.
        for (kmh in 0..90 step 10) { t += 1000; AppCore.tracker.onFix(Fix(51.0 + kmh / 1e5, 4.0, kmh / 3.6, 5.0, 0.0, t)) }
        rule.settle(1200)
        assertEquals(AccelTest.message, AccelTest.Phase.DONE, AccelTest.phase)
        // Each time appears twice on screen, and 7.7 s is also stored as the best 0-80 km/h run.
        rule.onAllNodesWithText("4.7 s").assertCountEquals(2)
        rule.onAllNodesWithText("7.7 s").assertCountEquals(2)
        assertEquals(7.7, AccelTest.bests["0-80 km/h"]!!, 0.01)
    }

    @Test fun leanIsCalibratedThenReadLiveWithWheeliesFromTheGravitySensor() {
        ownClock(); tracking()
        rule.open(Dest.Lean)
        rule.onNode(isToggleable()).performClick(); rule.settle()
        rule.onNodeWithText("Calibrate to start").assertExists()
        // Upright gravity along y, sent before calibrating so there is a reading to calibrate
        // against.
        sensor(Sensor.TYPE_GRAVITY, 0f, 9.81f, 0f, 100)
        rule.tap("Calibrate now")
        rule.tap("Yes, calibrate now")
        assertTrue(AppCore.tracker.attitude.calibrated)
        riding(40.0)
        // Gravity of 9.81 tilted 30° toward x: 9.81·sin30° = 4.905 and 9.81·cos30° ≈ 8.496. Twelve
        // readings hold it for 1.2 s, and it is expected back as maxLeft ≈ 30.
        repeat(12) { sensor(Sensor.TYPE_GRAVITY, 4.905f, 8.496f, 0f, 100) }
        repeat(10) { sensor(Sensor.TYPE_GRAVITY, 0f, 9.81f, 0f, 100) }
        // The same 30° tilt moved to the z axis, held for 1 s between upright spells, is expected
        // to count as the one wheelie.
        repeat(10) { sensor(Sensor.TYPE_GRAVITY, 0f, 8.496f, -4.905f, 100) }
        repeat(10) { sensor(Sensor.TYPE_GRAVITY, 0f, 9.81f, 0f, 100) }
        rule.settle()
        val a = AppCore.tracker.attitude
        assertEquals(30.0, a.maxLeft, 0.5)
        assertEquals(1, a.wheelies.size)
        rule.onNodeWithText("Upright").assertExists()
        assertEquals(1, a.records.wheelies)
    }

    @Test fun aJumpWhileRidingIsDetectedLoggedAndCanBeCleared() {
        ownClock(); tracking()
        riding(36.0)
        fun g(v: Float, n: Int) = repeat(n) { sensor(Sensor.TYPE_ACCELEROMETER, 0f, v * 9.81f, 0f, 50) }
        // A 100 ms dip to 0.1 g (2 × 50 ms) between normal readings, which must not count as a
        // jump.
        g(1f, 5); g(0.1f, 2); g(1f, 5)
        // A 600 ms spell at 0.1 g (12 × 50 ms) ended by a 3.5 g landing: the single jump, logged
        // as 0.6 s of air.
        g(0.1f, 12); g(3.5f, 1); g(1f, 10)
        assertEquals(1, AppCore.tracker.jumps)
        assertEquals(0.6, JumpLogStore.entries.single().airSec, 0.01)
        rule.open(Dest.JumpLog)
        rule.onNodeWithText("1 jump logged").assertExists()
        rule.onNodeWithText("0.60 s air").assertExists()
        rule.tap("Clear jump log")
        // Clearing asks for confirmation, and the last node with this text is the confirm button.
        rule.onAllNodesWithText("Clear jump log").onLast().performClick(); rule.settle()
        assertEquals(0, JumpLogStore.count)
        rule.onNodeWithText("Every jump, spotted automatically while you ride.").assertExists()
    }

    @Test fun sevenTapsOnTheSettingsHeaderOpenTheSecretMenu() {
        Cfg.preRideOnOpen = false
        rule.tap("Settings")
        // Six taps leave the navigation stack empty, and the seventh opens the secret page.
        repeat(6) { rule.tap("Version beta 9.8") }
        assertNull(Nav.top())
        rule.tap("Version beta 9.8")
        assertEquals(Dest.Secret, Nav.top())
        assertTrue(RiderStats.secretFound)
        rule.tap("Launch Ruig")
        rule.onNodeWithText("RUIG DOES NOT APPROVE").assertExists()
        rule.tap("DISMISS")
        assertTrue(!Ruig.showing)
        rule.tap("Celebrate")
        assertTrue(Confetti.active)
        rule.tap("Rule of the day")
        rule.onNodeWithText("RULE OF THE DAY").assertExists()
        rule.runOnIdle { Nav.pop() }; rule.settle()
        rule.tap("Reset achievements")
        rule.onAllNodesWithText("Reset").onLast().performClick(); rule.settle()
        assertTrue(!RiderStats.secretFound)
    }
}
