package com.quaterel.core

/**
 * Single time source. [source] can be replaced with another closure.
 */
object Clock {
    var source: () -> Long = { System.currentTimeMillis() }
    fun now(): Long = source()
    /**
     * Fractional seconds from the same source, e.g. 1500 ms gives 1.5.
     */
    fun nowSeconds(): Double = now() / 1000.0
}
