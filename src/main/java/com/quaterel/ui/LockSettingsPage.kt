/*
 * Renders the testing-lock settings page as a stack of cards: lock status, a password form with a
 * save button, lock controls when a lock exists, and a list of what the lock covers. Lock
 * presence, save eligibility and the hint arrive as plain values. The two password fields, the
 * status message and the removal flag are MutableState held by the caller, so edits made here
 * reach it and trigger recomposition.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quaterel.core.TestLock

/**
 * has switches every title, icon and button between the locked and unlocked variants, and canSave
 * is the only gate on the save button.
 */
internal class LockSettingsPage(
    private val has: Boolean,
    private val canSave: Boolean,
    private val hint: String,
    private val newPassword: MutableState<String>,
    private val message: MutableState<String>,
    private val again: MutableState<String>,
    private val confirmRemove: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(receiver: ColumnScope) {
        with(receiver) {
            StatusHeroCard(
                icon = if (has) "lock.fill" else "lock.open.fill",
                tint = if (has) Sys.indigo else Sys.gray,
                title = if (has) "Testing lock is on" else "Testing lock is off",
                detail = "Put a password on the testing tools so they can't be opened by accident."
            )
            SCard(
                title = if (has) "Change password" else "Set a password",
                footer = "At least 4 characters. The password is never stored, only a scrambled version of it. It's kept when you reset settings. If you forget it, Settings > Reset app > Erase everything removes it along with your data."
            ) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    TextInput(
                        value = newPassword.value,
                        onValueChange = { newPassword.value = it; message.value = "" },
                        label = if (has) "New password" else "Password",
                        secure = true
                    )
                    TextInput(
                        value = again.value,
                        onValueChange = { again.value = it; message.value = "" },
                        label = "Type it again",
                        secure = true
                    )
                    // The hint is shown in orange above any message, and only when it is
                    // non-empty.
                    if (hint.isNotEmpty()) BodyText(hint, size = 13f, weight = FontWeight.SemiBold, color = Sys.orange)
                    if (message.value.isNotEmpty()) BodyText(message.value, size = 13f, weight = FontWeight.SemiBold, color = Pal.good)
                }
            }
            BigButton(if (has) "Change password" else "Turn on the lock", color = Pal.accent, enabled = canSave) {
                // Both fields are emptied after saving and the confirmation is set last, so it
                // stays until the next keystroke.
                TestLock.setPassword(newPassword.value)
                newPassword.value = ""; again.value = ""
                message.value = "Password saved."
            }
            if (has) {
                SCard(footer = "It also locks itself again after the app has been away for more than two minutes.") {
                    SettingButton("Lock now", icon = "lock.fill", tint = Sys.indigo) { TestLock.lock() }
                    SDivider()
                    // This button only raises confirmRemove, and removing the lock is left to
                    // whoever reads that flag.
                    SettingButton("Turn off the lock", icon = "lock.open.fill", tint = Sys.red, destructive = true) { confirmRemove.value = true }
                }
            }
            // SCard's content runs with ColumnScope as its receiver, and that receiver is passed
            // straight to SettingsRowsContent.
            SCard(title = "What the lock covers", content = { SettingsRowsContent(this) })
        }
    }
}
