package com.quaterel.ui

import android.content.Context
import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.app.AppCore
import com.quaterel.core.Cfg
import com.quaterel.core.Units
import kotlin.math.max
import kotlin.math.min

@Composable
fun MenuValue(text: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { onClick() }
            .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        BodyText(text, 17f, FontWeight.Normal, Pal.accent, maxLines = 1)
        Ico("chevron.up.chevron.down", 11.dp, Pal.accent)
    }
}

fun deviceSummary(ctx: Context): String {
    val cfg = ctx.resources.configuration
    // Using the shorter and longer side gives the same text in portrait and landscape, for example
    // 411 x 891 either way.
    val shortDp = min(cfg.screenWidthDp, cfg.screenHeightDp)
    val longDp = max(cfg.screenWidthDp, cfg.screenHeightDp)
    val model = Build.MODEL ?: "Android"
    return "$model · $shortDp x $longDp"
}

/* ─────────── display + units ─────────── */

@Composable
fun DisplaySettingsScreen() {
    // The value is unused. Reading it keeps this screen tied to AppCore.rev, so it can redraw when
    // settings change.
    AppCore.rev
    val ctx = LocalContext.current
    // Applies the chosen units and tells the app that settings changed.
    fun units() { Cfg.applyUnits(); AppCore.settingsChanged() }
    // useMph is checked first, so every speed option must set it as well as speedUnitV4. Anything
    // other than "ms" or "kn", including the empty string left by reset, shows as km/h.
    val speedNow = when {
        Cfg.useMph -> "mph"
        Cfg.speedUnitV4 == "ms" || Cfg.speedUnitV4 == "kn" -> Cfg.speedUnitV4
        else -> "kmh"
    }
    // useFeet wins over distUnitV4. An empty or unknown distUnitV4 shows as metres.
    val distNow = when {
        Cfg.useFeet -> "ft"
        Cfg.distUnitV4 == "yd" -> "yd"
        else -> "m"
    }
    // An empty fuelUnitV4 falls back to the useGallons flag. Both gallon options set that flag, so
    // only fuelUnitV4 tells UK gallons from US gallons.
    val fuelNow = Cfg.fuelUnitV4.ifEmpty { if (Cfg.useGallons) "galUS" else "L" }
    // These are fixed sample values passed through the current unit settings, so the hero card
    // shows the effect of each choice.
    val preview = Units.speed(62.0) + "  ·  " + Units.dist(120.0) + "  ·  " +
        Units.temp(18.0) + "  ·  " + String.format("%.1f", Units.fuel(4.2)) + " " + Units.fuelLabel()
    SettingsPage("Display and units") {
        StatusHeroCard("ruler.fill", Sys.indigo, "Display and units", preview)
        SCard("Speed", "Units only change what you see and hear. Saved rides, crash texts and group messages stay in km/h and metres. Long distances show in miles with mph, otherwise kilometres.") {
            SegmentedChoice(listOf(
                Option("kmh", "km/h", selected = speedNow == "kmh") { Cfg.speedUnitV4 = "kmh"; Cfg.useMph = false; units() },
                Option("mph", "mph", selected = speedNow == "mph") { Cfg.speedUnitV4 = "mph"; Cfg.useMph = true; units() },
                Option("ms", "m/s", selected = speedNow == "ms") { Cfg.speedUnitV4 = "ms"; Cfg.useMph = false; units() },
                Option("kn", "kn", selected = speedNow == "kn") { Cfg.speedUnitV4 = "kn"; Cfg.useMph = false; units() },
            ))
        }
        SCard("Short distances") {
            SegmentedChoice(listOf(
                Option("m", "m", selected = distNow == "m") { Cfg.distUnitV4 = "m"; Cfg.useFeet = false; units() },
                Option("ft", "ft", selected = distNow == "ft") { Cfg.distUnitV4 = "ft"; Cfg.useFeet = true; units() },
                Option("yd", "yd", selected = distNow == "yd") { Cfg.distUnitV4 = "yd"; Cfg.useFeet = false; units() },
            ))
        }
        SCard("Temperature and fuel") {
            SegmentedChoice(listOf(
                Option("C", "°C", selected = !Cfg.tempF) { Cfg.tempF = false; units() },
                Option("F", "°F", selected = Cfg.tempF) { Cfg.tempF = true; units() },
            ))
            SegmentedChoice(listOf(
                Option("L", "L", selected = fuelNow == "L") { Cfg.fuelUnitV4 = "L"; Cfg.useGallons = false; units() },
                Option("galUS", "gal US", selected = fuelNow == "galUS") { Cfg.fuelUnitV4 = "galUS"; Cfg.useGallons = true; units() },
                Option("galUK", "gal UK", selected = fuelNow == "galUK") { Cfg.fuelUnitV4 = "galUK"; Cfg.useGallons = true; units() },
            ))
        }
        SCard("Speed gauge", "The top of the gauge. It also sets the top of the colour scale on the map trail.") {
            // The match is exact Double equality, so a gaugeMax outside this list leaves no option
            // selected. Units are not reapplied here, only settingsChanged is sent.
            SegmentedChoice(listOf(60, 100, 140, 180).map { gv ->
                Option(gv.toDouble(), "$gv", selected = Cfg.gaugeMax == gv.toDouble()) { Cfg.gaugeMax = gv.toDouble(); AppCore.settingsChanged() }
            })
        }
        SCard("Screen size", "Auto picks the size from your screen, so a smaller phone gets a smaller gauge, timer and cards than a big one. Pick one yourself if the layout feels too big or too small. The app redraws when you change it.") {
            // This is the current width in dp, pixels divided by density. For example, 1080 px at
            // density 3.0 is 360 dp, which gives Compact. Because it uses width, rotating the
            // phone can change the result.
            val dp = ctx.resources.displayMetrics.let { it.widthPixels.toFloat() / it.density }
            val auto = when { dp >= 1000f -> "Large"; dp >= 560f -> "Regular"; dp >= 360f -> "Compact"; else -> "Small" }
            SegmentedChoice(listOf(
                Option("auto", "Auto", selected = Cfg.screenSizeMode == "auto") { Look.setSizeMode("auto"); AppCore.settingsChanged() },
                Option("small", "Small", selected = Cfg.screenSizeMode == "small") { Look.setSizeMode("small"); AppCore.settingsChanged() },
                Option("compact", "Compact", selected = Cfg.screenSizeMode == "compact") { Look.setSizeMode("compact"); AppCore.settingsChanged() },
                Option("regular", "Regular", selected = Cfg.screenSizeMode == "regular") { Look.setSizeMode("regular"); AppCore.settingsChanged() },
                Option("large", "Large", selected = Cfg.screenSizeMode == "large") { Look.setSizeMode("large"); AppCore.settingsChanged() },
            ))
            Spacer(Modifier.height(6.dp))
            BodyText("Auto is using: $auto (this screen is ${dp.toInt()} dp wide)", 13f, FontWeight.Normal, Pal.tX2)
        }
        SCard("Riding in gloves", "Makes the main buttons bigger and asks before a reset, so a fat finger can't end your session.") {
            ToggleRow("Big buttons", Cfg.glovesMode) { Cfg.glovesMode = it; AppCore.settingsChanged() }
        }
        SCard("Safety net", "Safe mode turns off the rider group, the g-force trace and ride recording. Use it if the app ever misbehaves. Restart the app after changing it.") {
            ToggleRow("Safe mode", Cfg.safeMode) { Cfg.safeMode = it; AppCore.settingsChanged() }
        }
        // units() runs after every field is reset, so applyUnits sees the final values. Screen
        // size is only changed, and the layout redrawn, when it is not already auto.
        ResetPageButton("display and units", onReset = {
            Cfg.speedUnitV4 = ""; Cfg.useMph = false
            Cfg.distUnitV4 = ""; Cfg.useFeet = false
            Cfg.tempF = false
            Cfg.fuelUnitV4 = "L"; Cfg.useGallons = false
            Cfg.gaugeMax = 100.0
            Cfg.glovesMode = false
            Cfg.safeMode = false
            units()
            if (Cfg.screenSizeMode != "auto") { Cfg.screenSizeMode = "auto"; Look.sizeChanged() }
        })
    }
}
