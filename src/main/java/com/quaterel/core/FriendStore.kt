/*
 * Keeps a friends list, an ignore set and a map of blocked codes in memory. All three are loaded
 * once from a key-value store at construction and written back in full by save() after each
 * change. Friends are found by local id or riderId through index(), or by a code normalized with
 * FriendCrypto.clean. Mutators look up the position first and return silently when nothing
 * matches. save() rewrites all three keys, then calls onChange and Bus.changed(), and group adds
 * also fire onGroupAdd with the rider id.
 */
package com.quaterel.core

class FriendStore(private val store: KeyValueStore) {
    val friends = ArrayList<Friend>()
    val ignored = HashSet<String>()
    // Blocked code --> name captured at block time.
    val blocked = LinkedHashMap<String, String>()

    var onGroupAdd: ((String) -> Unit)? = null

    /**
     * A missing key falls back to empty JSON, and entries of the wrong shape are skipped instead
     * of failing the load, as are records for which Friend.fromJson returns null.
     */
    init {
        (Json.parseOrNull(store.getString("friendsV1") ?: "[]") as? List<*>)?.forEach { obj ->
            val m = obj as? Map<String, Any?> ?: return@forEach
            Friend.fromJson(m)?.let { friends.add(it) }
        }
        (Json.parseOrNull(store.getString("friendsIgnoredV1") ?: "[]") as? List<*>)?.forEach { obj ->
            (obj as? String)?.let { ignored.add(it) }
        }
        (Json.parseOrNull(store.getString("friendsBlockedV1") ?: "{}") as? Map<*, *>)
            ?.forEach { (k, v) -> if (k is String && v is String) blocked[k] = v }
    }

    // Position of the friend whose id or riderId matches, -1 if none.
    private fun index(id: String): Int =
        friends.indexOfFirst { it.id == id || it.riderId == id }

    fun isFriend(id: String): Boolean = index(id) >= 0
    fun isIgnored(id: String): Boolean = ignored.contains(id)
    fun friend(id: String): Friend? = index(id).takeIf { it >= 0 }?.let { friends[it] }
    fun byCode(code: String): Friend? {
        val c = FriendCrypto.clean(code)
        // A friend without a code compares as the empty string, so a code that cleans to empty
        // matches the first code-less friend.
        return friends.firstOrNull { (it.code ?: "") == c }
    }

    // Adds a friend met in a group and notifies onGroupAdd.
    fun addFromGroup(riderId: String, name: String, color: String?, bike: String?,
                     card: RiderCard?) {
        // Adding someone who is already a friend does nothing, so neither save() nor onGroupAdd
        // runs.
        if (isFriend(riderId)) return
        val now = Clock.now()
        friends.add(Friend(riderId, name, color = color, bike = bike,
            firstMet = now, lastSeen = now, card = card))
        // Re-adding a rider clears any earlier ignore on that rider id.
        ignored.remove(riderId)
        save()
        onGroupAdd?.invoke(riderId)
    }

    // Add by code, or update the friend already holding that code. Returns the friend.
    fun addRemote(code: String, name: String, nid: String?, secret: String?): Friend {
        val c = FriendCrypto.clean(code)
        friends.indexOfFirst { (it.code ?: "") == c }.let { existing ->
            if (existing >= 0) {
                // On the update path only non-empty arguments overwrite stored fields, so a blank
                // secret, nid or name keeps the old value.
                if (!secret.isNullOrEmpty()) friends[existing].secret = secret
                if (!nid.isNullOrEmpty()) friends[existing].riderId = nid
                if (name.isNotEmpty()) friends[existing].name = name
                save()
                return friends[existing]
            }
        }
        val now = Clock.now()
        // Local id derives from the code; riderId is the nid when one is given.
        val f = Friend(id = "c:$c", riderId = if (nid.isNullOrEmpty()) null else nid, name = name,
            firstMet = now, lastSeen = now,
            code = c, secret = secret)
        friends.add(f)
        ignored.remove(f.id)
        save()
        return f
    }

    fun setCode(id: String, code: String) {
        val i = index(id); if (i < 0) return
        friends[i].code = FriendCrypto.clean(code)
        save()
    }

    fun setSecret(code: String, secret: String) {
        val c = FriendCrypto.clean(code)
        val i = friends.indexOfFirst { (it.code ?: "") == c }; if (i < 0) return
        friends[i].secret = secret
        save()
    }

    fun touch(id: String, nid: String, name: String, color: String, bike: String?, sentAtMs: Long) {
        var i = index(id); if (i < 0) return
        // Merge a code-less record keyed by nid into this one so the
        // same rider is not listed twice, then adopt nid as riderId.
        if (nid.isNotEmpty()) {
            // Only a code-less record whose id equals nid and is not the target itself counts as a
            // duplicate. The merge keeps the higher ride count and the earlier firstMet.
            friends.indexOfFirst { it.id == nid && it.code == null && it.id != friends[i].id }
                .let { dup ->
                    if (dup >= 0) {
                        friends[i].rides = maxOf(friends[i].rides, friends[dup].rides)
                        friends[i].firstMet = minOf(friends[i].firstMet, friends[dup].firstMet)
                        if (friends[i].nickname.isEmpty()) friends[i].nickname = friends[dup].nickname
                        val keepId = friends[i].id
                        friends.removeAt(dup)
                        // removeAt shifts later entries down by one, so i is found again by id
                        // before any further writes.
                        i = friends.indexOfFirst { f -> f.id == keepId }
                    }
                }
            friends[i].riderId = nid
        }
        // A gap of more than 2h since the last sighting counts as a new ride.
        if (sentAtMs - friends[i].lastSeen > 2 * 3600 * 1000) {
            friends[i].rides = friends[i].rides + 1
        }
        // lastSeen only moves forward, so a message that arrives late with an older timestamp
        // cannot wind it back.
        if (sentAtMs > friends[i].lastSeen) friends[i].lastSeen = sentAtMs
        if (name.isNotEmpty()) friends[i].name = name
        friends[i].color = color
        if (!bike.isNullOrEmpty()) friends[i].bike = bike
        save()
    }

    // A sighting of a friend; same fields as touch(), stamped with the local clock.
    fun seen(riderId: String, name: String, color: String?, bike: String?) {
        val i = index(riderId); if (i < 0) return
        val now = Clock.now()
        // Unlike touch(), lastSeen is set to now unconditionally, and a null color leaves the
        // stored color unchanged.
        if (now - friends[i].lastSeen > 2 * 3600 * 1000) {
            friends[i].rides = friends[i].rides + 1
        }
        friends[i].lastSeen = now
        if (name.isNotEmpty()) friends[i].name = name
        color?.let { friends[i].color = it }
        if (!bike.isNullOrEmpty()) friends[i].bike = bike
        save()
    }

    // Handle: lowercase letters, digits and '_' only; empty becomes null.
    fun setHandle(id: String, handle: String?) {
        val i = index(id); if (i < 0) return
        // For example, "Rider.One!" becomes "riderone". Char.isLetterOrDigit also accepts
        // non-ASCII letters and digits.
        val clean = handle?.lowercase()?.filter { it.isLetterOrDigit() || it == '_' }
            ?.ifEmpty { null }
        // An unchanged handle skips save() and its notifications.
        if (friends[i].handle == clean) return
        friends[i].handle = clean
        save()
    }
    fun friendByHandle(handle: String): Friend? {
        // The handle is only lowercased, not filtered as in setHandle, so input containing other
        // symbols never matches.
        val v = handle.lowercase()
        return friends.firstOrNull { it.handle == v }
    }

    fun setCard(id: String, card: RiderCard) {
        val i = index(id); if (i < 0) return
        friends[i].card = card
        save()
    }

    /**
     * Every record whose id or riderId matches is removed, not just the first one that index()
     * would find.
     */
    fun remove(id: String) { friends.removeAll { it.id == id || it.riderId == id }; save() }
    fun rename(id: String, nickname: String) {
        val i = index(id); if (i < 0) return
        // The nickname is trimmed first and then capped at 24 characters.
        friends[i].nickname = nickname.trim().take(24); save()
    }
    fun ignore(id: String) { ignored.add(id); save() }

    fun getBlockedList(): List<Pair<String, String>> =
        blocked.entries.map { it.key to it.value }.sortedBy { it.second.lowercase() }

    fun isBlocked(code: String): Boolean {
        val fc = FriendCrypto.clean(code)
        // The local map is checked with the cleaned code, while Moderation.isBanned receives the
        // raw code.
        return blocked.containsKey(fc) || Moderation.isBanned(code)
    }

    fun block(code: String, name: String) {
        val fc = FriendCrypto.clean(code)
        // A code that cleans to empty is never blocked, and an empty name is stored as "Rider".
        if (fc.isEmpty()) return
        blocked[fc] = name.ifEmpty { "Rider" }
        ignored.add("c:$fc")
        save()
    }

    fun unblock(code: String) {
        val fc = FriendCrypto.clean(code)
        blocked.remove(fc)
        ignored.remove("c:$fc")
        save()
    }

    var onChange: (() -> Unit)? = null

    fun save() {
        // Each call writes whole collections, so the cost grows with the list size on every
        // change.
        store.putString("friendsV1", Json.write(friends.map { it.toJson() }))
        store.putString("friendsIgnoredV1", Json.write(ignored.toList()))
        store.putString("friendsBlockedV1", Json.write(blocked))
        onChange?.invoke()
        Bus.changed()
    }
}
