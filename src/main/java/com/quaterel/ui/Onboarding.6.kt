package com.quaterel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.math.sin

// Bike colours the rider can pick from, as RGB hex strings.
val riderColorChoices = listOf(
    "FF6A00", "22D3EE", "34D399", "A78BFA",
    "F472B6", "FACC15", "F87171", "60A5FA",
)

@Composable
private fun WelcomeStep() {
    val clockSeconds = rememberClockSeconds()
    // Sways between 0.08 and 0.92 (0.5 ± 0.42), one full cycle about every 7 seconds (2π / 0.9),
    // so the gauge never rests at either end.
    val live = (0.5 + 0.42 * sin(clockSeconds * 0.9)).toFloat()
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(22.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The gauge is given the same 220dp as the box so the centred flag icon lands in the
        // middle of the dial.
        Box(Modifier.padding(top = 6.dp).size(220.dp), contentAlignment = Alignment.Center) {
            GaugeArt(live, modifier = Modifier.size(220.dp))
            // Box draws its children in order, so the icon is listed after the gauge to sit on top
            // of it.
            Ico("flag.checkered", 46.dp, Color.White)
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BodyText(
                text = "Welcome to QuateRel",
                font = 32f,
                weight = FontWeight.ExtraBold,
                align = TextAlign.Center,
            )
            BodyText(
                text = "Let's set it up for the way you ride. About two minutes, and every choice can be changed later.",
                font = 16f,
                weight = FontWeight.Medium,
                color = Color.White.copy(alpha = 0.7f),
                align = TextAlign.Center,
            )
        }
        SCard("What we'll do") {
            WelcomeRow("creditcard.fill", Color(0xFFFF6900L), "Connect your HRY Pro+ display")
            WelcomeRow("heart.fill", Color(0xFFFF3D5AL), "Connect a heart-rate strap or watch (optional)")
            WelcomeRow("slider.horizontal.3", Color(0xFF22D3EEL), "Tune the gauge, badge and sounds")
            WelcomeRow("person.fill", Color(0xFFA78BFAL), "Pick your display name and bike colour")
        }
    }
}

@Composable
private fun WelcomeRow(icon: String, color: androidx.compose.ui.graphics.Color, text: String) {
    SRow {
        IconTile(icon, color)
        // Weight makes the text take the width left after the tile, so long lines wrap.
        BodyText(text, font = 16f, weight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
    }
}
