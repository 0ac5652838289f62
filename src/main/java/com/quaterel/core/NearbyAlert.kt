package com.quaterel.core

/** One proximity/flag alert: either a local test ([isTest]) or one received
 *  from another rider ([senderId] set). */
data class NearbyAlert(
    var name: String,
    var lat: Double? = null,
    var lon: Double? = null,
    var isTest: Boolean = false,
    var note: String = "",
    // Id of the rider that sent the alert; null for local ones.
    var senderId: String? = null,
    // Whether the warned-about rider has been cleared; null for local/test alerts.
    var cleared: Boolean? = null,
    var reply: String? = null,      // short reply text
    var toId: String? = null,       // targeted reply: the rider id this answers
    // Alert type; null = a plain hazard.
    var kind: String? = null,
    // The rider's speed (km/h) at the alert point.
    var kmh: Double? = null,
    // The rider's heading (deg) at the alert point.
    var course: Double? = null,
    // Last lap time in seconds.
    var lastLap: Double? = null,
    // bestLap: the rider's fastest lap so far (s). lapNo: lap number. flag: flag to
    // raise. mid: the rider's marker category.
    var bestLap: Double? = null,
    var lapNo: Int? = null,
    var flag: String? = null,
    var mid: String? = null,
    // Seconds since the rider last crossed the start/finish line.
    var sinceLine: Double? = null,
    // The rider's recent trail as a list of numeric points.
    var path: List<List<Double>>? = null,
    // Seconds the rider has been stopped.
    var stoppedFor: Double? = null,
    // The rider's chosen pin colour, hex (e.g. "#3b82f6").
    var color: String? = null,
    // The rider's bike/class token.
    var bike: String? = null,
    // Map pin identity and kind; null pinKind means "not a pin".
    var pinId: String? = null,
    var pinKind: String? = null,
    // Convoy the rider belongs to; null when riding alone.
    var convoy: String? = null,
    // true on a crash alert; null = not a crash alert.
    var crash: Boolean? = null,
    // The rider's battery level, percent.
    var batt: Int? = null,
) {
    /** The wire dict — every field, including nulls. */
    fun toJson(): Map<String, Any?> = jsonOf(
        "name" to name, "lat" to lat, "lon" to lon,
        "isTest" to isTest, "note" to note, "senderId" to senderId,
        "cleared" to cleared, "reply" to reply, "toId" to toId,
        "kind" to kind, "kmh" to kmh, "course" to course,
        "lastLap" to lastLap, "bestLap" to bestLap, "lapNo" to lapNo,
        "flag" to flag, "mid" to mid, "sinceLine" to sinceLine,
        "path" to path, "stoppedFor" to stoppedFor,
        "color" to color, "bike" to bike,
        "pinId" to pinId, "pinKind" to pinKind,
        "convoy" to convoy, "crash" to crash, "batt" to batt,
    )

    /**
     * Absent isTest decodes as false, so an alert without that key is treated as a non-test alert.
     * A missing name or note becomes "" rather than null because both fields are non-nullable.
     * Within path, a non-list entry is skipped, but an empty list is kept as an empty point.
     * Non-numbers inside a point are removed, so a point can come back shorter than it was sent.
     * For example, [[1, "x", 2], "bad", []] decodes to [[1.0, 2.0], []]. Numbers of any type
     * inside a point become Double.
     */
    companion object {
        /** Lenient decode of a wire dict: absent optional keys become null, a missing
         *  name or note becomes "", and non-list / non-numeric path entries are dropped. */
        fun fromJson(m: Map<String, Any?>) = NearbyAlert(
            name = m.str("name") ?: "",
            lat = m.dbl("lat"), lon = m.dbl("lon"),
            isTest = m.bool("isTest") ?: false,
            note = m.str("note") ?: "",
            senderId = m.str("senderId"),
            cleared = m.bool("cleared"),
            reply = m.str("reply"),
            toId = m.str("toId"),
            kind = m.str("kind"),
            kmh = m.dbl("kmh"), course = m.dbl("course"),
            lastLap = m.dbl("lastLap"), bestLap = m.dbl("bestLap"), lapNo = m.int("lapNo"),
            flag = m.str("flag"), mid = m.str("mid"), sinceLine = m.dbl("sinceLine"),
            path = m.list("path")?.mapNotNull { entry ->
                (entry as? List<*>)?.mapNotNull { (it as? Number)?.toDouble() }
            },
            stoppedFor = m.dbl("stoppedFor"),
            color = m.str("color"), bike = m.str("bike"),
            pinId = m.str("pinId"), pinKind = m.str("pinKind"),
            convoy = m.str("convoy"),
            crash = m.bool("crash"), batt = m.int("batt"),
        )
    }
}
