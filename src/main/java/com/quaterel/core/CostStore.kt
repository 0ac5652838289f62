package com.quaterel.core

/** The cost log, newest first; stored as JSON like the fuel log. */
object CostStore {
    private const val KEY = "costLogV1"
    private var cached: List<CostItem>? = null

    @Suppress("UNCHECKED_CAST")
    val items: List<CostItem>
        get() = cached ?: ((Json.parseOrNull(Db.store.getString(KEY) ?: "[]") as? List<*>) ?: emptyList<Any>())
            .mapNotNull { (it as? Map<String, Any?>)?.let(CostItem::fromJson) }
            .sortedByDescending { it.dateMs }.also { cached = it }

    private fun write(l: List<CostItem>) {
        cached = l
        Db.store.putString(KEY, Json.write(l.map { it.toJson() }))
        Bus.changed()
    }

    fun add(item: CostItem) = write((items + item).sortedByDescending { it.dateMs })

    fun delete(id: String) = write(items.filter { it.id != id })

    /** Moves the costs logged under [old] to [new], so a renamed type keeps its total. */
    fun renameCategory(old: String, new: String) = write(items.map { if (it.category == old) it.copy(category = new) else it })

    /** Sum of the amounts logged under [category]. */
    fun total(category: String): Double = items.filter { it.category == category }.sumOf { it.amount }
}
