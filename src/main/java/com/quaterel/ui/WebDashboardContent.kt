/*
 * Draws the web dashboard section from four states the caller owns: the names choice, a working
 * flag, the made file and a problem message. The toggle writes its choice to that state and to
 * Db.store under dashboardNames, and the button passes every state to makeWebDashboard. The rows
 * below show working progress, the share row or the problem text, depending on those states.
 */
package com.quaterel.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.sp
import com.quaterel.core.Db
import com.quaterel.core.putBool
import java.io.File

// MARK: - Web dashboard

@Composable
internal fun ColumnScope.WebDashboardContent(
    ctx: Context,
    includeNamesState: MutableState<Boolean>,
    workingState: MutableState<Boolean>,
    fileState: MutableState<File?>,
    problemState: MutableState<String>,
) {
    var includeNames by includeNamesState
    SettingToggle(
        title = "Include track and ride names",
        subtitle = "Turn off to leave names out of the file",
        icon = "textformat", tint = Sys.purple,
        on = includeNames, onChange = {
            includeNames = it
            Db.store.putBool("dashboardNames", it)
        },
    )
    SDivider()
    // While working is true the make button is replaced by the working row, so it cannot be tapped
    // again.
    if (workingState.value) {
        WorkingRow("Making the page...")
    } else {
        SettingButton(
            title = if (fileState.value == null) "Make the dashboard" else "Make it again",
            icon = "chart.bar.doc.horizontal.fill",
            tint = Sys.green,
            onClick = { makeWebDashboard(workingState, problemState, ctx, includeNamesState, fileState) },
        )
    }
    val created = fileState.value
    // The share row is hidden while working, so an earlier file is not offered during a new run.
    if (created != null && !workingState.value) {
        SDivider()
        ShareFileRow("Send or save the page", created, "text/html")
    }
    if (problemState.value.isNotEmpty()) {
        SRow {
            Text(
                problemState.value,
                fontSize = 13.sp,
                color = Pal.bad,
            )
        }
    }
}
