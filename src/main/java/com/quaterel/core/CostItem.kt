package com.quaterel.core

/** One logged cost: when, its category, the amount of money and an optional note. */
data class CostItem(val id: String, val dateMs: Long, val category: String, val amount: Double, val note: String = "") {
    fun toJson(): Map<String, Any?> = jsonOf("id" to id, "d" to dateMs, "cat" to category, "a" to amount, "n" to note)

    companion object {
        fun fromJson(m: Map<String, Any?>): CostItem? {
            val id = str(m, "id") ?: return null
            return CostItem(id, lng(m, "d") ?: 0L, str(m, "cat") ?: "", dbl(m, "a") ?: 0.0, str(m, "n") ?: "")
        }
    }
}
