/*
 * Hosts the app's whole Compose tree: a gate shows the splash, the terms, then the first-run
 * setup, and only after those the tab content with its bottom bar, banners and overlays. The crash
 * alerts are drawn over all of it. Three launched effects run beside the tree: a keep-screen-on
 * loop, a handler for home screen shortcuts, and a once-per-process step that asks for location
 * and then shows either what's new or the pre-ride sheet. Navigation lives in Nav as a current tab
 * plus a stack of destinations, and Content picks the screen from them. openMapsApp passes a crash
 * location to an outside maps app.
 */
package com.quaterel.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Badge
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaterel.app.AppCore
import com.quaterel.core.AppLog
import com.quaterel.core.Cfg
import com.quaterel.core.Fx
import com.quaterel.core.Ruig
import com.quaterel.core.Units
import kotlinx.coroutines.delay

@Composable
fun QuateRelRoot() {
    // rev is read once here and passed down, so the children's parameter changes whenever it
    // changes.
    val rev = AppCore.rev
    // lookVersion and ruig are captured here to key the tree below.
    val lookVersion = Look.version
    val ruig = Ruig.look
    val context = LocalContext.current
    // Feed the live screen width into the look so it follows folding and rotation.
    Look.screenWidthDp = context.resources.configuration.screenWidthDp
    // Re-apply keep-screen-on every 2 s while the app is ready.
    LaunchedEffect(AppCore.isReady) {
        // The effect is keyed on isReady, so it starts again when readiness turns on.
        // LaunchedEffect cancels the endless loop when the key changes or the root leaves
        // composition.
        if (!AppCore.isReady) return@LaunchedEffect
        while (true) {
            // If no main activity is found, that tick is skipped and the next one tries again.
            context.findMainActivity()?.applyKeepScreenOn()
            delay(2000)
        }
    }
    // Home screen shortcut: act on it once the app is ready and the terms are accepted, then clear it.
    LaunchedEffect(Onboard.quick, AppCore.isReady, Onboard.tick) {
        // Terms.accepted is not one of the keys. A shortcut held back by unaccepted terms is
        // retried only when quick, isReady or tick next changes.
        val key = Onboard.quick ?: return@LaunchedEffect
        if (!AppCore.isReady || !Terms.accepted) return@LaunchedEffect
        // The key is cleared before acting, so a rerun of this effect never repeats the action. An
        // unknown key is also cleared, and only logged.
        Onboard.quick = null
        val tracker = AppCore.tracker
        when (key) {
            "quaterel.startRide" -> {
                // If a session is already running, the shortcut only switches to the Speed tab.
                // Ride mode is switched on before startRide so the session begins in ride mode.
                if (!tracker.sessionRunning) {
                    if (!Cfg.rideMode) tracker.setRideMode(true)
                    tracker.startRide()
                    Fx.say("Ride started.")
                }
                // The stack is cleared first because Content shows the top stack destination
                // whenever there is one, which would hide the tab.
                Nav.stack.clear(); Nav.goTab(Nav.SPEED)
            }
            "quaterel.preRide" -> {
                Nav.stack.clear(); Nav.goTab(Nav.SETTINGS)
                // PreRide sits on the Settings tab, so Back pops to the Settings home. This path
                // does not set preRideFromStart, unlike showPreRideIfIdle.
                Nav.push(Dest.PreRide)
            }
            "quaterel.crashOn" -> {
                tracker.crash.enabled = true
                tracker.crash.resumeNow()
                Fx.say("Crash detection is on.")
                Nav.stack.clear(); Nav.goTab(Nav.SPEED)
            }
        }
        AppLog.log("app", "Home screen shortcut: $key.")
    }
    // Once per process after the splash and terms: ask for location, then show what's new or the pre-ride sheet.
    LaunchedEffect(AppCore.isReady, Onboard.tick, Onboard.splash, Terms.accepted) {
        // preRideShown is set in both branches below before any delay, so reruns during the 1.9 s
        // wait return here and the step runs once per process.
        if (!AppCore.isReady || Onboard.splash || !Terms.accepted || AppCore.preRideShown) return@LaunchedEffect
        // locationAsked limits the permission prompt to one request per process, even if it is
        // refused.
        if (!AppCore.hasLocationPermission() && !AppCore.locationAsked) {
            AppCore.locationAsked = true
            context.findMainActivity()?.askLocation()
        }
        // The first run marks the current version seen and skips the pre-ride sheet.
        if (!Onboard.firstRunDone()) {
            // A fresh install records the hard-coded version string as seen, so what's new never
            // shows on the first run.
            Cfg.lastSeenVersion = "beta 9.8"
            AppCore.preRideShown = true; return@LaunchedEffect
        }
        AppCore.preRideShown = true
        // A stored version that differs from the literal means an upgrade. The sheet then lists
        // entriesSince the old value, and the pre-ride sheet is skipped on that launch.
        if (Cfg.lastSeenVersion != "beta 9.8") {
            Onboard.whatsNew = entriesSince(Cfg.lastSeenVersion)
        } else if (Cfg.preRideOnOpen) {
            // Wait for the splash to finish before showing the sheet.
            delay(1_900)
            // The idle conditions are checked again after the wait, since the rider may have
            // navigated or started a ride in the meantime.
            showPreRideIfIdle()
        }
    }
    // Keyed on the look version and the RUIG toggle so a change rebuilds the whole tree with the new font.
    QuateRelTheme { key(lookVersion, ruig) {
        // The font family is resolved inside the key, so a look change picks up the new family.
        val family = Look.textFamily(Look.choice)
        ProvideTextStyle(TextStyle(color = Pal.text, fontFamily = family)) {
            Box(Modifier.fillMaxSize()) {
                // The onboarding comes first: splash, terms, first-run setup; Onboard.tick moves on once setup ends.
                Onboard.tick
                // The order of the branches sets the onboarding sequence: splash, then terms, then
                // first run. Only after all three does the main UI compose.
                when {
                    Onboard.splash -> SplashView { Onboard.splash = false }
                    !Terms.accepted -> TermsGate { Terms.accept() }
                    !Onboard.firstRunDone() -> FirstRunFlow(onFinished = { Onboard.finish() })
                    else -> {
                        Column(Modifier.fillMaxSize()) {
                            // weight(1f) gives the content all the height the bottom bar leaves
                            // free.
                            Box(Modifier.weight(1f)) { Content(rev) }
                            BottomBar(rev)
                        }
                        // Banners come after the Column in the Box, so they draw over the content.
                        Banners(rev, Modifier.statusBarsPadding())
                        // Dismissing the sheet stores the current version string, so the check at
                        // the top of the effect no longer differs and the sheet stays closed.
                        Onboard.whatsNew?.let { WhatsNewSheet(it) { Cfg.lastSeenVersion = "beta 9.8"; Onboard.whatsNew = null } }
                        RuigOverlay()
                        ConfettiOverlay()
                        // A full ban from the developer covers the app; the crash alerts below still show.
                        if (com.quaterel.core.Moderation.fullBanned) FullBanScreen()
                    }
                }
                // Drawn last in the Box, so the crash alerts cover both the screen and the bar.
                IncomingCrash(rev)
                CrashAlertOverlay(rev)
            }
        }
    } }
}

/**
 * Pushes the pre-ride sheet only when every check holds: the rider is on the Speed tab root, no
 * session is running, no crash alert or prompt is up, and no what's-new sheet is open.
 * preRideOnOpen is checked again here because other code can call this too.
 */
fun showPreRideIfIdle() {
    val tracker = AppCore.tracker
    if (Cfg.preRideOnOpen && Terms.accepted && Nav.tab == Nav.SPEED && Nav.stack.isEmpty() && !tracker.sessionRunning
        && !tracker.crash.alertActive && !tracker.crash.promptActive && Onboard.whatsNew == null
    ) {
        // preRideFromStart marks that this push came from the idle path rather than from a
        // shortcut.
        AppCore.preRideFromStart = true
        Nav.push(Dest.PreRide)
    }
}

@Composable
private fun Content(rev: Int) {
    // Back walks app navigation: pop the stack, else return to the first tab.
    BackHandler(enabled = Nav.stack.isNotEmpty() || Nav.tab != Nav.SPEED) {
        if (Nav.stack.isNotEmpty()) Nav.pop() else Nav.goTab(Nav.SPEED)
    }
    // top() gives null when the stack is empty, and the current tab's root screen is shown.
    val dest = Nav.top()
    if (dest == null) {
        // Any tab value not listed, including SETTINGS, shows the Settings home.
        when (Nav.tab) {
            Nav.SPEED -> SpeedScreen()
            // In ride mode the Laps tab shows the ride screen, which matches the bar's "Ride"
            // label.
            Nav.LAPS -> if (Cfg.rideMode) RideScreen() else LapsScreen()
            Nav.MAP -> LiveMapScreen()
            Nav.HISTORY -> HistoryScreen()
            Nav.SOCIAL -> SocialHubScreen()
            else -> SettingsHomeScreen()
        }
    } else when (dest) {
        is Dest.Session -> SessionDetailScreen(dest.id)
        is Dest.FriendDetail -> FriendDetailScreen(dest.id)
        Dest.Group -> GroupScreen()
        Dest.Chats -> ChatsScreen()
        is Dest.Thread -> ThreadScreen(dest.id)
        Dest.NewChatGroup -> NewChatGroupScreen()
        Dest.Garage -> GarageScreen()
        Dest.Bikes -> BikesScreen()
        Dest.Maintenance -> MaintenanceScreen()
        Dest.Fuel -> FuelScreen()
        Dest.Progress -> ProgressScreen()
        Dest.Achievements -> AchievementsScreen()
        Dest.Goals -> GoalsScreen()
        Dest.Records -> RecordsScreen()
        Dest.Crash -> CrashSettingsScreen()
        Dest.Tracks -> TracksScreen()
        Dest.Settings -> SettingsHomeScreen()
        Dest.Friends -> FriendsScreen()
        Dest.Appearance -> AppearanceScreen()
        Dest.SpeedLayout -> SpeedLayoutScreen()
        Dest.JumpLog -> JumpLogScreen()
        Dest.Lean -> LeanScreen()
        Dest.RidingSettings -> RidingSettingsScreen()
        Dest.RaceTools -> RaceToolsScreen()
        Dest.DisplaySettings -> DisplaySettingsScreen()
        Dest.Secret -> SecretMenuScreen()
        Dest.RuigRules -> RuigRulesScreen()
        Dest.Dash -> DashScreen()
        Dest.Log -> FeedbackScreen()
        Dest.About -> SettingsHomeScreen() // About shows the Settings home
        Dest.PreRide -> PreRideCheckScreen()
        Dest.BatterySaving -> BatterySavingScreen()
        Dest.Emergency -> EmergencyInfoScreen()
        is Dest.Page -> SettingsPages.show(dest.key)
        // The secret menu's "Rev check" is the acceleration test.
        Dest.RevCheck -> AccelTestScreen()
    }
}

@Composable
private fun BottomBar(rev: Int) {
    // Read here too: Compose skips on unused parameters, and the labels follow Cfg.rideMode.
    AppCore.rev
    // The Social badge adds unread chats to the count of incoming network items.
    val unread = AppCore.chats.unreadTotal + AppCore.net.incoming.size
    val shape = RoundedCornerShape(30.dp)
    // The outer padding comes before the background, so the bar floats as an inset pill. The final
    // 5 dp padding insets the tabs inside the border.
    Row(
        Modifier.navigationBarsPadding().padding(horizontal = 14.dp, vertical = 8.dp).fillMaxWidth()
            .background(Pal.solid.copy(alpha = 0.94f), shape).border(1.dp, Color.White.copy(alpha = 0.1f), shape).padding(5.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top
    ) {
        // A badge of 0 hides the badge, so only Social can show one.
        TabItem("speedometer", "Speed", Nav.tab == Nav.SPEED, 0) { Nav.goTab(Nav.SPEED) }
        TabItem(if (Cfg.rideMode) "road.lanes" else "stopwatch", if (Cfg.rideMode) "Ride" else "Laps", Nav.tab == Nav.LAPS, 0) { Nav.goTab(Nav.LAPS) }
        TabItem("map", "Map", Nav.tab == Nav.MAP, 0) { Nav.goTab(Nav.MAP) }
        TabItem("clock.arrow.circlepath", "History", Nav.tab == Nav.HISTORY, 0) { Nav.goTab(Nav.HISTORY) }
        TabItem("gearshape", "Settings", Nav.tab == Nav.SETTINGS, 0) { Nav.goTab(Nav.SETTINGS) }
        TabItem("person.2", "Social", Nav.tab == Nav.SOCIAL, unread) { Nav.goTab(Nav.SOCIAL) }
    }
}

@Composable
private fun RowScope.TabItem(glyph: String, label: String, selected: Boolean, badge: Int, onClick: () -> Unit) {
    val shape = RoundedCornerShape(24.dp)
    // The icon and the label share the same tint.
    val tint = if (selected) Pal.accent else Pal.dim
    Column(
        Modifier.weight(1f).clip(shape)
            .background(if (selected) Pal.accent.copy(alpha = 0.16f) else Color.Transparent, shape)
            .clickable { onClick() }.padding(vertical = 7.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top
    ) {
        Box {
            // The filled glyph is used only when selected and present in the bank. For example, a
            // selected "map" tab shows "map.fill" if the bank has it, and "map" if not.
            Ico(if (selected && IconBank.has("$glyph.fill")) "$glyph.fill" else glyph, 24.dp, tint)
            // The offset moves the badge 8 dp right and 4 dp up, past the icon's corner.
            if (badge > 0) Box(Modifier.align(Alignment.TopEnd).offset(8.dp, (-4).dp)) { Badge { Text("$badge") } }
        }
        Spacer(Modifier.height(2.dp))
        // Tab labels are a fixed 10sp.
        CapText(label, 10f, if (selected) FontWeight.ExtraBold else FontWeight.Bold, tint, if (Look.race) 0.4f else 0.1f)
    }
}

@Composable
private fun AlertButton(title: String, size: Float, height: Int, fill: Color, text: Color = Color.White, corner: Int = 22, attention: Boolean = true, onClick: () -> Unit) {
    // heightIn sets only a minimum, so long titles can grow the button. With attention set to
    // false, clicks are disabled.
    val shape = RoundedCornerShape(corner.dp)
    Box(
        Modifier.fillMaxWidth().heightIn(min = height.dp).clip(shape).background(fill, shape)
            .clickable(enabled = attention) { onClick() }, contentAlignment = Alignment.Center
    ) { Text(title, fontSize = size.sp, fontWeight = FontWeight.ExtraBold, color = text, fontFamily = Look.textFamily(Look.choice)) }
}

/** Full-screen rider-down alert: show on map, open in a maps app, reply "I'M ON MY WAY", or dismiss. */
@Composable
private fun IncomingCrash(rev: Int) {
    // Read here: Compose skips a call whose only changed parameter is unused.
    AppCore.rev
    val group = AppCore.group
    // With no incoming crash, nothing is drawn and the overlay disappears.
    val crash = group.incoming ?: return
    val context = LocalContext.current
    // The same fill is reused as the DISMISS button's text colour, so that text matches the
    // background.
    val fill = if (crash.isTest) Sys.orange else Sys.red
    Box(Modifier.fillMaxSize().background(fill), contentAlignment = Alignment.TopStart) {
        // verticalScroll keeps every button reachable on short screens. Spacing with
        // CenterVertically centres the content when it fits.
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(16.dp).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically)) {
            Ico("exclamationmark.triangle.fill", 76.dp, Color.White)
            Text(if (crash.isTest) "TEST ALERT" else "RIDER DOWN NEARBY", fontSize = 32.sp, fontWeight = FontWeight.ExtraBold, color = Color.White,
                textAlign = TextAlign.Center)
            Text(crash.name.ifEmpty { "A rider" }, fontSize = 26.sp, fontWeight = FontWeight.Bold, color = Color.White)
            val distance = group.incomingDistance
            // Without a known distance, the distance line is left out.
            if (distance != null) Text("About ${Units.dist(distance)} away", fontSize = 22.sp, fontWeight = FontWeight.SemiBold, color = Color.White)
            if (crash.note.isNotEmpty()) Text(crash.note, fontSize = 16.sp, color = Color.White, textAlign = TextAlign.Center)
            val lat = crash.lat; val lon = crash.lon
            // The map buttons appear only when both coordinates are present.
            if (lat != null && lon != null) {
                AlertButton("SHOW ON MAP", 24f, height = 70, fill = Color.Black.copy(alpha = 0.45f), onClick = {
                    group.dismissIncoming(); Nav.showOnMap(lat, lon)
                })
                AlertButton("OPEN IN MAPS", 22f, height = 64, fill = Color.Black.copy(alpha = 0.30f), onClick = {
                    openMapsApp(context, lat, lon, crash.name)
                })
            }
            // After a reply, the button is relabelled, dimmed and no longer clickable, so it sends
            // at most once per reply state.
            AlertButton(if (group.repliedOnWay) "REPLY SENT" else "I'M ON MY WAY", 24f, height = 70, fill = Color.Black.copy(alpha = if (group.repliedOnWay) 0.15f else 0.45f), attention = !group.repliedOnWay, onClick = { group.sendOnMyWay() })
            AlertButton("DISMISS", 28f, height = 80, fill = Color.White, text = fill, corner = 24, onClick = { group.dismissIncoming() })
        }
    }
}

/** Hand a location off to whatever app the system routes ACTION_VIEW geo: URIs to. */
fun openMapsApp(ctx: Context, lat: Double, lon: Double, label: String) {
    // The label is encoded so spaces and parentheses can't break the query. For example, lat 52.1,
    // lon 4.3 and label "Red bike" give geo:52.1,4.3?q=52.1,4.3(Red%20bike).
    val q = Uri.encode(label.ifEmpty { "Rider" })
    val uri = Uri.parse("geo:$lat,$lon?q=$lat,$lon($q)")
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when ctx is not an Activity.
    val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Any failure to start, such as no app handling the intent, is swallowed, so the tap simply
    // does nothing.
    try { ctx.startActivity(intent) } catch (_: Exception) { /* no app handles geo: */ }
}
