package com.quaterel.core

/**
 * The tag keeps request, presence, dm and group hashes of the same value apart.
 */
object FriendCrypto {
    // tidy a code the way people type it: lowercase, letters and numbers only
    fun clean(s: String): String = s.lowercase().filter { it.isLetterOrDigit() }

    // tagged SHA-256 of the cleaned value, cut to 32 hex chars
    fun hash(tag: String, value: String): String =
        hex(sha256("quaterel-f|$tag|${clean(value)}")).substring(0, 32)

    /**
     * The first 16 hex chars of the sender's hash. DM and group topics cut it to 12.
     */
    private fun short(code: String): String = hash("from", code).substring(0, 16)

    // === requests ===
    // addressed to the receiver's code, namespaced by the sender's code
    fun requestTopic(to: String, from: String): String =
        "quaterel/fr/${hash("req", to)}/${short(from)}"
    fun requestPrefix(code: String): String = "quaterel/fr/${hash("req", code)}/"
    /**
     * '+' matches one topic level, so this catches every sender under this receiver's hash.
     */
    fun requestFilter(code: String): String = requestPrefix(code) + "+"

    // === presence ===
    fun presenceTopic(secret: String): String = "quaterel/fp/${hash("pres", secret)}"

    // === dms ===
    fun dmPrefix(secret: String): String = "quaterel/fd/${hash("dm", secret)}/"
    fun dmFilter(secret: String): String = dmPrefix(secret) + "+"
    /**
     * Stays under dmPrefix so dmFilter matches it, e.g. prefix + 12 hex chars + "-" + suffix.
     */
    fun dmTopic(secret: String, from: String, suffix: String): String =
        dmPrefix(secret) + short(from).substring(0, 12) + "-" + suffix

    // === groups ===
    // topics are namespaced by the sender
    fun groupPrefix(secret: String): String = "quaterel/fg/${hash("grp", secret)}/"
    fun groupFilter(secret: String): String = groupPrefix(secret) + "+"
    fun groupTopic(secret: String, from: String, slot: Int): String =
        groupPrefix(secret) + short(from).substring(0, 12) + "-" + slot

    // === cipher ===
    // RelayCrypto under the cleaned key
    fun seal(data: ByteArray, key: String): ByteArray? = RelayCrypto.seal(data, clean(key))
    /**
     * Keys are cleaned first, so "AB-CD" and "abcd" open the same data.
     */
    fun open(data: ByteArray, key: String): ByteArray? = RelayCrypto.open(data, clean(key))
}
