package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.quaterel.app.AppCore
import com.quaterel.core.Cfg
import java.util.Locale

@Composable
private fun YouStep() {
    // Each field is seeded from Cfg once per composition and later read only from local state, so
    // a Cfg change made elsewhere does not show here until this step leaves composition and comes
    // back.
    var name by remember { mutableStateOf(Cfg.riderName) }
    var bike by remember { mutableStateOf(Cfg.riderBike) }
    var color by remember { mutableStateOf(Cfg.riderColor) }
    // A name of only spaces gives "?" as the initial, while the text below still shows the
    // untrimmed name.
    val nameNow = name.trim()
    // Avatar letter: first character of the trimmed name, or "?" when empty
    val initial = if (nameNow.length == 0) "?" else nameNow.take(1).uppercase(Locale.ROOT)
    androidx.compose.foundation.layout.Row(
        modifier = card(Modifier, 16),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        androidx.compose.foundation.layout.Box(
            modifier = Modifier.size(60.dp).background(hexColor(color), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            BodyText(initial, 26f, FontWeight.ExtraBold, Color.Black.copy(alpha = 0.75f))
        }
        androidx.compose.foundation.layout.Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start
        ) {
            val nameText = name
            val bikeText = bike
            BodyText(
                if (nameText.length == 0) "Your name" else nameText,
                22f,
                FontWeight.ExtraBold,
                if (nameText.length == 0) Pal.dim else Color.White,
                maxLines = 1
            )
            BodyText(
                if (bikeText.length == 0) "Your bike" else bikeText,
                14f,
                FontWeight.SemiBold,
                Pal.dim,
                maxLines = 1
            )
        }
    }
    SCard(title = "Your name") {
        androidx.compose.foundation.layout.Box(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
            contentAlignment = Alignment.TopStart
        ) {
            val label2 = "First name or nickname"
            val value2 = name
            // Every keystroke stores the raw, untrimmed text in Cfg and calls settingsChanged, and
            // the local copy is updated too because only that copy redraws this screen.
            FieldBox(
                label = label2,
                value = value2,
                capitalization = KeyboardCapitalization.Words,
                onValueChange = { value ->
                    name = value
                    Cfg.riderName = value
                    AppCore.settingsChanged()
                    Unit
                }
            )
        }
    }
    SCard(title = "Your bike", subtitle = "Optional. Your riding group sees it.") {
        androidx.compose.foundation.layout.Box(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
            contentAlignment = Alignment.TopStart
        ) {
            val label = "e.g. KTM 250 SX-F"
            val value = bike
            // An empty bike is stored as is, and the header then shows the "Your bike"
            // placeholder.
            FieldBox(
                label = label,
                value = value,
                capitalization = KeyboardCapitalization.Words,
                onValueChange = { value2 ->
                    bike = value2
                    Cfg.riderBike = value2
                    AppCore.settingsChanged()
                    Unit
                }
            )
        }
    }
    SCard(title = "Your colour", subtitle = "Your dot on other riders' maps.") {
        // The scroll comes before the padding, so the padding scrolls with the swatches, and
        // choices wider than the card stay reachable.
        val modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 13.dp)
        androidx.compose.foundation.layout.Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            val colorChoices = getRiderColorChoices()
            var idx = 0
            val n = colorChoices.size
            // Only the swatch whose hex matches the stored colour, ignoring case, gets the 3dp
            // white ring. If the stored colour is not among the choices, no swatch is ringed.
            while (idx < n) {
                val hex = colorChoices[idx]
                val colorNow = color
                idx++
                val isSelected = hex.equals(colorNow, ignoreCase = true)
                val swatch = Modifier.size(34.dp).clip(CircleShape).background(hexColor(hex), CircleShape)
                androidx.compose.foundation.layout.Box(
                    modifier = swatch.border(
                        width = (if (isSelected) 3f else 0f).dp,
                        color = Color.White,
                        shape = CircleShape
                    ).clickable {
                        // The local state is set along with Cfg so the ring moves at once.
                        color = hex
                        Cfg.riderColor = hex
                        AppCore.settingsChanged()
                    }
                )
            }
        }
    }
}
