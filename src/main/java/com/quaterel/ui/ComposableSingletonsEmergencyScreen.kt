/*
 * Defines two composable card bodies, written as ColumnScope lambdas, that read and write the
 * emergency fields kept on EmergencyInfo. Each row gets its current value from an EmergencyInfo
 * property, and its change callback assigns the new value straight back to that same property. The
 * cards keep no local state of their own.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.quaterel.core.EmergencyInfo

/**
 * An empty blood value is displayed as "Not set". The stored value stays empty until an option is
 * picked, and onPick then overwrites EmergencyInfo.blood directly.
 */
internal val emergencyDetailsCard: @Composable ColumnScope.() -> Unit = {
    val blood = EmergencyInfo.blood
    val s = if (blood.isEmpty()) "Not set" else blood
    run {
        // bloodOptions is read inside run, so its name is scoped to this one menu call.
        val bloodOptions = EmergencyInfo.bloodOptions
        SettingMenu(
            title = "Blood type",
            subtitle = null,
            icon = "drop.fill",
            tint = Sys.red,
            current = s,
            options = bloodOptions,
            onPick = { EmergencyInfo.blood = it },
        )
    }
    SDivider()
    SettingField(title = "Allergies", icon = "allergens", tint = Sys.orange, hint = "e.g. penicillin, bee stings", value = EmergencyInfo.allergies, onChange = { EmergencyInfo.allergies = it })
    SDivider()
    SettingField(title = "Medical conditions", icon = "heart.fill", tint = Sys.pink, hint = "e.g. asthma, diabetes", value = EmergencyInfo.conditions, onChange = { EmergencyInfo.conditions = it })
    SDivider()
    SettingField(title = "Medication", icon = "pills.fill", tint = Sys.blue, hint = "e.g. inhaler in my jacket pocket", value = EmergencyInfo.meds, onChange = { EmergencyInfo.meds = it })
    SDivider()
    SettingField(title = "Other notes", icon = "note.text", tint = Sys.gray, hint = "e.g. plate in left wrist", value = EmergencyInfo.notes, onChange = { EmergencyInfo.notes = it })
}

/**
 * Each switch writes its new boolean straight back to EmergencyInfo.inText or
 * EmergencyInfo.onScreen. The shown position is always read from those same properties.
 */
internal val emergencySharingCard: @Composable ColumnScope.() -> Unit = {
    SettingToggle(title = "Add it to the crash text", subtitle = "Your contact can pass it on", icon = "message.fill", tint = Sys.green, on = EmergencyInfo.inText, onChange = { EmergencyInfo.inText = it })
    SDivider()
    SettingToggle(title = "Show it on the alert screen", subtitle = "For whoever finds you", icon = "person.2.fill", tint = Sys.orange, on = EmergencyInfo.onScreen, onChange = { EmergencyInfo.onScreen = it })
}
