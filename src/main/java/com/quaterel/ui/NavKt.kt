package com.quaterel.ui

import android.content.Context
import android.content.ContextWrapper

import com.quaterel.app.MainActivity

/** Walks the ContextWrapper chain to find the hosting MainActivity. */
fun Context.findMainActivity(): MainActivity? {
    var c: Context? = this
    // Stops at the first non-wrapper context and returns null if none is a MainActivity.
    while (c is ContextWrapper) {
        if (c is MainActivity) return c
        c = c.baseContext
    }
    return null
}
