package com.quaterel.core

object SessionStore {
    private const val INDEX = "sessionIndexV1"

    fun list(): List<Session> {
        // A missing or unparsable index reads as no sessions. Entries that are not maps are
        // dropped.
        val raw = Db.store.getString(INDEX) ?: return emptyList()
        val o = Json.parseOrNull(raw) as? List<*> ?: return emptyList()
        return o.mapNotNull { (it as? Map<String, Any?>)?.let { m -> Session.fromJson(m) } }.sortedByDescending { it.startMs }
    }

    private fun writeIndex(all: List<Session>) {
        Db.store.putString(INDEX, Json.write(all.map { it.summaryJson() }))
    }

    // Index copy without route, lap paths or G trace; remembers whether a trace exists.
    private fun stripped(s: Session): Session = s.copy(
        route = emptyList(),
        laps = s.laps.map { it.copy(path = emptyList()) },
        gTrace = emptyList(),
        hasTrace = s.hasTrace || s.gTrace.isNotEmpty()
    )

    /** Save a session. The stripped summary goes in the index; the route,
     * lap paths and G trace live under their own keys. */
    fun save(s: Session) {
        // Replace by id so one session is exactly one row.
        val rest = list().filter { it.id != s.id }
        // Index order does not matter here because list() always re-sorts by startMs, newest
        // first.
        writeIndex(rest + stripped(s))
        Db.store.putString("sessionRoute.${s.id}", Json.write(s.route.map { it.toJson() }))
        // Each lap's own GPS path is stored separately.
        if (s.laps.any { it.path.isNotEmpty() })
            // Paths are stored as one list per lap in lap order. withPaths matches them back by
            // index.
            Db.store.putString("sessionPaths.${s.id}", Json.write(s.laps.map { l -> l.path.map { it.toJson() } }))
        if (s.gTrace.isNotEmpty())
            Db.store.putString("sessionG.${s.id}", Json.write(s.gTrace.map { it.toJson() }))
    }

    /** The per-session sampled G trace, stored outside the index. */
    fun loadTrace(id: String): List<GSample> {
        val raw = Db.store.getString("sessionG.$id") ?: return emptyList()
        val arr = Json.parseOrNull(raw) as? List<*> ?: return emptyList()
        return arr.mapNotNull { GSample.fromJson(it) }
    }

    fun load(id: String): Session? {
        val base = list().firstOrNull { it.id == id } ?: return null
        val raw = Db.store.getString("sessionRoute.$id")
        val withRoute = if (raw == null) base else {
            val o = Json.parseOrNull(raw) as? List<*>
            if (o == null) base else base.copy(route = o.mapNotNull { p ->
                val a = p as? List<*> ?: return@mapNotNull null
                // Entries with fewer than three values are dropped instead of failing the whole
                // route.
                if (a.size < 3) return@mapNotNull null
                RoutePoint((a[0] as Number).toDouble(), (a[1] as Number).toDouble(), (a[2] as Number).toDouble())
            })
        }
        // Restore each lap's own GPS path.
        val withPaths = withPaths(id, withRoute.laps)
        // The index copy carries an empty G trace, so the trace is loaded from its own key.
        return withRoute.copy(laps = withPaths, gTrace = loadTrace(id))
    }

    /** Attach the persisted per-lap GPS to `laps`. */
    fun withPaths(id: String, laps: List<LapRecord>): List<LapRecord> {
        val raw = Db.store.getString("sessionPaths.$id") ?: return laps
        val all = Json.parseOrNull(raw) as? List<*> ?: return laps
        // The paths are matched by position, so a count mismatch returns the laps without paths
        // rather than pairing them wrongly.
        if (all.size != laps.size) return laps
        return laps.mapIndexed { i, l -> l.copy(path = Session.parsePath(all[i])) }
    }

    /** Update just the index entry without touching the stored route. */
    fun update(s: Session) {
        val all = list()
        // Only an existing id is replaced. An unknown session is not added.
        writeIndex(all.map { if (it.id == s.id) stripped(s) else it })
    }

    fun delete(id: String) {
        val all = list().filter { it.id != id }
        writeIndex(all)
        Db.store.putString("sessionRoute.$id", null)
        Db.store.putString("sessionPaths.$id", null)
        Db.store.putString("sessionG.$id", null)
    }

    /** Wipe every saved session and its stored route, paths and trace. */
    fun deleteAll() {
        // This must run before the index is cleared, because the session ids come only from the
        // index.
        list().forEach { s ->
            Db.store.putString("sessionRoute.${s.id}", null)
            Db.store.putString("sessionPaths.${s.id}", null)
            Db.store.putString("sessionG.${s.id}", null)
        }
        Db.store.putString(INDEX, null)
    }
}
