package com.quaterel.core

// Newest-first fill list; repository, never mutate a returned list.
object FuelStore {
    /**
     * Replaced on every write and cleared by reload.
     */
    private var cached: List<FuelFill>? = null

    val fills: List<FuelFill>
        get() {
            cached?.let { return it }
            // A missing or unparseable value gives an empty list; non-map entries are dropped.
            val arr = Json.parseOrNull(Db.store.getString("fuelLogV1") ?: "[]") as? List<*> ?: emptyList<Any>()
            val parsed = arr.mapNotNull { (it as? Map<String, Any>)?.let { m -> FuelFill.fromJson(m) } }
                .sortedByDescending { it.dateMs }
            return parsed.also { cached = it }
        }

    private fun write(l: List<FuelFill>) {
        // The cache is set before listeners are told, so they read the new list.
        cached = l
        Db.store.putString("fuelLogV1", Json.write(l.map { it.toJson() }))
        FuelWatch.refresh()
        Bus.changed()
    }

    fun add(f: FuelFill) {
        // Re-sorted so the newest-first order still holds after appending.
        write((fills + f).sortedByDescending { it.dateMs })
        FuelWatch.filledUp()
    }

    fun delete(id: String) = write(fills.filter { it.id != id })
    fun reload() {
        cached = null
        FuelWatch.refresh()
    }

    // Measured burn rate: litres logged after the oldest full fill up to the newest full fill
    // ÷ the engine hours between them. Null with fewer than 2 full fills or a span of at
    // most 0.2 hours.
    val litresPerHour: Double?
        get() {
            val full = fills.filter { it.full }.sortedBy { it.hours }
            if (full.size < 2) return null
            val span = full.last().hours - full.first().hours
            if (span <= 0.2) return null
            // The first full fill's litres are excluded. Example: full fills at 10 h and 14 h with
            // 6 L logged after the first gives 1.5 L/h.
            val litres = fills.filter { it.hours > full.first().hours && it.hours <= full.last().hours }
                .sumOf { it.litres }
            return litres / span
        }

    val totalLitres: Double get() = fills.sumOf { it.litres }
    val totalCost: Double get() = fills.mapNotNull { it.cost }.sum()
    val costPerLitre: Double? get() {
        // Fills without a cost are left out so they don't lower the price.
        val priced = fills.filter { it.cost != null && it.litres > 0 }
        val l = priced.sumOf { it.litres }
        return if (l > 0) priced.sumOf { it.cost ?: 0.0 } / l else null
    }
}
