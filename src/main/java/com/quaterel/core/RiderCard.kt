package com.quaterel.core

/// The compact, shareable rider summary.
data class RiderCard(
    val level: Int, val laps: Int, val km: Int, val top: Int, val rides: Int,
    val air: Int? = null,      // best air in centiseconds; left out of toList when null
    val airWeek: Int? = null,  // the airWeek id this air was earned in
) {
    /// `[level, laps, km, top, rides]` plus `[air, airWeek]` when both are set.
    fun toList(): List<Int> = listOf(level, laps, km, top, rides) +
        if (air != null && airWeek != null) listOf(air, airWeek) else emptyList()

    /// Parse a list in the `toList` shape; the air tail is optional. Any non-number gives null.
    companion object {
        // The list needs at least the five base numbers. A sixth entry sets air and a seventh sets
        // airWeek.
        fun fromList(l: List<*>?): RiderCard? {
            if (l == null || l.size < 5) return null
            // Any Number is accepted and toInt truncates it, so 12.9 becomes 12.
            val nums = l.mapNotNull { (it as? Number)?.toInt() }
            // A non-number entry is dropped by mapNotNull, so the sizes differ and the whole list
            // is rejected.
            if (nums.size != l.size) return null
            return RiderCard(
                level = nums[0], laps = nums[1], km = nums[2], top = nums[3], rides = nums[4],
                air = nums.getOrNull(5), airWeek = nums.getOrNull(6),
            )
        }
    }

    /// This week's air value (centiseconds ÷ 100), present only when the card carries
    /// a positive one earned in the current `airWeek`.
    val airThisWeek: Double?
        get() {
            val a = air ?: return null
            // For example, 1234 centiseconds gives 12.34.
            return if (a > 0 && airWeek == AirWeek.id()) a / 100.0 else null
        }
}
