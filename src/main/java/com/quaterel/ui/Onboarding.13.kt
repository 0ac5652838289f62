package com.quaterel.ui

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.app.AppCore
import com.quaterel.core.Cfg
import com.quaterel.core.Units
import com.quaterel.core.VoiceCfg

@Composable
private fun PermissionRow(
    title: String, icon: String, color: Color, done: Boolean, onClick: () -> Unit,
) {
    // Once done, the row stops taking taps, so a granted step can't be started again.
    SRow(Modifier.clickable(enabled = !done, onClick = onClick)) {
        IconTile(icon = icon, color = color)
        BodyText(if (done) "Done" else title, 16f, FontWeight.SemiBold, Color.White,
            Modifier.weight(1f))
        Ico(if (done) "checkmark.circle.fill" else "chevron.right",
            size = if (done) 20.dp else 13.dp,
            color = if (done) Pal.good else Pal.dim)
    }
}

/** Review and re-entry. Each row can jump back so any choice is fixable. */
@Composable
private fun SummaryStep(jump: (Int) -> Unit) {
    AppCore.rev
    val tr = AppCore.tracker
    // With no extras on, the row reads "None switched on" rather than blank.
    val extrasOn = listOfNotNull(
        if (Cfg.shiftOn) "shift light" else null,
        if (VoiceCfg.control) "voice" else null,
        if (Cfg.groupOn) "group" else null,
        if (Cfg.logWeather) "weather" else null,
    ).joinToString(", ").ifEmpty { "None switched on" }
    // In ride mode the summary lists the ride-mode boxes, not the normal speed boxes.
    val visAny = SpeedWidget.parse(
        if (Cfg.rideMode) Cfg.speedWidgetsRide else Cfg.speedWidgets)
    var cnt = visAny.size
    // At most three titles are shown; with 5 boxes it reads "A, B, C and 2 more".
    val panelWhat = if (cnt == 0) "No boxes" else {
        var s = visAny.take(3).joinToString(", ") { it.title }
        if (cnt > 3) s += " and ${cnt - 3} more"
        s
    }
    val nameStr = Cfg.riderName

    SCard("You and your look", null) {
        // The first argument is the step index that jump receives. An empty name flags the row.
        SummaryRow(1, "person.crop.circle.fill", Sys.blue, "Rider",
            if (nameStr.isEmpty()) "No name yet" else
                nameStr + (if (Cfg.riderBike.isEmpty()) "" else " · ${Cfg.riderBike}"),
            nameStr.isEmpty(), jump)
        SDivider()
        // An accent id matching no entry is shown as "Ice".
        SummaryRow(3, "paintpalette.fill", Sys.purple, "Look",
            (Look.accents.firstOrNull { it.id == Look.choice.accent }?.name ?: "Ice") +
                " · ${Look.choice.gauge.replaceFirstChar { it.uppercase() }} gauge",
            false, jump)
        SDivider()
        SummaryRow(4, "ruler.fill", Sys.gray, "Units",
            "${Units.speedUnit()} · ${if (Cfg.useFeet) "feet" else "metres"}",
            false, jump)
    }

    SCard("Riding", null) {
        SummaryRow(5, "speedometer", Sys.green, "Gauge and laps",
            "Top ${Units.speed(Cfg.gaugeMax)} · laps " +
                (if (Cfg.announceLaps) "spoken" else "silent") +
                " · ghost " + (if (Cfg.showGhost) "on" else "off"), false, jump)
        SDivider()
        SummaryRow(6, "rectangle.grid.2x2.fill", Sys.cyan, "Speed screen",
            panelWhat, false, jump)
        SDivider()
        // This row jumps to step 6, the same step as "Speed screen", so both edit the same page.
        SummaryRow(6, "bicycle", Sys.teal, "Lean and jumps",
            "Lean " + (if (tr.attitude.enabled) "on" else "off") +
                " · jump detection " + (if (Cfg.jumpDetection) "on" else "off"), false, jump)
    }

    SCard("Safety and extras", null) {
        // Crash detection being off flags this row.
        SummaryRow(7, "exclamationmark.shield.fill", Sys.red, "Crash detection",
            if (tr.crash.enabled) "On" else "Off", !tr.crash.enabled, jump)
        SDivider()
        SummaryRow(8, "sparkles", Sys.yellow, "Extras", extrasOn, false, jump)
    }

    Hint("arrow.triangle.2.circlepath",
        "Anything here can be changed later in Settings. Settings > Run setup again brings this back.")
}
