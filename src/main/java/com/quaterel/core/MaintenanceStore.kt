/*
 * Keeps total ride hours and kilometres and the maintenance item list in Db.store, and reports how
 * much of each item's interval remains. Small increments collect in private accumulators and reach
 * the store only past a threshold or on flush. The item list is read once and cached; every add,
 * update, remove or markDone rewrites the whole list and calls Bus.changed.
 */
package com.quaterel.core

/**
 * Maintenance and ride-time tracking. Ride time and distance accumulate
 * in memory and are written to the store in coarse steps.
 */
object MaintenanceStore {

    var totalHours: Double
        get() = Db.store.getDouble(HOURS, 0.0)
        set(v) = Db.store.putDouble(HOURS, v)

    var totalKm: Double
        get() = Db.store.getDouble(KM, 0.0)
        set(v) = Db.store.putDouble(KM, v)

    private var hoursAcc = 0.0
    private var kmAcc = 0.0

    fun addRide(seconds: Double) {
        hoursAcc += seconds / 3600.0
        // Commits once 30 seconds (1/120 hour) have built up, e.g. ten 3-second calls give 0.00833
        // h and are added to the total.
        if (hoursAcc * 120 >= 1) { totalHours += hoursAcc; hoursAcc = 0.0 }
    }

    fun addDistance(metres: Double) {
        kmAcc += metres / 1000.0
        // Commits in steps of at least 100 metres.
        if (kmAcc >= 0.1) { totalKm += kmAcc; kmAcc = 0.0 }
    }

    fun flush() {
        if (hoursAcc > 0) { totalHours += hoursAcc; hoursAcc = 0.0 }
        if (kmAcc > 0) { totalKm += kmAcc; kmAcc = 0.0 }
    }

    /**
     * Unflushed ride time and distance are discarded along with the cached list.
     */
    fun reload() { cached = null; hoursAcc = 0.0; kmAcc = 0.0 }

    private var cached: List<MaintItem>? = null
    val items: List<MaintItem> get() = (cached ?: loadItems().also { cached = it })

    private fun loadItems(): List<MaintItem> {
        val arr = (Db.store.getString(ITEMS)?.let { Json.parseOrNull(it) } as? List<*>)
        // Entries that are not objects or lack an id are skipped; if nothing is stored or parsing
        // fails, a default list with fresh random ids is used, saved only on the next write.
        if (arr != null) return arr.mapNotNull { (it as? JsonObject)?.let(MaintItem::fromJson) }
        return listOf(
            MaintItem(name = "Air filter clean", intervalHours = 3.0),
            MaintItem(name = "Chain check and lube", intervalHours = 5.0),
            MaintItem(name = "Oil and filter", intervalHours = 10.0),
            MaintItem(name = "Spark plug", intervalHours = 20.0),
            MaintItem(name = "Fork oil", intervalHours = 30.0),
        )
    }

    private fun write(list: List<MaintItem>) {
        cached = list
        Db.store.putString(ITEMS, Json.write(list.map { it.toJson() }))
        Bus.changed()
    }

    fun add(item: MaintItem) = write(items + item)
    fun update(item: MaintItem) = write(items.map { if (it.id == item.id) item else it })
    fun remove(id: String) = write(items.filterNot { it.id == id })

    fun markDone(id: String) {
        // Flushing first makes the new baseline include pending time and distance.
        flush()
        write(items.map {
            if (it.id != id) it
            else if (it.byKm) it.copy(lastDoneKm = totalKm) else it.copy(lastDoneHours = totalHours)
        })
    }

    /**
     * Counts unflushed time too, e.g. interval 10, last done 2, total 11.5 gives 0.5 hours left.
     */
    fun hoursLeft(item: MaintItem) =
        item.intervalHours - (totalHours + hoursAcc - item.lastDoneHours)

    fun kmLeft(item: MaintItem) =
        (item.intervalKm ?: 0.0) - ((totalKm + kmAcc) - (item.lastDoneKm ?: 0.0))

    /**
     * Overdue items give negative values, which also count as due.
     */
    fun isDue(item: MaintItem): Boolean =
        if (item.byKm) kmLeft(item) <= 10.0 else hoursLeft(item) <= 1.0

    val dueCount: Int get() = items.count { isDue(it) }

    private const val HOURS = "rideHours"
    private const val KM = "rideKm"
    private const val ITEMS = "maintItemsV1"
}
