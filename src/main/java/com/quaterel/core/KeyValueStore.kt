package com.quaterel.core

/**
 * Local key/value string storage. The core keeps owning the JSON shape; plain
 * [String]s go in and out.
 */
interface KeyValueStore {

    /** The string stored under [key], or null when absent. */
    fun getString(key: String): String?

    /** Store [value] under [key]; a null value removes the key. */
    fun putString(key: String, value: String?)

    /** Every key currently stored. */
    fun keys(): Set<String>

    /** Snapshot: every key mapped to its string value. */
    fun all(): Map<String, String> =
        keys().mapNotNull { k -> getString(k)?.let { k to it } }.toMap()

    /**
     * Remove every key that [keep] rejects, then write all of [values].
     */
    fun replaceAll(values: Map<String, String>, keep: (String) -> Boolean) {
        // Removals run before writes, so a key that keep rejects but that appears in values still
        // ends with its new value.
        for (k in keys()) if (!keep(k)) putString(k, null)
        for ((k, v) in values) putString(k, v)
    }
}
