package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.quaterel.core.EmergencyInfo

/**
 * Each row shows the current EmergencyInfo value and writes edits straight back to it. An empty
 * blood type is shown as "Not set"; that label is only displayed and is not stored.
 */
internal val emergencyDetailsCard: @Composable ColumnScope.() -> Unit = {
    val red = Sys.red
    val blood = EmergencyInfo.blood
    val s = if (blood.isEmpty()) "Not set" else blood
    run {
        val bloodOptions = EmergencyInfo.bloodOptions
        // The picker's "current" is the display label, so it reads "Not set" while no blood type
        // is stored. Picking an option overwrites EmergencyInfo.blood.
        SettingMenu(
            title = "Blood type",
            subtitle = null,
            icon = "drop.fill",
            tint = red,
            current = s,
            options = bloodOptions,
            onPick = { EmergencyInfo.blood = it },
        )
    }
    SDivider()
    val orange = Sys.orange
    val allergies1 = EmergencyInfo.allergies
    SettingField(title = "Allergies", icon = "allergens", tint = orange, hint = "e.g. penicillin, bee stings", value = allergies1, onChange = { EmergencyInfo.allergies = it })
    SDivider()
    val pink = Sys.pink
    val conditions1 = EmergencyInfo.conditions
    SettingField(title = "Medical conditions", icon = "heart.fill", tint = pink, hint = "e.g. asthma, diabetes", value = conditions1, onChange = { EmergencyInfo.conditions = it })
    SDivider()
    val blue = Sys.blue
    val meds1 = EmergencyInfo.meds
    SettingField(title = "Medication", icon = "pills.fill", tint = blue, hint = "e.g. inhaler in my jacket pocket", value = meds1, onChange = { EmergencyInfo.meds = it })
    SDivider()
    val gray = Sys.gray
    val notes1 = EmergencyInfo.notes
    SettingField(title = "Other notes", icon = "note.text", tint = gray, hint = "e.g. plate in left wrist", value = notes1, onChange = { EmergencyInfo.notes = it })
}

/**
 * The two toggles are independent, so the details can go in the crash text, on the alert screen,
 * both or neither.
 */
internal val emergencySharingCard: @Composable ColumnScope.() -> Unit = {
    val green = Sys.green
    val inText = EmergencyInfo.inText
    SettingToggle(title = "Add it to the crash text", subtitle = "Your contact can pass it on", icon = "message.fill", tint = green, on = inText, onChange = { EmergencyInfo.inText = it })
    SDivider()
    val orange = Sys.orange
    val onScreen = EmergencyInfo.onScreen
    SettingToggle(title = "Show it on the alert screen", subtitle = "For whoever finds you", icon = "person.2.fill", tint = orange, on = onScreen, onChange = { EmergencyInfo.onScreen = it })
}
