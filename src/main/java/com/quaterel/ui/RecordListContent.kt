/*
 * Renders each record as a setting row inside a column, showing its value in the dimmed palette
 * colour.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class RecordListContent(private val items: List<RecordItem>) {
    @Composable
    operator fun ColumnScope.invoke() {
        items.forEachIndexed { i, r ->
            if (i > 0) SDivider()
            SettingValue(
                title = r.title,
                icon = r.icon,
                tint = r.color,
                value = r.value,
                valueColor = Pal.dim,
                subtitle = r.subtitle,
            )
        }
    }
}
