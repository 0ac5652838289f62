/*
 * Label for the optional backup-alert setting, which takes an ntfy.sh topic.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val crashBackupLabel: @Composable RowScope.() -> Unit = {
	SettingLabel(
		"Backup alert",
		"An ntfy.sh topic (optional)",
		"bell.and.waves.left.and.right.fill",
		Sys.gray
	)
}
