/*
 * Builds the appearance settings screen, which edits a local draft of Look.Choice, shows it in a
 * live preview and saves it to the app only on request. AppearanceScreen keeps the draft in one
 * remembered MutableState. It passes the draft to LookPreview and to each section card, and those
 * sections write changes back into it. The quick-look tiles are highlighted by matching the draft
 * field by field, and picking one copies that look's style fields onto the draft. Look.apply is
 * called only by the Apply button and the reset button. The reset button replaces the draft and
 * applies it at once.
 */
package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaterel.app.AppCore
import com.quaterel.core.Fx

/**
 * Quick-look ids with no entry here get an empty glyph when the tiles are built in
 * AppearanceScreen.
 */
internal val quickIcons = mapOf(
    "race" to "flag.checkered",
    "classic" to "gauge.with.needle",
    "stealth" to "moon.fill",
    "arcade" to "gamecontroller.fill",
)

/**
 * All six style fields must be equal. A null background on the quick look acts as a wildcard, so
 * such a look matches whatever background the draft has. The accent is never compared, so changing
 * colour keeps the same tile highlighted.
 */
internal fun quickLookMatches(q: Look.QuickLook, c: Look.Choice): Boolean =
    c.cards == q.cards && c.font == q.font && c.gauge == q.gauge &&
        c.pattern == q.pattern && c.glow == q.glow && c.corners == q.corners &&
        (q.background == null || c.background == q.background)

/**
 * Background changes only when the quick look sets one, and the accent is left as it was. The
 * result always satisfies quickLookMatches(q, result), so the tile just picked becomes the
 * highlighted one.
 */
internal fun quickLookApply(q: Look.QuickLook, c: Look.Choice): Look.Choice =
    c.copy(
        background = q.background ?: c.background,
        cards = q.cards,
        font = q.font,
        gauge = q.gauge,
        glow = q.glow,
        pattern = q.pattern,
        corners = q.corners,
    )

// A row of weighted tiles, each showing an icon (or plain text) over a label.
// Tapping a tile hands its key to onPick; the selected tile is filled.
@Composable
private fun TileChoice(
    list: List<Triple<String, String, String>>,
    selected: String,
    selectedFill: Color,
    onPick: (String) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each Triple is read as key, label and glyph. Only the key is passed to onPick.
        list.forEach { (key, label, glyph) ->
            val on = key == selected
            // weight(1f) splits the row width evenly between the tiles. The clip and the
            // background use the same shape, so the tap ripple stays inside the rounded corners.
            Column(
                Modifier.weight(1f).height(66.dp)
                    .clip(Look.shape(14f))
                    .background(if (on) selectedFill else Color.White.copy(alpha = 0.07f), Look.shape(14f))
                    .clickable { onPick(key) }.padding(4.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A glyph is drawn as an icon when IconBank knows it by name or as an emoji. Any
                // other glyph is shown as bold text.
                if (IconBank.has(glyph) || IconBank.forEmoji(glyph) != null) {
                    IconOrText(glyph, 22.dp, if (on) Color.Black else Color.White)
                } else {
                    Text(glyph, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                        color = if (on) Color.Black else Color.White)
                }
                // maxLines = 1 keeps long labels on a single line inside the fixed 66dp tile
                // height.
                Text(label, fontSize = 11.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                    maxLines = 1, color = if (on) Color.Black else Color.White)
            }
        }
    }
}

// Accent swatches; a tap hands back the choice with only the accent changed.
@Composable
fun AccentContent(c: Look.Choice, onChange: (Look.Choice) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for (a in Look.accents) {
            // Swatches are compared by id. The selected one gets a 3dp solid white border, and the
            // others get a 1dp faint one.
            val on = c.accent == a.id
            Box(Modifier.weight(1f).height(30.dp).clip(Look.shape(10f)).background(a.main, Look.shape(10f))
                .border(if (on) 3.dp else 1.dp, if (on) Color.White else Color.White.copy(alpha = 0.2f), Look.shape(10f))
                .clickable { onChange(c.copy(accent = a.id)) })
        }
    }
}

// A sample dash card (gauge, best lap and start button) drawn with the given look.
@Composable
fun LookPreview(choice: Look.Choice) {
    val accent = Look.accentColor(choice)
    // The corner radius comes from a base of 22 adjusted by the choice. The same shape clips the
    // outer box and frames the best-lap card.
    val r = Look.radius(22f, choice)
    val shape = RoundedCornerShape(r.dp)
    val numFam = Look.numFamily(choice, true)
    val textFam = Look.textFamily(choice)
    val monoFam = Look.numFamily(choice, true)
    Box(Modifier.fillMaxWidth().height(236.dp)
        .clip(shape)
        .border(1.dp, Color.White.copy(alpha = 0.12f), shape)) {
        // The backdrop is drawn first, so the column below paints over it.
        AppBackdrop(choice = choice)
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(128.dp), contentAlignment = Alignment.Center) {
                    // 0.62 of maxKmh 100 is 62, which matches the "62" drawn in the centre.
                    GaugeArt(0.62f, Modifier.size(128.dp), choice, maxKmh = 100.0, topFraction = 0.78f)
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("62", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.ExtraBold, fontFamily = numFam)
                        Text("KM/H", color = Color.White.copy(alpha = 0.58f), fontSize = 9.sp,
                            fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp, fontFamily = textFam)
                    }
                }
                // The border follows the card style. "outline" gets 1.5dp of flat accent at 0.4
                // alpha. "panel" gets 1dp fading from accent to nearly clear white. Any other
                // style gets a 1dp faint white line. A two-stop gradient with equal colours draws
                // a solid border.
                Column(Modifier.weight(1f)
                    .background(Look.cardFill(choice), shape)
                    .border(
                        if (choice.cards == "outline") 1.5.dp else 1.dp,
                        when (choice.cards) {
                            "outline" -> Brush.linearGradient(listOf(accent.copy(alpha = 0.4f), accent.copy(alpha = 0.4f)))
                            "panel" -> Brush.linearGradient(listOf(accent.copy(alpha = 0.45f), Color.White.copy(alpha = 0.05f)))
                            else -> Brush.linearGradient(listOf(Color.White.copy(alpha = 0.08f), Color.White.copy(alpha = 0.08f)))
                        },
                        shape,
                    )
                    .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("BEST LAP", color = Color.White.copy(alpha = 0.58f), fontSize = 10.sp,
                        fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp, fontFamily = textFam)
                    Text("1:02.41", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold, fontFamily = monoFam)
                    Text("-0.38", color = Pal.good, fontSize = 15.sp,
                        fontWeight = FontWeight.ExtraBold, fontFamily = monoFam)
                }
            }
            // The button's radius uses a smaller base of 14, so its corners follow the same choice
            // at a smaller scale.
            Box(Modifier.fillMaxWidth().height(42.dp)
                .background(
                    Brush.verticalGradient(listOf(accent, accent.copy(alpha = 0.82f))),
                    RoundedCornerShape(Look.radius(14f, choice).dp),
                ),
                contentAlignment = Alignment.Center) {
                Text("SET START LINE", color = Color.Black, fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold, letterSpacing = 0.8.sp, fontFamily = textFam)
            }
        }
    }
}

@Composable
fun AppearanceScreen() {
    // The result of this read is discarded. If AppCore.rev is backed by Compose state, the read
    // makes this screen recompose when it changes.
    AppCore.rev
    // Editing these changes the draft; only Apply look saves it to the app.
    val state = remember { mutableStateOf(Look.choice) }
    // Assigning draft writes into the same state object that the section cards receive, so both
    // stay in step.
    var draft by state
    val accent = Look.accentColor(draft)
    // Compared by equality with the saved choice. This value drives the Apply button's dimming and
    // whether it can be tapped. The draft is seeded from Look.choice only on first composition.
    val same = draft == Look.choice

    SettingsPage("Appearance") {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            LookPreview(draft)
            Text("This is a preview. Nothing changes until you tap Apply.",
                color = Pal.dim, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 6.dp))
        }
        SCard("Quick looks",
            "Each one sets the cards, font, gauge, corners and background lines in one go. " +
            "Stealth also goes pure black, which saves battery. Your colour stays. " +
            "Tap Apply look at the bottom to use it.") {
            // The highlighted key is the first quick look that matches the draft, or an empty
            // string when none matches, so no tile is filled.
            TileChoice(Look.quickLooks.map { Triple(it.id, it.name, quickIcons[it.id] ?: "") },
                Look.quickLooks.firstOrNull { quickLookMatches(it, draft) }?.id ?: "", accent) { key ->
                val q = Look.quickLooks.firstOrNull { it.id == key } ?: return@TileChoice
                draft = quickLookApply(q, draft)
            }
        }
        SCard("Accent colour") {
            AccentContent(draft) { draft = it }
        }
        SCard("Background", "Pure black saves battery on OLED phones.") {
            // The sections receive the MutableState itself, so their edits change the draft
            // directly. Each section returns a block that is run with this card's receiver. The
            // accent is passed as its ARGB int widened to Long.
            AppearanceBackgroundsSection(state, accent.toArgb().toLong())(this)
        }
        SCard("Speed gauge", "Dash writes the speeds round the edge and marks your top speed. The gauge max is in Display & units.") {
            AppearanceGaugeSection(state)(this)
        }
        SCard("Font", "Race uses narrow numbers and wide labels, like a race dash.") {
            AppearanceFontSection(state)(this)
        }
        SCard("Cards") {
            AppearanceCardsSection(state)(this)
        }
        SCard("Details") {
            AppearanceDetailSection(state)(this)
        }

        // Apply commits the draft to the app; until then nothing else has changed.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // While the draft equals the saved look, the button is drawn at 0.4 alpha and its
            // click is disabled.
            Box(Modifier.fillMaxWidth().heightIn(min = 52.dp).alpha(if (same) 0.4f else 1f)
                .clip(Look.shape(16f)).background(Brush.verticalGradient(listOf(accent, accent.copy(alpha = 0.82f))), Look.shape(16f))
                .clickable(enabled = !same) { Look.apply(draft); Fx.haptic("success") },
                contentAlignment = Alignment.Center) {
                BodyText("Apply look", 17f, FontWeight.ExtraBold, Color.Black)
            }
            Box(Modifier.fillMaxWidth().heightIn(min = 40.dp)
                .clickable {
                    // The reset keeps only the draft's accent and background. Every other field
                    // falls back to the Choice defaults, and the result is applied immediately
                    // without needing Apply.
                    val reset = Look.Choice(accent = draft.accent, background = draft.background)
                    draft = reset
                    Look.apply(reset)
                },
                contentAlignment = Alignment.Center) {
                // Muted text marks this as a secondary action under the Apply button.
                BodyText("Back to the standard QuateRel look", 14f, FontWeight.SemiBold, Pal.dim)
            }
        }
    }
}
