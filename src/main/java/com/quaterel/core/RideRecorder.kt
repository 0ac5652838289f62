package com.quaterel.core

import java.io.File
import java.util.UUID

/** Records rides as JSON files and keeps only the newest ones. While the
 *  setting is off or Safe Mode is on, nothing is recorded. */
object RideRecorder {
    /**
     * Index key for the stored list of ride summaries, kept newest first.
     */
    private const val INDEX = "recIndexV1"
    private const val KEEP = 10
    private const val MAX_FIXES = 20_000

    /** A buffered pre-start fix this much older than the newest one is dropped. */
    private const val MAX_FIX_AGE_MS = 40_000L

    private val fixes = ArrayList<Fix>()
    private var current = ""
    private var recording = false

    // Pre-start ring: a short rolling buffer of fixes seen before recording
    // begins, so a ride starts a few seconds before begin() instead of at it.
    private val pre = ArrayList<Fix>()

    var recordingOn: Boolean
        get() = Db.store.getBool("recordRides", true)
        set(v) { Db.store.putBool("recordRides", v); Bus.changed() }

    @Suppress("UNCHECKED_CAST")
    fun infos(): List<RecordingInfo> {
        val raw = Db.store.getString(INDEX) ?: return emptyList()
        return (Json.parseOrNull(raw) as? List<*>)
            ?.mapNotNull { (it as? Map<String, Any?>)?.let { map -> RecordingInfo.fromJson(map) } }
            .orEmpty()
    }

    private fun writeInfos(list: List<RecordingInfo>) {
        Db.store.putString(INDEX, Json.write(list.map { it.toJson() }))
    }

    /** Start the recorder, seeded with the buffered pre-start fixes. */
    fun begin() {
        if (!recordingOn || Cfg.safeMode) return
        fixes.clear()
        current = UUID.randomUUID().toString()
        recording = true
        // The ride starts at the oldest buffered fix, so its start time can be up to 40 s before
        // begin().
        for (f in pre) fixes.add(f)
        pre.clear()
    }

    fun add(f: Fix) {
        if (recording) {
            // Past MAX_FIXES later fixes are dropped silently, so an overlong ride keeps only its
            // first 20,000.
            if (fixes.size < MAX_FIXES) fixes.add(f)
            return
        }
        // Not recording yet: hold a short rolling buffer of recent fixes, but
        // only while the recorder is on (the setting and not Safe Mode).
        if (recordingOn && !Cfg.safeMode) {
            pre.add(f)
            // Ages are measured against the newest fix, not the clock, so a gap in fixes never
            // empties the buffer.
            pre.removeAll { f.timeMs - it.timeMs > MAX_FIX_AGE_MS }
        }
    }

    fun end(line: StartLine?) {
        if (!recording) return
        recording = false
        // Copy before clearing the shared list, which the next ride reuses.
        val finished = ArrayList(fixes)
        fixes.clear()
        // Rides with fewer than 20 fixes are dropped without a file or an index entry.
        if (finished.size < 20) return
        val dir = AppFiles.sub("rides") ?: return
        val d0 = finished.first().timeMs
        val json: Map<String, Any?> = jsonOf(
            "id" to current,
            "d" to d0,
            "line" to line?.toJson(),
            "fixes" to finished.map { f ->
                // t rel, seconds; lat lon; alt m; spd m/s; brg; acc m — rounded.
                listOf(
                    Math.round((f.timeMs - d0) / 10.0) / 100.0,
                    round6(f.lat), round6(f.lon),
                    Math.round(f.altM * 10) / 10.0,
                    Math.round(maxOf(f.speedMs, 0.0) * 100) / 100.0,
                    Math.round(f.bearing ?: -1.0).toDouble(),
                    Math.round(f.accuracyM).toDouble(),
                )
            },
        )
        // A failed write returns before the index is touched, so the index never lists a file that
        // wasn't written.
        try { File(dir, fileName(current)).writeText(Json.write(json)) }
        catch (_: Exception) { AppLog.log("recorder", "Could not save the ride recording."); return }

        var list = infos().toMutableList()
        list.add(0, RecordingInfo(current, d0, (finished.last().timeMs - d0) / 1000.0, finished.size))
        // Trims the oldest entries beyond KEEP and deletes their files too.
        while (list.size > KEEP) file(list.removeAt(list.size - 1).id)?.delete()
        writeInfos(list)
        AppLog.log("recorder", "Saved a ride recording with ${finished.size} GPS readings.")
    }

    private fun fileName(id: String) = "QuateRel-ride-${id.take(8)}.json"

    fun file(id: String): File? {
        val dir = AppFiles.sub("rides") ?: return null
        return File(dir, fileName(id))
    }

    @Suppress("UNCHECKED_CAST")
    fun load(id: String): Recording? {
        val f = file(id) ?: return null
        if (!f.exists()) return null
        val obj = Json.parseObject(f.readText()) ?: return null
        val startMs = obj.lng("d") ?: return null
        val line = (obj["line"] as? Map<String, Any?>)?.let { StartLine.fromJson(it) }
        val arr = obj.list("fixes") ?: return null
        val out = arr.mapNotNull { row ->
            val a = row as? List<*> ?: return@mapNotNull null
            if (a.size < 7) return@mapNotNull null
            // Non-numeric entries read as 0.0 rather than dropping the row.
            val n = a.map { ((it as? Number)?.toDouble() ?: 0.0) }
            // Rows are stored as t, lat, lon, alt, spd, brg, acc and reordered here. Time has 10
            // ms resolution: 12345 ms rounds to 12.35 s and loads back as 12350 ms. A bearing of
            // -1 stands for a missing one.
            Fix(n[1], n[2], n[4], n[6], n[3], startMs + Math.round(n[0] * 1000), if (n[5] >= 0) n[5] else null)
        }
        return Recording(id, startMs, line, out)
    }

    fun delete(id: String) {
        file(id)?.delete()
        writeInfos(infos().filterNot { it.id == id })
    }

    fun deleteAll() {
        for (info in infos()) file(info.id)?.delete()
        Db.store.putString(INDEX, null)
    }
}
