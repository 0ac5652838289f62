package com.quaterel.core

/**
 * Only "1" reads as true, so any other stored text reads as false. The default applies only when
 * the key is absent.
 */
fun KeyValueStore.getBool(key: String, def: Boolean): Boolean = getString(key)?.let { it == "1" } ?: def
fun KeyValueStore.putBool(key: String, v: Boolean) = putString(key, if (v) "1" else "0")
/**
 * Stored text that does not parse falls back to the default.
 */
fun KeyValueStore.getInt(key: String, def: Int): Int = getString(key)?.toIntOrNull() ?: def
fun KeyValueStore.putInt(key: String, v: Int) = putString(key, v.toString())
fun KeyValueStore.getDouble(key: String, def: Double): Double = getString(key)?.toDoubleOrNull() ?: def
fun KeyValueStore.putDouble(key: String, v: Double) = putString(key, v.toString())
fun KeyValueStore.getLong(key: String, def: Long): Long = getString(key)?.toLongOrNull() ?: def
fun KeyValueStore.putLong(key: String, v: Long) = putString(key, v.toString())
