/*
 * Builds three riding views: a two-stroke premix calculator, a ride-week streak card and a weekly
 * airtime leaderboard. The calculator stores fuel in litres and shows it in the user's unit,
 * converting with Units in both directions. Every fuel or ratio change goes through one local
 * setter that updates the Compose state and writes the value back to MixPrefs. The streak card
 * renders whatever RideStreak derives from the given sessions. The leaderboard merges the rider's
 * own best jump, friends' shared cards and riding-group cards into one list sorted by air time,
 * and shows a podium above it when there are at least two entries.
 */
package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.quaterel.app.AppCore
import com.quaterel.core.AirWeek
import com.quaterel.core.Cfg
import com.quaterel.core.Fx
import com.quaterel.core.RideStreak
import com.quaterel.core.Session
import com.quaterel.core.Units

import kotlin.math.round

/** The two-stroke mix calculator, the ride-week streak, and the airtime leaderboard for this week across friends and the riding group. */

internal fun fmtNum(v: Double): String =
    if (v == round(v)) v.toLong().toString() else "%.2f".format(v).trimEnd('0').trimEnd('.')

// Two-stroke mix calculator
@Composable
fun MixCalculatorScreen() {
    // The initial values are read from MixPrefs only on first composition. Later changes must go
    // through setRatio or setFuel so the state and MixPrefs stay in step.
    var ratio by remember { mutableStateOf(MixPrefs.ratio) }          // 32 = 32:1
    var fuelLitres by remember { mutableStateOf(MixPrefs.fuelLitres) }
    // Holds the raw text of the Other field; it changes the ratio only when Use is tapped with a
    // value in range.
    var customText by remember { mutableStateOf("") }
    // Any fuel unit other than "L" is treated as gallons, which changes the step, the upper limit,
    // the can sizes and adds the fluid-ounce line.
    val usesGallons = Units.fuelUnit != "L"
    val step = if (usesGallons) 0.25 else 0.5                         // fuelLitres kept canonical, shown in the unit
    val fuelShown = Units.fuel(fuelLitres)
    // Oil in ml is litres times 1000 divided by the ratio. For example, 5 L at 50:1 gives 5000 /
    // 50 = 100 ml. The ratio > 0 check stops a zero ratio from being used as a divisor.
    val oilMl = if (ratio > 0) fuelLitres * 1000 / ratio else 0.0
    val ratios = listOf(25.0, 32.0, 40.0, 50.0, 60.0)
    // These values are in the display unit, so setFuel takes them as they are, and the quick table
    // converts gallons to litres before using them.
    val cans = if (usesGallons) listOf(1.0, 2.0, 5.0) else listOf(1.0, 5.0, 10.0, 20.0)          // in the display unit

    // Takes a value in the display unit, clamps it to between one step and 15 gal or 60 L, then
    // stores it in litres. For example, in litres, tapping minus at 0.5 asks for 0.0 and is
    // clamped back to 0.5. The haptic fires even when clamping leaves the value unchanged.
    fun setFuel(v: Double) { fuelLitres = Units.litres(v.coerceIn(step, if (usesGallons) 15.0 else 60.0)); MixPrefs.fuelLitres = fuelLitres; Fx.haptic("light") }
    // Does no range check itself; the stepper buttons clamp to 10..100 and the Other field checks
    // the same range before calling.
    fun setRatio(v: Double) { ratio = v; MixPrefs.ratio = v }

    SettingsPage("Mix calculator") {
        StatusHeroCard("drop.fill", Sys.orange, "Premix calculator", "${fmtNum(fuelShown)} ${Units.fuelLabel()} at ${fmtNum(ratio)}:1")

        // the result
        Column(Modifier.card(20), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Caption("ADD THIS MUCH OIL")
            // Rounds to the nearest whole ml, so 0.5 L at 60:1 (8.33 ml) shows as 8 ml.
            NumText("${Math.round(oilMl)} ml", size = 64f, weight = FontWeight.ExtraBold, color = Pal.accent)
            // 29.5735 ml per US fluid ounce; 100 ml shows as 3.38 fl oz.
            if (usesGallons) NumText("${fmtNum(oilMl / 29.5735)} fl oz (US)", size = 20f, weight = FontWeight.SemiBold, color = Pal.dim)
            BodyText("to ${fmtNum(fuelShown)} ${Units.fuelLabel()} of fuel at ${fmtNum(ratio)}:1", size = 14f, weight = FontWeight.Medium, color = Pal.dim)
        }

        // Fuel amount
        SCard("Fuel", "Pour the oil in first, then the fuel, and shake well. Check your bike's manual for its ratio.") {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                // Steps from the displayed amount rather than from litres, so each tap moves
                // exactly 0.25 gal or 0.5 L in the unit the rider sees.
                RoundIcon("−") { setFuel(fuelShown - step) }
                NumText("${fmtNum(fuelShown)} ${Units.fuelLabel()}", size = 26f, weight = FontWeight.ExtraBold, modifier = Modifier.padding(horizontal = 26.dp))
                RoundIcon("+") { setFuel(fuelShown + step) }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Can chips are never drawn as selected, unlike the ratio chips.
                cans.forEach { c -> MixChip("${fmtNum(c)}", false, Modifier.weight(1f)) { setFuel(c) } }
            }
        }

        // Ratio
        SCard("Ratio", "Fuel to oil. 32:1 means 32 parts fuel to 1 part oil. A lower number is a richer mix.") {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                // Both buttons clamp to the same 10..100 range that the Other field accepts.
                RoundIcon("−") { setRatio(maxOf(10.0, ratio - 1)) }
                NumText("${fmtNum(ratio)}:1", size = 30f, weight = FontWeight.ExtraBold, modifier = Modifier.padding(horizontal = 26.dp))
                RoundIcon("+") { setRatio(minOf(100.0, ratio + 1)) }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip is highlighted only when the ratio equals its preset exactly; after
                // stepping to 33:1, no chip is highlighted.
                ratios.forEach { r -> MixChip("${fmtNum(r)}:1", r == ratio, Modifier.weight(1f)) { setRatio(r) } }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                BodyText("Other:", size = 13f, weight = FontWeight.Medium, color = Pal.dim)
                Spacer(Modifier.width(10.dp))
                TextField(value = customText, onValueChange = { customText = it }, singleLine = true, placeholder = { Text("e.g. 28") },
                    modifier = Modifier.width(90.dp).heightIn(min = 42.dp),
                    colors = TextFieldDefaults.colors(focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent, focusedContainerColor = Color.White.copy(alpha = 0.08f), unfocusedContainerColor = Color.White.copy(alpha = 0.08f)))
                Spacer(Modifier.width(10.dp))
                // A comma is turned into a dot so "28,5" parses as 28.5; text that is not a number
                // gives null.
                val v = customText.replace(",", ".").toDoubleOrNull()
                // A click handler is attached only when the value parses and lies in 10..100;
                // otherwise the button is dimmed and inert. The field text is kept after use.
                Box(Modifier.heightIn(min = 42.dp).clip(RoundedCornerShape(10.dp)).background(if (v != null && v in 10.0..100.0) Pal.accent else Pal.accent.copy(alpha = 0.3f)).let { m -> if (v != null && v in 10.0..100.0) m.clickable { setRatio(v) } else m }.padding(horizontal = 14.dp, vertical = 12.dp)) {
                    BodyText("Use", size = 13f, weight = FontWeight.Bold, color = Color.Black)
                }
            }
        }

        // Quick table
        SCard("Quick table at ${fmtNum(ratio)}:1") {
            (cans).forEach { c ->
                val oil = (if (usesGallons) Units.litres(c) else c) * 1000 / ratio
                // Each row applies the current ratio to one can size; for example, 20 L at 40:1
                // gives 20000 / 40 = 500 ml.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    BodyText("${fmtNum(c)} ${Units.fuelLabel()}", size = 12f, weight = FontWeight.Medium, color = Pal.dim)
                    BodyText("${Math.round(oil)} ml", size = 12f, weight = FontWeight.Medium, color = Pal.dim)
                }
            }
        }
    }
}

/** A round stepper button that shows its sign as text. */
@Composable internal fun RoundIcon(sign: String, onClick: () -> Unit) {
    // The whole 52 dp circle is the tap target, and the passed lambda runs on each tap.
    Box(Modifier.size(52.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.1f)).clickable { onClick() }, contentAlignment = Alignment.Center) {
        BodyText(sign, 24f, FontWeight.Bold, Pal.text, maxLines = 1)
    }
}
/**
 * A selectable pill; when sel is true it uses the accent fill with black text. The caller's
 * modifier comes first, so a Row weight it carries is kept before height, clip and click are
 * added.
 */
@Composable internal fun MixChip(s: String, sel: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Box(modifier.heightIn(min = 40.dp).clip(RoundedCornerShape(12.dp)).background(if (sel) Pal.accent else Color.White.copy(alpha = 0.08f)).clickable { onClick() }, contentAlignment = Alignment.Center) {
        BodyText(s, size = 14f, weight = FontWeight.Bold, color = if (sel) Color.Black else Color.White, maxLines = 1)
    }
}

// Ride-week streak
@Composable
fun StreakCard(sessions: List<Session>) {
    // Keyed on sessions, so RideStreak.from runs again only when an unequal list is passed in.
    val s = remember(sessions) { RideStreak.from(sessions) }
    val active = s.current > 0
    val tint = if (active) Sys.orange else Sys.gray
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).cardSurface().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(54.dp).background(tint.copy(alpha = 0.18f), CircleShape), contentAlignment = Alignment.Center) {
                Ico("flame.fill", 26.dp, tint)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Caption("RIDE STREAK")
                // Only exactly 1 takes the singular, so a zero streak reads "0 weeks".
                NumText(if (s.current == 1) "1 week" else "${s.current} weeks", size = 28f, weight = FontWeight.ExtraBold)
                // The branch order matters: a zero streak wins, then at-risk, so an at-risk streak
                // never shows the milestone countdown. For example, current 3 with nextMilestone 4
                // reads "1 more week to the 4-week badge."
                val msg = when {
                    s.current == 0 -> "Ride this week to start a streak."
                    s.atRisk -> "Ride this week to keep it going."
                    s.nextMilestone != null -> {
                        // The branch condition already confirmed nextMilestone is not null.
                        val left = s.nextMilestone!! - s.current
                        "$left more ${if (left == 1) "week" else "weeks"} to the ${s.nextMilestone}-week badge."
                    }
                    else -> "Every badge earned. Legend."
                }
                // The text turns orange only when the streak is at risk.
                BodyText(msg, size = 13f, weight = FontWeight.Medium, color = if (s.atRisk) Sys.orange else Pal.dim)
            }
            // Longest streak
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Caption("BEST")
                NumText("${s.longest}", size = 22f, weight = FontWeight.Bold)
            }
        }
        // Milestone badges
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Badges light up from longest, not current, so an earned badge stays lit after the
            // streak breaks.
            RideStreak.MILESTONES.forEach { m ->
                val got = s.longest >= m
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Ico(if (got) "flame.circle.fill" else "flame.circle", 22.dp, if (got) Sys.orange else Color.White.copy(alpha = 0.25f))
                    BodyText("${m}w", size = 10f, weight = FontWeight.Bold, color = if (got) Pal.text else Pal.dim)
                }
            }
        }
    }
}

// Airtime leaderboard
@Composable
fun AirtimeBoardScreen() {
    // rev is the only key for the rows below, so changes to friends, the group or AirWeek appear
    // only once rev changes.
    val rev = AppCore.rev
    val group = AppCore.group
    val rows = remember(rev) {
        val out = mutableListOf<AirEntry>()
        // Dividing by 100 turns the stored best into seconds; for example, 137 becomes 1.37.
        val mine = AirWeek.myBestCs / 100.0
        val myName = Cfg.riderName
        // The rider's own row is added only when their best is above zero; without a rider name it
        // reads "You".
        if (mine > 0) out.add(AirEntry("me", if (myName.isEmpty()) "You" else "$myName (you)", hexColor(Cfg.riderColor), mine, isMe = true))
        // friends
        val friendIds = mutableSetOf<String>()
        // Friends with no card or no airThisWeek are skipped. A listed friend's id and riderId are
        // both recorded so the group loop can leave that person out.
        for (f in AppCore.friends.friends) {
            val c = f.card ?: continue
            val s = c.airThisWeek ?: continue
            friendIds.add(f.id); f.riderId?.let { friendIds.add(it) }
            // A friend with no colour gets the default hex "22D3EE", the same default used for
            // group riders.
            out.add(AirEntry(f.id, f.shown, hexColor(f.color ?: "22D3EE"), s))
        }
        // same riding room, skipping anyone they already added as a friend
        for (r in group.riders) {
            // Matching on either recorded id keeps a friend who is also in the room from being
            // listed twice.
            if (r.id in friendIds) continue
            val c = group.cards[r.id] ?: continue
            val s = c.airThisWeek ?: continue
            out.add(AirEntry(r.id, r.name.ifEmpty { "Rider" }, hexColor(r.color ?: "22D3EE"), s))
        }
        // sortedByDescending is stable, so tied times keep insertion order: the rider first, then
        // friends, then group riders.
        out.sortedByDescending { it.air }
    }
    // Only exactly 1 takes the singular "day".
    val dl = AirWeek.daysLeft

    SettingsPage("Airtime") {
        StatusHeroCard("arrow.up.forward.circle.fill", Sys.pink, "Airtime leaderboard", "Biggest jump this week. Resets in $dl ${if (dl == 1) "day" else "days"}.")
        if (rows.isEmpty()) {
            // Empty state
            Column(Modifier.card(24), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Ico("figure.jumprope", 34.dp, Pal.dim)
                BodyText("No jumps yet this week", size = 17f, weight = FontWeight.Bold)
                BodyText("Your jumps count once jump detection is on. Friends show up here when they jump too.", size = 14f, weight = FontWeight.Medium, color = Pal.dim, align = TextAlign.Center)
            }
        } else {
            // take(3) hands the podium two or three entries; with one row, only the list is shown.
            if (rows.size >= 2) Podium(rows.take(3))
            SCard("This week") {
                // Ranks come from list position, so tied times still get distinct ranks.
                rows.forEachIndexed { i, e ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        BodyText("${i + 1}", size = 13f, weight = FontWeight.Medium, color = Pal.dim, modifier = Modifier.width(28.dp))
                        BodyText(e.name, size = 13f, weight = if (e.isMe) FontWeight.Bold else FontWeight.Medium, maxLines = 1, modifier = Modifier.weight(1f))
                        // Air time is shown with two decimals, for example "1.37s".
                        NumText("%.2fs".format(e.air), size = 13f, weight = FontWeight.Bold, modifier = Modifier.width(70.dp))
                    }
                }
            }
        }
        BodyText("Friends share their best air time with their stats card. Switch that off in Friends > Share my rider card.", size = 12f, weight = FontWeight.Medium, color = Pal.dim, modifier = Modifier.padding(horizontal = 6.dp))
    }
}

@Composable
private fun Podium(top: List<AirEntry>) {
    // Places second on the left, first in the centre and third on the right; with two entries, the
    // third slot is left out.
    val order = if (top.size == 3) listOf(1, 0, 2) else listOf(1, 0)   // second, first, third
    Row(Modifier.fillMaxWidth().cardSurface().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
        order.forEach { idx ->
            if (idx >= top.size) return@forEach
            val e = top[idx]
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Icons and colours follow rank: a yellow crown for first, gray for second and
                // brown for third.
                Ico(if (idx == 0) "crown.fill" else "medal.fill", 18.dp, if (idx == 0) Sys.yellow else if (idx == 1) Sys.gray else Sys.brown)
                BodyText(e.name, size = 13f, weight = FontWeight.Bold, maxLines = 1)
                NumText("%.2fs".format(e.air), size = 16f, weight = FontWeight.ExtraBold)
                // Bar heights of 90, 64 and 46 dp make first stand tallest; each bar uses the
                // entry's own colour.
                Box(Modifier.fillMaxWidth().height(if (idx == 0) 90.dp else if (idx == 1) 64.dp else 46.dp).clip(RoundedCornerShape(10.dp)).background(e.color.copy(alpha = 0.85f)), contentAlignment = Alignment.Center) {
                    NumText("${idx + 1}", size = 24f, weight = FontWeight.ExtraBold, color = Color.Black.copy(alpha = 0.6f))
                }
            }
        }
    }
}
