/*
 * A menu entry whose non-null sub list holds nested entries.
 */
package com.quaterel.ui

class MenuItem(
    val title: String,
    val icon: String,
    val destructive: Boolean = false,
    val sub: List<MenuItem>? = null,
    val action: () -> Unit = {},
)
