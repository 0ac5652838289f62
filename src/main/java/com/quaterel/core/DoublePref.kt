/*
 * Delegates a Double property to Db.store under its key, with a default; every write also calls
 * Bus.changed().
 */
package com.quaterel.core

import kotlin.reflect.KProperty

class DoublePref(private val key: String, private val def: Double) {
    operator fun getValue(t: Any?, p: KProperty<*>): Double = getDouble(Db.store, key, def)
    operator fun setValue(t: Any?, p: KProperty<*>, v: Double) { putDouble(Db.store, key, v); Bus.changed() }
}
