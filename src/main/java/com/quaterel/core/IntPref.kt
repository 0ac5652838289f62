package com.quaterel.core

import kotlin.reflect.KProperty

/** Int property delegate backed by the Store. Setting it persists and notifies. */
class IntPref(private val key: String, private val def: Int) {
    operator fun getValue(t: Any?, p: KProperty<*>): Int = Db.store.getInt(key, def)
    operator fun setValue(t: Any?, p: KProperty<*>, v: Int) { Db.store.putInt(key, v); Bus.changed() }
}
