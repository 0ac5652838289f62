/*
 * Implements KeyValueStore on one private SharedPreferences file. Single writes go out through
 * apply(), while replaceAll batches removals and puts in one editor and commits them
 * synchronously.
 */
package com.quaterel.app

import android.content.Context
import android.content.SharedPreferences

import com.quaterel.core.KeyValueStore

/** [KeyValueStore] backed by the "quaterel" SharedPreferences file. */
class PrefsStore(context: Context) : KeyValueStore {
    private val sp: SharedPreferences =
        context.getSharedPreferences("quaterel", Context.MODE_PRIVATE)

    override fun getString(key: String): String? = sp.getString(key, null)

    /**
     * A null value removes the key instead of storing null.
     */
    override fun putString(key: String, value: String?) { sp.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply() }

    override fun keys(): Set<String> = sp.all.keys.toSet()

    /** Drops every key `keep` rejects, writes `values`, and commits synchronously. */
    override fun replaceAll(values: Map<String, String>, keep: (String) -> Boolean) {
        val editor = sp.edit()
        // Removals and puts share one editor, so a key that keep rejects but values contains ends
        // with the new value.
        for (k in sp.all.keys) {
            if (!keep(k)) editor.remove(k)
        }
        for ((k, v) in values) editor.putString(k, v)
        editor.commit()
    }

    /**
     * Clears every key, written through apply().
     */
    fun clearAll() = sp.edit().clear().apply()
}
