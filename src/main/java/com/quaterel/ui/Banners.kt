/*
 * Builds the stack of notice strips shown above the riding screen, plus a rider ping card and an
 * achievement toast. collect reads shared state from AppCore's tracker, group and net objects and
 * from singletons such as HazardStore, FuelWatch and WeatherAlerts. It turns each pending notice
 * into a BannerData in a fixed order, and Banners draws them top to bottom with ReminderBanner.
 * Every button tap runs its action and then calls Bus.changed(). Most actions clear the field that
 * produced the banner, so it is gone from the next list that collect builds. Banners and
 * AchievementToast read AppCore.rev so that changes there make them recompose.
 */
package com.quaterel.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.app.AppCore
import com.quaterel.core.BatteryWarning
import com.quaterel.core.Bus
import com.quaterel.core.Cfg
import com.quaterel.core.FuelWatch
import com.quaterel.core.HazardKind
import com.quaterel.core.HazardStore
import com.quaterel.core.MotoRace
import com.quaterel.core.RiderStats
import com.quaterel.core.ShortLapNotice
import com.quaterel.core.UpdateCheck
import com.quaterel.core.Units
import com.quaterel.core.fmtClock
import com.quaterel.core.fmtLap
import com.quaterel.core.WeatherAlert
import com.quaterel.core.WeatherAlerts
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.delay

/** Banner tint for a weather alert by severity, as on the weather alerts page. */
internal val WeatherAlert.color: Color get() = when (severity) { 2 -> Sys.red; 1 -> Sys.orange; else -> Sys.blue }

/** A reminder / ahead notice strip with a tappable button (acknowledge or handle). */
@Composable
fun ReminderBanner(
    icon: String,
    title: String,
    subtitle: String,
    tint: Color = Pal.accent,
    buttonText: String = "Done",
    secondText: String? = null,
    secondAction: (() -> Unit)? = null,
    action: () -> Unit,
) {
    // In gloves mode the buttons get 16 dp of vertical padding instead of 9 dp, which makes them
    // taller and easier to hit.
    val buttonPad = if (Cfg.glovesMode) 16.dp else 9.dp
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(tint, RoundedCornerShape(20.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        IconOrText(icon, 24.dp, Color.Black)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            CapText(title, 14f, FontWeight.ExtraBold, Color.Black, 1f)
            BodyText(subtitle, 13f, FontWeight.Normal, Color.Black)
        }
        // The secondary button appears only when both the label and the action are non-null; if
        // either is missing, no second button is drawn. Unlike the main button, it has no
        // background.
        secondText?.let { label ->
            secondAction?.let { act ->
                BodyText(label, 15f, FontWeight.ExtraBold, Color.Black,
                    Modifier.clip(CircleShape).clickable { act(); Bus.changed() }
                        .padding(horizontal = 12.dp, vertical = buttonPad))
            }
        }
        // The primary button is always drawn, on a translucent black pill, and it calls
        // Bus.changed() after its action.
        BodyText(buttonText, 15f, FontWeight.ExtraBold, Color.Black,
            Modifier.clip(CircleShape).background(Color.Black.copy(alpha = 0.25f), CircleShape)
                .clickable { action(); Bus.changed() }
                .padding(horizontal = 16.dp, vertical = buttonPad))
    }
}

/** Explains why a lap was flagged as short, in the user's units. */
private fun shortLapText(n: ShortLapNotice): String {
    // A shortfall of 10 or more reports the length difference. Anything smaller reports how much
    // of the usual line was skipped. For example, shortByM 25 gives "About <25 in user units>
    // shorter…", while shortByM 4 falls through to the skippedM wording.
    val why = if (n.shortByM >= 10.0)
        "About ${Units.dist(n.shortByM)} shorter than your other laps"
    else "It missed part of your usual line by about ${Units.dist(n.skippedM)}"
    // Adds "so it's not counted" only when the lap was dropped automatically; otherwise the
    // sentence just ends.
    return "$why${if (n.autoDropped) ", so it's not counted." else "."}"
}

/** Build the banner stack in display order. */
private fun collect(onAddFuel: () -> Unit): List<BannerData> {
    // Short aliases; they are reused through the whole builder and inside the button lambdas.
    val t = AppCore.tracker
    val g = AppCore.group
    val n = AppCore.net
    val out = mutableListOf<BannerData>()

    // Items are appended in the order they should appear on screen, so moving a block changes
    // where its banner sits in the stack.
    HazardStore.ahead?.let { w ->
        val info = HazardKind.info(w.pin.kind)
        out += BannerData("hazard", info.icon, "${info.name.uppercase()} AHEAD",
            "About ${Units.dist(w.distance)} away" +
                if (w.pin.note.isEmpty()) "." else ": ${w.pin.note}",
            Sys.orange, buttonText = "OK", action = { HazardStore.ahead = null })
    }

    // w.empty picks both the label and the colour. max(…, 1) keeps the estimate at one minute or
    // more, so 0 shows "About 1 min". FILLED UP runs onAddFuel, which opens the fuel dialog in
    // Banners; only OK clears the warning.
    FuelWatch.warning?.let { w ->
        val label = if (w.empty) "FUEL NEARLY EMPTY" else "FUEL LOW"
        out += BannerData("fuel", "fuelpump.fill", label,
            "About ${max(w.minutes, 1)} min of riding left.",
            if (w.empty) Pal.bad else Sys.yellow,
            buttonText = "OK", secondText = "FILLED UP",
            secondAction = { onAddFuel() },
            action = { FuelWatch.warning = null })
    }

    // One lap reads "1 lap" and other counts take "laps". The best lap text is added only when
    // r.best is non-null. The short-lap block that follows shows the lap index plus one, and its
    // second button either keeps or drops that lap, depending on autoDropped.
    MotoRace.result?.let { r ->
        out += BannerData("moto", "flag.checkered", "CHEQUERED FLAG",
            "${r.laps} lap${if (r.laps == 1) "" else "s"} in ${fmtClock(r.total)}" +
                (r.best?.let { ", best ${fmtLap(it)}" } ?: "") + ".",
            Pal.good, buttonText = "OK", action = { MotoRace.result = null })
    }

    (t.lap.shortLapNotice ?: t.shortLapNotice)?.let { n ->
        out += BannerData("short", "scissors",
            "LAP ${n.lap + 1} LOOKS SHORT", shortLapText(n), Sys.orange,
            buttonText = "OK", secondText = if (n.autoDropped) "COUNT IT" else "DON'T COUNT",
            secondAction = {
                if (n.autoDropped) t.keepFlaggedLap(n.lap) else t.dropFlaggedLap(n.lap)
            }, action = {
                t.shortLapNotice = null
                t.lap.shortLapNotice = null
            })
    }

    // The icon and the wording are chosen separately. The empty icon depends only on pct <= 10,
    // while the title and colour depend on the critical flag, so 8% without critical shows the
    // empty icon with "BATTERY LOW".
    BatteryWarning.shown?.let { pct ->
        out += BannerData("battery",
            if (pct <= 10) "battery.0percent" else "battery.25percent",
            if (BatteryWarning.critical) "BATTERY VERY LOW" else "BATTERY LOW",
            "Phone at $pct%. Crash alerts and the group stop if it dies.",
            if (BatteryWarning.critical) Pal.bad else Sys.orange,
            buttonText = "OK", action = { BatteryWarning.dismiss() })
    }

    // An empty rider name falls back to "A RIDER"; the same fallback is used in the group blocks
    // below.
    g.lowBatteryNotice?.let { n ->
        val who = if (n.name.isEmpty()) "A RIDER" else n.name.uppercase()
        out += BannerData("rbattery", "battery.25percent", "$who'S BATTERY IS LOW",
            "Their phone is at ${n.pct}%. They may drop out of the group.",
            Sys.orange, buttonText = "OK",
            action = { g.lowBatteryNotice = null })
    }

    g.lostSignalNotice?.let { n ->
        val who = if (n.name.isEmpty()) "A RIDER" else n.name.uppercase()
        out += BannerData("rsignal", "wifi.slash", "$who HAS LOST SIGNAL",
            "They were moving when they dropped off. See Settings > Rider group > " +
                "Riders for where they were last seen.",
            Sys.purple, buttonText = "OK",
            action = { g.lostSignalNotice = null })
    }

    // Seconds are rounded to the nearest minute, with a floor of 1. For example, 150 s gives 2.5,
    // which rounds to 3, and 20 s rounds to 0, which becomes 1.
    g.stoppedRider?.let { s ->
        val mins = max(1, Math.round(s.seconds / 60.0).toInt())
        // The distance is optional; when it is null, the subtitle has no location part.
        val where = s.distance?.let { ", about ${Units.dist(it)} away" } ?: ""
        val who = if (s.name.isEmpty()) "A RIDER" else s.name.uppercase()
        out += BannerData("stopped", "pause.circle.fill", "$who HAS STOPPED",
            "Standing still for $mins min$where.", Sys.yellow,
            buttonText = "OK", secondText = "PING",
            secondAction = { g.sendPing(s.id, s.name) },
            action = { g.stoppedRider = null })
    }

    // Both buttons hand the request to the net object, which decides what happens to
    // requestBanner.
    n.requestBanner?.let { req ->
        out += BannerData("freq", "person.badge.plus",
            "${req.name.uppercase()} WANTS TO BE FRIENDS",
            "Accept to see each other online, send lap challenges and invites.",
            Sys.cyan, buttonText = "ACCEPT", secondText = "NO",
            secondAction = { n.decline(req) }, action = { n.accept(req) })
    }
    n.messageNotice?.let { m ->
        out += BannerData("fmsg", "text.bubble.fill", "${m.from.uppercase()} SAYS",
            m.text, Sys.blue, buttonText = "OK",
            action = { n.messageNotice = null })
    }
    // NO only clears the notice on this device; net is not called.
    n.inviteNotice?.let { inv ->
        out += BannerData("finvite", "person.3.fill",
            "${inv.name.uppercase()} INVITES YOU TO RIDE",
            "Join their rider group to see each other on the track.",
            Pal.good, buttonText = "JOIN", secondText = "NO",
            secondAction = { n.inviteNotice = null },
            action = { n.join(inv) })
    }
    g.friendOnline?.let { f ->
        out += BannerData("fonline", "person.fill.checkmark",
            "${f.name.uppercase()} IS HERE", "One of your friends just joined the group.",
            Pal.good, buttonText = "OK", action = { g.friendOnline = null })
    }

    // NO records the ignore before hiding the suggestion. ADD passes the rider's card from
    // g.cards, which is null if there is no card for that id, then clears the suggestion and
    // reports the added friend to the group.
    g.friendSuggestion?.let { s ->
        out += BannerData("fsuggest", "person.badge.plus",
            "ADD ${s.name.uppercase()} AS A FRIEND?",
            "You'll see when they join, and can send them a lap challenge.",
            Sys.cyan, buttonText = "ADD", secondText = "NO",
            secondAction = { AppCore.friends.ignore(s.id); g.friendSuggestion = null },
            action = {
                AppCore.friends.addFromGroup(
                    s.id, s.name, s.color, s.bike,
                    g.cards[s.id]
                )
                g.friendSuggestion = null
                g.groupFriendAdded(s.id)
            })
    }

    // Accepting stores the challenge time as the target lap and calls settingsChanged() before
    // acceptChallenge. NO only clears the challenge.
    g.incomingChallenge?.let { c ->
        out += BannerData("chal", "flag.checkered.2.crossed",
            "${if (c.name.isEmpty()) "A RIDER" else c.name.uppercase()} CHALLENGES YOU",
            "Beat ${fmtLap(c.seconds)}" +
                if (c.track.isEmpty()) "." else " on ${c.track}.",
            Sys.purple, buttonText = "ACCEPT", secondText = "NO",
            secondAction = { g.incomingChallenge = null },
            action = {
                Cfg.targetLapSeconds = c.seconds
                AppCore.settingsChanged()
                g.acceptChallenge(c)
            })
    }
    // A banner is added only when the result has an achieved time. A result without one shows
    // nothing and stays set, because nothing here clears it.
    g.challengeResult?.let { r ->
        val beat = r.achieved
        if (beat != null) {
            val who = if (r.name.isEmpty()) "A RIDER" else r.name.uppercase()
            out += BannerData("chalres", "trophy.fill",
                "$who BEAT YOUR CHALLENGE",
                "They did ${fmtLap(beat)} against your ${fmtLap(r.seconds)}.",
                Pal.good, buttonText = "OK",
                action = { g.challengeResult = null })
        }
    }

    // OK snoozes the convoy notice rather than setting it to null.
    g.convoyNotice?.let { c ->
        out += BannerData("convoy", "person.3.sequence.fill", c.title.uppercase(),
            c.subtitle, Sys.orange, buttonText = "OK",
            action = { g.snoozeConvoy() })
    }

    // regroupBanner controls whether the banner is visible. Its OK sets only that flag to false,
    // so the regroup point itself remains.
    if (g.regroupBanner) {
        g.regroup?.let { r ->
            val title = if (r.mine) "REGROUP POINT SET"
            else "REGROUP: ${r.name.uppercase()} HAS STOPPED"
            out += BannerData("regroup", "mappin.and.ellipse", title,
                g.regroupText(), Sys.cyan, buttonText = "OK",
                action = { g.regroupBanner = false })
        }
    }

    WeatherAlerts.banner?.let { b ->
        out += BannerData("wx", b.icon, b.title.uppercase(), b.short, b.color,
            buttonText = "OK", action = { WeatherAlerts.banner = null })
    }

    HazardStore.shared?.let { h ->
        out += BannerData("pin", "mappin.and.ellipse",
            "NEW PIN FROM ${h.name.uppercase()}",
            "${HazardKind.info(h.kind).name}. It's on your map.",
            Sys.cyan, buttonText = "OK", action = { HazardStore.shared = null })
    }

    // rideTime is divided by 60 and truncated, so 2750 gives 45 min. With no buttonText, the
    // button reads "Done".
    if (t.fuelDue) out += BannerData("fueldue", "fuelpump.fill", "FUEL & BIKE CHECK",
        "${(t.rideTime / 60).toInt()} min of riding", Pal.accent,
        action = { t.acknowledgeFuel() })
    if (t.breakDue) out += BannerData("break", "drop.fill", "BREAK & WATER",
        "${(t.rideTime / 60).toInt()} min of riding. Drink up and rest your arms.",
        Sys.cyan, action = { t.acknowledgeBreak() })

    // The thermal reminder is dismissed through the tracker, not by clearing a local field.
    if (t.thermalDue) out += BannerData("hot", "thermometer.high",
        "PHONE IS GETTING HOT",
        "Shade it or let it cool, or it may dim, slow down or shut off.",
        Pal.bad, action = { t.dismissThermal() })

    // The fallback here is in mixed case because the name sits inside the subtitle sentence.
    g.slowAhead?.let { w ->
        out += BannerData("slow", "exclamationmark.triangle.fill",
            "SLOW RIDER AHEAD",
            "${w.name.ifEmpty { "A rider" }} about ${Units.dist(w.distance)} ahead, " +
                "doing ${Units.speed(w.kmh)}.",
            Sys.yellow, buttonText = "OK", action = { g.slowAhead = null })
    }

    // A clear flag is tinted green; any other flag is yellow.
    g.incomingFlag?.let { f ->
        out += BannerData("flag", "flag.fill", f.title, f.subtitle,
            if (f.isClear) Pal.good else Sys.yellow,
            buttonText = "OK", action = { g.incomingFlag = null })
    }

    // Manual check-ins ask for a hand. Automatic ones state the stopped time, truncated to whole
    // seconds.
    g.incomingCheckIn?.let { ci ->
        val from = ci.name.ifEmpty { "A rider" }
        val where = ci.distance?.let { ", about ${Units.dist(it)} away" } ?: ""
        out += BannerData("checkin", "cross.case.fill",
            if (ci.manual) "RIDER NEEDS A HAND" else "RIDER STOPPED ON TRACK",
            if (ci.manual) "$from$where. Check on them."
            else "$from has been stopped for ${ci.seconds.toInt()} s$where. Check on them.",
            Pal.bad, buttonText = "OK", action = { g.incomingCheckIn = null })
    }

    // The update banner is held back during a session, and also while speedKmh is 5 or more.
    UpdateCheck.available?.let { u ->
        if (!t.sessionRunning && t.lap.speedKmh < 5) {
            // The arguments are positional: "GET IT" is the main button and "LATER" is the second.
            // The second action is later(), and the main action opens the page.
            out += BannerData("update", "arrow.down.app.fill",
                "${u.version.uppercase()} IS OUT", "New QuateRel. You're on beta 9.8.",
                Pal.accent, "GET IT", "LATER",
                { UpdateCheck.later() }, {
                    // The page is opened first, and then later() is called so the banner goes away
                    // after the tap.
                    openWebPage(u.url)
                    UpdateCheck.later()
                })
        }
    }

    // The arguments are positional: NO clears the incoming lap and USE IT accepts it. The
    // start-line block below works the same way.
    g.incomingLap?.let { c ->
        out += BannerData("lap",
            "point.topleft.down.to.point.bottomright.curvepath",
            "TEST LAP FROM ${if (c.name.isEmpty()) "A RIDER" else c.name.uppercase()}",
            "${c.points.size} points. Use it as your test lap?",
            Sys.cyan, "USE IT", "NO",
            { g.incomingLap = null }, { g.acceptLap() })
    }
    g.incomingLine?.let { c ->
        out += BannerData("line", "flag.checkered",
            "START LINE FROM ${if (c.name.isEmpty()) "A RIDER" else c.name.uppercase()}",
            "Replace your start line with theirs?", Sys.cyan, "USE IT", "NO",
            { g.incomingLine = null }, { g.acceptLine() })
    }
    // The list is rebuilt on every call and is never cached.
    return out
}

/**
 * Opens the URL from the application context, which is why FLAG_ACTIVITY_NEW_TASK is needed. Any
 * failure to start an activity, such as when no app can handle the URL, is swallowed, so the tap
 * does nothing.
 */
private fun openWebPage(url: String) {
    val i = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try { AppCore.app.startActivity(i) } catch (_: Exception) {}
}

/** The banner stack: reminder strips and prompt cards, in display order. */
@Composable
fun Banners(tick: Int, modifier: Modifier) {
    // Read here: Compose skips a call whose only changed parameter is unused.
    AppCore.rev
    // remember keeps the dialog flag across recompositions. The "FILLED UP" callback passed to
    // collect sets it.
    var showFuelLog by remember { mutableStateOf(false) }
    // collect runs on every recomposition, so the list always reflects the current shared state.
    val banners = collect(onAddFuel = { showFuelLog = true })

    Column(
        modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Each entry becomes one strip, and the list order is kept.
        banners.forEach { b ->
            ReminderBanner(b.icon, b.title, b.subtitle, b.color, b.buttonText,
                b.secondText, b.secondAction, b.action)
        }

        // A rider's ping is a card inside the stack.
        PingBanner()
        // The toast comes after the ping card at the bottom of the column.
        AchievementToast()
    }

    // The dialog is drawn outside the column. Its dismiss callback resets the flag, so a later
    // FILLED UP can open it again.
    if (showFuelLog) {
        AddFuelDialog({ showFuelLog = false })
    }
}

/** A rider's ping, as a card in the stack. */
@Composable
private fun PingBanner() {
    val g = AppCore.group
    // With no ping, nothing is drawn; clearing incomingPing removes the card.
    val ping = g.incomingPing ?: return
    val who = if (ping.name.isEmpty()) "A RIDER" else ping.name.uppercase()
    val where = ping.distance?.let { "About ${Units.dist(it)} away" } ?: "Look for them"
    ReminderBanner("bell.badge.fill", "$who PINGED YOU", where, Look.accent2,
        action = { g.incomingPing = null })
}

/** Header line of the achievement toast, picked by the id's prefix. */
private fun toastHeader(id: String) = when {
    // Prefixes are checked in order, and any id that matches none of them gets the generic header.
    id.startsWith("level") -> "LEVEL UP"
    id.startsWith("goalwin") -> "WEEKLY GOAL DONE"
    id.startsWith("chalwin") -> "CHALLENGE BEATEN"
    else -> "ACHIEVEMENT UNLOCKED"
}

/** The unlock popup; it clears itself after 4 seconds or when tapped. */
@Composable
private fun AchievementToast() {
    AppCore.rev // read here: with no parameters this is skipped, and the toast lives outside Compose
    val toast = RiderStats.toast ?: return
    // The effect is keyed by the toast id. A new id cancels the running timer and starts a fresh
    // one, while recompositions with the same id leave the current timer running.
    LaunchedEffect(toast.id) {
        delay(4000)
        // Only clear the toast this effect owns, a newer one gets its own 4s.
        if (RiderStats.toast?.id == toast.id) {
            // toastShown() followed by Bus.changed() is the same pair used by the tap handler
            // below.
            RiderStats.toastShown()
            Bus.changed()
        }
    }

    // One shape is shared by the background, the border and the clip, so the tap ripple follows
    // the rounded outline.
    val shape = RoundedCornerShape(20.dp)
    // Tapping clears the toast at once without waiting for the timer. If the timer then fires, its
    // id check finds no toast and does nothing.
    Row(
        Modifier.fillMaxWidth().padding(top = 52.dp)
            .background(Color(0xF0202024), shape)
            .border(1.dp, Pal.accent.copy(alpha = 0.5f), shape)
            .clip(shape)
            .clickable { RiderStats.toastShown(); Bus.changed() }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // A 44 dp circle filled with an accent gradient that fades to 78% alpha.
        Box(
            Modifier.size(44.dp)
                .background(
                    Brush.verticalGradient(listOf(Pal.accent, Pal.accent.copy(alpha = 0.78f))),
                    CircleShape
                ),
            contentAlignment = Alignment.Center
        ) { IconOrText(toast.icon, 22.dp, Color.Black) }

        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            CapText(toastHeader(toast.id), 11f, FontWeight.ExtraBold, Pal.accent, 1.2f)
            BodyText(toast.title, 17f, FontWeight.Bold)
            // Level and challenge toasts show their detail line only when it is non-empty, and
            // otherwise show no third line. All other toasts show the XP gained, such as "+50 XP".
            when {
                toast.id.startsWith("level") || toast.id.startsWith("chalwin") ->
                    if (toast.detail.isNotEmpty())
                        BodyText(toast.detail, 12f, FontWeight.SemiBold, Pal.dim)
                else -> BodyText("+${toast.xp} XP", 12f, FontWeight.SemiBold, Pal.dim)
            }
        }
        Spacer(Modifier.size(0.dp))
    }
}
