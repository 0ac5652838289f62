/*
 * Drives MainActivity under Robolectric through the data pages opened from Settings: backup and
 * restore, the HTML dashboard, the feedback report, reset, the update banner and the crash report.
 * Each test seeds state through the core stores or Cfg, works the screen with the tap, scroll and
 * settle helpers, then reads back what the app produced. Exports are found as files under the
 * cache dir's exports folder, and shares as the intent wrapped in the chooser the app starts.
 * Backup restore and reset both end the process, which ShadowProcess records instead of dying.
 */
package com.quaterel.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Process
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.quaterel.app.AppCore
import com.quaterel.app.MainActivity
import com.quaterel.core.AppLog
import com.quaterel.core.Backup
import com.quaterel.core.BikeStore
import com.quaterel.core.Cfg
import com.quaterel.core.Db
import com.quaterel.core.Session
import com.quaterel.core.SessionStore
import com.quaterel.core.UpdateCheck
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowProcess
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** K1 backup/restore, K2 laptop dashboard, K3 feedback, K4 reset, K5 update check, K6 last-crash report. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DataJobsTest {
    /**
     * Order 0 resets AppCore's process state and navigation before the activity rule at order 2
     * launches MainActivity.
     */
    @get:Rule(order = 0) val start = appStart()
    @get:Rule(order = 1) val fresh = afterAppStart()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Start time one day back for the seeded sessions.
     */
    private val day = System.currentTimeMillis() - 86_400_000
    // performScrollTo waits for the scroll to land, which needs the clock running.
    private fun settingsRow(text: String) { rule.tap("Settings"); rule.scrollTap(text) }
    /**
     * Picks the matching export whose name sorts last; listFiles()!! throws if the folder is
     * missing and maxBy throws if nothing matches.
     */
    private fun export(ext: String) = File(AppCore.app.cacheDir, "exports").listFiles()!!.filter { it.name.endsWith(ext) }.maxBy { it.name }
    /**
     * The chooser is started on the Application, so the share intent is read from its
     * EXTRA_INTENT.
     */
    private fun shared(): Intent = shadowOf(AppCore.app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    @Test
    fun backupIsMadeSharedAndRestored() {
        // A non-default name and an active second bike give the restore something to bring back.
        Cfg.riderName = "Kai"
        val bike = BikeStore.add(); BikeStore.switchTo(bike.id)
        settingsRow("Backup and restore")
        rule.tap("Make a backup")
        assertTrue(Backup.lastAt > 0)
        val file = export(".dirtlapbackup")
        rule.scrollTap("Share the backup")
        assertEquals("application/json", shared().type)
        // Changed after the backup so the asserts after the restore can only pass if it wrote them
        // back.
        Cfg.riderName = "Someone else"
        BikeStore.delete(bike.id)
        fun pick(f: File) {
            rule.scrollTap("Choose a backup file")
            val act = shadowOf(rule.activity)
            // Answers the picker the screen started for a result with the file's Uri, as a
            // document picker would.
            act.receiveResult(act.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
            rule.settle()
        }
        // A JSON file in a different format must be refused with a message, not restored.
        pick(File(AppCore.app.cacheDir, "notes.txt").apply { writeText("{\"format\":\"other\"}") })
        rule.onNodeWithText("That file isn't a QuateRel backup.").assertExists()
        pick(file)
        rule.tap("Restore the backup")
        rule.onNodeWithText("Backup restored").assertExists()
        assertEquals("Kai", Cfg.riderName); assertEquals(bike.id, BikeStore.activeId)
        // The app ends its own process some time after restoring; 2 s of settling lets that
        // delayed step run.
        rule.settle(2000)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun laptopDashboardLeavesOutTestRidesAndOptionallyNames() {
        // Three seeded sessions: a named one, a ride, and a test session the dashboard must leave
        // out.
        SessionStore.save(Session("a", day, day + 600_000, name = "Sunday run", trackName = "Ridge MX", maxKmh = 61.0, distanceM = 8000.0))
        SessionStore.save(Session("b", day + 3_600_000, day + 4_200_000, trackName = "Pine Loop", isRide = true))
        SessionStore.save(Session("c", day + 7_200_000, day + 7_500_000, trackName = "Test Circle", test = true))
        settingsRow("Backup and restore"); rule.scrollTap("Laptop dashboard")
        rule.tap("Make the dashboard")
        val html = export(".html").readText()
        assertTrue("Ridge MX" in html && "Sunday run" in html && "Pine Loop" in html && "Test Circle" !in html)
        // The toggle starts on (the first page held the names), so one tap leaves track and ride
        // names out.
        rule.tap("Include track and ride names"); rule.tap("Make it again")
        assertFalse("Ridge MX" in export(".html").readText())
        rule.scrollTap("Send or save the page")
        assertEquals("text/html", shared().type)
    }

    @Test
    fun feedbackReportHoldsTheMessageAndOptionallyTheLog() {
        AppLog.log("test", "Marker line 42")
        settingsRow("Send feedback")
        // Tapping turns the log off, so this report has no message, shown as (none), and no marker
        // line.
        rule.tap("Include the recent log"); rule.tap("Make the report")
        val empty = export(".txt").readText()
        assertTrue("(none)" in empty && "Marker line 42" !in empty)
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("The map froze"); rule.settle()
        // A second tap turns the log back on for the report with the typed message.
        rule.tap("Include the recent log"); rule.scrollTap("Make the report")
        val full = export(".txt").readText()
        assertTrue("The map froze" in full && "Recent log" in full && "Marker line 42" in full)
    }

    @Test
    fun resetSettingsKeepsRidesAndClosesTheApp() {
        Cfg.riderName = "Kai"
        SessionStore.save(Session("r1", day, day + 600_000, trackName = "Ridge MX"))
        settingsRow("Reset app")
        rule.tap("Reset settings")
        rule.onNodeWithText("Reset all settings?").assertExists()
        // The dialog repeats the button's text, so onLast presses its confirm button.
        rule.onAllNodesWithText("Reset settings").onLast().performClick(); rule.settle()
        assertEquals("", Cfg.riderName)
        assertEquals(listOf("r1"), SessionStore.list().map { it.id })
        // Reset sends the rider back through first-run setup but leaves the terms accepted and the
        // saved rides in place.
        assertFalse(Onboard.firstRunDone()); assertTrue(Terms.accepted)
        rule.settle(1800)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun updateCheckShowsABannerThatOpensTheDownload() {
        (URL("http://127.0.0.1:18080/updates/latest").openConnection() as HttpURLConnection).run {
            // Publishes a newer release on the loopback stub; 200 shows it was stored.
            requestMethod = "PUT"; doOutput = true
            outputStream.write("""{"version":"beta 9.9","url":"https://example.test/quaterel.apk"}""".toByteArray())
            assertEquals(200, responseCode)
        }
        Cfg.updatesBase = "http://127.0.0.1:18080/updates"
        // Forget the check the app made at start against the default address.
        forgetUpdateCheck()
        // Up to 50 rounds of clock and real waiting for the check to set UpdateCheck.available.
        for (i in 0 until 50) { if (UpdateCheck.available != null) break; rule.settle(200); Thread.sleep(100) }
        rule.settle()
        // whole() needs the native text metrics this test turns on.
        for (t in listOf("BETA 9.9 IS OUT", "GET IT", "LATER")) rule.whole(t)
        rule.tap("GET IT")
        assertEquals("https://example.test/quaterel.apk", shadowOf(AppCore.app).nextStartedActivity.dataString)
        rule.onNodeWithText("BETA 9.9 IS OUT").assertDoesNotExist()
        // Dismissing by opening the download stores a snooze for that version, prefixed "beta
        // 9.9|".
        assertTrue(Db.store.getString("updateSnoozeV1")!!.startsWith("beta 9.9|"))
    }

    @Test
    fun lastCrashIsShownOnceOnTheNextLaunchWithCopy() {
        // An uncaught error on a worker thread must leave lastcrash.txt in the files dir.
        Thread { error("Boom in a worker") }.apply { start(); join() }
        val f = File(rule.activity.filesDir, "lastcrash.txt")
        assertTrue("Boom in a worker" in f.readText())
        // Recreating the activity stands for the next launch, which shows the saved crash in a
        // dialog.
        rule.activityRule.scenario.recreate(); rule.settle()
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("QuateRel crashed last time", shadowOf(d).title)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); rule.settle()
        val clip = (AppCore.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertTrue("Boom in a worker" in clip.getItemAt(0).text)
        // Copying deletes the file, so the dialog is not shown on a later launch.
        assertFalse(f.exists())
    }
}
