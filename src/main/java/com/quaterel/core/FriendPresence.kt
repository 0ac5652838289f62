/*
 * Holds a friend's live status and converts it to and from a string-keyed map, with parsing
 * filling defaults for fields that are absent.
 */
package com.quaterel.core

/** A friend's live state. */
data class FriendPresence(
    val nid: String,
    val name: String,
    val color: String,
    val bike: String?,
    val state: String,
    val card: List<Int>?,
    val t: Double,
    val crash: Boolean? = null,
    val h: String? = null,
) {
    fun toJson(): Map<String, Any?> = jsonOf(
        "nid" to nid, "name" to name, "color" to color, "bike" to bike, "state" to state,
        "card" to card, "t" to t, "crash" to crash, "h" to h,
    )

    companion object {
        fun fromJson(m: Map<String, Any?>): FriendPresence? {
            val nid = m.str("nid") ?: return null
            // A missing name becomes empty and a missing color becomes FF6A00, while a missing nid
            // or state makes the result null.
            return FriendPresence(
                nid, m.str("name") ?: "", m.str("color") ?: "FF6A00", m.str("bike"),
                m.str("state") ?: return null,
                m.list("card")?.mapNotNull { (it as? Number)?.toInt() },
                m.dbl("t") ?: 0.0, m.bool("crash"), m.str("h"),
            )
        }
    }
}
