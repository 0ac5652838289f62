/*
 * Runs the lap timer, race tools, group relay and map screens against simulated GPS. rideTo feeds
 * fixes straight into AppCore.tracker along straight legs in local metres, and the tests read
 * results from the Compose tree, SessionStore, Cfg and the MapView. Tests that need a riding group
 * call relay(), which points the app at the relay started by relayStubs and connects a second
 * MqttClient as another rider. That peer records every sealed message the app publishes in heard
 * and injects alerts through send. The clock t and position pos carry on from one rideTo call to
 * the next within a test.
 */
package com.quaterel.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.quaterel.app.AppCore
import com.quaterel.app.MainActivity
import com.quaterel.core.Cfg
import com.quaterel.core.Clock
import com.quaterel.core.Fix
import com.quaterel.core.Json
import com.quaterel.core.MqttClient
import com.quaterel.core.NearbyAlert
import com.quaterel.core.RelayCrypto
import com.quaterel.core.SessionStore
import com.quaterel.core.SocketOpener
import com.quaterel.core.TrackStore
import com.quaterel.core.fmtLap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LapsMapJobsTest {
    /**
     * Rules nest by order: app start first, then the relay stubs, then the activity launch.
     */
    @get:Rule(order = 0) val start = appStart()
    @get:Rule(order = 1) val stubs = relayStubs()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Converts metres north of -37.8 to latitude at 111,320 m per degree, so y = 111.32 gives
     * about -37.799.
     */
    private fun lat(y: Double) = -37.8 + y / 111_320.0
    /**
     * Longitude degrees shrink with cos(latitude): at -37.8 one degree east spans about 87,960 m.
     */
    private fun lon(x: Double) = 145.0 + x / (111_320.0 * cos(Math.toRadians(-37.8)))
    /**
     * Fix times start 15 minutes in the past and step 1 s per fix.
     */
    private var t = Clock.now() - 900_000
    /**
     * The first ride starts 60 m south of the origin, so rideTo(0.0 to 0.0) sends 6 fixes.
     */
    private var pos = 0.0 to -60.0
    // Rides at 10 m/s in 10 m steps through the given points (metres east/north of -37.8, 145.0).
    private fun rideTo(vararg pts: Pair<Double, Double>) {
        for ((x, y) in pts) {
            val (x0, y0) = pos
            // The fix count is the leg length over 10 m, rounded. A zero-length leg gives n = 0
            // and sends nothing, because 1..0 is empty.
            val n = (hypot(x - x0, y - y0) / 10).roundToInt()
            // Each fix sits i/n of the way along the leg and 1 s after the previous one, which
            // gives the 10 m/s pace.
            for (i in 1..n) { t += 1000; AppCore.tracker.onFix(Fix(lat(y0 + (y - y0) * i / n), lon(x0 + (x - x0) * i / n), 10.0, 5.0, 50.0, t)) }
            // Remembered so the next leg, and the next call, starts where this one ended.
            pos = x to y
        }
        // The screens redraw on the app's 1 s tick.
        rule.settle(1200)
    }
    /**
     * A rectangle that leaves and returns to the origin: 200 + 100 + 250 + 100 + 50 = 700 m, which
     * is 70 fixes. Each lap through a line set at the origin therefore takes 70 s.
     */
    private val loop = arrayOf(0.0 to 200.0, 100.0 to 200.0, 100.0 to -50.0, 0.0 to -50.0, 0.0 to 0.0)

    // Scrolls the node's scrolling parent so the node sits mid-screen (settle runs the animated scroll).
    private fun seek(text: String) = rule.onAllNodesWithText(text).onFirst().also { n ->
        val node = n.fetchSemanticsNode()
        // Climbs to the nearest ancestor that can scroll. If none exists, the node is returned
        // without scrolling.
        var p = node.parent
        while (p != null && SemanticsActions.ScrollBy !in p.config) p = p.parent
        val box = p ?: return@also
        rule.onNode(SemanticsMatcher("scroller") { it.id == box.id }).performSemanticsAction(SemanticsActions.ScrollBy) {
            // Scrolls by the gap between the node's centre and the scroller's centre; for example,
            // a node centre at 1200 and a scroller centre at 445 scroll by 755.
            it(0f, node.positionInRoot.y + node.size.height / 2 - box.boundsInRoot.center.y)
        }
        rule.settle(1000)
    }
    private fun go(text: String) { seek(text).performClick(); rule.settle() }
    /**
     * Unlike assertExists, this never throws, so it can serve as a rule.until condition.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Compared between rows to check their order on screen: a smaller top means the row is higher.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    /**
     * Depth-first search by simple class name, returning the first match or null.
     */
    private fun find(v: View, name: String): View? = if (v.javaClass.simpleName == name) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), name) } }

    // The group over the stand-in relay (TLS, as the app connects), with a second rider on its plain port.
    private val code = "lm" + RelayCrypto.makeCode(10)
    /**
     * A concurrent list, because the peer's listener adds to it while the test thread reads and
     * clears it.
     */
    private val heard = CopyOnWriteArrayList<NearbyAlert>()
    private val peer = MqttClient("lm-" + code, SocketOpener { h, p -> Socket(h, p) })
    private fun relay() {
        // applyTransports is called after the fields are set, so the group connects with this host
        // and code.
        Cfg.relayHost = "127.0.0.1:18883"; Cfg.groupCode = code; Cfg.groupOn = true; AppCore.group.applyTransports()
        peer.listener = object : MqttClient.Listener {
            override fun onMessage(topic: String, payload: ByteArray) {
                // Payloads that don't open with this group code are skipped.
                RelayCrypto.open(payload, code)?.let { heard += NearbyAlert.fromJson(Json.parseOrNull(String(it)) as Map<String, Any?>) }
            }
            override fun onState(connected: Boolean, text: String) {}
        }
        peer.start("127.0.0.1:18830", listOf(RelayCrypto.topic(code)))
        // Waits until both the app and the peer report connected before a test sends anything.
        rule.settle(); rule.until { AppCore.group.connected && peer.isConnected }
    }
    /**
     * The !! fails the test at once if sealing returns null.
     */
    private fun send(a: NearbyAlert) = peer.publish(RelayCrypto.topic(code), RelayCrypto.seal(Json.write(a.toJson()).toByteArray(), code)!!)
    private fun status(id: String, name: String, y: Double, best: Double? = null, last: Double? = null, lapNo: Int = 1) =
        NearbyAlert(name, lat(y), lon(0.0), senderId = id, kind = "status", kmh = 30.0, bestLap = best, lastLap = last, lapNo = lapNo)

    /**
     * Restores the real clock, which the offline map test shifts ahead.
     */
    @After fun done() { peer.stop(); Clock.source = { System.currentTimeMillis() } }

    @Test
    fun crossingTheStartLineMakesLapsOnTheLapsTab() {
        rule.settle(); rule.tap("Laps")
        rule.tap("SET LINE")
        // Setting the line before any fix has arrived only shows a message.
        rule.onNodeWithText("No GPS position yet.").assertExists()
        rideTo(0.0 to 0.0)
        rule.tap("SET LINE")
        // Four loops through the origin line, each lap being the 70 s loop.
        repeat(4) { rideTo(*loop) }
        rule.onNodeWithText("LAP 4").assertExists()
        seek("Lap 3")
        assertTrue(rule.onAllNodesWithText(fmtLap(70.0)).fetchSemanticsNodes().size >= 3)
        seek("Lap 2").performTouchInput { longClick() }; rule.settle()
        rule.tap("Don't count this lap")
        rule.onNodeWithText("DROPPED").assertExists()
        // Stopping saves the session that the checks below read: three laps, one of them dropped.
        go("STOP"); rule.tap("Stop")
        val s = SessionStore.list().first()
        assertEquals(3, s.laps.size); assertEquals(1, s.laps.count { it.dropped })
    }

    @Test
    fun tracksEachKeepTheirOwnStartLine() {
        rule.settle(); rule.tap("Laps"); rideTo(0.0 to 0.0); rule.tap("SET LINE")
        // A new track starts with no line, while the old one keeps its own.
        TrackStore.add("Hill Park"); rule.open(Dest.Tracks)
        rule.onNodeWithText("Start line set", substring = true).assertExists()
        rule.tap("Hill Park"); assertEquals("Hill Park", AppCore.tracker.activeTrackName); assertNull(AppCore.tracker.lap.line)
        rule.tap("My Track"); assertNotNull(AppCore.tracker.lap.line)
    }

    @Test
    fun raceToolsStartAMotoAtTheLineWithATargetLapAndNoGhost() {
        rule.settle(); rule.open(Dest.RaceTools)
        go("Moto mode"); go("Ghost rider")
        // 1 min plus 7 s sets the 67 s target, shown as 1:07.00.
        go("0 min"); rule.tap("1 min"); go("0 s"); rule.act("7 s")
        seek("Clear the target (1:07.00)").assertExists()
        // After the Ghost rider tap, the ghost is switched off.
        assertEquals(67.0, AppCore.tracker.lap.targetLap, 0.0); assertFalse(AppCore.tracker.lap.showGhost)
        rule.tap("Laps"); rule.onNodeWithText("Cross the line to start · 15 min + 2 laps").assertExists()
        rideTo(0.0 to 0.0); rule.tap("SET LINE"); rideTo(*loop)
        // After one lap, the moto countdown shows the time left.
        rule.onNodeWithText(" left", substring = true).assertExists()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aRidersLapChallengeIsAcceptedAndBeatenOnTrack() {
        relay(); rule.tap("Laps")
        // The note carries the target lap and the track, "80.0|My Track", read back as Beat
        // 1:20.00. pinId addresses the challenge to this app's own id.
        send(NearbyAlert("Sam", note = "80.0|My Track", senderId = "sam1", kind = "ping", toId = "#chal", pinId = Cfg.nearbyId))
        rule.until { shown("SAM CHALLENGES YOU") }
        rule.whole("SAM CHALLENGES YOU"); rule.whole("ACCEPT")
        rule.onNodeWithText("Beat 1:20.00 on My Track.").assertExists()
        rule.tap("ACCEPT")
        assertEquals(80.0, Cfg.targetLapSeconds, 0.0)
        // Two loops yield a 70 s lap, under the 80 s target.
        rideTo(0.0 to 0.0); rule.tap("SET LINE"); repeat(2) { rideTo(*loop) }
        rule.until { heard.any { it.toId == "#chalwin" } }
        // The win goes back to the challenger with the note "lap|target", here 70.0|80.0, and the
        // challenge is cleared.
        heard.first { it.toId == "#chalwin" }.let { assertEquals("sam1", it.pinId); assertEquals("70.0|80.0", it.note) }
        assertNull(AppCore.group.challengeActive)
    }

    @Test
    fun coachViewRanksTheGroupsRidersLive() {
        relay()
        // Kim's best of 63.1 beats Sam's 65.2, so Kim is listed first.
        send(status("kim1", "Kim", 40.0, 63.1, 70.0, 5)); send(status("sam1", "Sam", 80.0, 65.2, 66.0, 3))
        rule.until { AppCore.group.riders.size == 2 }
        rule.open(Dest.Group); go("Coach view")
        rule.onNodeWithText("2 RIDERS").assertExists()
        assertTrue(top("Kim") < top("Sam"))
        send(status("sam1", "Sam", 90.0, 62.5, 62.5, 4))
        // Sam's new best of 62.5 moves him above Kim. The extra settle lets the 1 s tick redraw
        // the list.
        rule.until { AppCore.group.riders.any { it.bestLap == 62.5 } }; rule.settle(1100)
        assertTrue(top("Sam") < top("Kim"))
        assertTrue(shown(fmtLap(62.5)))
    }

    @Test
    fun spectatorWatchesTheGroupWithoutSendingItsOwnStatus() {
        // Starting a ride makes the app publish its own status, which is checked on the next line.
        relay(); rule.tap("Laps"); rideTo(0.0 to 0.0); rule.tap("START"); rideTo(0.0 to 50.0)
        rule.until { heard.any { it.kind == "status" && it.senderId == Cfg.nearbyId } }
        send(status("sam1", "Sam", 80.0, 65.2, 66.0)); rule.until { AppCore.group.riders.isNotEmpty() }
        rule.open(Dest.Group); go("Open the spectator view")
        rule.onNodeWithText("You're sharing too").assertExists()
        // The only toggle on this screen switches sharing off.
        rule.onNode(isToggleable()).performClick(); rule.settle(1200)
        rule.onNodeWithText("Just watching").assertExists(); rule.onNodeWithText("Sam").assertExists()
        // Real sleeps are used because the relay traffic runs on real sockets and time. The ride
        // between them would have produced a status if sharing were still on.
        heard.clear(); Thread.sleep(1000); rideTo(0.0 to 100.0); Thread.sleep(1500); rule.settle()
        assertTrue(heard.none { it.kind == "status" && it.senderId == Cfg.nearbyId })
    }

    @Test
    fun liveMapFollowsTheRiderAndShowsACrashSpotUntilCleared() {
        Cfg.tilesBase = "http://127.0.0.1:18080/tiles/"; relay(); rule.tap("Map")
        // 10 m/s is shown as 36, i.e. km/h (10 × 3.6).
        rideTo(0.0 to 0.0); rule.onNodeWithText("36").assertExists()
        // A status puts Sam in the group. The alert after it, with no kind set, is the one the map
        // shows as Sam went down.
        send(status("sam1", "Sam", 30.0)); send(NearbyAlert("Sam", lat(40.0), lon(20.0), senderId = "sam1"))
        rule.until { AppCore.group.incoming != null }
        rule.tap("SHOW ON MAP"); rule.settle(1500)
        val mv = find(rule.activity.window.decorView, "MapView") as MapView
        // SHOW ON MAP switches to tab 2 and centres on the alert's spot, 40 m north and 20 m east.
        assertEquals(2, Nav.tab)
        assertEquals(lat(40.0), mv.mapCenter.latitude, 1e-4); assertEquals(lon(20.0), mv.mapCenter.longitude, 1e-4)
        // The overlay count before clearing, so the test can check that Clear removes exactly one.
        val n = mv.overlays.size
        rule.onNodeWithText("Sam went down").assertExists(); rule.tap("Clear")
        rule.onNodeWithText("Sam went down").assertDoesNotExist(); assertEquals(n - 1, mv.overlays.size)
    }

    @Test
    fun hazardPinsAreDroppedSharedAndCalledOutAhead() {
        relay(); rule.tap("Map"); rideTo(0.0 to 0.0)
        rule.tap("Pin"); rule.settle(1000)
        rule.tap("Hole or rut"); rule.tap("Drop the pin")
        rule.until { heard.any { it.pinKind == "hole" } }
        // Sam's sand pin sits 60 m north of the origin.
        send(NearbyAlert("Sam", lat(60.0), lon(0.0), senderId = "sam1", kind = "ping", toId = "#pin", pinId = "sand1", pinKind = "sand"))
        rule.until { shown("NEW PIN FROM SAM") }
        // Riding 20 m north leaves the pin 40 m ahead, which is close enough for the callout.
        rideTo(0.0 to 20.0); rule.onNodeWithText("SOFT SAND AHEAD").assertExists()
        rule.open("hazards"); rule.onNodeWithText("From Sam", substring = true).assertExists()
        heard.clear(); go("Send all pins to my riding group")
        // Two pins go out: this rider's hole and Sam's sand.
        rule.until { heard.count { it.toId == "#pin" } == 2 }
        rule.onNodeWithText("Sent 2 pin(s) to your group.").assertExists()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    fun offlineMapDrawsRidersAndLostRidersWithoutTiles() {
        relay(); rideTo(0.0 to 0.0)
        send(status("kim1", "Kim", 40.0)); rule.until { AppCore.group.riders.size == 1 }
        // Shifting the app clock 11 s ahead makes Kim's last status stale. Sam's new status then
        // marks Kim lost while Sam stays live.
        Clock.source = { System.currentTimeMillis() + 11_000 }
        send(status("sam1", "Sam", 80.0)); rule.until { AppCore.group.lost.any { it.id == "kim1" } }
        rule.tap("Map"); rule.tap("Offline")
        rule.onNodeWithText("Drawn by the app", substring = true).assertExists()
        // Drawing into an off-screen bitmap under LEGACY graphics lets the shadow canvas record
        // each text it drew.
        val c = Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888))
        find(rule.activity.window.decorView, "OfflineMapView")!!.draw(c)
        val drawn = shadowOf(c).let { s -> (0 until s.textHistoryCount).map { s.getDrawnTextEvent(it).text } }
        // Kim's label shows how long ago Kim was heard, and 11 s shows as 0m.
        assertTrue(drawn.toString(), "Sam" in drawn && "Kim 0m ago" in drawn)
    }

    @Test
    fun trailModePointsBackToTheStartAndSharesAGpx() {
        rule.settle(); rule.open("trail")
        rule.onNodeWithText("Waiting for GPS before it can start.").assertExists()
        rideTo(0.0 to 0.0)
        rule.tap("START TRAIL RIDE HERE")
        // 200 m north then 150 m east: 250 m ridden, in 35 fixes.
        rideTo(0.0 to 200.0, 150.0 to 200.0)
        rule.onNodeWithText("250 m").assertExists()
        // A flat ride at 50 m has climbed nothing.
        rule.onNode(hasText("0 m") and hasAnySibling(hasText("CLIMB"))).assertExists()
        rule.act("FINISH TRAIL RIDE"); go("Share the ride as a GPX file")
        // The export must leave exactly one .gpx file in the cache exports folder.
        val gpx = File(rule.activity.cacheDir, "exports").listFiles()!!.single { it.name.endsWith(".gpx") }.readText()
        assertEquals(36, Regex("<trkpt").findAll(gpx).count())
    }
}
