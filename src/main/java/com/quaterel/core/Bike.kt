package com.quaterel.core

import java.util.UUID
import kotlin.math.abs

/**
 * A named bike. Each has an id, a name and a card color (palette index).
 *
 * Legacy: `BikeStore.legacyId` is the id that pre-existing (unstamped) data belongs to, so the
 * original bike keeps the data logged before more bikes were added.
 */
data class Bike(val id: String = UUID.randomUUID().toString(), var name: String, var colorIndex: Int = 0) {
    /** Card color ARGB — cycles through the palette so each bike reads distinctly. */
    val color: Long get() = palette[abs(colorIndex) % palette.size]

    fun toJson(): Map<String, Any> = jsonOf("id" to id, "name" to name, "c" to colorIndex)

    companion object {
        // Six colors; color wraps the index, so 7 and -1 both pick entry 1.
        val palette: List<Long> = listOf(
            0xFFFF9F0A, 0xFF0A84FF, 0xFF30D158, 0xFFFF453A, 0xFFBF5AF2, 0xFF40C8E0,
        )
        fun fromJson(m: Map<String, Any?>): Bike? {
            // Entries without an id are dropped; name defaults to "Bike", color to 0.
            val id = str(m, "id") ?: return null
            return Bike(id, str(m, "name") ?: "Bike", int_(m, "c") ?: 0)
        }
    }
}
