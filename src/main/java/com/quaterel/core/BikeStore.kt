package com.quaterel.core

/**
 * Multi-bike tracking. Persists name + id + color (`bikesV1`) and the active-bike id
 * (`activeBikeId`), and SWITCHES the active-bike data when the user changes bikes:
 * the outgoing bike's per-bike keys are snapshotted under `bikeData.<id>` and the new
 * bike's snapshot is swapped in (see `perBikeKeys`). Only the USER can add/delete a bike.
 */
object BikeStore {
    /**
     * Cache filled on first read of bikes, replaced by saveList and dropped by reload.
     */
    private var list: MutableList<Bike>? = null

    /** Drop the cache, so the next read takes the list from the store (after a restore). */
    fun reload() { list = null }

    /** The per-bike Store keys we snapshot/swap on switch.
     * rideHours / rideKm back the hours total. */
    val perBikeKeys = listOf(
        "rideHours", "rideKm",
        "maintItemsV1",
        "fuelLogV1", "tankLitres", "fuelRangeKm", "fuelManualLph",
        "currentSetup",
    )

    val bikes: List<Bike>
        get() {
            list?.let { return it }
            val raw = Db.store.getString("bikesV1")
            var parsed = (Json.parseOrNull(raw ?: "[]") as? List<*>)
                ?.mapNotNull { (it as? Map<*, *>)?.let { m ->
                    @Suppress("UNCHECKED_CAST") Bike.fromJson(m as Map<String, Any?>)
                } } ?: emptyList()
            // A missing or unparseable list yields one default bike, persisted, so bikes[0] is
            // always valid.
            if (parsed.isEmpty()) {
                val first = Bike(name = "My bike")
                parsed = listOf(first)
                Db.store.putString("bikesV1", Json.write(parsed.map { it.toJson() }))
            }
            list = parsed.toMutableList()
            // Pin the LEGACY id (the first bike) so pre-multibike data stays attributed to it.
            if (Db.store.getString("bikeLegacyId").isNullOrEmpty()) Db.store.putString("bikeLegacyId", parsed[0].id)
            return parsed
        }

    /** The id that pre-existing (unstamped) data belongs to — the original bike. */
    val legacyId: String get() = Db.store.getString("bikeLegacyId") ?: bikes[0].id
    val activeId: String get() {
        val stored = Db.store.getString("activeBikeId") ?: ""
        // A missing or stale stored id falls back to the first bike and is persisted.
        return if (bikes.isNotEmpty() && bikes.any { it.id == stored }) stored else bikes[0].id.also { Db.store.putString("activeBikeId", it) }
    }
    val active: Bike get() = bikes.first { it.id == activeId }
    val hasSeveral: Boolean get() = bikes.size > 1

    /** Which bike owns a saved item. Unstamped items belong to the legacy bike. */
    fun ownerId(s: com.quaterel.core.Session): String = s.bikeId ?: legacyId
    /** The owning bike's NAME for a ride, or the snapshotted name if that bike was since deleted. */
    fun ownerName(s: com.quaterel.core.Session): String =
        bikes.firstOrNull { it.id == ownerId(s) }?.name?.ifEmpty { "Bike" } ?: s.bikeName ?: "Old bike"
    fun ownerColor(s: com.quaterel.core.Session): Long =
        bikes.firstOrNull { it.id == ownerId(s) }?.color ?: 0xFF8E8E93

    private fun saved(id: String): Map<String, Any?> =
        @Suppress("UNCHECKED_CAST") (Json.parseOrNull(Db.store.getString("bikeData.$id") ?: "{}") as? Map<String, Any?>) ?: emptyMap()

    /**
     * The active bike's totals live in MaintenanceStore; others come from their snapshot, 0.0 if
     * absent.
     */
    fun hours(id: String): Double = if (id == activeId) { MaintenanceStore.flush(); MaintenanceStore.totalHours } else str(saved(id), "rideHours")?.toDoubleOrNull() ?: 0.0
    fun km(id: String): Double = if (id == activeId) { MaintenanceStore.flush(); MaintenanceStore.totalKm } else str(saved(id), "rideKm")?.toDoubleOrNull() ?: 0.0

    private fun saveList(l: MutableList<Bike>) { list = l; Db.store.putString("bikesV1", Json.write(l.map { it.toJson() })); Bus.changed() }

    /** Add a new (empty) bike — the USER-only action. */
    fun add(): Bike {
        // Color cycles with the count; the name uses count+1, e.g. a third bike gets "Bike 3" and
        // color 2.
        val b = Bike(name = "Bike ${bikes.size + 1}", colorIndex = bikes.size % Bike.palette.size)
        saveList((bikes + b).toMutableList())
        return b
    }
    fun rename(id: String, name: String) { saveList(bikes.map { if (it.id == id) it.copy(name = name.take(30)) else it }.toMutableList()) }
    fun setColor(id: String, index: Int) { saveList(bikes.map { if (it.id == id) it.copy(colorIndex = index) else it }.toMutableList()) }

    /** Delete a bike (only allowed when there's more than one). Its data is discarded. */
    fun delete(id: String) {
        // At least one bike always remains.
        if (bikes.size < 2) return
        if (!bikes.any { it.id == id }) return
        // Must be read before the list changes; afterwards activeId would silently fall back
        // without swapping that bike's data in.
        val wasActive = id == activeId
        saveList(bikes.filter { it.id != id }.toMutableList())
        Db.store.putString("bikeData.$id", null)
        if (wasActive) activate(bikes[0].id)   // fall back to the first remaining bike
    }

    /** Switch the active bike — snapshots the outgoing bike's data, loads the new one's. */
    fun switchTo(id: String) {
        if (id == activeId) return
        if (!bikes.any { it.id == id }) return
        // Flush first so pending hours and km reach the keys being snapshotted.
        MaintenanceStore.flush()
        // Stash must run before activate, while activeId still names the outgoing bike.
        stash(activeId)     // save the bike we're leaving
        activate(id)        // load the one we're switching to
    }

    /** Snapshot the per-bike setting keys under this bike id. */
    private fun stash(id: String) {
        // Keys with no stored value are left out of the snapshot.
        val snap = perBikeKeys.mapNotNull { k -> Db.store.getString(k)?.let { k to it } }.toMap()
        Db.store.putString("bikeData.$id", Json.write(snap))
    }

    /** Make `id` the active bike and swap its data in. */
    private fun activate(id: String) {
        val snap = saved(id)
        // Every per-bike key is rewritten, so none of the previous bike's values stay in place.
        perBikeKeys.forEach { k -> Db.store.putString(k, str(snap, k)) }
        Db.store.putString("activeBikeId", id)
        // Reload the hours total from the newly-active bike's numbers.
        MaintenanceStore.reload()
        FuelStore.reload()
        AppLog.log("bike", "Switched bike.")
        Bus.changed()
    }
}
