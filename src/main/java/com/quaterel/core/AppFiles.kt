package com.quaterel.core

import java.io.File

/** App-private files dir, or null when unset (sub() then returns null). */
object AppFiles {
    @Volatile var dir: File? = null
    /**
     * Creates the subdirectory on every call.
     */
    fun sub(name: String): File? { val d = dir ?: return null; return File(d, name).apply { mkdirs() } }
}
