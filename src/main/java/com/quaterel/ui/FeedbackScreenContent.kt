/*
 * Renders the feedback screen: a header card, a message field, a switch for attaching the log,
 * buttons to build, share or copy a report, and a preview of recent log lines with a clear action.
 * All state lives in MutableState holders passed into FeedbackScreenContent, so the caller owns it
 * and reads every change the screen makes. The build button hands those holders to
 * buildFeedbackReport. Once reportFile is non-null, the share and copy controls appear. Copying
 * sets copied, which swaps the copy row's icon and label.
 */
package com.quaterel.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaterel.app.Export
import com.quaterel.core.AppLog
import java.io.File

/**
 * Keeps no state of its own; every field is a holder shared with the caller, so recomposition
 * follows writes made here or elsewhere.
 */
private class FeedbackScreenContent(
    private val message: MutableState<String>,
    private val includeLog: MutableState<Boolean>,
    private val context: Context,
    private val reportFile: MutableState<File?>,
    private val report: MutableState<String>,
    private val copied: MutableState<Boolean>,
    private val preview: MutableState<List<String>>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        with(scope) {
        StatusHeroCard(
            icon = "envelope.fill",
            tint = Sys.blue,
            title = "Send feedback",
            detail = "Found a bug or got an idea? Build a report and send it."
        )
        SCard("Your message") { FeedbackMessage(message) }
        SCard(footer = "The log lists what the app did, like nearby connections, crash decisions and saves. It never includes locations or phone numbers.") {
            FeedbackLogNote(includeLog)
        }

        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The label depends only on reportFile: "Build the report" while it is null, "Build it
            // again" after a file exists.
            BigButton(
                if (reportFile.value == null) "Build the report" else "Build it again",
                Pal.accent, icon = "hammer.fill",
            ) {
                // Passes the holders themselves rather than their values, so the builder can write
                // its results back into shared state.
                buildFeedbackReport(context, message, includeLog, report, reportFile, copied)
            }

            // Sharing and copying only appear once a report file exists
            reportFile.value?.let { f ->
                BigButton("Send the report", Pal.good, icon = "square.and.arrow.up") {
                    // f comes from the non-null check above, so the share always gets an existing
                    // file and never reads the holder again.
                    Export.shareExisting(context, f, "text/plain")
                }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 40.dp)
                        .clickable {
                            // Copies the report text held in report, not the file, so what is
                            // copied comes from that holder.
                            copyToClipboard(context, "QuateRel report", report.value)
                            // Once set, the row keeps showing "Copied" until some other code
                            // writes copied back to false.
                            copied.value = true
                        },
                    horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Ico(if (copied.value) "checkmark" else "doc.on.doc", 14.dp, Pal.accent)
                    BodyText(
                        if (copied.value) "Copied" else "Copy as text",
                        14f, FontWeight.SemiBold, Pal.accent,
                    )
                }
            }

            BodyText(
                "Tap Build the report, then Send the report and pick Messages, Quick Share or Gmail.",
                12f, FontWeight.Medium, Pal.dim,
                modifier = Modifier.fillMaxWidth(),
                align = TextAlign.Center,
            )
        }

        SCard("Latest log lines") {
            // An empty preview list shows a placeholder row instead of an empty column.
            if (preview.value.isEmpty()) {
                SEmptyRow("doc.text", "Nothing logged yet.")
            } else {
                Column(
                    Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    preview.value.forEach { line ->
                        Text(
                            line,
                            color = Pal.dim, fontSize = 11.sp,
                        )
                    }
                }
            }
            SDivider()
            SettingButton(
                "Clear the log", destructive = true, icon = "trash.fill",
                tint = Sys.red,
            ) {
                // Clears the stored log and also empties the preview holder, so the list switches
                // to the placeholder without a reload.
                AppLog.clear(); preview.value = emptyList()
            }
        }
        }
    }
}

/**
 * A two-way binding: each edit writes the new text straight into message.
 */
@Composable
private fun FeedbackMessage(message: MutableState<String>) =
    OutlinedTextField(message.value, { message.value = it }, Modifier.fillMaxWidth().padding(12.dp), minLines = 4,
        placeholder = { Text("What went wrong, or what would you like?") })

/**
 * The switch shows includeLog and writes each new position back into it.
 */
@Composable
private fun FeedbackLogNote(includeLog: MutableState<Boolean>) =
    SettingToggle("Include the recent log", "The last 300 lines", "doc.plaintext", Sys.gray, includeLog.value) { includeLog.value = it }
