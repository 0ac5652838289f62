package com.quaterel.core

import kotlin.math.abs

/** Analyse a lap path and return its corners and straights, or null if the
 *  path is too short to be useful.
 *
 *  Pipeline: dedupe → per-segment bearings/distances → heading-change per
 *  segment → smoothed turn rate → connect contiguous turn segments into
 *  corner events → filter sub-threshold noise → extract apex/entry/exit +
 *  minimum-speed context → brake points → build straights from the gaps
 *  between corners. */
fun analyseCorners(raw: List<LapPoint>): CornerAnalysis? {
    // Drop points that lie within 1.5 m of the previously kept point.
    val path = ArrayList<LapPoint>()
    for (p in raw) {
        val last = path.lastOrNull()
        if (last == null) { path.add(p); continue }
        // Compared with the last kept point, so slow creep is kept once it adds up to 1.5 m.
        if (metresBetween(last.lat, last.lon, p.lat, p.lon) < 1.5) continue
        path.add(p)
    }
    if (path.size < 12) return null
    val lapLen = path.last().d
    // d of the last point is taken as the lap length.
    if (lapLen <= 80) return null

    // Per-segment bearings + distances.
    val n = path.size
    val bearings = ArrayList<Double>()
    val segDist = ArrayList<Double>()
    for (i in 0 until n - 1) {
        bearings.add(bearingDegrees(path[i].lat, path[i].lon, path[i + 1].lat, path[i + 1].lon))
        // A 0.5 m floor stops near-duplicate points from producing huge turn rates.
        segDist.add(maxOf(
            metresBetween(path[i].lat, path[i].lon, path[i + 1].lat, path[i + 1].lon), 0.5
        ))
    }

    // Heading-change per segment (deg/seg), wrapped to [-180, 180].
    val headingDelta = ArrayList<Double>()
    // Segment 0 has no previous bearing; this placeholder keeps indices aligned with bearings.
    headingDelta.add(0.0)
    for (i in 1 until n - 1) {
        var delta = bearings[i] - bearings[i - 1]
        // A bearing of 350 followed by 10 gives -340, which wraps to +20.
        while (delta > 180) delta -= 360
        while (delta < -180) delta += 360
        headingDelta.add(delta)
    }

    // Rolling-mean smooth (3-segment window) to damp single-sample GPS spikes.
    val smoothed = ArrayList<Double>(headingDelta)
    // Only segments with both neighbours are averaged; the end segments keep their raw deltas.
    for (i in 1 until maxOf(n - 2, 2)) {
        if (i + 1 < n - 1) {
            smoothed[i] = (headingDelta[i - 1] + headingDelta[i] + headingDelta[i + 1]) / 3
        }
    }

    // Per-segment turn rate (deg / metre).
    fun turnRate(i: Int): Double {
        // For example, segments of 3 m and 5 m give a step of 4 m, so 12° becomes 3 deg/m.
        val step = (segDist[maxOf(i - 1, 0)] + segDist[i]) / 2
        return smoothed[i] / maxOf(step, 1.0)
    }

    // Identify "turn events": runs of segments with |turnRate| >= 0.9 deg/m,
    // allowing a 1-segment gap so a brief mid-corner straightening doesn't
    // split one corner in two.
    val threshold = 0.9
    val gapMax = 1
    var events = ArrayList<Pair<Int, Int>>()
    var i = 1
    while (i < n - 1) {
        if (abs(turnRate(i)) >= threshold) {
            val sign = turnRate(i) > 0
            var end = i
            var gap = 0
            var j = i + 1
            while (j < n - 1) {
                val r = turnRate(j)
                // A segment turning the other way counts as a gap, so two misses in a row end the
                // event.
                if (abs(r) >= threshold && (r > 0) == sign) { end = j; gap = 0 }
                else { gap += 1; if (gap > gapMax) break }
                j += 1
            }
            events.add(i to end)
            // Scanning resumes after the last in-turn segment, so trailing gap segments are
            // checked again.
            i = end + 1
        } else i += 1
    }

    // Merge events split by tiny gaps with the same sign.
    val merged = ArrayList<Pair<Int, Int>>()
    for (e in events) {
        val last = merged.lastOrNull()
        // Events at most two indices apart merge only if their net smoothed turns share a sign.
        if (last != null && e.first - last.second <= gapMax + 1) {
            var signAccum = 0.0; for (j in last.first..last.second) signAccum += smoothed[j]
            var eventAccum = 0.0; for (j in e.first..e.second) eventAccum += smoothed[j]
            if ((signAccum > 0) == (eventAccum > 0)) {
                merged[merged.size - 1] = last.first to e.second
                continue
            }
        }
        merged.add(e)
    }

    // Filter sub-corner wobbles and build Corner objects.
    val minTotalAngle = 35.0
    val corners = ArrayList<Corner>()
    for (e in merged) {
        // Raw deltas are summed so the angle is the true heading change; its sign gives the
        // direction.
        var total = 0.0; for (j in e.first..e.second) total += headingDelta[j]
        if (abs(total) < minTotalAngle) continue

        val startIdx = maxOf(e.first - 1, 0)
        val endIdx = minOf(e.second + 1, path.size - 1)

        // Apex: the slowest point within the corner span.
        var apexIdx = startIdx
        // Strict comparison keeps the first of equal minimum speeds.
        for (j in startIdx..endIdx) if (path[j].kmh < path[apexIdx].kmh) apexIdx = j

        // Entry: peak speed in 40 m window before startD. Exit: peak in
        // 40 m window after endD.
        var entry = path[startIdx].kmh
        var j = startIdx
        while (j >= 0 && path[startIdx].d - path[j].d <= 40) { entry = maxOf(entry, path[j].kmh); j -= 1 }
        var exit = path[endIdx].kmh
        j = endIdx
        while (j < path.size && path[j].d - path[endIdx].d <= 40) { exit = maxOf(exit, path[j].kmh); j += 1 }

        corners.add(Corner(
            id = corners.size + 1,
            startD = path[startIdx].d, endD = path[endIdx].d, apexD = path[apexIdx].d,
            lat = path[apexIdx].lat, lon = path[apexIdx].lon,
            angle = total, entryKmh = entry, minKmh = path[apexIdx].kmh, exitKmh = exit
        ))
    }

    // With no corners there are no straights, not even a wrap-around one.
    if (corners.isEmpty()) return CornerAnalysis(emptyList(), emptyList(), lapLen)

    // Refine each corner's braking point: walk forward from the peak entry
    // speed until speed drops ≥ 4 km/h. The point just before that drop is
    // the brake mark, clamped so it can never be earlier than the peak.
    for (corner in corners) {
        // The search starts at the previous corner's end, or at the lap start for the first
        // corner.
        val start = if (corners.indexOf(corner) == 0) 0.0 else corners[corners.indexOf(corner) - 1].endD
        val entryRange = path.indices.filter { path[it].d >= start && path[it].d <= corner.startD + 1 }
        if (entryRange.size < 3) continue
        // Ties go to the latest point.
        var peakIdx = entryRange[0]
        for (k in entryRange) if (path[k].kmh >= path[peakIdx].kmh) peakIdx = k
        val peakKmh = path[peakIdx].kmh
        val pos = entryRange.indexOf(peakIdx)
        if (pos < 0) continue
        var brakeIdx: Int? = null
        for (k in pos until entryRange.size) {
            if (path[entryRange[k]].kmh <= peakKmh - 4) { brakeIdx = maxOf(entryRange[k] - 1, peakIdx); break }
        }
        // Brake fields stay null unless the corner drops at least 8 km/h below the peak.
        if (brakeIdx != null && peakKmh - corner.minKmh >= 8) {
            corner.brakeD = path[brakeIdx].d
            corner.brakeLat = path[brakeIdx].lat
            corner.brakeLon = path[brakeIdx].lon
            corner.brakeKmh = path[brakeIdx].kmh
        }
    }

    // Straights: the gap between consecutive corners.
    val straights = ArrayList<Straight>()
    for (idx in 0 until corners.size - 1) {
        val gapStart = corners[idx].endD
        val gapEnd = corners[idx + 1].startD
        val len = gapEnd - gapStart
        // Gaps shorter than 25 m are skipped, so straight ids stay contiguous while corner ids can
        // jump.
        if (len < 25) continue
        val (topKmh, lat, lon) = topSpeedIn(path, gapStart, gapEnd)
        straights.add(Straight(
            straights.size + 1,
            corners[idx].id, corners[idx + 1].id,
            len, topKmh, lat, lon
        ))
    }

    // Wrap-around straight from end-of-last-corner → start-of-first-corner.
    val wrapStart = corners.last().endD
    // For example, a 1000 m lap whose last corner ends at 900 and first starts at 50 gives 150 m.
    val wrapLen = lapLen - wrapStart + corners.first().startD
    if (wrapLen >= 25) {
        val a = topSpeedIn(path, wrapStart, lapLen)
        val b = topSpeedIn(path, 0.0, corners.first().startD)
        // On equal speeds, the side before the lap end wins.
        val best = if (a.first >= b.first) a else b
        straights.add(Straight(
            straights.size + 1,
            corners.last().id, corners.first().id,
            wrapLen,
            best.first, best.second, best.third
        ))
    }

    return CornerAnalysis(corners, straights, lapLen)
}

/** Peak speed in a distance span, with the location (lat, lon) where it occurs. */
private fun topSpeedIn(path: List<LapPoint>, from: Double, to: Double): Triple<Double, Double, Double> {
    // An empty span yields 0 km/h at the first point's location.
    var topKmh = 0.0
    var topLat = path[0].lat
    var topLon = path[0].lon
    for (p in path) {
        if (p.d < from || p.d > to) continue
        if (p.kmh >= topKmh) { topKmh = p.kmh; topLat = p.lat; topLon = p.lon }
    }
    return Triple(topKmh, topLat, topLon)
}

/** Slowest speed between two distances along the path (null when empty). */
fun slowestIn(path: List<LapPoint>, from: Double, to: Double): Double? =
    path.filter { it.d >= from && it.d <= to }.map { it.kmh }.minOrNull()
