/*
 * Settings row showing whether emergency info is set and pushing Dest.Emergency on tap.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.quaterel.core.EmergencyInfo

internal val crashEmergencyRow: @Composable ColumnScope.() -> Unit = {
	val isSet = EmergencyInfo.isSet()
	val subtitle =
		if (isSet) {
			// When info is set, the subtitle says whether it goes out with the crash text.
			if (EmergencyInfo.inText) "Goes out with the crash text"
			else "Saved, not in the text"
		} else "Blood type, allergies, medical notes"
	val status = if (isSet) "Set" else "Not set"
	SNavRow("Emergency info", subtitle, "cross.case.fill", Sys.pink, status) {
		Nav.push(Dest.Emergency)
	}
}
