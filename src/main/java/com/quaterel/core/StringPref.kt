package com.quaterel.core

import kotlin.reflect.KProperty

/** Delegate that stores a string property in the key-value store. */
class StringPref(private val key: String, private val def: String) {
    operator fun getValue(t: Any?, p: KProperty<*>): String = Db.store.getString(key) ?: def
    operator fun setValue(t: Any?, p: KProperty<*>, v: String) {
        // The value is written before listeners are notified, so they read the new one.
        Db.store.putString(key, v)
        Bus.changed()
    }
}
