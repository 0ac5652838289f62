/*
 * Drives the History screens end to end under Robolectric on a fixed 411×891 dp screen. Each test
 * seeds saved sessions with drive(), steers the Compose UI through the rule helpers, then checks
 * both the screen and what SessionStore, SetupInfo or Nav hold afterwards. Sessions are placed
 * relative to now() in DAY steps or ten minutes back, so month grouping, weekly charts and
 * ordering follow from those offsets.
 */
package com.quaterel.ui

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.quaterel.app.AppCore
import com.quaterel.app.MainActivity
import com.quaterel.core.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlin.math.*

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HistoryJobsTest {
    // Order 0 wraps the activity rule, so appStart runs before MainActivity launches.
    @get:Rule(order = 0) val start = appStart()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    // Opens the menu by position: it clicks the third node that has a click action. A new
    // clickable control earlier on the screen would shift this index.
    private fun menu(item: String) { rule.onAllNodes(hasClickAction())[2].performClick(); rule.settle(); rule.waitForIdle(); rule.tap(item); rule.settle(1000) }
    // Finds the session row by its counted-lap text; for example, three counted laps give "3
    // laps".
    private fun open(s: Session) { rule.settle(); rule.tap("History"); rule.act("${s.countedLaps.size} laps", true) }

    @Test
    fun historyListsSessionsByMonthAndOpensOne() {
        // Forty days back always falls in an earlier calendar month than the other two sessions.
        // Its three laps also make it the only "3 laps" row.
        val old = drive(now() - 40 * DAY, 1.0, 0.9, 0.95)
        drive(now() - 2 * DAY, 1.0, ride = true)
        drive(now() - 600_000, 1.0, 0.9)
        rule.settle(); rule.tap("History")
        rule.see("My Track", 2); assertEquals(1, rule.onAllNodesWithText("RIDE").fetchSemanticsNodes().size)
        // The Rides filter hides every My Track row here, then All brings them back.
        rule.tap("Rides"); rule.see("My Track", 0); rule.tap("All")
        rule.tap("3 laps", substring = true)
        assertEquals(old.id, (Nav.top() as Dest.Session).id)
    }

    @Test
    fun sessionDetailStarsRenamesDropsALapKeepsNotesAndDeletes() {
        val a = drive(now() - 2 * DAY, 1.0, 0.9, 0.95)
        drive(now() - DAY, 1.0, 0.95)
        open(a)
        // The second clickable node is the control that the assertion below reads back as starred.
        rule.onAllNodes(hasClickAction())[1].performClick(); rule.settle()
        menu("Rename")
        // The leading and trailing spaces must be trimmed, since the stored name is checked as
        // "Sunday arvo".
        rule.onNode(hasSetTextAction()).put("  Sunday arvo "); rule.act("Save")
        rule.onNodeWithText("LAP 1").performSemanticsAction(SemanticsActions.OnLongClick); rule.settle(); rule.waitForIdle()
        rule.tap("Don't count this lap"); rule.settle(1000); rule.act("Edit")
        rule.onNode(hasSetTextAction() and hasText("Gearing", substring = true)).put("Rear one click softer"); rule.act("Save")
        // Reads from SessionStore rather than the screen, so each edit must have been saved, not
        // just shown.
        val s = SessionStore.load(a.id)!!
        assertEquals(listOf(true, "Sunday arvo", true, "Rear one click softer"), listOf(s.starred, s.name, s.laps[0].dropped, s.setup?.notes))
        rule.see("Sunday arvo")
        menu("Delete"); rule.act("Delete ride")
        // Only the other session remains after the delete.
        assertNull(SessionStore.load(a.id)); assertEquals(1, SessionStore.list().size)
    }

    @Test
    fun lapAnalysisPicksALapComparesReadsTheTraceAndShowsJumps() {
        val s = drive(now() - DAY, 1.0, 0.9, 0.95)
        open(s)
        rule.see("COMPARE TWO LAPS"); rule.see("B vs A"); rule.see("CONSISTENCY MAP")
        // Lap buttons read "Lap N", then two spaces, then the formatted time.
        val lap2 = "Lap 2  " + fmtLap(s.laps[1].seconds)
        rule.act("Lap 1  " + fmtLap(s.laps[0].seconds)); rule.act(lap2); rule.see(lap2)
        rule.act("3.5 g"); rule.see("  ·  3.5 g  ·  ")
        // Three matches are expected for this three-lap session.
        rule.act("JUMP GALLERY"); rule.see("0.60 s in the air", 3)
    }

    @Test
    fun cornersAndBrakingPerLap() {
        drive(now() - 2 * DAY, 0.9, 0.9)
        val s = drive(now() - DAY, 1.0, 0.9, 0.95)
        rule.settle(); rule.tap("Settings"); rule.act("Corners and braking")
        // Both seeded sessions have laps, so both are counted.
        rule.see("2 sessions with laps")
        rule.act(fmtLap(s.bestLap))
        rule.see("CORNER SPEEDS"); rule.see("Corner 1 to 2"); rule.see("before the corner", 2)
        rule.act("Lap 1  " + fmtLap(s.laps[0].seconds)); rule.act("Lap 2  " + fmtLap(s.laps[1].seconds)); rule.see("Lap 2  ")
    }

    @Test
    fun rideCardShowsTheRideReadyToShare() {
        val s = drive(now() - DAY, 1.0, 0.9)
        open(s)
        menu("Share a ride card")
        rule.see("Show the route"); rule.see("BEST LAP"); rule.see(fmtLap(s.bestLap)); rule.see("Share the card")
    }

    @Test
    fun bikeSetupGoesWithEachRideAndSetupsCompare() {
        rule.settle(); rule.tap("Settings"); rule.act("Bike setup")
        val f = rule.onAllNodes(hasSetTextAction())
        // The front field takes "14x", yet SetupInfo holds 14.0, so the stray letter does not
        // reach the saved value.
        f[0].put("14x"); rule.settle(); f[1].put("75"); rule.settle(); rule.act("Loose"); f[6].put("13/50 gearing"); rule.settle()
        assertEquals(SetupInfo(14.0, 60.0, trackCondition = "Loose", notes = "13/50 gearing"), SetupInfo.current)
        drive(now() - DAY, 0.9, 0.9)
        // Changing front pressure after the first drive makes the two rides differ only in front
        // psi, which Compare setups then shows as 16 against 14.
        f[0].put("16"); rule.settle()
        drive(now() - 600_000, 1.0, 1.0)
        rule.act("Compare setups")
        rule.see("A is "); rule.see("F 16 psi · R 60 psi · Loose"); rule.see("F 14 psi · R 60 psi · Loose")
    }

    @Test
    fun progressChartsShowWeekByWeekGains() {
        // Eight days apart puts the two sessions in different weeks.
        drive(now() - 8 * DAY, 0.9, 0.9, 0.9)
        drive(now() - 600_000, 1.0, 1.0, 0.95)
        rule.settle(); rule.tap("Settings"); rule.act("Progress charts")
        rule.see(" s faster"); rule.see("2 sessions over 2 weeks at My Track.")
    }
}
