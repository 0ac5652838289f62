/*
 * Turns a loosely typed map into an immutable rider profile, filling each missing or unreadable
 * field with a fixed default, so only rides can be null. The nested stats map is wrapped in
 * PublicStats as it is, and each ride entry is parsed by SharedRide.from.
 */
package com.quaterel.app

import com.quaterel.core.bool
import com.quaterel.core.int_
import com.quaterel.core.list
import com.quaterel.core.lng
import com.quaterel.core.str

/** A rider's public profile. */
data class PublicProfile(
    val handle: String,
    val name: String,
    val bio: String,
    val bike: String,
    val number: String,
    val location: String,
    val color: String,
    val hasAvatar: Boolean,
    val stats: PublicStats,
    val followers: Int,
    val following: Int,
    val isFollowing: Boolean,
    val followsYou: Boolean,
    val isMe: Boolean,
    val joined: Long,
    val rides: List<SharedRide>?,
) {
    val shownName: String get() = name.ifEmpty { "@$handle" }

    companion object {
        /**
         * The casts check only that a value is a Map, not its key types. Rides stays null when
         * list returns null, while entries that are not maps are dropped.
         */
        @Suppress("UNCHECKED_CAST")
        fun from(m: Map<String, Any?>): PublicProfile = PublicProfile(
            handle = str(m, "handle") ?: "",
            name = str(m, "name") ?: "",
            bio = str(m, "bio") ?: "",
            bike = str(m, "bike") ?: "",
            number = str(m, "number") ?: "",
            location = str(m, "location") ?: "",
            color = str(m, "color") ?: "FF6A00",
            hasAvatar = bool(m, "hasAvatar") ?: false,
            stats = PublicStats((m["stats"] as? Map<String, Any?>) ?: emptyMap()),
            followers = int_(m, "followers") ?: 0,
            following = int_(m, "following") ?: 0,
            isFollowing = bool(m, "isFollowing") ?: false,
            followsYou = bool(m, "followsYou") ?: false,
            isMe = bool(m, "isMe") ?: false,
            joined = lng(m, "joined") ?: 0L,
            rides = list(m, "rides")?.mapNotNull {
                (it as? Map<String, Any?>)?.let { ride -> SharedRide.from(ride) }
            },
        )
    }
}
