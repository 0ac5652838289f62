/*
 * Holds one recorded session's timing, speed, lap, jump, lean and setup data, and converts it to
 * and from JSON-style maps. summaryJson writes a compact map that puts null in place of false
 * flags, zero metrics and empty lists, and keeps at most 120 jumps. fullJson adds the route and
 * each lap's path, and fromJson reads either form back, filling in defaults for missing keys. Lap
 * paths travel in a separate "paths" array and are reattached to laps by position.
 */
package com.quaterel.core

import kotlin.math.roundToLong

/** Saved session. */
data class Session(
    val id: String,
    val startMs: Long,
    val endMs: Long,
    val name: String = "",
    val trackId: String? = null,
    val trackName: String? = null,
    val bikeId: String? = null,
    val bikeName: String? = null,
    val distanceM: Double = 0.0,
    val maxKmh: Double = 0.0,
    val avgKmh: Double = 0.0,
    val movingSeconds: Double = 0.0,
    val laps: List<LapRecord> = emptyList(),
    val route: List<RoutePoint> = emptyList(),
    val test: Boolean = false,
    val note: String = "",
    val starred: Boolean = false,
    val isRide: Boolean = false,
    val ascentM: Double = 0.0,
    val jumps: Int = 0,
    val longestAirSec: Double = 0.0,
    val peakG: Double = 0.0,
    val jumpList: List<JumpRecord> = emptyList(),
    val maxLeanLeft: Double = 0.0,
    val maxLeanRight: Double = 0.0,
    val wheelieCount: Int = 0,
    val longestWheelieSec: Double = 0.0,
    val ruigStrikes: Int? = null,
    val gTrace: List<GSample> = emptyList(),
    val hasTrace: Boolean = false,
    val setup: SetupInfo? = null,
    val weather: WeatherNow? = null,
    val profile: List<Pair<Double, Double>> = emptyList(),
) {
    /**
     * Uses the wall-clock span, not movingSeconds: start 1000 and end 91000 give 90.0 seconds.
     */
    val durationSeconds: Double get() = (endMs - startMs) / 1000.0
    /**
     * Dropped laps stay in laps and are still serialized, but bestLap and countedSectors ignore
     * them.
     */
    val countedLaps: List<LapRecord> get() = laps.filterNot { it.dropped }
    /**
     * Null when every lap is dropped or there are none; counted laps of 62.4 and 61.8 give 61.8.
     */
    val bestLap: Double? get() = countedLaps.minOfOrNull { it.seconds }
    /**
     * Laps without sector splits are skipped, so this list can be shorter than countedLaps and its
     * indices need not match lap numbers.
     */
    val countedSectors: List<List<Double>> get() = countedLaps.map { it.sectors }.filter { it.isNotEmpty() }

    /** Summary form (no route, per-lap paths or gTrace). */
    fun summaryJson(): Map<String, Any?> = jsonOf(
        "id" to id,
        "start" to startMs,
        "end" to endMs,
        "name" to name,
        "track" to trackId,
        "trackName" to trackName,
        "bike" to bikeId,
        "bikeName" to bikeName,
        "dist" to distanceM,
        "max" to maxKmh,
        "avg" to avgKmh,
        "moving" to movingSeconds,
        "laps" to laps.map { it.toJson() },
        "test" to if (test) true else null,
        "note" to note,
        "star" to if (starred) true else null,
        "ride" to if (isRide) true else null,
        "asc" to if (ascentM > 0) ascentM else null,
        "jumps" to if (jumps > 0) jumps else null,
        "air" to if (longestAirSec > 0) longestAirSec else null,
        "pg" to if (peakG > 0) peakG else null,
        "jl" to if (jumpList.isEmpty()) null else jumpList.take(120).map { it.toJson() },
        "ll" to if (maxLeanLeft > 0) maxLeanLeft else null,
        "lr" to if (maxLeanRight > 0) maxLeanRight else null,
        "wc" to if (wheelieCount > 0) wheelieCount else null,
        "lw" to if (longestWheelieSec > 0) longestWheelieSec else null,
        "ruig" to ruigStrikes,
        "gt" to if (hasTrace || gTrace.isNotEmpty()) true else null,
        "su" to setup?.takeIf { !it.isEmpty }?.toJson(),
        "wx" to weather?.toJson(),
        "prof" to if (profile.isEmpty()) null else profile.map {
            // Both profile values are rounded to one decimal: 12.345 becomes 123.45, rounds to
            // 123, and is stored as 12.3.
            listOf((it.first * 10).roundToLong() / 10.0, (it.second * 10).roundToLong() / 10.0)
        },
    )

    /** Full form: the summary plus the route and per-lap paths. */
    fun fullJson(): Map<String, Any?> = buildMap {
        // Starting from the summary means both forms share every key, so fromJson can read either
        // form.
        putAll(summaryJson())
        put("route", route.map { it.toJson() })
        // One path per entry of laps, dropped laps included, in the same order as the "laps" array
        // so fromJson can match them by index.
        put("paths", laps.map { l -> l.path.map { it.toJson() } })
    }

    /**
     * Returns a new Session; every field other than name is carried over unchanged.
     */
    fun withName(n: String) = copy(name = n)

    companion object {
        /**
         * Rebuild a Session from its summary or full JSON form.
         *
         * Per-lap paths from the "paths" array are attached by index, only when
         * its size matches "laps"; otherwise the laps keep their own paths.
         */
        fun fromJson(m: Map<String, Any?>): Session? {
            // A map that yields no id is rejected as a whole rather than producing a session with
            // an empty id.
            val id = str(m, "id") ?: return null
            // Per-lap paths, present in the full form.
            val sidecar = list(m, "paths")
            // Entries that are not maps, or that LapRecord.fromJson rejects, are dropped here. A
            // dropped entry shrinks lapList, so the size check below then ignores the paths.
            var lapList = (list(m, "laps") ?: emptyList())
                .mapNotNull { (it as? Map<String, Any?>)?.let(LapRecord::fromJson) }
            // With 5 parsed laps and 5 paths, each lap gets the path at its index; with 4 laps and
            // 5 paths, no paths are attached.
            if (sidecar != null && sidecar.size == lapList.size) {
                lapList = lapList.mapIndexed { i, l -> l.copy(path = parsePath(sidecar[i])) }
            }
            // gTrace is not read back, so a reloaded session keeps only the hasTrace flag;
            // summaryJson writes that flag again, so it survives repeated round trips.
            return Session(
                id = id,
                startMs = lng(m, "start") ?: 0L,
                endMs = lng(m, "end") ?: 0L,
                name = str(m, "name") ?: "",
                trackId = str(m, "track"),
                trackName = str(m, "trackName"),
                bikeId = str(m, "bike"),
                bikeName = str(m, "bikeName"),
                distanceM = dbl(m, "dist") ?: 0.0,
                maxKmh = dbl(m, "max") ?: 0.0,
                avgKmh = dbl(m, "avg") ?: 0.0,
                movingSeconds = dbl(m, "moving") ?: 0.0,
                laps = lapList,
                route = (list(m, "route") ?: emptyList()).mapNotNull { o ->
                    val p = o as? List<*> ?: return@mapNotNull null
                    // A route point needs at least three numbers; entries beyond the third are
                    // ignored and shorter lists are skipped.
                    if (p.size < 3) null else RoutePoint(
                        (p[0] as Number).toDouble(),
                        (p[1] as Number).toDouble(),
                        (p[2] as Number).toDouble(),
                    )
                },
                test = bool(m, "test") ?: false,
                note = str(m, "note") ?: "",
                starred = bool(m, "star") ?: false,
                isRide = bool(m, "ride") ?: false,
                ascentM = dbl(m, "asc") ?: 0.0,
                jumps = int(m, "jumps") ?: 0,
                longestAirSec = dbl(m, "air") ?: 0.0,
                peakG = dbl(m, "pg") ?: 0.0,
                jumpList = (list(m, "jl") ?: emptyList()).mapNotNull {
                    (it as? Map<String, Any?>)?.let(JumpRecord::fromJson)
                },
                maxLeanLeft = dbl(m, "ll") ?: 0.0,
                maxLeanRight = dbl(m, "lr") ?: 0.0,
                wheelieCount = int(m, "wc") ?: 0,
                longestWheelieSec = dbl(m, "lw") ?: 0.0,
                ruigStrikes = int(m, "ruig"),
                hasTrace = bool(m, "gt") ?: false,
                setup = (m["su"] as? Map<String, Any?>)?.let(SetupInfo::fromJson),
                weather = WeatherNow.fromJson(obj(m, "wx")),
                profile = (list(m, "prof") ?: emptyList()).mapNotNull { o ->
                    val p = o as? List<*> ?: return@mapNotNull null
                    // Pairs need at least two values; the one-decimal rounding applied by
                    // summaryJson is kept as read.
                    if (p.size < 2) null else Pair((p[0] as Number).toDouble(), (p[1] as Number).toDouble())
                },
            )
        }

        /** Parses a list of point lists into LapPoints, skipping invalid entries. */
        fun parsePath(x: Any?): List<LapPoint> =
            (x as? List<*>)?.mapNotNull { (it as? List<*>)?.let(LapPoint::fromJson) } ?: emptyList()
    }
}
