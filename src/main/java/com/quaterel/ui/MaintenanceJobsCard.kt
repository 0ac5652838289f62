/*
 * Lists MaintenanceStore items as JobRows with dividers between them. Delete only records the item
 * in the shared deleting state, so the holder of that state acts on it.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.quaterel.core.MaintItem
import com.quaterel.core.MaintenanceStore

/** The job list. */
internal class MaintenanceJobsCard(private val deleting: MutableState<MaintItem?>) {
    @Composable
    fun ColumnScope.Content() {
        val items = MaintenanceStore.items
            items.forEachIndexed { index, item ->
                if (index > 0) SDivider()
                JobRow(item, onDelete = { deleting.value = item })
            }
            // For an empty list the loop draws nothing, so only this placeholder shows.
            if (items.isEmpty()) SEmptyRow("wrench", "No jobs. Add one below.")
    }
}
