/*
 * Checks the speed tab and riding features of MainActivity under Robolectric: live GPS speed, the
 * ride shortcut and saved rides, the dash, the layout editor, voice commands, the now-playing box
 * and fuel and break reminders. Most tests push fixes straight into AppCore.tracker through
 * ride(). Others go through TrackingService, the shadow LocationManager or a media session, so the
 * app's own listeners pick the data up. ownClock ties the global Clock to t, which ride() advances
 * fix by fix, and @After restores the real clock.
 */
package com.quaterel.ui

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.WindowManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.platform.app.InstrumentationRegistry
import com.quaterel.app.AppCore
import com.quaterel.app.MainActivity
import com.quaterel.app.MusicListener
import com.quaterel.app.TrackingService
import com.quaterel.core.Cfg
import com.quaterel.core.Clock
import com.quaterel.core.Fix
import com.quaterel.core.SessionStore
import com.quaterel.core.VoiceCfg
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

/** Riding jobs A1-A7 (tall screen: nothing needs scrolling). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h4000dp")
class RidingJobsTest {
    @get:Rule(order = 0) val start = appStart()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private var t = 1_700_000_000_000L

    @After fun realClock() { Clock.source = { System.currentTimeMillis() } }

    private fun ownClock() { Clock.source = { t }; Cfg.preRideOnOpen = false; Cfg.logWeather = false }
    /**
     * Sends n fixes stepS seconds apart at ms m/s, moving north by ms · stepS metres each time
     * (about 111,000 m per degree of latitude) and raising the fifth Fix argument by 1 per fix.
     * ride(70, 1) gives 69 steps of 11 m ≈ 759 m and a rise of 69, which clears the distance > 700
     * and ascent ≥ 60 checks.
     */
    private fun ride(n: Int, stepS: Int, ms: Double = 11.0) = repeat(n) { i ->
        t += stepS * 1000L; AppCore.tracker.onFix(Fix(51.0 + i * ms * stepS / 111_000, 4.0, ms, 5.0, 100.0 + i, t))
    }

    @Test fun speedTabShowsTheGaugeAndFollowsTheGpsFromTheTrackingService() {
        Cfg.preRideOnOpen = false
        rule.settle()
        rule.onNodeWithText("READY").assertExists()
        shadowOf(AppCore.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Robolectric.buildService(TrackingService::class.java).create()
        shadowOf(AppCore.app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.0; longitude = 4.0; speed = 20f; accuracy = 5f; time = Clock.now() })
        rule.settle(1200)
        // 20 m/s × 3.6 = 72 km/h on the gauge.
        rule.onNodeWithText("72").assertExists()
        assertEquals(3, gpsState())
        rule.tap("LAPS")
        assertTrue(Cfg.rideMode)
        rule.onNodeWithText("RIDE").assertExists()
        rule.onNodeWithText("MOVING").assertExists()
        rule.onNodeWithText("TOP SPEED").assertExists()
    }

    @Test fun rideShortcutRecordsARideThatEndRideSaves() {
        ownClock()
        // Put the launch intent back, or ActivityScenario loses the activity and close() hangs.
        rule.runOnUiThread { val a = rule.activity; val i = a.intent
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(a, Intent("quaterel.startRide")); a.intent = i }
        rule.settle()
        val tr = AppCore.tracker
        // The shortcut intent both switches to ride mode and starts a session.
        assertTrue(Cfg.rideMode && tr.sessionRunning)
        ride(70, 1)
        // The running session is already listed in SessionStore before the ride ends.
        assertEquals(tr.lap.sessionId, SessionStore.list().firstOrNull()?.id)
        rule.tap("Ride")
        rule.onNodeWithText("Riding").assertExists()
        rule.tap("End ride")
        // The second End ride node is the confirm button.
        rule.onAllNodesWithText("End ride").onLast().performClick(); rule.settle()
        val s = SessionStore.load(SessionStore.list().first().id)!!
        assertTrue(!tr.sessionRunning && s.isRide && s.distanceM > 700 && s.ascentM >= 60 && s.route.size > 50)
        rule.onNodeWithText("LAST RIDE").assertExists()
    }

    @Test fun dashOpensFromTheSpeedTabAndClosesOnHoldOrCrashAlert() {
        Cfg.preRideOnOpen = false
        rule.tap("Dash")
        rule.onNodeWithText("HOLD TO CLOSE").assertExists()
        rule.onNodeWithText("LAP TIME").assertExists()
        assertTrue(AppCore.dashOpen)
        assertTrue(rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        rule.onNodeWithText("HOLD TO CLOSE").performTouchInput { longClick() }; rule.settle()
        assertNull(Nav.top()); assertFalse(AppCore.dashOpen)
        rule.open(Dest.Dash)
        // A crash test alert closes the dash, and crashCancel then ends that alert.
        AppCore.tracker.crashTest(); rule.settle()
        assertNull(Nav.top())
        AppCore.tracker.crashCancel()
    }

    @Test fun layoutEditorAddsBoxesAndPresetsPerMode() {
        Cfg.preRideOnOpen = false
        rule.tap("Edit speed screen")
        // Adding Best lap appends "best" to the speed-mode box list.
        rule.tap("Best lap")
        assertEquals("riders,leaderboard,flag,topSpeed,best", Cfg.speedWidgets)
        rule.tap("Ride mode")
        rule.tap("Trail")
        // The Trail preset replaces only the ride-mode list and leaves the app out of ride mode.
        assertEquals("distance,heading,topSpeed,battery,fuel", Cfg.speedWidgetsRide)
        rule.onNodeWithText("5 boxes under the gauge in ride mode. Each mode keeps its own.").assertExists()
        assertFalse(Cfg.rideMode)
        rule.runOnIdle { Nav.pop() }; rule.settle()
        rule.onNodeWithText("BEST LAP").assertExists()
    }

    @Test fun voiceControlAnswersSpokenCommandsAfterTheWakeWord() {
        ownClock()
        shadowOf(AppCore.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow engine is told it initialised, so text the app speaks shows up in
        // spokenTextList.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        rule.open("voice")
        rule.tap("Voice control")
        assertTrue(VoiceCfg.control)
        // " Bike " is stored as "bike", so the wake word is trimmed and lower-cased.
        rule.onNode(hasSetTextAction()).performTextReplacement(" Bike "); rule.settle()
        assertEquals("bike", VoiceCfg.wake)
        rule.onNodeWithText("\"bike top speed\"").assertExists()
        val tr = AppCore.tracker
        val said = tts.spokenTextList.size
        tr.onHeard("dirt top speed")
        tr.onHeard("bike how fast am I")
        // "dirt top speed" has no wake word and gets no answer, so only one new phrase is spoken.
        assertEquals(said + 1, tts.spokenTextList.size)
        assertTrue(tts.lastSpokenText.startsWith("Top speed"))
        // The wake word still counts with "okay" before it, and mute turns off lap announcements.
        t += 3000; tr.onHeard("okay bike mute")
        assertFalse(Cfg.announceLaps)
        tr.crash.enabled = true
        // The trigger word is set on the crash page, beside Cancel by voice.
        rule.open(Dest.Crash)
        // Sets the crash trigger word. Saying it later with a capital and an exclamation mark
        // still starts the alert.
        rule.onNode(hasSetTextAction() and hasText("Starts the alert")).put("pineapple"); rule.settle()
        t += 3000; tr.onHeard("Pineapple!")
        assertTrue(tr.crash.alertActive)
        VoiceCfg.crashVoice = true; tr.onHeard("I’m okay")
        assertFalse(tr.crash.alertActive)
    }

    @Test fun nowPlayingBoxAsksForMusicAccessThenShowsTheTrack() {
        Cfg.preRideOnOpen = false
        Cfg.speedWidgets = "nowPlaying"; AppCore.notifyChanged(); rule.settle()
        rule.tap("Allow music access")
        // Drains every activity the test activity started and checks that one of them opens the
        // notification listener settings.
        assertTrue(generateSequence { shadowOf(rule.activity).nextStartedActivity }.any { it.action == Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS })
        // Lists MusicListener as an enabled notification listener, as the system setting would
        // once access is allowed.
        Settings.Secure.putString(AppCore.app.contentResolver, "enabled_notification_listeners", "com.quaterel/com.quaterel.app.MusicListener")
        val player = MediaSession(AppCore.app, "player").controller
        shadowOf(player).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Dust Song")
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "The Berms").build())
        shadowOf(AppCore.app.getSystemService(MediaSessionManager::class.java)).addController(player)
        // Once connected, the listener can read the controller registered with
        // MediaSessionManager, whose title and artist then show in the box.
        Robolectric.buildService(MusicListener::class.java).create().get().onListenerConnected()
        rule.settle()
        rule.onNodeWithText("Dust Song").assertExists()
        rule.onNodeWithText("The Berms").assertExists()
    }

    @Test fun fuelAndBreakRemindersComeAsBannersWhileRiding() {
        ownClock()
        rule.open(Dest.RidingSettings)
        rule.tap("Fuel and bike check"); rule.tap("Every 15 min")
        rule.tap("Break and water"); rule.tap("Every 20 min")
        rule.tap("Hot day")
        assertTrue(Cfg.fuelIntervalMin == 15.0 && Cfg.breakIntervalMin == 20.0 && Cfg.hotDay)
        // After leaving the settings page, switches to ride mode and starts a ride on the UI
        // thread.
        rule.runOnIdle { Nav.pop(); AppCore.tracker.setRideMode(true); AppCore.tracker.startRide() }
        // 110 fixes 9 s apart cover 990 s, about 16.5 minutes. That is past the 15 min fuel
        // interval and under 20 min, yet with Hot day on the break banner is expected as well.
        ride(110, 9)
        rule.settle(1100)
        rule.onNodeWithText("FUEL & BIKE CHECK").assertExists()
        rule.onNodeWithText("BREAK & WATER").assertExists()
        // Done on the first banner clears only the fuel check, and the break stays due.
        rule.onAllNodesWithText("Done").onFirst().performClick(); rule.settle()
        rule.onNodeWithText("FUEL & BIKE CHECK").assertDoesNotExist()
        assertTrue(AppCore.tracker.breakDue && !AppCore.tracker.fuelDue)
    }
}
