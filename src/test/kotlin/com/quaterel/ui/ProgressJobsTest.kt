/*
 * Checks the progress screens reached from Settings: personal records, level and achievements,
 * weekly goals, year in review, coaching tips, fall-risk review and the airtime leaderboard. Each
 * test seeds sessions with drive() at offsets from now() and opens the row through settings(). It
 * then compares the screen with what RiderStats, GoalStore, SessionStore or the shared intent
 * hold. The airtime test also feeds friends and group data straight into AppCore before the screen
 * opens.
 */
package com.quaterel.ui

import androidx.compose.ui.semantics.SemanticsActions.OnClick
import androidx.compose.ui.semantics.SemanticsActions.SetProgress
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.quaterel.app.AppCore
import com.quaterel.app.MainActivity
import com.quaterel.core.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ProgressJobsTest {
    @get:Rule(order = 0) val start = appStart()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Settles first so the Settings tab is ready to tap.
     */
    private fun settings(row: String) { rule.settle(); rule.tap("Settings"); rule.act(row) }
    /**
     * Clicks the i-th clickable node on the same row as the goal text and to its right. For
     * example, with text spanning y 300..340 and ending at x 200, a button centred at y 320 and
     * starting at x 350 matches. The last matching text is used when the label appears more than
     * once.
     */
    private fun step(goal: String, i: Int) {
        val t = rule.onAllNodesWithText(goal).fetchSemanticsNodes().last().boundsInRoot
        rule.onAllNodes(hasClickAction() and SemanticsMatcher("beside") { it.boundsInRoot.center.y in t.top..t.bottom && it.boundsInRoot.left >= t.right })[i]
            .performSemanticsAction(OnClick); rule.settle()
    }

    @Test
    fun personalRecords() {
        val a = drive(now() - 2 * DAY, 1.0, 0.9)
        val b = drive(now() - DAY, 0.95, 0.85, 1.0)
        settings("Personal records")
        // The record shown is the faster best of the two sessions.
        rule.see("Your bests from 2 saved rides"); rule.see(fmtLap(minOf(a.bestLap!!, b.bestLap!!)))
        rule.see("Top speed"); rule.see("Biggest air"); rule.see("0.60 s"); rule.see("Most laps in one ride")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun levelBadgesStreakRiderCardAndFunStats() {
        drive(now() - 600_000, 1.0, 0.9)
        // The first saved session unlocks an achievement.
        rule.settle(); rule.see("ACHIEVEMENT UNLOCKED")
        settings("Level and achievements")
        rule.see("LEVEL ${RiderStats.level}"); rule.see("${RiderStats.xp} XP"); rule.see("1-week streak is safe")
        rule.see("${RiderStats.unlockedMap.size} of ${visibleAchievements.size} earned")
        rule.act("Rider card"); rule.act("Share my rider card")
        assertEquals("image/png", rule.shared().type)
        // Nav.pop runs through runOnIdle, returning to the list before Fun stats is opened.
        rule.runOnIdle { Nav.pop() }; rule.settle(); rule.act("Fun stats")
        // Two jumps of 0.60 s each make 1.2 seconds.
        rule.see("2 jumps. You've spent 1.2 seconds"); rule.see("2 laps on 1 track")
    }

    @Test
    fun weeklyGoals() {
        settings("Weekly goals")
        rule.act("Rides"); rule.act("Laps")
        step("Ride 2 times", 0); step("Ride once", 0)
        // The Rides goal ends at a target of 1 and Laps at 30.
        assertEquals(listOf(GoalKind.RIDES to 1.0, GoalKind.LAPS to 30.0), GoalStore.goals.map { it.kind to it.target })
        drive(now() - 600_000, 1.0, 0.9); rule.settle(1000)
        // A two-lap ride meets the one-ride goal but not the 30 laps, so 1 of 2 is met and one win
        // is counted.
        rule.see("1 of 2 met this week"); rule.see("2 of 30"); rule.see("WEEKLY GOAL DONE"); assertEquals(1, GoalStore.totalWins)
        rule.onNode(hasText("1") and hasAnySibling(hasText("Goals met"))).assertExists()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun yearInReviewSharesAnImage() {
        drive(now() - 2 * DAY, 1.0, 0.9); drive(now() - DAY, 1.0)
        settings("Year in review")
        // Three laps across the 2 + 1 lap sessions, and the best shown is the fastest saved best.
        rule.see("3 laps"); rule.see(fmtLap(SessionStore.list().minOf { it.bestLap!! })); rule.act("Share my year")
        assertEquals("image/png", rule.shared().type)
    }

    @Test
    fun coachingTips() {
        drive(now() - 2 * DAY, 1.0, 1.0, 1.0)
        drive(now() - DAY, 0.6, 0.6, 1.0, 1.0, 1.0, 1.0, 1.0)
        settings("Coaching tips")
        rule.see("Focus for next ride"); rule.see("New best on this track"); rule.see("Very steady"); rule.see("Slow start")
        assertTrue(RiderStats.coachOpened)
    }

    @Test
    fun fallRiskReview() {
        drive(now() - 2 * DAY, 1.0, 0.9); drive(now() - DAY, 1.0, 1.0)
        settings("Fall-risk review")
        rule.see("8 hard hits found"); rule.see("2 spots where"); rule.see("Spot 2"); rule.see("Your last 2 rides with a g-force trace")
        // Moving the slider to 4 drops the count from 8 to 0.
        rule.onNode(SemanticsMatcher.keyIsDefined(SetProgress)).performSemanticsAction(SetProgress) { it(4f) }; rule.settle()
        rule.see("0 hard hits found"); rule.see("Nice and smooth")
    }

    @Test
    fun airtimeLeaderboard() {
        drive(now() - 600_000, 1.0)
        // The current week id. Tom's card uses the week before.
        val w = AirWeek.id()
        AppCore.friends.addFromGroup("f1", "Mia", "FF2D55", null, RiderCard(3, 10, 5, 60, 2, 95, w))
        AppCore.friends.addFromGroup("f2", "Tom", "34C759", null, RiderCard(2, 5, 3, 50, 1, 40, w - 1))
        AppCore.group.deliver(NearbyAlert("Kai", 51.5, -0.1, senderId = "g1", kind = "status", kmh = 20.0))
        // Kai's card arrives as a #card ping with pipe-separated fields ending in the week id.
        AppCore.group.deliver(NearbyAlert("Kai", note = "4|20|9|70|3|120|$w", senderId = "g1", kind = "ping", toId = "#card"))
        settings("Airtime leaderboard")
        // The sixth card field, 120 for Kai and 95 for Mia, shows as 1.20s and 0.95s next to this
        // rider's 0.60s. Tom's last-week card is left out.
        rule.see("1.20s", 2); rule.see("0.95s", 2); rule.see("0.60s", 2); rule.see("Tom", 0)
    }
}
