/*
 * Keeps crash replays as one JSON array in the store, newest first, at most 20. Every write
 * announces a change on Bus.
 */
package com.quaterel.core

/** Saved crash replays, newest first. */
object CrashReplayStore {
    private const val KEY = "crashReplaysV1"
    private const val MAX = 20

    fun list(): List<CrashReplay> {
        val raw = Db.store.getString(KEY) ?: return emptyList()
        val v = Json.parseOrNull(raw) as? List<*> ?: return emptyList()
        // Items that are not objects, or that lack an id, are skipped.
        return v.mapNotNull { (it as? Map<String, Any?>)?.let { m -> CrashReplay.fromJson(m) } }
    }

    fun add(r: CrashReplay) = write((listOf(r) + list()).take(MAX))
    fun clearAll() = write(emptyList())

    private fun write(list: List<CrashReplay>) {
        Db.store.putString(KEY, Json.write(list.map { it.toJson() }))
        Bus.changed()
    }
}
