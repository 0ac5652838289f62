/*
 * Keeps every jump as one JSON list under a single key. Each read reparses the stored string, and
 * each change rewrites the whole list and then calls Bus.changed().
 */
package com.quaterel.core

/** All-time, cross-track personal jump log + bests. */
object JumpLogStore {
    private const val KEY = "jumpLogV1"
    private const val MAX = 600

    val entries: List<JumpEntry>
        get() {
            val raw = Db.store.getString(KEY) ?: return emptyList()
            // A missing or non-list value reads as an empty log, so the next add overwrites it.
            val v = Json.parseOrNull(raw) as? List<*> ?: return emptyList()
            return v.mapNotNull { (it as? Map<String, Any?>)?.let { m -> JumpEntry.fromJson(m) } }
        }

    private fun write(list: List<JumpEntry>) {
        Db.store.putString(KEY, Json.write(list.map { it.toJson() }))
        Bus.changed()
    }

    fun add(airSec: Double, landingG: Double, kmh: Double, track: String?) {
        val list = entries.toMutableList()
        list.add(JumpEntry(RelayCrypto.makeCode(8), Clock.now(), airSec, landingG, kmh, track))
        // New entries are appended at the end, so removing from index 0 drops the oldest and keeps
        // the newest 600.
        while (list.size > MAX) list.removeAt(0)
        write(list)
    }

    val count: Int get() = entries.size

    fun remove(id: String) = write(entries.filter { it.id != id })
    fun clear() = write(emptyList())

    /**
     * Each best reparses the log; on a tie, the earliest entry wins.
     */
    val longestAir: JumpEntry? get() = entries.maxByOrNull { it.airSec }
    val farthest: JumpEntry? get() = entries.maxByOrNull { it.distanceM }
    val hardestLanding: JumpEntry? get() = entries.maxByOrNull { it.landingG }
    val fastest: JumpEntry? get() = entries.maxByOrNull { it.kmh }
}
