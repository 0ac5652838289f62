package com.quaterel.core

import java.security.MessageDigest
import java.util.UUID

/** Optional password that gates Test.
 *
 *  Semantics:
 *    - No password set ⇒ gate OPEN.
 *    - Password set ⇒ Test only opens unlocked (`unlocked == true`).
 *    - On first use a starter password is seeded, once, unless a hash already exists.
 *    - 5 wrong attempts ⇒ a 30 s cool-down. Re-locks after more than 2 minutes in the
 *      background.
 */
object TestLock {
    @Volatile
    var unlocked = false
        private set
    private var failures = 0
    private var lockedUntil = 0L
    private var wentToBackground = 0L

    /** The seeded starting password. */
    private const val STARTING_PASSWORD = "202610"

    /**
     * Seeds only once: the seeded flag stays set, so removing the password later leaves the gate
     * open rather than seeding again.
     */
    init {
        val s = Db.store
        if (s.getString("testLockHash") == null && !s.getBool("testLockSeeded", false)) {
            val salt = UUID.randomUUID().toString()
            s.putString("testLockSalt", salt)
            s.putString("testLockHash", hash(STARTING_PASSWORD, salt))
            s.putBool("testLockSeeded", true)
        }
    }

    /** Whether a password is configured. */
    val hasPassword: Boolean get() = Db.store.getString("testLockHash") != null

    /** Whether Test is reachable right now. */
    val isOpen: Boolean get() = !hasPassword || unlocked

    /**
     * A zero deadline means no cool-down; it ends once the clock passes lockedUntil.
     */
    val lockedOut: Boolean get() = lockedUntil > Clock.now()

    private fun hash(pw: String, salt: String): String {
        // The salt comes first, joined to the password by "|", then it is hex-encoded to 64
        // lowercase characters.
        val d = MessageDigest.getInstance("SHA-256").digest("$salt|$pw".toByteArray(Charsets.UTF_8))
        return d.joinToString("") { "%02x".format(it) }
    }

    /** Sets a new password with a fresh salt and unlocks. */
    fun setPassword(pw: String) {
        val salt = UUID.randomUUID().toString()
        Db.store.putString("testLockSalt", salt)
        Db.store.putString("testLockHash", hash(pw, salt))
        // A new password also clears any cool-down and failure count, so it works at once.
        unlocked = true; failures = 0; lockedUntil = 0
        Bus.changed()
    }

    /** Unlock Test. Returns true on success. Five wrong passwords in a row impose a
     *  30-second cool-down. */
    fun check(pw: String): Boolean {
        // While locked out, even the right password returns false and does not count as a failure.
        if (!hasPassword || lockedOut) return false
        val salt = Db.store.getString("testLockSalt") ?: ""
        if (hash(pw, salt) == Db.store.getString("testLockHash")) {
            unlocked = true; failures = 0
            Bus.changed(); return true
        }
        // The count restarts at zero when a cool-down begins, so each cool-down needs five fresh
        // misses.
        failures++
        if (failures >= 5) { failures = 0; lockedUntil = Clock.now() + 30_000L }
        Bus.changed(); return false
    }

    /** Removes the Test password, which opens the gate. */
    fun removePassword() {
        // With the hash gone, hasPassword is false and isOpen is true whatever unlocked holds.
        Db.store.putString("testLockHash", null); Db.store.putString("testLockSalt", null)
        unlocked = false; Bus.changed()
    }

    /** Immediate re-lock. */
    fun lock() { unlocked = false; Bus.changed() }

    // --- Re-lock after more than 2 minutes in the background ---------------------------

    fun noteBackground() { wentToBackground = System.currentTimeMillis() }
    fun noteActive() {
        // Zero means no background time was recorded. 121 s away re-locks; exactly 120 s does not.
        if (wentToBackground > 0 && System.currentTimeMillis() - wentToBackground > 120_000L) {
            unlocked = false
        }
        // Cleared so a second noteActive cannot measure against the same old timestamp.
        wentToBackground = 0
    }
}
