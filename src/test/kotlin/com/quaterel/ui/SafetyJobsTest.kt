package com.quaterel.ui

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.os.SystemClock
import android.telephony.SmsManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.quaterel.app.AppCore
import com.quaterel.app.MainActivity
import com.quaterel.app.TrackingService
import com.quaterel.core.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.net.URL

/** A phone with one SIM: SmsManager asks the (absent) telephony service for its subscription otherwise. */
@Implements(SmsManager::class)
class OneSimSmsManager : ShadowSmsManager() { @Implementation fun getSubscriptionId() = 1 }

/** Safety jobs F1-F6: crash alert, its tools, emergency info, rider down, weather and group notices. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = [OneSimSmsManager::class])
class SafetyJobsTest {
    @get:Rule(order = 0) val start = appStart()
    /**
     * Sits between appStart and the Compose rule, so it is in place before MainActivity starts.
     */
    @get:Rule(order = 1) val stubs = relayStubs()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @After fun clock() { Clock.source = { System.currentTimeMillis() } }

    /**
     * Opens Settings and clicks the last node with the given text.
     */
    private fun row(t: String) { rule.tap("Settings"); rule.press(rule.onAllNodesWithText(t).onLast()) }
    private fun has(t: String) = rule.onAllNodesWithText(t, substring = true).onFirst().assertExists()
    /**
     * Checks ok up to secs times. Between checks it advances app time one second and sleeps 50 ms
     * of real time so work on other threads can land. A final assert makes a timeout fail, so
     * within(30) allows about 30 s of app time.
     */
    private fun within(secs: Int, ok: () -> Boolean) { repeat(secs) { if (ok()) return; rule.settle(1000); Thread.sleep(50) }; assertTrue(ok()) }
    /**
     * Reads everything published so far to one topic on the local server.
     */
    private fun ntfy(topic: String) = URL("http://127.0.0.1:18080/ntfy/$topic").readText()
    private fun sms() = shadowOf(app.getSystemService(SmsManager::class.java))
    private fun crashSetup(topic: String) {
        // App time is a fixed base plus SystemClock uptime, so it moves whenever rule.settle
        // advances the Robolectric clock.
        Clock.source = { 1_700_000_000_000L + SystemClock.uptimeMillis() }
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        Cfg.ntfyBase = "http://127.0.0.1:18080/ntfy"; CrashCfg.topic = topic
        Cfg.crashContacts = "0400111222, 0400333444"; Cfg.riderName = "Sam"; Cfg.crashOn = true
    }

    @Test fun hardHitWhileRidingEndsInATextAndABackupPushThenImOkClearsIt() {
        // The nanoTime suffix keeps each run's topic apart, so the test reads only its own pushes.
        val topic = "qr-h3-crash-${System.nanoTime()}"
        crashSetup(topic); CrashCfg.countdownSeconds = 10.0; EmergencyInfo.blood = "O+"
        val sm = app.getSystemService(SensorManager::class.java)
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { shadowOf(sm).addSensor(it) }
        val svc = Robolectric.setupService(TrackingService::class.java)
        // A reading of v g on the z axis, using standard gravity of 9.80665 m/s².
        fun g(v: Float) = shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, floatArrayOf(0f, 0f, v * 9.80665f)).build())
        // 12.5 m/s × 3.6 = 45 km/h, the speed the crash text reports.
        svc.onLocationChanged(Location("gps").apply { latitude = -37.81; longitude = 144.96; speed = 12.5f; accuracy = 5f })
        // A 12 g spike, then 1 g half a second later. The text reports the hit as about 12 g.
        g(12f); rule.settle(500); g(1f)
        val crash = AppCore.tracker.crash
        within(30) { crash.promptActive }
        has("ARE YOU OK?")
        within(30) { crash.alertActive }
        has("CRASH DETECTED"); has("FOR WHOEVER FINDS ME")
        // The alert counts as sent only once both the SMS result and the backup push are there.
        within(30) { crash.resultText.contains("Sent the text") && ntfy(topic).contains("CRASH ALERT") }
        has("ALERT SENT"); has("Sent the text to 2 contacts.")
        val text = sms().lastSentMultipartTextMessageParams
        // With two contacts, the last text goes to the second number in Cfg.crashContacts.
        assertEquals("0400333444", text.destinationAddress)
        // Long messages go out in parts, which are joined before searching for the name, speed,
        // impact, medical line and map link from the fix.
        val body = text.parts.joinToString("")
        for (s in listOf("No response from Sam", "about 45 km/h", "Impact: severe, about 12 g", "Medical info: Blood type: O+.", "https://maps.google.com/?q=-37.81,144.96"))
            assertTrue(s, body.contains(s))
        assertTrue(ntfy(topic).contains("\"priority\":5"))
        // I'M OK sends an all-clear push and a false-alarm text.
        rule.press(rule.onNodeWithText("I'M OK"))
        within(10) { ntfy(topic).contains("QuateRel all clear") }
        assertFalse(crash.alertActive)
        assertTrue(sms().lastSentTextMessageParams.text.startsWith("False alarm from QuateRel"))
    }

    @Test fun crashToolsPreviewAndTestTextThenLogHelpAndPhotos() {
        crashSetup("qr-h3-tools-${System.nanoTime()}")
        row("Crash detection")
        rule.press(rule.onNodeWithText("Test tools"))
        rule.press(rule.onNodeWithText("Preview the message"))
        has("Possible crash detected by QuateRel")
        rule.press(rule.onNodeWithText("Send a test text"))
        assertEquals("Sent the test text to 2 contacts.", AppCore.tracker.crash.resultText.lines()[0])
        assertTrue(sms().lastSentTextMessageParams.text.startsWith("Test message from QuateRel (Sam)"))
        // Riding on after a hit is proved before the phone could read as still.
        CrashCfg.stillnessSeconds = 5.0
        rule.press(rule.onNodeWithText("Hit, then keep riding"))
        // Thirty seconds of app time, well past the 5 s stillness window, still end with no prompt
        // and no alert.
        repeat(30) { rule.settle(1000) }
        assertFalse(AppCore.tracker.crash.alertActive || AppCore.tracker.crash.promptActive)
        rule.back(); rule.press(rule.onNodeWithText("Event log"))
        has("Previewed the message."); has("Sending a test text."); has("No alert: you were back up to 45 km/h")
        rule.back(); rule.press(rule.onNodeWithText("Setup help"))
        has("Seven steps to a working alert")
        rule.back(); rule.press(rule.onNodeWithText("Crash photos"))
        has("No crash photos yet.")
    }

    @Test fun emergencyInfoShowsWhatTheCrashTextWillCarry() {
        row("Emergency info")
        // The first two text fields on the page are blood type and allergies.
        rule.replaceText(0, "O+"); rule.replaceText(1, "penicillin")
        has("Emergency info is set")
        has("Medical info: Blood type: O+. Allergies: penicillin.")
        rule.press(rule.onNodeWithText("Include in the crash text"))
        // Turning inclusion off makes textLine null and removes the medical line from the preview.
        assertNull(EmergencyInfo.textLine())
        rule.onAllNodesWithText("Medical info", substring = true).assertCountEquals(0)
    }

    private fun joinWithBea(): RiderGroup {
        // A fresh group code is made, and settingsChanged is run on the UI thread so the app's
        // group connects with it.
        Cfg.riderName = "Cal"; Cfg.groupCode = RelayCrypto.makeCode(); Cfg.groupOn = true
        rule.runOnIdle { AppCore.settingsChanged() }
        rule.until { AppCore.group.connected }
        secondPhone("bea01", "Bea")
        var bea: RiderGroup? = null
        // Bea's RiderGroup keeps friends in a MemoryStore and uses plainRelay. It is built inside
        // asRider so it acts as Bea.
        asRider("bea01", "Bea") { bea = RiderGroup(FriendStore(MemoryStore()), plainRelay).apply { applyTransports() } }
        rule.until { bea!!.connected }
        return bea!!
    }

    @Test fun riderDownFromTheGroupCoversTheScreenAndAnswersOnMyWay() {
        val bea = joinWithBea()
        var helper = ""
        bea.onHelp = { name, _ -> helper = name }
        // Cal is at -37.80, 145.0 and Bea reports -37.81, 145.0: 0.01° of latitude, about 1112 m.
        AppCore.tracker.onFix(Fix(-37.80, 145.0, 0.0, 5.0, 0.0, Clock.now()))
        asRider("bea01", "Bea") { bea.updateSelf(-37.81, 145.0, 0.0, null); bea.sendAlert(-37.81, 145.0, false, "Hurt my leg") }
        rule.until { AppCore.group.incoming != null }
        has("RIDER DOWN NEARBY"); has("Bea"); has("Hurt my leg"); has("About 1112 m away")
        rule.tap("I'M ON MY WAY")
        rule.until { helper == "Cal" }
        has("REPLY SENT")
        rule.tap("SHOW ON MAP")
        // Show on map clears the incoming alert and switches to tab 2.
        assertNull(AppCore.group.incoming)
        assertEquals(2, Nav.tab)
    }

    @Test fun weatherAlertsFromTheForecastShowOnTheirPage() {
        val set = URL("http://127.0.0.1:18080/weather/set").openConnection() as java.net.HttpURLConnection
        set.requestMethod = "POST"; set.doOutput = true
        // The forecast the server will return for the next check.
        set.outputStream.write("""{"temperature_2m":41,"relative_humidity_2m":12,"wind_speed_10m":30,"wind_gusts_10m":85,"weather_code":95,"precipitation_probability":10}""".toByteArray())
        assertEquals(200, set.responseCode)
        Cfg.weatherBase = "http://127.0.0.1:18080/weather"
        AppCore.tracker.onFix(Fix(-37.8134, 144.9631, 0.0, 5.0, 0.0, Clock.now()))
        row("Weather and fire alerts")
        rule.press(rule.onNodeWithText("Check now"))
        rule.until { WeatherAlerts.alerts.isNotEmpty() }; rule.settle(1200)
        assertEquals(listOf("heat", "wind", "storm", "fire"), WeatherAlerts.alerts.map { it.kind })
        has("4 alerts for the next 6 hours"); has("Extreme fire weather"); has("Thunderstorms possible")
        // The request carries the fix rounded to two decimals: -37.8134 → -37.81 and 144.9631 →
        // 144.96.
        assertTrue(URL("http://127.0.0.1:18080/weather/requests").readText().contains("\"latitude\":-37.81,\"longitude\":144.96"))
        has(WeatherAlerts.banner!!.title.uppercase())
    }

    @Test fun groupSafetyNoticesGoBothWays() {
        val bea = joinWithBea()
        Cfg.autoCheckIn = true
        val t0 = Clock.now()
        AppCore.tracker.startSession()
        // Eleven fixes 10 s apart: 8 m/s at first, then stopped for 100 s. With autoCheckIn on,
        // this sends Bea an automatic check-in with manual = false.
        for (s in 0..100 step 10) AppCore.tracker.onFix(Fix(-37.80, 145.0, if (s == 0) 8.0 else 0.0, 5.0, 0.0, t0 + s * 1000L))
        rule.until { bea.incomingCheckIn != null }
        assertEquals(listOf("Cal", false), bea.incomingCheckIn!!.let { listOf(it.name, it.manual) })
        // Moving again at 5 m/s one second later clears Bea's check-in.
        AppCore.tracker.onFix(Fix(-37.80, 145.0, 5.0, 5.0, 0.0, t0 + 101_000))
        rule.until { bea.incomingCheckIn == null }
        // Bea, 0.001° of latitude away, sends a slow flag and a manual check-in.
        asRider("bea01", "Bea") { bea.updateSelf(-37.801, 145.0, 0.0, null); bea.sendFlag("slow"); bea.sendCheckIn(0.0, true) }
        rule.until { AppCore.group.incomingFlag != null && AppCore.group.incomingCheckIn != null }
        has("SLOW DOWN"); has("RIDER NEEDS A HAND")
    }
}
