package com.quaterel.core

/**
 * Tiny observer so any screen can re-render when core state changes. The platform app
 * wires [onChange]; core code calls [changed]. Deliberately minimal — no dependencies.
 */
object Bus {
    @Volatile var onChange: (() -> Unit)? = null
    /**
     * One listener; runs synchronously, and changes are dropped when unset.
     */
    fun changed() { onChange?.invoke() }
}
