package com.quaterel.core

/** The cost types in the order the user set; fill-ups log under "Fuel". */
object CostCategories {
    private const val KEY = "costCategoriesV1"

    val list: List<String>
        get() = (Json.parseOrNull(Db.store.getString(KEY) ?: "") as? List<*>)?.filterIsInstance<String>()
            ?: listOf("Fuel", "Parts", "Entry fees")

    /** Moves the type at [index] by [by] places; out-of-range moves do nothing. */
    fun move(index: Int, by: Int) {
        val l = list.toMutableList()
        val to = index + by
        if (index !in l.indices || to !in l.indices) return
        l.add(to, l.removeAt(index))
        Db.store.putString(KEY, Json.write(l))
        Bus.changed()
    }
}
