package com.quaterel.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max

/** Trail recording. Never resets on its own — only via End/Clear — so you can finish,
 *  navigate around, and review. The in-progress trail checkpoints to storage every 40 points. */
object TrailMode {
    var active = false
        private set
    var startLat: Double? = null
        private set
    var startLon: Double? = null
        private set
    var startedMs = 0L
        private set
    /** Recorded points (oldest→newest). Caller must not mutate. */
    val crumbs = ArrayList<TrailCrumb>()

    var distance = 0.0
        private set
    var climb = 0.0
        private set
    var topKmh = 0.0
        private set
    private var lastAlt: Double? = null

    private const val KEY = "trailCurrentV1"
    private const val ACTIVE_KEY = "trailActive"
    private var loaded = false

    val hasTrail: Boolean get() = startLat != null

    /** Recover the in-progress trail (and active flag) from storage.
     *  Idempotent — safe to call before every read. */
    fun load() {
        // The flag is set before reading, so a missing key, unparsable JSON or an empty list is
        // never retried and repeated calls do nothing.
        if (loaded) return
        loaded = true
        val wasActive = Db.store.getString(ACTIVE_KEY) == "1"
        val raw = Db.store.getString(KEY) ?: return
        val list = (Json.parseOrNull(raw) as? List<*>) ?: return
        for (e in list) {
            val t = e as? List<*> ?: continue
            // Rows need lat, lon, alt, kmh and time in that order, the same layout save() writes;
            // shorter rows are skipped.
            if (t.size < 5) continue
            crumbs.add(TrailCrumb(
                (t[0] as Number).toDouble(),
                (t[1] as Number).toDouble(),
                (t[2] as Number).toDouble(),
                (t[3] as Number).toDouble(),
                (t[4] as Number).toLong(),
            ))
        }
        // Start position and time come from the oldest crumb; with no crumbs, hasTrail stays false
        // and the active flag is not restored.
        val first = crumbs.firstOrNull() ?: return
        startLat = first.lat; startLon = first.lon; startedMs = first.timeMs
        active = wasActive
        recompute()
    }

    /** Start a fresh trail at the given position. */
    fun begin(lat: Double, lon: Double) {
        // Loading first marks storage as read, so a later feed() cannot pull the old trail back in
        // on top of this one.
        load()
        crumbs.clear()
        distance = 0.0; climb = 0.0; topKmh = 0.0; lastAlt = null
        startLat = lat; startLon = lon; startedMs = Clock.now()
        active = true
        Db.store.putString(ACTIVE_KEY, "1")
        // With no crumbs yet, this records the start point unconditionally. Its altitude is not
        // known here, so lastAlt is cleared and the first real fix gives the start crumb its own.
        feed(lat, lon, 0.0, 0.0)
        lastAlt = null
        save(); Bus.changed()
    }

    /** Stop recording; keep the trail for review + GPX export. */
    fun end() {
        active = false
        Db.store.putString(ACTIVE_KEY, "0")
        save(); Bus.changed()
    }

    /** Discard the trail entirely. */
    fun clear() {
        active = false
        crumbs.clear()
        startLat = null; startLon = null; startedMs = 0L
        distance = 0.0; climb = 0.0; topKmh = 0.0
        Db.store.putString(ACTIVE_KEY, "0")
        Db.store.putString(KEY, null)
        Bus.changed()
    }

    /** Feed a GPS fix. No-op unless a trail is active. */
    fun feed(lat: Double, lon: Double, alt: Double, kmh: Double) {
        if (!loaded) load()
        if (!active) return
        topKmh = max(topKmh, kmh)
        val last = crumbs.lastOrNull()
        if (last != null) {
            val d = metresBetween(last.lat, last.lon, lat, lon)
            // Fixes under 5 m from the last crumb are dropped entirely, but topKmh above has
            // already counted their speed.
            if (d < 5) return
            // Jumps of 200 m or more still add a crumb but add nothing to distance.
            if (d < 200) distance += d
            val prevAlt = lastAlt
            if (prevAlt != null && alt - prevAlt > 0.5) climb += alt - prevAlt
            else if (prevAlt == null && crumbs.size == 1) crumbs[0] = TrailCrumb(last.lat, last.lon, Math.round(alt * 10) / 10.0, last.kmh, last.timeMs)
        }
        lastAlt = alt
        crumbs.add(TrailCrumb(round6(lat), round6(lon), Math.round(alt * 10) / 10.0, Math.round(kmh * 10) / 10.0, Clock.now()))
        // Past 12000 points the oldest 1000 are dropped, leaving 11001; distance and climb keep
        // their totals.
        if (crumbs.size > 12000) repeat(1000) { crumbs.removeAt(0) }
        // Checkpoints at 40, 80, 120… crumbs; up to 39 recent points can be lost if the process
        // dies.
        if (crumbs.size % 40 == 0) save()
    }

    /**
     * Rebuilds totals from loaded crumbs, summing every segment without the 5 m or 200 m limits
     * that feed() applies.
     */
    private fun recompute() {
        distance = 0.0; climb = 0.0
        topKmh = crumbs.maxOfOrNull { it.kmh } ?: 0.0
        for (i in 1 until crumbs.size) {
            distance += metresBetween(crumbs[i - 1].lat, crumbs[i - 1].lon, crumbs[i].lat, crumbs[i].lon)
            val da = crumbs[i].alt - crumbs[i - 1].alt
            if (da > 0.5) climb += da
        }
        lastAlt = crumbs.lastOrNull()?.alt
    }

    private fun save() {
        val rows = ArrayList<List<Any?>>(crumbs.size)
        for (c in crumbs) rows.add(listOf(c.lat, c.lon, c.alt, c.kmh, c.timeMs))
        Db.store.putString(KEY, Json.write(rows))
    }

    /** Valid GPX 1.1 document for the current recording. */
    fun gpx(): String {
        // A new formatter on each call, fixed to UTC to match the literal 'Z' suffix.
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val sb = StringBuilder()
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        sb.append("<gpx version=\"1.1\" creator=\"QuateRel\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
        sb.append("<trk><name>QuateRel trail ride</name><trkseg>\n")
        for (c in crumbs) {
            // Locale.US keeps a dot as the decimal separator, as GPX requires, whatever the device
            // locale.
            sb.append("<trkpt lat=\"").append("%.6f".format(Locale.US, c.lat)).append("\" lon=\"").append("%.6f".format(Locale.US, c.lon)).append("\">")
                .append("<ele>").append(c.alt).append("</ele><time>").append(iso.format(Date(c.timeMs))).append("</time></trkpt>\n")
        }
        sb.append("</trkseg></trk></gpx>\n")
        return sb.toString()
    }
}
