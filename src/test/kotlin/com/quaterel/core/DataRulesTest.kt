/*
 * Tests the data rules over an in-memory store and a temporary folder. These cover backup make,
 * read and restore, settings reset against a full erase, the update check's version order and
 * snooze, and session storage. The setup makes Core.post and Http.background run their work
 * inline, so anything the code posts is done before the next assertion.
 */
package com.quaterel.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.File
import java.nio.file.Files

/** The rules under backup/restore, reset and the update check. */
class DataRulesTest {
    private val store = MemoryStore()
    /**
     * JUnit makes a new instance for each test, so each test gets its own temporary folder.
     */
    private val dir: File = Files.createTempDirectory("qr-data").toFile()

    @Before fun setUp() { Db.init(store); AppFiles.dir = dir; Core.post = { it() }; Http.background = { it() } }

    @Test
    fun backupMadeAndRestored() {
        store.putString("nearbyName", "Kai"); store.putString("recIndexV1", "[]")
        File(AppFiles.sub("rides"), "r.json").writeText("{\"fixes\":[]}")
        val photo = byteArrayOf(1, 2, 3, -1)
        File(AppFiles.sub("CrashPhotos"), "a.jpg").writeBytes(photo)
        // A backup made with false leaves the ride files out and leaves out the recIndexV1 key.
        // Photos still go in, under keys that start with b64:.
        val text = Backup.make(false)
        assertTrue(Backup.lastAt > 0)
        val p = Backup.read(text)!!
        assertEquals("Kai", p.prefs["nearbyName"]); assertNull(p.prefs["recIndexV1"])
        assertEquals(setOf("b64:CrashPhotos/a.jpg"), p.files.keys)
        // Passing true brings the ride files into the backup.
        assertTrue(Backup.read(Backup.make(true))!!.files.containsKey("rides/r.json"))
        store.putString("nearbyName", "Other"); store.putString("extra", "1")
        File(dir, "CrashPhotos/a.jpg").delete()
        // Restoring replaces the prefs whole, so extra disappears and nearbyName returns to Kai.
        // Files are rebuilt from the backup only: the deleted photo comes back and the ride file,
        // absent from this backup, is gone. The entry whose path climbs out of the folder is not
        // written.
        Backup.restore(Backup.Pending(p.prefs, p.files + ("../evil.txt" to "x"), p.summary))
        assertEquals("Kai", store.getString("nearbyName")); assertNull(store.getString("extra"))
        assertArrayEquals(photo, File(dir, "CrashPhotos/a.jpg").readBytes())
        assertFalse(File(dir, "rides/r.json").exists() || File(dir.parentFile, "evil.txt").exists())
        // A document in another format, or text that isn't JSON, reads as null.
        assertNull(Backup.read("{\"format\":\"other\"}")); assertNull(Backup.read("not json"))
    }

    @Test
    fun resetSettingsKeepsRiderDataAndEraseKeepsNothing() {
        for (k in listOf("nearbyName", "firstRunDone", "sessionIndexV1", "termsAcceptedV", "testLockHash", "tracksV1", "leanRecordsV1")) store.putString(k, "x")
        AppReset.resetSettings()
        // Of the seven keys, resetSettings keeps the five rider and agreement keys and drops
        // nearbyName and firstRunDone.
        assertEquals(setOf("sessionIndexV1", "termsAcceptedV", "testLockHash", "tracksV1", "leanRecordsV1"), store.keys())
        File(AppFiles.sub("rides"), "r.json").writeText("{}")
        AppReset.eraseEverything()
        // Erasing clears every key and every file in the app folder.
        assertTrue(store.keys().isEmpty() && dir.listFiles()!!.isEmpty())
    }

    @Test
    fun updateCheckWantsANewerHttpsReleaseNotSnoozed() {
        // Versions compare part by part as numbers, so 9.10 beats 9.8 and 10 beats 9.9. A trailing
        // .0, or no number at all, does not count as newer.
        assertTrue(UpdateCheck.isNewer("beta 9.10", "beta 9.8") && UpdateCheck.isNewer("beta 10", "beta 9.9"))
        assertFalse(UpdateCheck.isNewer("beta 9.8.0", "beta 9.8") || UpdateCheck.isNewer("beta", "beta 9.8"))
        // Makes the fake feed return the given version and link, forces a check, and returns
        // whatever update the check offers.
        fun feed(v: String, url: String = "https://x.test/a"): AppUpdate? {
            Http.get = { _, _ -> "{\"version\":\"$v\",\"url\":\"$url\"}" }; UpdateCheck.check(force = true); return UpdateCheck.available
        }
        // An http link is refused even for a version that is offered over https, and 9.7 is not
        // offered.
        assertNull(feed("beta 9.9", "http://x.test/a")); assertNull(feed("beta 9.7"))
        assertEquals(AppUpdate("beta 9.9", "https://x.test/a"), feed("beta 9.9"))
        // Snoozing hides 9.9, but the later 9.10 is offered again.
        UpdateCheck.later()
        assertNull(feed("beta 9.9"))
        assertNotNull(feed("beta 9.10"))
    }

    @Test
    fun sessionsComeBackWholeFromTheStore() {
        val lap = LapRecord(52.5, true, 61.0, 900.0, sectors = listOf(20.0, 32.5), path = listOf(LapPoint(0.0, 0.0, 51.0, 4.0, 20.0), LapPoint(9.0, 1.0, 51.0001, 4.0, 30.0)))
        val s = Session("s1", 1000, 61_000, name = "Sunday", laps = listOf(lap, lap.copy(best = false, path = emptyList())),
            route = listOf(RoutePoint(51.0, 4.0, 30.0)), gTrace = listOf(GSample(1.0, 1.2, 30.0)), setup = SetupInfo(14.0, notes = "soft"))
        // Saving the same id twice replaces the session instead of adding a second one.
        SessionStore.save(s); SessionStore.save(s.copy(name = "Again"))
        assertEquals(s.copy(name = "Again", hasTrace = true), SessionStore.load("s1"))
        // The listing comes back without lap paths, which only a full load restores.
        assertEquals(listOf(emptyList<LapPoint>(), emptyList()), SessionStore.list().single().laps.map { it.path })
        SessionStore.update(s.copy(id = "other")); SessionStore.delete("s1")
        // Updating an unknown id adds nothing, and deleting s1 removes its trace as well.
        assertTrue(SessionStore.list().isEmpty() && SessionStore.loadTrace("s1").isEmpty())
    }
}
