package com.quaterel.core

import kotlin.reflect.KProperty

/** Kotlin property delegate backed by the Store. Setting it persists and notifies. */
class BoolPref(private val key: String, private val def: Boolean) {
    operator fun getValue(t: Any?, p: KProperty<*>): Boolean =
        Db.store.getBool(key, def)

    operator fun setValue(t: Any?, p: KProperty<*>, v: Boolean) {
        // Persists then notifies on every set, even when the value is unchanged.
        Db.store.putBool(key, v)
        Bus.changed()
    }
}
