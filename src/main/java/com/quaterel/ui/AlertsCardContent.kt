/*
 * Renders the Alerts card body into a Compose column from the given alert list and the shared
 * WeatherAlerts.updatedMs timestamp. An empty list gives one note, worded by whether updatedMs is
 * zero; otherwise each alert gets a row, with dividers only between rows. A final divider sets off
 * the Check now button.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.quaterel.core.WeatherAlert
import com.quaterel.core.WeatherAlerts
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The Alerts card's rows: one per active warning, a note when clear, and the check button. */
class AlertsCardContent(private val alerts: List<WeatherAlert>) {
    @Composable
    fun ColumnScope.Content() {
        if (alerts.isEmpty()) {
            SEmptyRow(
                symbol = "checkmark.seal.fill",
                text = if (WeatherAlerts.updatedMs == 0L) "Nothing checked yet. It needs GPS and signal."
                       else "Nothing to worry about in the next six hours.",
            )
        } else {
            alerts.forEachIndexed { i, a ->
                if (i > 0) SDivider()
                SRow { WeatherAlertDetail(a) }
            }
        }
        SDivider()
        val updatedMs = WeatherAlerts.updatedMs
        // A zero timestamp leaves the stamp null; otherwise the time is shown in the device
        // locale, e.g. "Last checked 3:05 PM".
        val stamp = if (updatedMs > 0L) {
            "Last checked ${SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(updatedMs))}"
        } else null
        SettingButton("Check now", stamp, "arrow.clockwise", Sys.blue) { checkNow() }
    }
}
