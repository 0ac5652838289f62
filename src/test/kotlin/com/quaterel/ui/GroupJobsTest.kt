/*
 * Checks rider-group features against loopback relay stubs, with both ends in one process: the app
 * joins by code through its own screens, and a second RiderGroup built in the test plays Bea's
 * phone on the plain MQTT port. secondPhone makes work posted to the core from threads whose names
 * end in Bea's id run under her id and name, and bea { } does the same for calls made from the
 * test. Since Cfg is shared by both ends, tests that need Bea to send as another convoy role set
 * Cfg around her call and then restore it. Tests that move Clock.source get the real clock back in
 * @After.
 */
package com.quaterel.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.quaterel.app.AppCore
import com.quaterel.app.MainActivity
import com.quaterel.core.Cfg
import com.quaterel.core.Clock
import com.quaterel.core.Core
import com.quaterel.core.Db
import com.quaterel.core.Fix
import com.quaterel.core.FriendStore
import com.quaterel.core.MemoryStore
import com.quaterel.core.RelayCrypto
import com.quaterel.core.RiderGroup
import com.quaterel.core.SocketOpener
import com.quaterel.core.StartLine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class GroupJobsTest {
    @get:Rule(order = 0) val start = appStart()
    /**
     * Runs after appStart and before the activity starts, so the app's first connection already
     * goes to the stub hosts with the stub's certificate trusted.
     */
    @get:Rule(order = 1) val stubs = relayStubs()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    @After fun clock() { Clock.source = { System.currentTimeMillis() } }


    /** Joins a fresh group from the Social tab; Bea's phone joins too. Returns her group. */
    private fun join(): RiderGroup {
        Cfg.riderName = "Cal"
        rule.tap("Social"); rule.tap("Rider group")
        // Pressing Use with the field still empty leaves the group off.
        rule.tap("Use")
        rule.onNodeWithText("Rider group is off").assertExists()
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput(RelayCrypto.makeCode())
        rule.tap("Use")
        rule.waitFor("Connected to the group")
        secondPhone("bea01", "Bea")
        // Bea gets her own FriendStore over a new MemoryStore and reaches the broker through
        // plainRelay; building her inside bea { } stamps her id and name on what she sends.
        val bea = bea { RiderGroup(FriendStore(MemoryStore()), plainRelay).apply { applyTransports() } }
        rule.until { bea.connected }
        return bea
    }

    /**
     * Runs block as Bea and returns its result, cast back to T.
     */
    @Suppress("UNCHECKED_CAST") private fun <T> bea(block: () -> T): T { var r: Any? = null; asRider("bea01", "Bea") { r = block() }; return r as T }
    private fun beaAt(bea: RiderGroup, lat: Double, kmh: Double = 20.0) =
        bea { bea.updateSelf(lat, 145.0, kmh, 0.0); bea.sendStatus(kmh, 0.0, 62.4, 61.0, 4, 20.0) }

    @Test
    fun groupJoinedByCodeSharesStatusBothWays() {
        val bea = join()
        beaAt(bea, -37.801)
        rule.waitFor("1 rider connected")
        assertEquals(listOf("Bea"), AppCore.group.riders.map { it.name })
        AppCore.tracker.startSession()
        // 8 m/s from the app's fix reaches Bea as 8 × 3.6 = 28.8 km/h.
        AppCore.tracker.onFix(Fix(-37.8, 145.0, 8.0, 5.0, 0.0, Clock.now()))
        rule.until { bea.riders.isNotEmpty() }
        val cal = bea.riders.single()
        assertEquals(listOf("Cal", 28.8), listOf(cal.name, cal.kmh))
        // Bea is at -37.801 and Cal at -37.8: 0.001° of latitude is about 111 m.
        assertEquals(111.0, bea.distanceTo(cal)!!, 1.0)
    }

    @Test
    fun ridersPageListsPingsAndKeepsLostRiders() {
        val bea = join()
        beaAt(bea, -37.801)
        rule.waitFor("1 rider connected")
        rule.pressRow("Riders, pings and lost riders")
        rule.onNodeWithText("Bea").assertExists()
        rule.onNodeWithText("Nobody has dropped off.").assertExists()
        rule.tap("Ping")
        rule.onNodeWithText("Pinged Bea.").assertExists()
        rule.until { bea.incomingPing != null }
        assertEquals("Cal", bea.incomingPing!!.name)
        // Moving the app's clock 11 s ahead makes Bea's last status old enough for her to be
        // listed as dropped off.
        Clock.source = { System.currentTimeMillis() + 11_000 }
        rule.waitFor("No riders connected right now.")
        rule.tap("Bea")
        rule.onNodeWithText("Bea dropped off").assertExists()
        // The lost rider's last position is shown to five decimals.
        rule.onNodeWithText("-37.80100, 145.00000").assertExists()
    }

    @Test
    fun convoyOrdersRidersFromTheLeaderWarnsWhenBehindAndRegroups() {
        val bea = join()
        rule.pressRow("Convoy mode")
        // The first toggle on the convoy page turns convoy mode on.
        rule.onAllNodes(isToggleable()).onFirst().performClick(); rule.settle()
        rule.tap("Sweep")
        assertTrue(Cfg.convoyOn && Cfg.convoyRole == "sweep")
        AppCore.tracker.onFix(Fix(-37.8, 145.0, 10.0, 5.0, 0.0, Clock.now()))
        // Bea's status takes its role from the shared Cfg, so it reads "lead" only while she
        // sends; Cal goes back to sweep.
        Cfg.convoyRole = "lead"; beaAt(bea, -37.806); Cfg.convoyRole = "sweep"
        rule.waitFor("Bea")
        val order = AppCore.group.getConvoyOrder()
        // Bea leads from -37.806, about 667 m from Cal at -37.8, so Cal as sweep comes after her.
        assertEquals(listOf("Bea", "You"), order.map { it.name })
        rule.waitFor("You're falling behind")
        Cfg.convoyRole = "lead"; bea { bea.sendRegroup() }; Cfg.convoyRole = "sweep"
        rule.waitFor("1 of 2 here.")
        bea { bea.sendRegroupGo() }
        // The go message clears the regroup point.
        rule.waitFor("No regroup point. The leader can set one.")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun startLinesAreSentToTheGroupAndAcceptedFromIt() {
        val bea = join()
        val send = "Send my start line to riders"
        rule.pressRow(send); rule.settle(1500)
        // With no start line set, the send row only shows this message.
        rule.onNodeWithText("Set a start line first.").assertExists()
        AppCore.tracker.setLine(StartLine(-37.8, 145.0, 90.0, 15.0, "Home"))
        rule.pressRow(send); rule.settle(1500)
        rule.onNodeWithText("Start line sent. The other rider taps Use it.").assertExists()
        rule.until { bea.incomingLine != null }
        assertEquals(listOf("Cal", -37.8, 90.0), bea.incomingLine!!.let { listOf(it.name, it.lat, it.headingDeg) })
        bea.lineProvider = { StartLine(-37.9, 145.1, 180.0) }
        bea { bea.shareStartLine() }
        rule.waitFor("START LINE FROM BEA")
        rule.tap("USE IT")
        val line = AppCore.tracker.lap.line!!
        // The line taken from Bea keeps her place and heading but is named "Shared line".
        assertEquals(listOf(-37.9, 145.1, 180.0, "Shared line"), listOf(line.lat, line.lon, line.headingDeg, line.name))
        // The test lap (Test mode's drawn lap) goes the same way.
        AppCore.tracker.test.path = listOf(-37.8 to 145.0, -37.801 to 145.0, -37.801 to 145.001)
        rule.pressRow("Send my test lap to riders"); rule.settle(1500)
        rule.onNodeWithText("Lap sent. The other rider taps Use it.").assertExists()
        rule.until { bea.incomingLap != null }
        assertEquals(AppCore.tracker.test.path, bea.incomingLap!!.points)
        val beas = listOf(-37.9 to 145.1, -37.901 to 145.1, -37.901 to 145.101, -37.9 to 145.101)
        bea.lapProvider = { beas }
        bea { bea.shareLap() }
        rule.waitFor("TEST LAP FROM BEA")
        // whole() needs the native text metrics this test turns on.
        rule.whole("TEST LAP FROM BEA"); rule.whole("USE IT")
        rule.tap("USE IT")
        assertEquals(beas, AppCore.tracker.test.path)
    }
}
