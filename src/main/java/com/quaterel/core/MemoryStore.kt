/*
 * Holds key-value pairs in a HashMap without persistence; putting null deletes the key.
 */
package com.quaterel.core

/** In-memory key-value store. */
class MemoryStore : KeyValueStore {
    val map = HashMap<String, String>()
    override fun getString(key: String) = map[key]
    override fun putString(key: String, value: String?) {
        if (value == null) map.remove(key) else map[key] = value
    }
    /**
     * Returns a separate set, unaffected by later writes.
     */
    override fun keys() = map.keys.toSet()
}
