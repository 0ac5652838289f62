package com.quaterel.core

import java.util.UUID

// One fuel log entry: litres added, optional cost, engine hours at the fill and whether
// the tank was filled up.
data class FuelFill(
    val id: String = UUID.randomUUID().toString(),
    val dateMs: Long,
    val litres: Double,
    val cost: Double?,            // null when not recorded
    val hours: Double,
    val full: Boolean,
    val note: String = "",
) {
    /**
     * Short keys are what is stored, so fromJson must read exactly these.
     */
    fun toJson(): Map<String, Any?> = jsonOf(
        "id" to id, "d" to dateMs, "l" to litres, "c" to cost, "h" to hours, "f" to full, "n" to note,
    )
    companion object {
        fun fromJson(m: Map<String, Any>): FuelFill? {
            // An entry without an id is dropped; other missing fields become 0, false or "", and
            // cost stays null.
            val id = str(m, "id") ?: return null
            return FuelFill(id, lng(m, "d") ?: 0, dbl(m, "l") ?: 0.0, dbl(m, "c"),
                dbl(m, "h") ?: 0.0, bool(m, "f") ?: false, str(m, "n") ?: "")
        }
    }
}
