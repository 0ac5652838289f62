package com.quaterel.core

/**
 * Scheduling hooks used by the core engines, replaceable at startup.
 * The defaults run blocks directly, so the core needs no platform looper.
 */
object Core {
    /** Runs a block "now"; the default invokes it on the calling thread. */
    @Volatile
    var post: (() -> Unit) -> Unit = { it() }

    /** Runs a block through [post] after a delay in milliseconds. The
     *  default sleeps on a daemon thread and gives up if interrupted. */
    @Volatile
    var later: (Long, () -> Unit) -> Unit = { ms, fn ->
        Thread {
            // Interruption cancels the block; it is then never posted.
            try { Thread.sleep(ms) } catch (_: InterruptedException) { return@Thread }
            // Routed through post, read after the sleep, so a replaced post still decides where
            // the block runs.
            post(fn)
        }.apply { isDaemon = true }.start()
    }
}
