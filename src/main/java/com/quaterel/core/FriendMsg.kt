/*
 * Maps a friend message to and from a string-keyed map, tagging outgoing maps with this device's
 * id and passing each parsed sender's device id to Moderation.
 */
package com.quaterel.core

/** A direct message between friends. */
data class FriendMsg(
    val id: String, val kind: String, val from: String, val name: String? = null,
    val nid: String? = null, val text: String? = null, val n1: Double? = null, val n2: Double? = null, val t: Double,
) {
    /**
     * An empty Moderation.deviceId is written as null under "did".
     */
    fun toJson(): Map<String, Any?> = jsonOf(
        "id" to id, "kind" to kind, "from" to from, "name" to name, "nid" to nid,
        "text" to text, "n1" to n1, "n2" to n2, "t" to t,
        "did" to Moderation.deviceId.ifEmpty { null },
    )

    companion object {
        // Returns null if m.str yields null for id, kind or from; a missing t becomes 0.0.
        fun fromJson(m: Map<String, Any?>): FriendMsg? {
            val id = m.str("id") ?: return null
            val kind = m.str("kind") ?: return null
            val from = m.str("from") ?: return null
            Moderation.noteDevice(from, m.str("did"))
            return FriendMsg(id, kind, from, m.str("name"), m.str("nid"), m.str("text"), m.dbl("n1"), m.dbl("n2"), m.dbl("t") ?: 0.0)
        }
    }
}
