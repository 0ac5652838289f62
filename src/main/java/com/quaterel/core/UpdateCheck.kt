package com.quaterel.core

/**
 * Check the /latest feed for a newer version, at most every ~6 hours unless
 * forced, and expose it as `available` for the update banner. It runs off the
 * UI thread, applies on the main queue, and pings [Bus.changed] so the UI
 * re-reads. "Later" snoozes a given version for three days.
 */
object UpdateCheck {
    var available: AppUpdate? = null
        private set

    private var checking = false
    private var lastCheck = 0L
    private const val SNOOZE_KEY = "updateSnoozeV1"

    /** Ask the feed for the latest release. Cheap to call; rate-limited. */
    fun check(force: Boolean = false) {
        val now = Clock.now()
        if (checking) return
        // Six hours is 21,600,000 ms. A lastCheck of 0 means no check has run yet, so the first
        // call always proceeds.
        if (!force && lastCheck != 0L && now - lastCheck < 6 * 60 * 60 * 1000L) return
        checking = true
        // This is stamped before the request, so a failed fetch still starts the six-hour wait.
        lastCheck = now
        Http.background {
            val body = Http.get("${Cfg.updatesBase}/latest", 8000)
            Core.post {
                // This is cleared even when body is null, so a failed fetch never blocks later
                // checks.
                checking = false
                apply(body)
                Bus.changed()
            }
        }
    }

    /** Dismiss the banner for three days, remembered per version. */
    fun later() {
        val v = available?.version ?: return
        // Stored as "version|expiryMillis"; three days is 259,200,000 ms.
        Db.store.putString(SNOOZE_KEY, "$v|${Clock.now() + 3 * 24 * 3600 * 1000L}")
        available = null
        Bus.changed()
    }

    private fun apply(body: String?) {
        // A null body, unparsable JSON or a non-object all leave available null.
        val o = body?.let { Json.parseOrNull(it) } as? Map<String, Any?>
        val v = o?.get("version") as? String
        val u = o?.get("url") as? String
        available = if (v != null && u != null && u.startsWith("https://") &&
            isNewer(v, "beta 9.8") && !snoozed(v)
        ) {
            AppUpdate(v, u)
        } else null
    }

    private fun snoozed(v: String): Boolean {
        val s = Db.store.getString(SNOOZE_KEY) ?: return false
        val parts = s.split("|")
        // The snooze matches only this exact version string, so any other version still shows.
        if (parts.size != 2 || parts[0] != v) return false
        // An unparsable expiry counts as 0, which means not snoozed.
        return Clock.now() < (parts[1].toLongOrNull() ?: 0L)
    }

    /**
     * Semantic-ish comparison: pull the numeric runs out of each string and
     * compare them in order, so "beta 9.9" < "beta 9.10" < "beta 10".
     */
    fun isNewer(a: String, b: String): Boolean {
        val na = numbers(a)
        val nb = numbers(b)
        // A string with no digits is never newer. Missing trailing parts count as 0, so "beta
        // 9.8.0" equals "beta 9.8".
        if (na.isEmpty()) return false
        val n = maxOf(na.size, nb.size)
        for (i in 0 until n) {
            val x = if (i < na.size) na[i] else 0
            val y = if (i < nb.size) nb[i] else 0
            if (x != y) return x > y
        }
        return false
    }

    private fun numbers(s: String): List<Int> =
        Regex("[0-9]+").findAll(s).mapNotNull { it.value.toIntOrNull() }.toList()
}
