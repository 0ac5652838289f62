package com.quaterel.core

import java.util.UUID

/** The stored list under the `tracksV1` key. Seeds the single default
 *  *My Track* on first read. */
object TrackStore {
    private const val KEY = "tracksV1"

    fun list(): List<Track> {
        // A missing key or unparsable JSON both yield an empty list, which triggers seeding below.
        val raw = Json.parseOrNull(Db.store.getString(KEY) ?: "[]") as? List<Any?> ?: emptyList()

        // Non-object entries and entries without an id are skipped silently.
        val tracks = raw.mapNotNull { (it as? Map<String, Any?>)?.let { m -> Track.fromJson(m) } }
        // list() never returns empty, which keeps current[0] in activeId and delete safe.
        if (tracks.isEmpty()) {
            val single = Track(id = UUID.randomUUID().toString(), name = DEFAULT_NAME)
            write(listOf(single))
            // Reading can write: seeding also points the active selection at the new track.
            Db.store.putString(ACTIVE_KEY, single.id)
            return listOf(single)
        }
        return tracks
    }

    private fun write(all: List<Track>) {
        Db.store.putString(KEY, Json.write(all.map { it.toJson() }))
        // Every write notifies the Bus, even when the list did not change.
        Bus.changed()
    }

    /** Replace the track with the same id, or append it. */
    fun save(t: Track) {
        // list() may seed the default track first, so the saved one is then appended after it.
        val current = list()

        write(
            if (current.isEmpty() || current.none { it.id == t.id }) current + t
            else current.map { if (it.id == t.id) t else it }
        )
    }

    /** Append a new track and return it. Does NOT change the active selection. */
    fun add(name: String): Track {
        val t = Track(id = UUID.randomUUID().toString(), name = name)
        write(list() + t)
        return t
    }

    /** Rename one track; leaves the list unchanged for an unknown id. */
    fun rename(id: String, name: String) {
        write(list().map { if (it.id == id) it.copy(name = name) else it })
    }

    /** Bind a start line to one track; leaves the list unchanged for an unknown id. */
    fun setLine(id: String, line: StartLine) {
        write(list().map { if (it.id == id) it.copy(line = line) else it })
    }

    /** Unbind a track's start line; leaves the list unchanged for an unknown id. */
    fun clearLine(id: String) {
        write(list().map { if (it.id == id) it.copy(line = null) else it })
    }

    /** Delete one track, repairing the active selection. Never deletes the last — `list()[0]`
     *  must stay total. */
    fun delete(id: String) {
        val current = list()
        // With one track or fewer nothing is removed, even for an unknown id.
        if (current.size <= 1) return
        val after = current.filter { it.id != id }
        write(after)
        // If the active track was deleted, the first survivor becomes active.
        if (Db.store.getString(ACTIVE_KEY) == id) {
            Db.store.putString(ACTIVE_KEY, after[0].id)
        }
    }

    /** Set the active track; `Bus.changed()` repaints every track-bound surface. */
    fun select(id: String) {
        // The id is not checked here; a stale id is repaired on the next activeId read.
        Db.store.putString(ACTIVE_KEY, id)
        Bus.changed()
    }

    var activeId: String
        get() { // Repair a stale active pointer to the first track.
            val current = list()
            val stored = Db.store.getString(ACTIVE_KEY)
            // A null or unknown stored id is replaced by the first track and saved.
            return if (current.none { it.id == stored }) {
                val first = current[0].id
                Db.store.putString(ACTIVE_KEY, first)
                first
            } else stored!!
        }
        set(v) = select(v)

    /** The active track. Repairs the selection on every read, so it always resolves. */
    fun active(): Track = list().first { it.id == activeId }

    private const val DEFAULT_NAME = "My Track"
    private const val ACTIVE_KEY = "activeTrackId"
}
