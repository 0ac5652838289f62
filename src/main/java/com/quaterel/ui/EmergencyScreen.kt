/*
 * Builds the page for entering emergency details and choosing where they are shared, plus the
 * white block that shows them on the alert screen. The page reads and assigns the EmergencyInfo
 * fields directly. It reads AppCore.rev so that Compose redraws when those fields change, since
 * Compose does not track them itself. Clearing the details goes through a confirmation dialog
 * whose visibility is local remembered state. The block reads the same object and draws only when
 * on-screen sharing is on and at least one detail exists.
 */
package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaterel.app.AppCore
import com.quaterel.core.EmergencyInfo

@Composable
fun EmergencyInfoScreen() {
    // The values computed just below (anything, where) come from EmergencyInfo, so this outer
    // scope needs the read too, or the hero card's title and detail could go stale.
    AppCore.rev
    // Whether the clear dialog is open; it is remembered across redraws and is set back to false
    // by both dialog callbacks.
    var confirmClear by remember { mutableStateOf(false) }
    val anything = EmergencyInfo.isSet()
    // Chooses one of four summaries from the two sharing toggles. For example, inText true and
    // onScreen false gives "Goes in the crash text." The summary is shown only when some detail is
    // set.
    val where = when {
        EmergencyInfo.inText && EmergencyInfo.onScreen -> "Goes in the crash text and shows on the alert screen."
        EmergencyInfo.inText -> "Goes in the crash text."
        EmergencyInfo.onScreen -> "Shows on the alert screen."
        else -> "Saved, but not shared anywhere right now."
    }
    SettingsPage("Emergency info") {
        // Read here and in the cards: content that captures nothing new is skipped, and the fields live outside Compose.
        AppCore.rev
        StatusHeroCard(
            icon = "cross.case.fill",
            tint = Sys.pink,
            title = if (anything) "Emergency info is set" else "Emergency info",
            detail = if (anything) where else "What a paramedic would want to know. Fill in only what you want to share.",
        )

        SCard(
            "About you",
            "Leave anything blank. Keep it short: it has to fit in a text message.",
        ) {
            AppCore.rev
            // Each edit is assigned straight into EmergencyInfo as it is typed; this page has no
            // separate save step.
            SettingField("Blood type", value = EmergencyInfo.blood) { EmergencyInfo.blood = it }
            SettingField("Allergies", value = EmergencyInfo.allergies) { EmergencyInfo.allergies = it }
            SettingField("Medications", value = EmergencyInfo.meds) { EmergencyInfo.meds = it }
            SettingField("Conditions", value = EmergencyInfo.conditions) { EmergencyInfo.conditions = it }
            SettingField("Organ donor", value = EmergencyInfo.organDonor) { EmergencyInfo.organDonor = it }
            SettingField("Extra info", value = EmergencyInfo.notes) { EmergencyInfo.notes = it }
        }

        SCard(
            "Where it goes",
            "It stays on this phone and in your own backups, and never goes in the app log or a feedback report.",
        ) {
            AppCore.rev
            // Each toggle writes its flag immediately, which also changes the hero summary and the
            // alert block.
            SettingToggle("Include in the crash text", "Senders are warned, message by message.", on = EmergencyInfo.inText, onChange = { EmergencyInfo.inText = it })
            SettingToggle("Show on the alert screen", "Someone who picks up can read it before unlocking your phone.", on = EmergencyInfo.onScreen, onChange = { EmergencyInfo.onScreen = it })
        }

        // Exactly what the crash text will carry, on one line.
        val line = EmergencyInfo.textLine()
        // This preview depends only on some detail being set and textLine returning a line. The
        // inText toggle is not checked here, so the preview can show while that toggle is off.
        if (anything && line != null) {
            SCard("The crash text will end with") {
                SRow { Text(line, color = Pal.dim, fontSize = 14.sp) }
            }
        }

        // The clear button only opens the dialog; nothing is removed until it is confirmed.
        if (anything) {
            SCard {
                SettingButton(
                    title = "Clear emergency info",
                    icon = "trash.fill",
                    tint = Sys.red,
                    destructive = true,
                ) { confirmClear = true }
            }
        }
    }

    // Confirming clears the stored details and closes the dialog; dismissing closes it and leaves
    // the details as they were.
    if (confirmClear) {
        ConfirmDialog(
            title = "Clear emergency info?",
            message = "Your blood type, allergies and notes are removed from this phone.",
            confirm = "Clear",
            destructive = true,
            onConfirm = { EmergencyInfo.clear(); confirmClear = false },
            onDismiss = { confirmClear = false },
        )
    }
}

/** The emergency details, drawn white for the alert screen. */
@Composable
fun EmergencyInfoBlock() {
    // Read once into a local, so the emptiness check and the rows use the same set of label and
    // value pairs.
    val details = EmergencyInfo.details
    // Draws nothing when on-screen sharing is off or no detail exists, so the caller needn't check
    // either condition.
    if (!EmergencyInfo.onScreen || details.isEmpty()) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.14f), RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Ico("cross.case.fill", 14.dp, Color.White)
            Caption("FOR WHOEVER FINDS ME", color = Color.White)
        }
        // One row per detail, in the order that details gives them; the label is bold with a colon
        // after it.
        details.forEach { (label, value) ->
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("$label:", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(
                    value,
                    // The value takes the rest of the line.
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}
