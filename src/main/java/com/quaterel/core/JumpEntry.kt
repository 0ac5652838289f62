/*
 * One logged jump with derived height and distance, mapped to and from short JSON keys.
 */
package com.quaterel.core

data class JumpEntry(
    val id: String,
    val dateMs: Long,
    val airSec: Double,
    val landingG: Double,
    val kmh: Double,
    val track: String?,
) {
    /**
     * Ballistic peak reached after half the airtime: 1.0 s of air gives 9.81/8 ≈ 1.23 m.
     */
    val heightM: Double get() = 9.81 * airSec * airSec / 8
    /**
     * Dividing km/h by 3.6 gives m/s, so 36 km/h with 0.5 s of air covers 5 m.
     */
    val distanceM: Double get() = kmh / 3.6 * airSec

    fun toJson(): Map<String, Any?> =
        jsonOf("id" to id, "d" to dateMs, "air" to airSec, "g" to landingG, "kmh" to kmh, "track" to track)

    companion object {
        fun fromJson(m: Map<String, Any?>): JumpEntry? {
            // A map without an id yields no entry; missing numbers become zero.
            val id = str(m, "id") ?: return null
            return JumpEntry(id, lng(m, "d") ?: 0L, dbl(m, "air") ?: 0.0, dbl(m, "g") ?: 0.0, dbl(m, "kmh") ?: 0.0, str(m, "track"))
        }
    }
}
