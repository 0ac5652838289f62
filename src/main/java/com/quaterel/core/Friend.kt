/*
 * Holds one saved friend's name, ride counts, seen times and link keys, and turns it into a
 * string-keyed map and back. toJson writes short keys such as "nick", "met" and "rid", and
 * fromJson reads the same keys, so the two must change together.
 */
package com.quaterel.core

data class Friend(
    val id: String,
    var name: String,
    var nickname: String = "",
    var color: String? = null,
    var bike: String? = null,
    var firstMet: Long,
    var lastSeen: Long,
    var rides: Int = 1,
    var card: RiderCard? = null,
    var code: String? = null,
    var secret: String? = null,
    var riderId: String? = null,
    var handle: String? = null
) {
    /**
     * Both code and secret must be set; a friend with only one of them is not linked.
     */
    val linked: Boolean get() = code != null && secret != null
    // what to show for this friend
    val shown: String get() = if (nickname.isNotEmpty()) nickname else if (name.isEmpty()) "Friend" else name

    fun toJson(): Map<String, Any?> = jsonOf(
        "id" to id, "name" to name, "nick" to nickname, "color" to color, "bike" to bike,
        "met" to firstMet, "seen" to lastSeen, "rides" to rides, "card" to card?.toList(),
        "code" to code, "secret" to secret, "rid" to riderId, "h" to handle
    )

    companion object {
        fun fromJson(m: Map<String, Any?>): Friend? {
            // A map with no readable "id" gives null instead of a Friend.
            val id = str(m, "id") ?: return null
            // Times fall back to 0 and rides to 1 when their lookups come back null.
            return Friend(
                id = id, name = str(m, "name") ?: "", nickname = str(m, "nick") ?: "",
                color = str(m, "color"), bike = str(m, "bike"),
                firstMet = lng(m, "met") ?: 0, lastSeen = lng(m, "seen") ?: 0,
                rides = int(m, "rides") ?: 1, card = RiderCard.fromList(list(m, "card")),
                code = str(m, "code"), secret = str(m, "secret"),
                riderId = str(m, "rid"), handle = str(m, "h")
            )
        }
    }
}
