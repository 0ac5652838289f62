/*
 * Typed readers and writers built on KeyValueStore's string get and put. Booleans are stored as
 * "1" or "0" and numbers as their toString text. Reads fall back to the default when the key is
 * missing or the text doesn't parse.
 */
package com.quaterel.core

/**
 * Any stored text other than "1" reads as false rather than the default, so "true" gives false.
 */
fun KeyValueStore.getBool(key: String, def: Boolean): Boolean = getString(key)?.let { it == "1" } ?: def
fun KeyValueStore.putBool(key: String, v: Boolean) = putString(key, if (v) "1" else "0")
/**
 * Unparseable text such as "3.5" returns def instead of failing.
 */
fun KeyValueStore.getInt(key: String, def: Int): Int = getString(key)?.toIntOrNull() ?: def
fun KeyValueStore.putInt(key: String, v: Int) = putString(key, v.toString())
fun KeyValueStore.getDouble(key: String, def: Double): Double = getString(key)?.toDoubleOrNull() ?: def
fun KeyValueStore.putDouble(key: String, v: Double) = putString(key, v.toString())
fun KeyValueStore.getLong(key: String, def: Long): Long = getString(key)?.toLongOrNull() ?: def
fun KeyValueStore.putLong(key: String, v: Long) = putString(key, v.toString())
// The same readers/writers called as plain functions, store first.
@JvmName("getBoolIn") fun getBool(s: KeyValueStore, key: String, def: Boolean) = s.getBool(key, def)
/**
 * The JvmName is needed because each plain function has the same JVM signature as its extension
 * counterpart, for example getBool(KeyValueStore, String, boolean).
 */
@JvmName("putBoolIn") fun putBool(s: KeyValueStore, key: String, v: Boolean) = s.putBool(key, v)
@JvmName("getIntIn") fun getInt(s: KeyValueStore, key: String, def: Int) = s.getInt(key, def)
@JvmName("putIntIn") fun putInt(s: KeyValueStore, key: String, v: Int) = s.putInt(key, v)
@JvmName("getDoubleIn") fun getDouble(s: KeyValueStore, key: String, def: Double) = s.getDouble(key, def)
@JvmName("putDoubleIn") fun putDouble(s: KeyValueStore, key: String, v: Double) = s.putDouble(key, v)
@JvmName("getLongIn") fun getLong(s: KeyValueStore, key: String, def: Long) = s.getLong(key, def)
