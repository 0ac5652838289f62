package com.quaterel.core

/** Replaceable HTTP hooks. [get] takes a URL and a number and returns the
 *  response body, or null; the default always returns null. [background]
 *  runs a block; the default just calls it on the caller's thread. */
object Http {
    /**
     * Volatile so a replaced hook is seen at once by other threads.
     */
    @Volatile
    var get: (String, Int) -> String? = { _, _ -> null }

    @Volatile
    var background: (() -> Unit) -> Unit = { it() }
}
