package com.quaterel.core

/**
 * Lets code outside the UI ask the app to exit. No-op by default so it is safe
 * if nothing registered a handler.
 */
object AppExit {
    /**
     * Volatile so a handler set on one thread is seen by the others.
     */
    @Volatile var handler: () -> Unit = {}
}
