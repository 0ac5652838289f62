/*
 * Builds the progress, records, achievements, goals, rider-card and fun-stats screens from the
 * session, jump, goal and rider-stat stores. Each screen reads AppCore.rev first, so a change to
 * that value recomposes it and the stores are read again. Progress charts keep one track at a time
 * and bucket its lap sessions into Monday-start local weeks. Records are derived from all non-test
 * sessions, the jump log and the tracker's lean records, and are cached with remember under the
 * current rev. The rider card is rendered to a bitmap once per rev, and that same bitmap is both
 * shown and shared.
 */
package com.quaterel.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.app.AppCore
import com.quaterel.app.Export
import com.quaterel.core.Cfg
import com.quaterel.core.GoalKind
import com.quaterel.core.GoalRow
import com.quaterel.core.GoalStore
import com.quaterel.core.JumpLogStore
import com.quaterel.core.RideTotals
import com.quaterel.core.RiderStats
import com.quaterel.core.Ruig
import com.quaterel.core.Session
import com.quaterel.core.SessionStore
import com.quaterel.core.Units
import com.quaterel.core.averageLap
import com.quaterel.core.cleanLaps
import com.quaterel.core.consistencyScore
import com.quaterel.core.fmtDuration
import com.quaterel.core.fmtLap
import com.quaterel.core.idealLap
import com.quaterel.core.levelTitle
import com.quaterel.core.ruigProgressComment
import com.quaterel.core.visibleAchievements
import com.quaterel.core.xpForLevel
import java.time.Instant
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.roundToInt

// Progress charts, personal records, level and badges, weekly goals, the rider card and fun stats.

private fun localDate(ms: Long) = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()

/** Start of the ride's week (Monday, local midnight) in epoch ms. */
private fun weekMs(ms: Long): Long =
    RideTotals.weekStart(localDate(ms)).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

/**
 * Gives the date alone, or the date and " · " plus the track when the session has a track name,
 * for example "3 May · Oakfield".
 */
private fun rideLabel(s: Session): String = fmtDateOnly(s.startMs) + (s.trackName?.let { " · $it" } ?: "")

/**
 * Takes the seconds of the counted laps and passes them through cleanLaps, so the weekly average
 * and the consistency score both work on the same filtered laps.
 */
private fun cleanOf(s: Session) = cleanLaps(s.countedLaps.map { it.seconds })

/** A caption-free progress bar, filled to [fraction]. */
@Composable
private fun Bar(fraction: Double, color: androidx.compose.ui.graphics.Color) {
    // The outer box is the full-width grey track. The inner box takes the given fraction of the
    // width, clamped to 0..1, so a progress of 1.4 draws a full bar and a negative one draws
    // nothing, rather than spilling out of the track.
    Box(Modifier.fillMaxWidth().height(6.dp).clip(CircleShape).background(Pal.card2)) {
        Box(Modifier.fillMaxWidth(fraction.toFloat().coerceIn(0f, 1f)).height(6.dp).background(color, CircleShape))
    }
}

// ── Progress charts ──

@Composable
fun ProgressScreen() {
    // Reading rev ties this screen to the app's revision, so saving or editing a session redraws
    // the charts.
    AppCore.rev
    // Lap times only compare within one track, so the charts follow one track at a time.
    val tracks = SessionStore.list().filter { !it.test && !it.isRide && it.bestLap != null }
        .groupBy { it.trackName ?: "No track" }.entries.sortedByDescending { e -> e.value.maxOf { it.startMs } }
    // The picked track name starts empty and so matches no key. In that case, or when the picked
    // track no longer has sessions, the track with the most recent session is used, because tracks
    // are sorted newest first.
    var pick by remember { mutableStateOf("") }
    val chosen = tracks.firstOrNull { it.key == pick } ?: tracks.firstOrNull()
    SettingsPage("Progress charts") {
        if (chosen == null) {
            StatusHeroCard("chart.xyaxis.line", Sys.green, "Progress charts", "Ride a lap session and your week-by-week progress shows here.")
            // Leaves only the page content lambda, so the charts below are skipped when no session
            // has a best lap.
            return@SettingsPage
        }
        val rides = chosen.value.sortedBy { it.startMs }
        // Sessions are keyed by the epoch ms of their week's Monday. The sorted map puts the
        // oldest week first, so best.first() is the earliest week and best.last() is the latest.
        val weeks = rides.groupBy { weekMs(it.startMs) }.toSortedMap()
        // The track filter above only keeps sessions with a best lap, so the !! holds here. Each
        // point is the week start and the fastest best lap in that week.
        val best = weeks.map { (w, l) -> w.toDouble() to l.minOf { it.bestLap!! } }
        // A week whose sessions have no clean laps gets a null average and is dropped, so the grey
        // line can have fewer points than the best-lap line.
        val avg = weeks.mapNotNull { (w, l) -> averageLap(l.flatMap { cleanOf(it) })?.let { w.toDouble() to it } }
        // Gain is the earliest week's best minus the latest week's best. For example, 62.40 then
        // 60.15 gives 2.25, shown as "2.25 s faster". With a single week the gain is 0, and the
        // title stays "Progress charts".
        val gain = best.first().second - best.last().second
        StatusHeroCard(
            "chart.xyaxis.line", if (gain > 0) Pal.good else Sys.green,
            if (best.size < 2) "Progress charts" else if (gain > 0) "%.2f s faster".format(gain) else "Not faster yet",
            "${rides.size} session${if (rides.size == 1) "" else "s"} over ${weeks.size} week${if (weeks.size == 1) "" else "s"} at ${chosen.key}.",
        )
        // The menu only appears with two or more tracks. Choosing one sets pick, which recomposes
        // the screen and changes chosen.
        if (tracks.size > 1) SCard {
            SettingMenu("Track", null, "flag.checkered", Sys.orange, chosen.key, tracks.map { it.key to it.key }) { pick = it }
        }
        SCard("Week by week", "Your best lap each week, and your average clean lap in grey.") {
            Box(Modifier.padding(14.dp)) {
                // Both series use the Monday epoch ms as x, and shortDate formats it for the axis.
                SimpleChart(listOf(ChartSeries(avg, Pal.dim), ChartSeries(best, Pal.accent)), 160.dp, { fmtLap(it) }, { shortDate(it) })
            }
        }
        // Sessions for which consistencyScore gives null leave no point, so this chart can have
        // fewer points than there are sessions. Each point's x is the session's start time.
        val scores = rides.mapNotNull { s -> consistencyScore(cleanOf(s))?.let { s.startMs.toDouble() to it.toDouble() } }
        SCard("Consistency", "Each session scored out of 100 by how close its clean laps are. It needs 3 laps.") {
            if (scores.isEmpty()) SEmptyRow("metronome", "No session with 3 clean laps yet.")
            else Box(Modifier.padding(14.dp)) {
                // The y axis is fixed at 0 to 100, so scores stay comparable as a whole scale and
                // are not stretched to fill the chart.
                SimpleChart(listOf(ChartSeries(scores, Sys.teal)), 140.dp, { "${it.roundToInt()}" }, { shortDate(it) }, fixedYRange = 0.0..100.0)
            }
        }
        // Keeps the 12 most recent sessions that have weather, taken from the oldest-first list
        // and then reversed so the newest is at the top.
        val logged = rides.filter { it.weather != null }.takeLast(12).reversed()
        if (logged.isNotEmpty()) SCard("Conditions", "The weather as each session started, beside its best lap.") {
            logged.forEachIndexed { i, s ->
                if (i > 0) SDivider()
                // The filter above only keeps sessions with weather, so the !! holds. The row
                // pairs that weather with the session's best lap.
                SettingValue(fmtDateOnly(s.startMs), s.weather!!.icon, Sys.cyan, fmtLap(s.bestLap), Pal.text, s.weather.summary)
            }
        }
    }
}

// ── Personal records ──

private fun trackBests(all: List<Session>): List<TrackBest> =
    all.filter { it.trackName != null && it.bestLap != null }.groupBy { it.trackName!! }.map { (name, list) ->
        val top = list.minBy { it.bestLap!! }
        // The record comes from the session with the lowest best lap, and rides counts every
        // session at the track. The ideal lap uses the counted sectors of all those sessions, and
        // history holds each session's best lap in start order. Tracks are then listed with the
        // most ridden first.
        TrackBest(name, top.bestLap!!, top.startMs, list.size, idealLap(list.flatMap { it.countedSectors }),
            list.sortedBy { it.startMs }.map { it.startMs.toDouble() to it.bestLap!! })
    }.sortedByDescending { it.rides }

@Composable
fun RecordsScreen() {
    // Rev is the key for both remember blocks, so the track bests and record items are rebuilt
    // only when rev changes. The all list itself is read again on every composition.
    val rev = AppCore.rev
    val all = SessionStore.list().filter { !it.test }
    val tracks = remember(rev) { trackBests(all) }
    val items = remember(rev) {
        val out = mutableListOf<RecordItem>()
        // Finds the session with the highest value of the metric. It adds nothing when there are
        // no sessions or when the highest value is zero or less, so an unrecorded metric never
        // shows as a record of 0.
        fun best(title: String, icon: String, color: androidx.compose.ui.graphics.Color, pick: (Session) -> Double, show: (Double) -> String) {
            val s = all.maxByOrNull(pick) ?: return
            if (pick(s) > 0) out += RecordItem(title, icon, color, show(pick(s)), rideLabel(s))
        }
        best("Top speed", "speedometer", Sys.red, { it.maxKmh }) { Units.speed(it) }
        best("Longest ride", "road.lanes", Sys.green, { it.distanceM }) { Units.longDist(it) }
        best("Most time in one ride", "clock.fill", Sys.purple, { it.movingSeconds }) { fmtDuration(it) }
        best("Biggest climb", "mountain.2.fill", Sys.brown, { it.ascentM }) { Units.dist(it) }
        // The lap count is turned into a Double to fit the helper and shown again as a whole
        // number.
        best("Most laps in one ride", "flag.checkered", Sys.orange, { it.countedLaps.size.toDouble() }) { "${it.toInt()}" }
        // Jump records come from the jump log, not from sessions, so they are dated by the jump
        // itself.
        JumpLogStore.longestAir?.let { out += RecordItem("Biggest air", "arrow.up.right", Sys.pink, "%.2f s".format(it.airSec), fmtDateOnly(it.dateMs)) }
        JumpLogStore.hardestLanding?.let { out += RecordItem("Hardest landing", "waveform.path.ecg", Sys.pink, "%.1f g".format(it.landingG), fmtDateOnly(it.dateMs)) }
        // The lean record shows the larger of the two sides, and the subtitle gives both sides. It
        // only appears once either side is above zero.
        val lean = AppCore.tracker.attitude.records
        if (maxOf(lean.maxLeft, lean.maxRight) > 0) out += RecordItem("Most lean", "angle", Sys.cyan,
            deg(maxOf(lean.maxLeft, lean.maxRight)), "Left ${deg(lean.maxLeft)} · right ${deg(lean.maxRight)}")
        if (lean.longestWheelie > 0) out += RecordItem("Longest wheelie", "timer", Sys.green, "%.1f s".format(lean.longestWheelie), "about ${Units.dist(lean.longestWheelieM)}")
        // A best consistency of 0 is treated as none yet, so no row appears.
        RiderStats.totals.bestConsistency.takeIf { it > 0 }?.let { out += RecordItem("Best consistency", "metronome.fill", Sys.teal, "$it", "Over 5 or more laps") }
        out
    }
    SettingsPage("Personal records") {
        StatusHeroCard("trophy.circle.fill", Sys.yellow, "Personal records",
            if (all.isEmpty()) "Your bests show here once you've saved a ride." else "Your bests from ${all.size} saved rides. Test rides don't count.")
        if (tracks.isNotEmpty()) SCard("Best lap on each track", "The line is your best lap of each session there.") {
            tracks.forEachIndexed { i, t ->
                if (i > 0) SDivider()
                SRow(t.name, "${fmtDateOnly(t.dateMs)} · ${t.rides} session${if (t.rides == 1) "" else "s"}" +
                    (t.ideal?.let { " · ideal ${fmtLap(it)}" } ?: "")) { NumText(fmtLap(t.best), 18f, FontWeight.Bold, Pal.good) }
                if (t.history.size >= 2) Box(Modifier.padding(start = 14.dp, end = 14.dp, bottom = 12.dp)) {
                    SimpleChart(listOf(ChartSeries(t.history, Pal.accent)), 110.dp, { fmtLap(it) }, { shortDate(it) })
                }
            }
        }
        // Builds a RecordListContent for the collected items and invokes it in place as the card's
        // content.
        if (items.isNotEmpty()) SCard("Bests") { with(RecordListContent(items)) { invoke() } }
    }
}

// ── Level and achievements ──

@Composable
fun AchievementsScreen() {
    AppCore.rev
    val level = RiderStats.level
    val xp = RiderStats.xp
    val unlocked = RiderStats.unlockedMap
    val badges = visibleAchievements
    // The flag is passed whole to ResetAchievementsButton, which can set it. The confirm dialog
    // below is drawn outside the page while the flag is true.
    val confirmReset = remember { mutableStateOf(false) }
    SettingsPage("Level and achievements") {
        Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Caption("LEVEL $level")
                Spacer(Modifier.weight(1f))
                BodyText("$xp XP", 14f, FontWeight.Bold, Pal.accent)
            }
            NumText(levelTitle(level), 28f, FontWeight.ExtraBold)
            Bar(RiderStats.levelProgress, Pal.accent)
            // The XP still needed is the next level's threshold minus the current XP. For example,
            // if xpForLevel(5) were 1000 and xp were 820, this reads "180 XP to level 5".
            BodyText("${xpForLevel(level + 1) - xp} XP to level ${level + 1}", 13f, color = Pal.dim)
            if (Ruig.enabled) BodyText(ruigProgressComment(level, RiderStats.levelProgress), 13f, FontWeight.SemiBold, Pal.accent)
        }
        SCard("Streaks") { AchievementsCardContent(RiderStats.totals) }
        SCard("Where your XP comes from") {
            RiderStats.xpBreakdown.forEachIndexed { i, p ->
                if (i > 0) SDivider()
                SettingValue(p.title, p.icon, Pal.accent, "${p.xp} XP", subtitle = p.note)
            }
        }
        // Counts only the visible badges whose id is in the unlocked map, so the earned count
        // never goes past the total shown.
        SCard("Badges", subtitle = "${badges.count { it.id in unlocked }} of ${badges.size} earned") {
            badges.forEachIndexed { i, a ->
                if (i > 0) SDivider()
                // A non-null value means the badge is earned. That value is turned into a Double
                // for shortDate, and the date is added to the badge's detail.
                val at = unlocked[a.id]
                SettingValue(a.title, a.icon, if (at != null) Sys.yellow else Sys.gray, "${a.xp} XP",
                    if (at != null) Pal.good else Pal.faint, if (at != null) "${a.detail} · ${shortDate(at.toDouble())}" else a.detail)
            }
        }
        SCard {
            SNavRow("Rider card", "Your level and stats as a picture to share", "person.fill", Sys.blue) { Nav.push(Dest.Page("profilecard")) }
            SDivider()
            SNavRow("Fun stats", "Your riding in odd numbers", "sparkles", Sys.pink) { Nav.push(Dest.Page("funstats")) }
        }
        SCard(footer = "Your rides aren't touched. XP from laps, distance and ride days comes back from your saved rides.") {
            ResetAchievementsButton(confirmReset)
        }
    }
    // The dialog is drawn after the page so it sits above it. Confirming calls
    // RiderStats.resetAll, and dismissing clears the flag.
    if (confirmReset.value) ConfirmDialog("Reset achievements and XP counters?", "Badges, best-lap and goal counters start again from zero.",
        "Reset", destructive = true, onConfirm = { RiderStats.resetAll() }, onDismiss = { confirmReset.value = false })
}

// ── Weekly goals ──

@Composable
private fun GoalBar(row: GoalRow) {
    // Puts the goal title and its progress text on one line with the bar below. The text and bar
    // turn green once the goal is met.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BodyText(GoalStore.title(row.goal), 14f, FontWeight.SemiBold, modifier = Modifier.weight(1f), maxLines = 1)
            BodyText(row.progress.text, 13f, FontWeight.Bold, if (row.progress.met) Pal.good else Pal.dim, maxLines = 1)
        }
        Bar(row.progress.fraction, if (row.progress.met) Pal.good else Pal.accent)
    }
}

@Composable
fun GoalsScreen() {
    AppCore.rev
    val goals = GoalStore.goals
    val rows = GoalStore.rows()
    val met = rows.count { it.progress.met }
    SettingsPage("Weekly goals") {
        // The hero turns green only when there is at least one goal and all of them are met.
        // Without the isNotEmpty check, zero goals would count as 0 of 0 met and turn it green.
        StatusHeroCard("target", if (rows.isNotEmpty() && met == rows.size) Pal.good else Sys.orange,
            if (rows.isEmpty()) "Weekly goals" else "$met of ${rows.size} met this week",
            "${GoalStore.daysLeftText()}. Weeks run Monday to Sunday.")
        if (rows.isNotEmpty()) SCard("This week") {
            rows.forEachIndexed { i, r -> if (i > 0) SDivider(); Box(Modifier.padding(horizontal = 16.dp, vertical = 11.dp)) { GoalBar(r) } }
        }
        SCard("Targets") { GoalRowsContent(goals) }
        // Lists only the goal kinds with no goal yet, so this card never offers a kind that is
        // already set. The card disappears once every kind is used.
        val free = GoalKind.values().filter { k -> goals.none { it.kind == k } }
        if (free.isNotEmpty()) SCard("Add a goal") {
            free.forEachIndexed { i, k -> if (i > 0) SDivider(); SettingButton(k.title, null, k.icon, Pal.accent) { GoalStore.add(k) } }
        }
        SCard(footer = "Each goal met is worth ${GoalStore.WIN_XP} XP. Test sessions never count.") {
            AppCore.rev // read here: this content captures nothing that changes, so it would be skipped
            SettingValue("Goals met", "checkmark.circle.fill", Pal.good, "${GoalStore.totalWins}")
            SDivider()
            SettingValue("Weeks with every goal met", "checkmark.seal.fill", Sys.yellow, "${GoalStore.perfectWeeks}")
        }
    }
}

/** The Settings home card: this week's goals with their bars; opens the goals page. Nothing when no goal is set. */
@Composable
fun WeeklyGoalsHomeCard() {
    // Returns before drawing anything when no goal is set, so the home screen shows no empty card.
    val rows = GoalStore.rows()
    if (rows.isEmpty()) return
    // Clip comes before clickable, so the press ripple keeps the rounded shape. Padding comes
    // after it, so the whole padded area opens the goals page.
    Column(Modifier.fillMaxWidth().cardSurface().clip(Look.shape(22f)).clickable { Nav.push(Dest.Goals) }.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Caption("WEEKLY GOALS", Modifier.weight(1f))
            BodyText(GoalStore.daysLeftText(), 13f, FontWeight.Bold, Pal.dim)
            Ico("chevron.right", 12.dp, Pal.faint)
        }
        rows.forEach { GoalBar(it) }
    }
}

// ── Rider card and fun stats ──

@Composable
fun ProfileCardScreen() {
    val rev = AppCore.rev
    val ctx = LocalContext.current
    // The card bitmap is rendered once per rev from the profile fields and rider stats. The same
    // bitmap is shown on screen and passed to the share action.
    val card = remember(rev) {
        ProfileCard.render(Cfg.riderName, Cfg.riderBike, Cfg.riderColor, RiderStats.level, RiderStats.xp,
            RiderStats.totals, RiderStats.unlockedMap.size)
    }
    SettingsPage("Rider card") {
        Image(card.asImageBitmap(), contentDescription = "Rider card", modifier = Modifier.fillMaxWidth())
        BigButton("Share my rider card", Pal.accent, Modifier.fillMaxWidth(), icon = "square.and.arrow.up") {
            // The context is captured during composition, because the click lambda cannot read
            // LocalContext itself.
            Export.shareImage(ctx, "quaterel-rider.png", card)
        }
        Note("Your name, bike and colour come from your profile. Test rides don't count.")
    }
}

@Composable
fun FunStatsScreen() {
    AppCore.rev
    val t = RiderStats.totals
    val rides = SessionStore.list().filter { !it.test }
    SettingsPage("Fun stats") {
        StatusHeroCard("sparkles", Sys.pink, "Fun stats", "Your riding, counted the silly way.")
        // Returning here keeps the per-ride average below from dividing by zero. It also keeps
        // maxBy on the weekday groups from running on an empty map, where it would throw.
        if (rides.isEmpty()) { SCard { SEmptyRow("sparkles", "Go for a ride first.") }; return@SettingsPage }
        SCard {
            // Metres become kilometres, then are divided by a marathon's 42.195 km and the Earth's
            // 40075 km circumference. For example, 845 km reads "20.0 marathons, or 0.02 times
            // round the Earth".
            val km = t.distanceM / 1000
            SInfoRow("road.lanes", "${Units.longDist(t.distanceM)} ridden: ${"%.1f".format(km / 42.195)} marathons, " +
                "or ${"%.2f".format(km / 40075)} times round the Earth.", Sys.green)
            SDivider()
            // The average is total seconds divided by the number of non-test sessions, which the
            // early return guarantees is at least one.
            SInfoRow("clock.fill", "${fmtDuration(t.seconds)} on the bike over ${t.rideDays} ride day${if (t.rideDays == 1) "" else "s"}, " +
                "about ${fmtDuration(t.seconds / rides.size)} a ride.", Sys.purple)
            // Air time is summed over every entry in the jump log.
            val air = JumpLogStore.entries.sumOf { it.airSec }
            if (t.jumps > 0) {
                SDivider()
                SInfoRow("arrow.up.right", "${t.jumps} jumps. You've spent %.1f seconds in the air.".format(air), Sys.pink)
            }
            if (t.laps > 0) {
                SDivider()
                SInfoRow("flag.checkered", "${t.laps} laps on ${t.tracks} track${if (t.tracks == 1) "" else "s"}, and ${RiderStats.bestLapCount} new best laps.", Sys.orange)
            }
            // Finds the weekday with the most rides. On a tie, maxBy keeps the first group, which
            // is the weekday whose earliest-listed ride comes first.
            val day = rides.groupBy { localDate(it.startMs).dayOfWeek }.maxBy { it.value.size }.key
            SDivider()
            SInfoRow("calendar", "Your favourite day to ride is ${day.getDisplayName(TextStyle.FULL, Locale.getDefault())}.", Sys.blue)
            // Only sessions with a track name are counted. When none has one, maxByOrNull gives
            // null and the row is skipped.
            rides.mapNotNull { it.trackName }.groupingBy { it }.eachCount().maxByOrNull { it.value }?.let { (name, n) ->
                SDivider()
                SInfoRow("mappin.circle.fill", "Most ridden track: $name, $n time${if (n == 1) "" else "s"}.", Sys.red)
            }
            if (t.earlyRides > 0) {
                SDivider()
                SInfoRow("sunrise.fill", "${t.earlyRides} ride${if (t.earlyRides == 1) "" else "s"} started before 7am.", Sys.yellow)
            }
            if (Ruig.enabled && RiderStats.ruigStrikes > 0) {
                SDivider()
                SInfoRow("exclamationmark.octagon.fill", "Ruig has told you off ${RiderStats.ruigStrikes} times.", Pal.bad)
            }
        }
    }
}
