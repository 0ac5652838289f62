/*
 * Keeps hazard pins newest first, capped at 300, cached in memory and stored as JSON under one
 * key. Local drops, edits and removals, and pins received from other riders, all change the list
 * and then call save, which writes it and signals Bus. check runs on each position fix and sets
 * ahead to the nearest suitable pin in front of the rider. lastWarned keeps a per-pin cooldown
 * between warnings.
 */
package com.quaterel.core

/** Hazard pins plus the hazard-ahead watch used while riding. */
object HazardStore {

    private const val KEY = "hazardPinsV1"
    private const val MAX_PINS = 300

    private var cached: MutableList<HazardPin>? = null
    val pins: MutableList<HazardPin>
        get() = cached ?: run {
            // Loaded once. Unreadable JSON gives an empty list, and entries that aren't objects or
            // that fromJson turns down are skipped.
            val arr = Json.parseOrNull(Db.store.getString(KEY) ?: "[]") as? List<*>
            arr?.mapNotNull { (it as? Map<String, Any?>)?.let { m -> HazardPin.fromJson(m) } }
                ?.toMutableList()
                ?: mutableListOf()
        }.also { cached = it }

    private fun save() {
        Db.store.putString(KEY, Json.write(pins.map { it.toJson() }))
        Bus.changed()
    }

    /** Drop a pin at a position, rounded to six decimals. */
    fun add(lat: Double, lon: Double, kind: String, note: String = ""): HazardPin {
        val pin = HazardPin(RelayCrypto.makeCode(8), round6(lat), round6(lon), kind, note, Clock.now(), null)
        pins.add(0, pin)
        // New pins go to index 0, so trimming from the end drops the oldest.
        while (pins.size > MAX_PINS) pins.removeAt(pins.size - 1)
        save()
        // Optionally share with riders nearby.
        if (Cfg.hazardShare) sender?.invoke(pin)
        AppLog.log("pins", "Dropped a $kind pin.")
        Fx.haptic("success")
        return pin
    }

    fun update(pin: HazardPin) {
        val i = pins.indexOfFirst { it.id == pin.id }
        if (i < 0) return
        pins[i] = pin
        save()
    }

    fun remove(id: String) {
        pins.removeAll { it.id == id }
        // Clears the warning so it never points at a removed pin.
        if (ahead?.pin?.id == id) ahead = null
        save()
    }

    fun removeAll() {
        pins.clear()
        ahead = null
        save()
    }

    // --- Riders sharing hazards ---

    /** How a pin travels to riders nearby. */
    var sender: ((HazardPin) -> Unit)? = null

    /** Notice of the latest pin shared by another rider. */
    var shared: SharedPinNotice? = null

    /** Up to 40 of your own pins (those without `by`). */
    fun mineToShare(): List<HazardPin> = pins.filter { it.by == null }.take(40)

    fun share(pin: HazardPin) {
        sender?.invoke(pin)
    }

    fun receive(pin: HazardPin, from: String) {
        val safeBy = from.ifEmpty { "A rider" }
        // Setting by marks the pin as another rider's, so mineToShare leaves it out.
        val incoming = pin.copy(by = safeBy)
        val dup = pins.indexOfFirst { it.id == incoming.id }
        // A known id is replaced in place, keeping its position and skipping the 4 m check.
        if (dup >= 0) {
            pins[dup] = incoming
        } else {
            // Skip a pin of the same kind within 4 m of one already stored.
            val near = pins.any {
                it.kind == incoming.kind &&
                    metresBetween(it.lat, it.lon, incoming.lat, incoming.lon) < 4.0
            }
            if (near) return
            pins.add(0, incoming)
            while (pins.size > MAX_PINS) pins.removeAt(pins.size - 1)
        }
        save()
        shared = SharedPinNotice(incoming.by ?: "", incoming.kind, Clock.now())
    }

    // --- Hazard-ahead watch ---

    /** The pin currently being warned about, if any. */
    var ahead: HazardAhead? = null

    private val lastWarned = HashMap<String, Long>()

    fun check(lat: Double, lon: Double, course: Double?, kmh: Double) {
        if (!Cfg.hazardWarn || pins.isEmpty()) return
        val now = Clock.now()
        ahead?.let {
            // A warning lapses once the rider is more than 15 m farther from the pin than when
            // warned, or after 12 seconds.
            if (metresBetween(lat, lon, it.pin.lat, it.pin.lon) > it.distance + 15 || now - it.timeMs > 12_000)
                ahead = null
        }
        // Stale warnings are still cleared above, but below 8 km/h or without a course no new one
        // starts.
        if (kmh < 8.0 || course == null) return
        var best: HazardPin? = null
        var bestDist = Double.MAX_VALUE
        for (pin in pins) {
            val d = metresBetween(lat, lon, pin.lat, pin.lon)
            // Candidates lie between 2 and 70 m and must be closer than the best so far.
            if (d >= 70.0 || d <= 2.0 || d >= bestDist) continue
            val b = bearingDegrees(lat, lon, pin.lat, pin.lon)
            // The bearing to the pin must be within 40 degrees of the course.
            if (angleDiff(b, course) >= 40.0) continue
            val last = lastWarned[pin.id]
            // Each pin warns at most once per 90 seconds.
            if (last != null && now - last < 90_000) continue
            best = pin
            bestDist = d
        }
        val pin = best ?: return
        // Range is four seconds of travel with a 25 m floor: at 36 km/h that is 40 m, and at 18
        // km/h the 20 m rises to 25.
        if (bestDist > maxOf(25.0, kmh / 3.6 * 4)) return
        lastWarned[pin.id] = now
        ahead = HazardAhead(pin, bestDist, now)
        Fx.haptic("warning")
        if (Cfg.hazardSpeak) Fx.say(HazardKind.info(pin.kind).spoken + ".")
        Bus.changed()
    }
}
