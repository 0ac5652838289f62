package com.quaterel.core

/** The cost types in the order the user set; fill-ups log under "Fuel". */
object CostCategories {
    private const val KEY = "costCategoriesV1"

    val list: List<String>
        get() = (Json.parseOrNull(Db.store.getString(KEY) ?: "") as? List<*>)?.filterIsInstance<String>()
            ?: listOf("Fuel", "Parts", "Entry fees")

    private fun save(l: List<String>) {
        Db.store.putString(KEY, Json.write(l))
        Bus.changed()
    }

    /** Moves the type at [index] by [by] places; out-of-range moves do nothing. */
    fun move(index: Int, by: Int) {
        val l = list.toMutableList()
        val to = index + by
        if (index !in l.indices || to !in l.indices) return
        l.add(to, l.removeAt(index))
        save(l)
    }

    /** Adds a type at the end; blank names and names already listed are ignored. */
    fun add(name: String) { if (name.isNotBlank() && name !in list) save(list + name) }

    /** Renames a type and the costs logged under it; a name already in use is ignored. */
    fun rename(old: String, new: String) {
        if (new.isBlank() || new in list) return
        save(list.map { if (it == old) new else it })
        CostStore.renameCategory(old, new)
    }

    /** Removes a type; costs already logged under it are kept. */
    fun remove(name: String) = save(list - name)
}
