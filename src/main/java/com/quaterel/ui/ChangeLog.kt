/*
 * Keeps the app's release history as one read-only list, newest first, and shows it in two ways. A
 * settings page draws every entry as a card with its version, optional date, title and bullet
 * items. A full-screen sheet draws only the entries it is handed and passes the tap on its single
 * button back through a callback. entriesSince links the two: given the version string the rider
 * last saw, it finds that version in the list and returns the newer entries in front of it,
 * comparing versions with the "beta " text removed. Both the cutoff and the display order come
 * from list position, so a new release must go at the front of changeLog.
 */
package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Versions are compared without the "beta " prefix.
private fun stripBeta(s: String): String = s.replace("beta ", "")

/** Full release history, newest first. */
val changeLog = listOf(
    ChangeEntry("beta 9.8", "Same as iPhone", "24 Oct 2026", listOf(
        "Keeps Android on the same version as the iPhone app, which got a tab bar fix. Nothing else changes on Android.")),
    ChangeEntry("beta 9.7", "The Social tab", "24 Oct 2026", listOf(
        "A new Social tab, next to Settings: your profile, friends, chats and the riders you follow with their latest ride, all in one place.",
        "Quick buttons to add a friend, find riders, open your rider group and the airtime leaderboard.",
        "Online now: friends who are online or riding show at the top. Tap one to message them.",
        "Answer friend requests right on the Social tab. The tab shows a badge for unread messages and new requests.",
        "Friends and profiles are linked: a friend with a rider profile shows their photo, and you can open their profile from your friends list. Their profile has a Message button. Both phones need beta 9.7 for this.",
        "Friends, Chats and Rider profile have moved out of Settings into the Social tab. Searching Settings for them takes you there.")),
    ChangeEntry("beta 9.6", "Same as iPhone", "24 Oct 2026", listOf(
        "Keeps Android on the same version as the iPhone app, which got a fix for the iPhone Duo. Nothing else changes on Android.")),
    ChangeEntry("beta 9.5", "Update alerts", "23 Oct 2026", listOf(
        "QuateRel now tells you when a new version is out, with a button that opens the download page. Tap Later to hide it for 3 days.",
        "The banner never shows while you're riding or a session is running.")),
    ChangeEntry("beta 9.4", "Caught up with iPhone", "23 Oct 2026", listOf(
        "Android now has everything from the iPhone app's beta 9.1 to 9.4: the new tour, clearer terms, coach view, airtime leaderboard, ride streaks, mix calculator and rider profiles.",
        "Both apps share the same version number again.")),
    ChangeEntry("beta 9.3", "Rider profiles and following", "22 Oct 2026", listOf(
        "Rider profiles: tap your name at the top of Settings to make one. Pick a username, add a photo, your bike, race number, where you ride and a short bio. No account or password needed.",
        "Follow riders: search by name or @username in Riders > Find riders, then tap Follow. You'll see how many followers you have and who follows you back.",
        "Your feed: Riders > Following shows the rides of everyone you follow, newest first.",
        "Your rides post to your profile by themselves once you have one: date, track, laps, best lap, distance, top speed and best air. Never your location or route. Switch off Post my rides or Show my stats any time.",
        "Block or report a profile from the ... menu on it. Blocked riders can't see or follow you.",
        "Delete your profile any time in Riders > You. It removes your profile, followers and shared rides from the server.",
        "The terms have a new section about public profiles, so you'll be asked to agree again.")),
    ChangeEntry("beta 9.2", "Coach view, airtime and streaks", "22 Oct 2026", listOf(
        "Coach view: Settings > Rider group > Coach view. Every rider in your group on one screen, ranked by best lap, last lap or most laps, with gaps to the fastest, time on the current lap and speed. Tap a rider to see every lap they've done while the screen is open.",
        "Coach view warns you when a rider has stopped, lost signal, has crash detection off or is low on battery. The screen stays on, and you can hide your own position while you watch from the pits.",
        "Airtime leaderboard: Settings > Friends > Airtime leaderboard. The biggest jump this week for you, your friends and riders in your group, with a podium for the top three. It resets every Monday.",
        "Your best air this week now rides along on your rider card. Switch off Share my rider card in Friends if you'd rather not share it. Friends need beta 9.2 to show up on the board.",
        "Ride streaks: the top of History shows how many weeks in a row you've ridden, your best streak, and badges at 2, 4, 8, 12, 26 and 52 weeks.",
        "Mix calculator: Settings > Garage > Mix calculator. How much two-stroke oil to add for any amount of fuel and any ratio, in litres or gallons, with a quick table for common can sizes.")),
    ChangeEntry("beta 9.1", "New tour, clearer terms and fixes", "22 Oct 2026", listOf(
        "A new guided tour: about a minute of real screens from the app, with a finger showing what to tap on each one. Tap to skip ahead, hold to pause, and switch on narration if you like. Replay it any time in Settings > Tutorial.",
        "The terms screen is easier to read: tick the four key points, then agree. Every section of the full terms now has a one-line summary, and you can tap to read the whole thing.",
        "No more white flash when the app opens.",
        "The Riding alone starting point in setup now switches crash detection on.",
        "After changing something from the setup summary, Back to summary takes you straight there.",
        "Delete a ride from its own page: tap ... at the top.",
        "Making a new rider group code no longer switches the group on by itself. Use the switch when you're ready to join.",
        "The target lap box only takes numbers.",
        "Fixed labels that were cut off, like NOT COUNTED (now DROPPED).")),
    ChangeEntry("beta 9.0", "Chat and group chat", "19 Oct 2026", listOf(
        "Chat with a friend: Settings > Friends, tap the ... menu on a friend and choose Chat. It works from anywhere in the world. If they're offline they get your latest messages when they open QuateRel.",
        "Group chats: Settings > Chats > New group chat. Pick friends and give it a name. Everyone you pick is added, and anyone in the group can add more of their friends.",
        "Ride group chat: when your rider group is on, its chat is at the top of Settings > Chats. Everyone with the same group code can read and write there.",
        "New messages pop up as a banner when you're not looking at that chat. You can mute a chat, switch pop-ups off, or have messages read out loud.",
        "Chats are saved on your phone only, and everything is scrambled in transit. Both phones need beta 9.0.")),
    ChangeEntry("beta 8.9", "Friends from anywhere", "19 Oct 2026", listOf(
        "Your own friend code: Settings > Friends shows it. Give it to a mate (copy, share or show the QR code) and they can add you from anywhere in the world. You don't need to be in the same group.",
        "Add a friend by typing their code, pasting it or scanning their QR code. They get a request and can accept or decline (or block). Nothing of yours is shared until they accept.",
        "Once you're friends you can see who's online and who's riding, wherever they are. You only see online or riding, never a location, and you can switch it off with Show when I'm online.",
        "Message a friend, send them a lap challenge or invite them to your rider group, even if they're on the other side of the world. If they're offline it waits for them.",
        "Friends you save in a group get linked automatically when you both add each other, so you can stay in touch after the ride.",
        "Your friend code is saved with Android's app backup, so it comes back after you delete and reinstall the app. Get a new code any time in Friends settings.",
        "Both phones need beta 8.9. Friends use the same free public relay as the rider group, scrambled so only you and your friends can read it.")),
    ChangeEntry("beta 8.8", "Friends and convoy mode", "19 Oct 2026", listOf(
        "Friends: tap the heart next to a rider in your group (or say ADD when QuateRel asks) to save them. Settings > Friends shows who is here now, who you've ridden with and when you last saw them. Give a mate a nickname if you like.",
        "You get a quiet notice when a friend joins your group. It can be switched off in Friends.",
        "Rider cards: friends can see your level, laps, distance and top speed. Turn sharing off in Friends if you'd rather not.",
        "Lap challenges: send a friend a lap time to beat. If they accept it becomes their target lap, and you get told when they beat it.",
        "Convoy mode: pick Leader, Middle or Sweep. The leader hears when the group stretches out, everyone else hears when they fall behind, and you can pick how far apart is too far. Settings > Convoy mode shows the order of riders and how far back each one is.",
        "Regroup point: the leader taps FLAG > Regroup here (or does it in Convoy mode) and everyone sees how far away it is. You hear when everyone has arrived. Let's go clears it.",
        "Friends and convoy only work between phones that are both on beta 8.8. Older versions just ignore the new messages.")),
    ChangeEntry("beta 8.7", "Multiple bikes and weekly goals", "19 Oct 2026", listOf(
        "Bikes: add as many as you like in Settings > Bikes. Each bike keeps its own riding hours, distance, fuel log, tank size, bike setup and service jobs. Pick the bike you're on before you ride (it shows on the pre-ride check). Rides are tagged with the bike, and History can show one bike at a time.",
        "Your first bike takes over everything you've already logged. Nothing is lost. If you tag a ride with the wrong bike, hold it in History and tap Change bike.",
        "Weekly goals: set targets for the week, Monday to Sunday: rides, riding time, distance, laps, or a lap time to beat. Progress shows in History and on the Settings home.",
        "Hit a goal and you get a pop-up and 40 XP. There are three new badges too: On target, Goal getter and Clean sweep.")),
    ChangeEntry("beta 8.6", "Pre-ride check on start", "18 Oct 2026", listOf(
        "The pre-ride check now pops up when you open the app: GPS, battery, crash detection, start line, group, fuel and service jobs. Tap Ready to ride (or Done) to get going.",
        "After an update, it comes up after the What's new page. It stays out of the way if a ride is already running.",
        "Don't want it? Settings > Pre-ride check > Show this when the app opens.")),
    ChangeEntry("beta 8.5", "Service jobs in kilometres", "18 Oct 2026", listOf(
        "Maintenance: each service job can now be counted in distance instead of hours. Pick Hours or Distance on the job, then set how often (every 500 km, say). It shows km or miles to match your speed units.",
        "QuateRel now counts the distance you ride as well as the hours. If your bike already has kilometres on it, type the total in at the top of Settings > Maintenance, then mark each job done when you last did it.",
        "A distance job shows as due soon within 10 km of being due. Jobs that are due still show on the pre-ride check.")),
    ChangeEntry("beta 8.4", "Fuel used per ride", "18 Oct 2026", listOf(
        "Fuel log: type in your average range per tank (how far a full tank usually takes you) in Settings > Fuel log and range. With your tank size, QuateRel now estimates how much fuel each ride used.",
        "The estimate shows on a ride in History, on the ride stats while you ride (FUEL), in the last ride saved card, and in a new Fuel used in rides card in the fuel log with your last 30 days and every ride.",
        "Your range also makes the distance left in the tank more accurate, and works out your fuel use per hour until your log can.")),
    ChangeEntry("beta 8.3", "Cut-corner check, safety alerts, records, coaching, a dash screen, CarPlay and a laptop dashboard", "18 Oct 2026", listOf(
        "Cut-corner check: if a lap looks much shorter than your usual one, or skips part of the track, it's marked SHORT and, by default, left out of your best lap, the ghost and the averages. You can change it to just flag the lap, or switch it off (Settings > Laps and reminders). Hold a lap to count it again.",
        "Low battery warning: a banner and a spoken warning at the level you pick, with an option to tell the rider group (no location is sent). In Settings > Battery saving.",
        "Group stopped alert: if a mate has stopped moving for a few minutes while riding, you get a banner. In the Rider group settings.",
        "Weather and fire alerts: heat, storms, strong wind and a forecast-based fire danger estimate for the area you ride. It's an estimate only, with links to the official sources. Only your approximate position (about 1 km) is sent to Open-Meteo, and it's never logged.",
        "Fall-risk review: every hard hit from your g-force traces, split into bumps, hard and heavy hits, with a map of where they happen, spots you keep hitting, and whether hits come late in the ride when you're tired.",
        "Coaching tips: plain-English tips from your own laps, like where on the lap you lose the most time, whether you fade late in a ride, and how much time your best sectors would save.",
        "Personal records: your best lap on every track with a trend chart, plus your best top speed, air, ride, climb, lean and more.",
        "Year in review: your year as a card you can share, with a month by month chart.",
        "Levels and XP: a pop-up when you level up, a breakdown of where your XP comes from, and Marlo's comments if he's switched on. 15 new badges, with a streak calendar for your last 16 weeks. Rides from before the update earn the new badges quietly.",
        "Dash screen: a full-screen view for a phone on the handlebars, with a huge speed and the lap timer beside it. You can turn it sideways if your phone is locked to portrait. Open it with the full-screen button on the Speed screen; hold the close button to leave. A crash alert closes it.",
        "CarPlay (early, needs Apple's approval): a simple info screen with your speed, last and best lap, top speed, ride time and battery, plus a Set start line button. CarPlay only lets apps like this refresh every 10 seconds, so it's a glance screen, not a live speedometer. It does nothing until the CarPlay entitlement is set up in Xcode.",
        "Laptop dashboard: make a web page of your ride history to open on a computer, with charts, filters and a CSV download. No GPS positions in it, and it never goes online. In Settings > Backup and restore.")),
    ChangeEntry("beta 8.2", "Throw out a lap, ride cards, stars and shortcuts", "18 Oct 2026", listOf(
        "Throw out a lap: hold a lap on the Laps screen or in History and tap Don't count this lap. Good for a crash or a cut corner. It stays in the list, crossed out, but doesn't count for your best lap, the live gap, the ghost, the average or the consistency score. Hold it again to count it back.",
        "If the lap you threw out was your ghost, the ghost goes back to your best lap that counts.",
        "Ride cards: open a ride in History, tap the ... button and pick Share a ride card. It's a picture with your best lap, laps, top speed and the shape of the track, ready to send to your mates. For rides from ride mode the route is hidden unless you switch it on.",
        "Star your favourite rides: swipe a ride to the right in History, or tap the star on its page. The new Starred filter shows just those.",
        "Rename a ride: hold it in History, or use the ... button on its page, and call it something like \"Sunday arvo session\".",
        "Home screen shortcuts: hold the QuateRel icon to start a ride, open the pre-ride check, or switch crash detection on.")),
    ChangeEntry("beta 8.1", "Every setting, rebuilt", "18 Oct 2026", listOf(
        "A new Settings home: a pre-ride check, eight quick switches, one-tap ride setups and clearer sections. Search understands more than one word, like \"crash text\".",
        "One-tap ride setups: Practice laps, With mates, Trail ride and Race a moto each set the mode, voice, crash detection, rider group, power saver and speed screen for you. It shows what will change before it does anything.",
        "Pre-ride check: GPS, battery, crash detection, start line, rider group, fuel and maintenance in one place, each with a tap to fix it.",
        "Every settings page has the same new design, with its main switch in the header card and a button at the bottom that puts just that page back to how it started.",
        "No more doubled-up settings: units live only in Display and units, the voice only in Voice and sound, power saver only in Battery saving, and safe words only in Crash detection.",
        "Moto mode (Race tools): a timed race like a real moto. The clock starts when you first cross the line, then it calls the laps to go and drops the chequered flag. A MOTO bar on the Speed and Laps screens shows the time left.",
        "Emergency info (Crash detection): your blood type, allergies, conditions, medication and notes can go in the crash text and show on the alert screen for whoever finds you. It stays on your phone, is kept when you reset settings, and never goes in the app log or a feedback report.",
        "Pause crash detection until you ride off, for loading the bike or working on it. A CRASH chip on the Speed tab shows it's paused (tap it to switch back on), and it switches itself back on once you ride.",
        "Speed screen: ready-made layouts with a live preview of the boxes.",
        "Appearance: quick looks (Race, Classic, Stealth and Arcade) change everything in one tap.",
        "Voice and sound: pick a slower or faster speaking speed, and switch the buzz on each lap on or off.",
        "Laps and reminders: set the shortest lap that counts (15 to 90 seconds), so short tracks and tight loops time properly.",
        "Battery saving: battery, usage, time left and phone heat at the top, and simpler choices for the screen and GPS.",
        "Bike setup: minus and plus buttons for tyre pressures and clickers, tiles for the track condition, and a button to clear it.",
        "Trail mode shares your ride as a real .gpx file that map apps can open.",
        "Achievements can be filtered to the ones you've got or the ones still to get. Clearing acceleration test bests asks first.",
        "Cost types reorder with arrows, and adding a cost or a fill-up uses the new design.",
        "The offline map has a key for the dots, the jump log tells you when jump detection is off, and the lean angle page uses your units.",
        "Fixed: picking km/h in Display didn't switch off knots or metres per second.")),
    ChangeEntry("beta 8.0", "The big one: new look, fuel range, hazard pins, backups and a widget", "18 Oct 2026", listOf(
        "New Race look: dark panels lit with your accent colour, terrain lines behind every screen, a racing font for the numbers, and a new Dash speed gauge with the speeds round the edge, a red zone and a marker for your top speed. Your colour and background are kept, and the older styles are still in Settings > Appearance.",
        "GPS badge on the Speed tab: signal bars, searching, or NO GPS.",
        "Laps tab: a new live card (speed, gap to your best and predicted lap), a bar that fills as you go round the lap with the ghost on it, and lap rows that show how far off your best each lap was.",
        "History: this week, this month and all time at the top, a chart of your last 8 weeks, a Laps or Rides filter, months with totals, and a little map of every ride.",
        "Every settings page now has the same card style, and Settings has a new header with your level and bike.",
        "Fuel range: set your tank size and log a full tank, and QuateRel takes off fuel for every hour you ride. It learns your fuel use from your fill-ups, or you can type it in. Add the Fuel range box to the speed screen for the minutes and laps left, with a FILLED UP button. It warns you, out loud, when you're low and again when you're nearly empty.",
        "Hazard pins: drop a pin on the Map tab for rocks, holes, sand, mud, water, jumps, trees or blind corners. QuateRel calls it out a few seconds before you get there, and you can share your pins with the rider group. They show on the offline map too. Manage them in Settings > Hazard pins.",
        "Backup and restore: every ride, track, pin, fuel fill and setting in one file. Save it to Files or Quick Share it, then restore it on a new phone. In Settings > Backup and restore.",
        "Home screen and lock screen widget: your last ride, best lap, this week's riding and your streak.",
        "The lock screen Live Activity now shows your own speed units.",
        "Tracks: rename or delete a track from its menu, with a check before anything is deleted.",
        "The tour has pages for everything new.",
        "Fixed: a fake lap could be counted while you sat still near the start line.",
        "Fixed: lap distance crept up while you were stopped.",
        "Fixed: the speed froze on the last number when the GPS dropped out. It now drops to 0 and the GPS badge tells you.",
        "Fixed: two saves close together could finish in the wrong order and lose your newest ride. Saves now queue up.",
        "Fixed: deleting a track you weren't using ended your session.",
        "Fixed: Trail mode's time kept counting after the trail ride had finished.",
        "Smoother and easier on the battery: Settings, Crash detection, Feedback and the riders list no longer redraw on every GPS update, the maps do less work, and the rider gap badge and confetti stop when nothing needs them.",
        "After you change the look, screen size or light graphics, you land back on the page you were on. The secret menu stays open when you flip its switches.")),
    ChangeEntry("beta 7.7", "More Marlo", "17 Oct 2026", listOf(
        "Only if you've switched him on in the secret menu:",
        "A MARLO IS WATCHING badge on the Speed tab. Tap it for the rule of the day.",
        "Marlo's rules: 14 of them, a different one picked out each day. Also in the secret menu.",
        "Marlo's report card: every ride gets a grade from A to F in History (and a short one on the Ride tab), based on how many times he told you off, how consistent your laps were and whether it was a real ride.",
        "Marlo mode: turns the whole app red, gold and blocky. The app redraws when you switch it.")),
    ChangeEntry("beta 7.6", "Secret menu is open", "17 Oct 2026", listOf(
        "The secret menu is no longer behind the testing lock.",
        "A certain someone is back, but hidden. He's switched off on a fresh install and nothing in the app mentions him until you switch him on in the secret menu.",
        "Secret menu has a toggle to switch him on, plus summon, wisdom and a voice toggle.")),
    ChangeEntry("beta 7.5", "Crash screen tools locked again", "17 Oct 2026", listOf(
        "Test tools and Crash replays on the Crash detection screen ask for the testing lock password again.",
        "Event log and Setup help stay open.")),
    ChangeEntry("beta 7.4", "Tidy-up and tools fix", "17 Oct 2026", listOf(
        "Acceleration test, Offline map and Trail mode moved up into the Ride section of Settings. The last section is now just Testing.",
        "The testing lock now covers Test mode, Recorded rides, Crash replays (in Settings) and the secret menu. Acceleration test and the Crash screen's tools are no longer locked.",
        "Fixed: tapping one tile in the Crash screen's Tools section opened every tool at once, so you had to back out of all of them. Each tile now opens only its own page.")),
    ChangeEntry("beta 7.3", "Testing lock starts on", "17 Oct 2026", listOf(
        "The testing lock is now on from the first launch, with a starting password. Change it any time in Settings > Testing lock.",
        "If you turn the lock off it stays off.")),
    ChangeEntry("beta 7.2", "Testing lock", "17 Oct 2026", listOf(
        "New Settings > Testing lock. Set a password and the testing tools ask for it before they open.",
        "Locked: Test mode, Acceleration test, Recorded rides, Crash replays, the Test tools on the Crash screen, and the secret menu.",
        "It locks itself again after the app has been away for more than two minutes, or tap Lock now. Five wrong tries makes you wait 30 seconds.",
        "The password is stored as a scrambled hash and survives Reset settings. Forgot it? Reset app > Erase everything removes it.")),
    ChangeEntry("beta 7.1", "Terms of service", "17 Oct 2026", listOf(
        "New Terms of Service. You're asked to agree to them when you open the app, with a short version at the top: riding is dangerous, numbers are estimates, crash alerts can fail, and your data stays on your phone.",
        "You can read them again any time in Settings > Terms of service.",
        "If the terms ever change you'll be asked to agree again. Reset app keeps your agreement.")),
    ChangeEntry("beta 7.0", "Ride mode gets its own boxes", "16 Oct 2026", listOf(
        "Ride mode now has its own set of speed screen boxes, separate from lap mode. The screen switches by itself when you change mode.",
        "Ride mode starts with top speed, distance, heading, battery, phone heat, jumps and music. Change them in Edit speed screen or Settings > Speed screen, where there's now a Lap mode / Ride mode switch at the top.",
        "Lap-only boxes (lap time, best lap, leaderboard and so on) aren't offered for ride mode.",
        "Version numbers are now called beta, like beta 7.0. Your old versions in the change log were renamed to match.")),
    ChangeEntry("beta 6.9", "Map in ride mode", "16 Oct 2026", listOf(
        "In ride mode the Map tab drops the lap stuff: no start line, ghost, lap timer or lap buttons.",
        "Instead it shows your ride clock, distance and climb, draws your whole route so far, and has the Start ride / End ride button.",
        "New 'show whole route' button zooms out to everything you've ridden. Tap the location arrow to follow you again.")),
    ChangeEntry("beta 6.8", "Ride mode", "16 Oct 2026", listOf(
        "New Ride mode for just going for a ride: no start line and no laps. Switch with the LAPS / RIDE pill at the top of the Speed tab, or in Settings > Riding > Mode.",
        "In ride mode the Laps tab becomes a Ride tab with Start ride and End ride, a live clock, distance, top speed, average, moving time, climb and jumps. The Speed tab shows the same basics plus the start button, and hides the lap-only boxes.",
        "Rides save to History with a RIDE tag, a map of the whole route, distance, time, top speed, average and climb. They're also saved once a minute, so a long ride survives the app being closed.",
        "Crash detection, the rider group, jump log, lean and music all work the same in ride mode.")),
    ChangeEntry("beta 6.7", "Segments gauge fixed, Marlo removed", "16 Oct 2026", listOf(
        "The Segments speed gauge was drawing nothing (the bars were being clipped away). It now shows properly on the speed screen and in the Appearance and setup previews.",
        "Marlo is gone: no speed warning pop-up, no settings, no Marlo achievements or fun fact. The Marlo picture file is deleted too.")),
    ChangeEntry("beta 6.6", "Ice is the default colour", "16 Oct 2026", listOf(
        "New installs start with the Ice accent instead of Ember. If you already picked a colour, it stays. Change it any time in Settings > Appearance.",
    )),
    ChangeEntry("beta 6.5", "Fits your phone", "16 Oct 2026", listOf(
        "QuateRel now works out which iPhone it is on and sizes the UI to the screen. An iPhone 12 gets a slightly smaller gauge, lap timer, cards and gaps than a 14 Pro Max, so everything keeps fitting.",
        "The big speed number and the lap ring are now sized from the gauge itself, so they stay in proportion on any phone.",
        "Settings > Display & units > Screen size shows your phone and lets you pick Auto, Small, Medium or Large yourself.",
    )),
    ChangeEntry("beta 6.4", "Lean, wheelies, jump log and a new setup and tour", "16 Oct 2026", listOf(
        "Lean angle: the phone's sensors show how far over you are, with max left and right for the ride. Calibrate once with the bike upright in its mount (Settings > Lean and wheelies). Add the Lean box in Settings > Speed screen.",
        "Wheelies are timed on their own, counted per ride, and your longest, highest and total are kept as records. Anything next to a jump takeoff is ignored. These are estimates, so hills and bumps can fool them.",
        "Jump log: every jump from every ride, with air time, estimated height and distance, takeoff speed and landing force. Records, a chart of your last jumps and sort by newest, air time, distance or landing (Settings > Jump log).",
        "History shows lean left and right, wheelie count and longest wheelie for each ride.",
        "New setup: step bar, icon cards like the settings pages, a new Speed screen step where you pick the boxes (lean, jumps and music switch on what they need), and an Apple Music permission button.",
        "New tour: pages for lean and wheelies, the jump log and music, a contents menu, colour per chapter and a Find it line on every page that says where to turn it on.",
    )),
    ChangeEntry("beta 6.3", "Rider group page redesign", "16 Oct 2026", listOf(
        "One page instead of Group and Legacy tabs. A status card at the top with the on/off switch and who's connected.",
        "Your group code is shown big, with one-tap New code, Share, Show QR and Scan QR tiles.",
        "Profile (name, bike, colour), riding-together switches, spectator and legacy phone-to-phone link are separate clean cards.",
        "Making a new code, scanning a QR or tapping Use now also switches the group on.",
    )),
    ChangeEntry("beta 6.2", "Settings in the crash-screen style", "16 Oct 2026", listOf(
        "Display & units, Riding & reminders, Battery saving, Race tools, Units and voice language and Voice and sound are rebuilt like the Crash detection screen: a big status card at the top, picture tiles for choices, and clean cards with icon switches.",
        "Battery saving shows your battery, drain rate and time left right in the header. Voice has its master switch in the header.",
        "Crash detection: removed the stray arrow beside the 'Everything is ready' and tool cards.",
        "More shared pieces in SettingsKit.swift.",
    )),
    ChangeEntry("beta 6.1", "Settings overhaul", "16 Oct 2026", listOf(
        "Every settings page now shares one look: your theme's backdrop and font, accent-coloured switches and even spacing.",
        "Settings home rows have a one-line description under the title.",
        "Display & units and Riding & reminders are rebuilt with a header card, icon tiles, and a line explaining each switch.",
        "Battery saving, Race tools, Units, Voice and Speed screen get header cards too.",
        "New file: SettingsKit.swift (shared pieces for all settings pages).",
    )),
    ChangeEntry("beta 6.0", "Better Now playing", "16 Oct 2026", listOf(
        "Now playing now has a volume slider (the phone's real volume, with a button to pick AirPods or a Bluetooth headset), a progress bar you can tap to jump around the song, and shuffle and repeat buttons.",
        "Lock screen: the ride's Live Activity gets previous, play/pause and next buttons with the song name while Apple Music is playing. Turn them off in Settings > Speed screen.",
        "Still Apple Music only: iPhone doesn't let other apps control Spotify.",
    )),
    ChangeEntry("beta 5.9", "Crash photo export fix", "16 Oct 2026", listOf(
        "Fixed: crash photos couldn't be exported. Tap a photo to open it full size, then Save or share (Save Image, Quick Share, Messages, Files) or Delete.",
    )),
    ChangeEntry("beta 5.8", "New crash alert screen", "16 Oct 2026", listOf(
        "The countdown screen is rebuilt: a pulsing red background, a big ring that drains as the timer runs out, and a huge I'M OK button.",
        "After the text goes out the screen switches to ALERT SENT with the result.",
        "The 'are you OK?' check-in screen gets the same treatment in amber.",
        "New file: CrashAlertUI.swift (the old alert screens moved out of CrashMonitor.swift).",
    )),
    ChangeEntry("beta 5.7", "New crash screen", "16 Oct 2026", listOf(
        "Big status card at the top: on/off, what the detector is doing, and whether everything is ready (tap it to fix what's missing).",
        "A picture of what happens in a crash, using your own numbers: hit, stillness, siren, text.",
        "Phone position is now three big tiles.",
        "Three sensitivity presets (fewer false alarms, balanced, catch everything). All the old sliders are still there under Fine tuning.",
        "Check-ins fold away, and the tools are tiles at the bottom.",
    )),
    ChangeEntry("beta 5.6", "Crash detection fix", "16 Oct 2026", listOf(
        "Fixed: after a real 70 km/h off, the GPS speed stayed high for around 10 seconds (sliding and tumbling) and the app decided you'd ridden on, so no alert. It now needs about 15 seconds of continuous riding speed before it calls the hit a false alarm (was 5).",
        "A second hard hit during the check (for example the bike landing on you) now restarts the check. Before, any hit within 30 seconds of the first was ignored.",
        "Trade-off: a big landing followed by riding on, then stopping within about 15 seconds, can now give the 'are you OK?' check. Tap I'M OK to cancel.",
    )),
    ChangeEntry("beta 5.5", "Rearrange the speed screen", "16 Oct 2026", listOf(
        "New 'Edit speed screen' button under the boxes opens the layout editor right there.",
        "Every box now has a Small / Wide menu so you pick its size (small = two per row, wide = full width).",
        "The riding tip has an X to hide it, and a 'Daily riding tip' switch in the layout editor.",
        "Reset to default layout also resets the sizes.",
    )),
    ChangeEntry("beta 5.4", "Now playing", "16 Oct 2026", listOf(
        "New speed screen box: Now playing. Shows the track, artist and artwork from Apple Music with previous, play/pause and next buttons (big ones in gloves mode). Add it in Settings > Speed screen, or in setup under Extras.",
        "Spotify, YouTube Music and podcasts can't be read by other apps on iPhone, so when nothing is playing in Apple Music the box shows Open Music and Open Spotify buttons.",
        "Needs: 'Privacy - Media Library Usage Description' in the target's Info. The app checks first, so it can't crash if it's missing.",
        "Fixed: knots and gallons picked in setup now actually apply.",
        "New file: NowPlaying.swift.",
    )),
    ChangeEntry("beta 5.3", "Battery saving", "16 Oct 2026", listOf(
        "GPS now defaults to Standard accuracy instead of the navigation mode, which uses a lot more power. Same lap timing, much less drain. Precise and Saver are in Settings > Battery saving.",
        "The screen now only stays on while you're riding (moving, a lap running, a countdown or a crash alert). It can sleep in the pits. Choose Always or Never in Battery saving.",
        "Fewer redraws: the lap timer updates 10 times a second instead of 20 and stops when no lap is running, the shift light only animates at the limit, and the gauge is drawn in one pass with lighter glow.",
        "The motion sensor runs at 25 readings a second unless crash detection is on (50).",
        "New Battery saving screen: battery use per hour and time left, light graphics, power saver settings and the biggest drains (voice and group).",
        "New file: Battery.swift.",
    )),
    ChangeEntry("beta 5.2", "One-tap crash Shortcut", "16 Oct 2026", listOf(
        "Setup and the Crash page now have an 'Add the QuateRel Alert shortcut' button that opens the shared Shortcut so it can be added in one tap.",
        "A warning before adding it and on the page: choose a recipient in the shortcut and turn Show Compose Sheet off, or crash alerts won't send by themselves.",
        "Crash texts now only go out through the Shortcut. The emergency contact box, contact number field and the Messages window option are gone, because the Shortcut holds the contact.",
        "Fixed: allowing the camera crashed the app when the camera description was missing from the target's Info. The app now checks first and shows what to add instead.",
        "New file: ShortcutLink.swift (holds the shared link).",
    )),
    ChangeEntry("beta 5.1", "Better setup and tour", "16 Oct 2026", listOf(
        "Setup is now 10 steps with slide animations: welcome, about you (with a live rider card), how you ride (Just cruising, Chasing lap times or Riding alone presets), pick your look, units, laps and gauge, safety, extras, permissions and a summary where you can tap any row to change it.",
        "Setup warns you if crash detection is on with no emergency contact.",
        "The tour is now 12 animated pages with a picture for each: the gauge, laps, ghost, map trail, progress chart, rider group, crash countdown, voice waveform, XP bar and a pre-ride checklist. Two pages have a 'try it' sound button.",
        "New files: Tutorial.swift and ResetApp.swift.",
    )),
    ChangeEntry("beta 5.0", "A whole new look", "16 Oct 2026", listOf(
        "Settings > Appearance: pick your accent colour (7), background (midnight, pure black, carbon, dust, forest), card style (glass, solid, outline), font, corner shape and glow. A live preview shows it before you tap Apply.",
        "Three speed gauge styles: Segments (lit bars like a rev counter, the new default), Thin ring with a bright dot, and the Classic gradient arc.",
        "A soft accent glow behind every screen, bigger lap timer with glow, best laps tinted green, and tab bar colours that follow your accent.",
        "Everything in the app uses the new look, so every screen changes together. Your old look is one tap away: Appearance > Back to the original look (Classic gauge).",
        "New file: Look.swift.",
    )),
    ChangeEntry("beta 4.2", "Cost settings and charts", "16 Oct 2026", listOf(
        "Costs: tap the gear to add, rename, reorder or delete your own cost types (tyres, chain, camping...). Fuel stays because the fuel log uses it.",
        "Costs: new charts, spend per month for the last 6 months and a donut of where the money goes.",
    )),
    ChangeEntry("beta 4.1", "Setup and reset", "15 Oct 2026", listOf(
        "A proper first-launch setup: your name, bike and colour, units, laps and gauge, crash detection and emergency contact, extras (shift light, voice, weather, power saver, rider group) and permissions. Then the tutorial.",
        "Run the setup again any time in Settings > About > Run setup again.",
        "Reset app in Settings > About: reset settings only (keeps rides and data), or erase everything and start fresh. The app closes afterwards and the setup runs on the next open.",
        "New file: FirstRun.swift.",
    )),
    ChangeEntry("beta 4.0", "The big overhaul", "15 Oct 2026", listOf(
        "RIDING SCREEN: predicted lap time, a lap ring inside the gauge with sector notches and a ghost dot, a shift-light bar, and lock screen buttons (hazard flag, voice on/off).",
        "LAPS: a start countdown with beeps (timer button), a target lap time with pace calls, and a ghost rider (your best lap on the track, saved between sessions, shown on the map).",
        "ANALYSIS: corner detection, a corner speed table, braking points, top speed on each straight, a progress-over-weeks chart, a consistency trend, and a weather and conditions log.",
        "MAP: an offline map drawn by the app (no tiles or signal needed), Trail mode with a way back to the start and GPX sharing, and a lost rider finder.",
        "GROUP: join by QR code, ping a rider, rider profiles (colour and bike), and spectator mode.",
        "SAFETY: a crash photo prompt, optional low-speed fall detection, and safe words (one cancels an alert, one starts it).",
        "GARAGE: a fuel log with fuel use per hour and tank range.",
        "FUN: achievements, week and day streaks, levels and XP, Marlo's voice, a secret menu, a shareable rider profile card, and fun stats.",
        "VOICE: voice commands (say \"dirt top speed\" and more) and spoken top speed after each lap.",
        "SETTINGS: a first-launch tutorial (replay it in Settings), more units (knots, m/s, yards, gallons, Fahrenheit) and a spoken voice picker.",
        "PHONE: heat gauge, battery drain estimate and a power saver mode (dims the screen, slows the group updates).",
        "Needs: camera permission (QR scanning and photos), and the new LiveActivityIntents.swift ticked for both the app and the widget.",
    )),
    ChangeEntry("beta 3.1", "Back to dirt bike only", "15 Oct 2026", listOf(
        "The car and push bike modes and the vehicle picker are gone. QuateRel is back to being a dirt bike app.",
        "If you had switched to another mode, your dirt bike settings are restored automatically.",
    )),
    ChangeEntry("beta 3.0", "Vehicle modes (removed in 3.1)", "15 Oct 2026", listOf(
        "Added a picker for dirt bike, car and push bike. Removed again in 3.1.",
    )),
    ChangeEntry("beta 2.4", "App icon and opening screen", "15 Oct 2026", listOf(
        "New QuateRel app icon: a speed gauge with a chequered flag.",
        "A short opening screen where the gauge sweeps up and the name fades in.",
    )),
    ChangeEntry("beta 2.3", "Marlo is watching", "15 Oct 2026", listOf(
        "Go over 105 km/h and a warning pops up. Dismiss it, or snooze it for 24 hours.",
        "It only pops up again after you slow below 95 km/h and speed up again.",
        "There's an on/off switch under Settings > Display & units.",
    )),
    ChangeEntry("beta 2.2", "Your own speed screen, landscape and leaderboard", "15 Oct 2026", listOf(
        "Build your own speed screen: Settings > Speed screen lets you add, remove and reorder boxes under the gauge (live lap, last, best, gap to best, distance, heading, top speed, jumps, riders, leaderboard and the flag button).",
        "Landscape mode: turn the phone sideways and the Speed and Laps screens switch to a wide layout, with the gauge on the left.",
        "Leaderboard: everyone in your rider group ranked by best lap, with the gap to the leader. It shows up when someone else is in the group.",
    )),
    ChangeEntry("beta 2.1", "New look and tidier settings", "15 Oct 2026", listOf(
        "Fresh look: a deeper background, lit cards with thin edges, a warmer orange and a rounded tab bar.",
        "The speed gauge has tick marks and a green to red sweep.",
        "Settings is now a home page with icons, grouped into Ride, Safety, Garage, Tools and About.",
        "Search at the top of Settings finds anything, for example type \"mph\" or \"siren\".",
        "Quick buttons for mph, gloves mode and spoken laps are right at the top.",
        "Display and Riding settings moved onto their own pages, with the long notes next to the switch they explain.",
    )),
    ChangeEntry("beta 2.0.3", "Safe mode stays off", "15 Oct 2026", listOf(
        "Safe mode no longer switches itself on. It was triggering whenever the app was reopened quickly, like after a rebuild.",
        "It is turned off once on this update. You can still turn it on by hand in Settings > Display.",
    )),
    ChangeEntry("beta 2.0.2", "See where a rider went down", "15 Oct 2026", listOf(
        "The rider down warning has a new SHOW ON MAP button. It closes the warning, switches to the Map and zooms to the crash spot.",
        "The crash spot stays on the map as a red warning marker after you dismiss the warning, with the distance to it.",
        "The marker goes away when that rider says they're OK, or when you tap Clear.",
    )),
    ChangeEntry("beta 2.0.1", "Smoother riders on the map", "15 Oct 2026", listOf(
        "Other riders' positions are sent about once a second instead of every 2 to 3 seconds.",
        "Between updates their marker keeps gliding along at their speed and direction, so it moves smoothly instead of jumping.",
        "A rider now drops off the map after 10 seconds of silence instead of 8, to cope with patchy signal.",
    )),
    ChangeEntry("beta 2.0", "Rider group over mobile signal", "15 Oct 2026", listOf(
        "Nearby riders is rebuilt around mobile signal. It is now the Rider group: enter a group code and stay connected to everyone in it, however far apart.",
        "The old Wi-Fi and Bluetooth link moved to a Legacy tab and is off by default. It still works alongside the group for riders close by.",
        "Send the group code to another rider straight from the Group tab.",
        "The group connection restarts only when the code or server changes, not on every setting tap.",
    )),
    ChangeEntry("beta 1.9", "Long range riders", "15 Oct 2026", listOf(
        "Long range group: riders who type the same group code stay connected anywhere with mobile signal, with no range limit. Messages are scrambled with the code before they leave the phone.",
        "Gap to rider: the Laps screen and rider list show how many seconds ahead or behind each rider is (same start line needed).",
        "Check-in: if you stop out on the track for 90 seconds, riders close by get a notice to check on you. A new I need a hand option in the FLAG menu does it on demand.",
        "Share your start line and your drawn test lap straight to other riders. They tap Use it.",
        "Crash sirens from riders far away are now a quiet notice instead of a siren.",
    )),
    ChangeEntry("beta 1.8.2", "Safe mode", "15 Oct 2026", listOf(
        "New Safe mode (Settings > Display) turns off the Live Activity, Nearby riders, the g-force trace and ride recording.",
        "It switches itself on if the last launch never finished, for example if the phone froze and needed a force restart.",
    )),
    ChangeEntry("beta 1.8.1", "Share a lap, see other riders on the map", "15 Oct 2026", listOf(
        "Share your drawn test lap with another phone: Settings > Test mode > Share this lap, then Paste a lap on the other phone.",
        "Riders connected over Nearby now show on the map with their name and speed.",
        "Nearby speed sharing now works in test mode too, so two phones can try it without riding.",
    )),
    ChangeEntry("beta 1.8", "The big one", "15 Oct 2026", listOf(
        "Lap analysis: compare two laps on the map (where you gained and lost time), a consistency heatmap, top speed per lap and where it happened, and warm-up laps marked and left out of your averages.",
        "Qualifying mode: only your best lap counts, with a spoken \"push\" every lap and a set number of laps.",
        "Jump gallery with a map of every jump, a g-force trace for the whole session, and distance ridden per session, week and total.",
        "Gradient (slope) on the Speed screen, and heading, compass and heading-up on the map.",
        "Acceleration test (0 to 50 and 0 to 80 km/h, or 30 and 50 mph).",
        "Cost tracker for fuel, parts and entry fees, with cost per hour.",
        "Units: km/h or mph, metres or feet. Gloves mode with bigger buttons.",
        "Break and water reminder, a hot-day option, and a warning when the phone overheats. A daily riding tip.",
        "Crash: replay the last 30 seconds of speed and g before a hit, an automatic \"I'm OK\" follow-up text if you cancel after the alert went out, and a built-in setup help page with test buttons.",
        "Nearby riders now use Apple's Network framework (no more deprecation warnings), and show each rider's speed and last lap. Send a slow, hazard or all-clear flag to riders near you, and get a warning about a slow rider ahead.",
        "Recorded rides: every ride's GPS is saved so you can replay it later and test without riding.",
        "Send feedback saves a log (no locations, no phone numbers) you can share.",
        "This What's new screen, shown once per update.",
    )),
    ChangeEntry("beta 1.7.1", "Faster start and faster nearby connect", "15 Oct 2026", listOf(
        "The app opens faster: your ride history now loads in the background instead of holding up the screen.",
        "Nearby riders connect faster: each phone keeps the same identity between launches, so the other phone no longer wastes time on a ghost of the old one.",
        "Nearby riders retry every 5 seconds instead of 12, and retry straight away if a connection drops or fails.",
    )),
    ChangeEntry("beta 1.7", "Hardening", "14 Oct 2026", listOf(
        "Crash detection now sees every GPS reading, so patchy signal under trees can't make it think you weren't riding.",
        "The nearby rider warning retries every 5 seconds until another phone receives it.",
        "Ride history is protected: if the history file can't be read, a copy is kept instead of being overwritten.",
        "Voice cancel uses the current microphone permission calls, with fewer iOS warnings.",
    )),
    ChangeEntry("beta 1.6.3", "Help is on the way", "14 Oct 2026", listOf(
        "Nearby riders can tap I'M ON MY WAY. Your crash screen shows who is coming and how far away they are.",
        "Your name and phone battery level are now in the crash text.",
        "Set your name under Settings > Safety > Crash detection.",
    )),
    ChangeEntry("beta 1.6.2", "Faster nearby warning", "14 Oct 2026", listOf(
        "Nearby riders are warned the moment your crash alert starts, instead of after the countdown and text.",
        "If you cancel, their warning clears and they hear that you're OK.",
    )),
    ChangeEntry("beta 1.6.1", "Nearby riders fix", "14 Oct 2026", listOf(
        "Nearby riders page shows a live status: searching, found, connecting, connected, or the error if iOS blocks it.",
        "Retries the connection if the first try fails.",
        "More reliable connecting between phones.",
    )),
    ChangeEntry("beta 1.6", "Smarter crash safety", "14 Oct 2026", listOf(
        "Nearby riders alert: other QuateRel riders close by get a loud warning, with your name, distance and a map link, straight between phones with no signal needed.",
        "Say \"I'm OK\" to cancel an alert without touching the phone.",
        "Phone position: choose bike mount, jersey pocket or backpack, and each starts from its own hit strength.",
        "Quiet check-in: before the siren, a gentle buzz and voice ask if you're OK. Tap, pick up the phone or speak to cancel.",
        "Missed lap check: checks in if you haven't finished a lap in about 2.5 times your usual lap time.",
        "Stopped on track check: checks in if you've been stopped out on the track for a while, but not in the pits.",
        "Settings reorganised into clearer pages, with crash testing tools and the event log on their own pages.",
        "Added this change log.",
    )),
    ChangeEntry("beta 1.5", "Crash alert upgrades", null, listOf(
        "Crash alert texts go out through a Shortcut with no tap, or open the Messages window.",
        "Loud siren that ignores the silent switch, and a SEND ALERT NOW button.",
        "The text includes your speed before the hit, how hard it was and your location.",
        "Crash detection page with a live g-force meter, a readiness checklist, scenario tests and an event log.",
        "Test runs can send a real text worded as a test, or send nothing.",
        "Waits for a rolling or sliding phone to come to rest before judging stillness.",
        "Turn on notifications button for the permission.",
    )),
    ChangeEntry("beta 1.4", "Insights and garage", null, listOf(
        "Consistency score and ideal lap from automatic sectors.",
        "Fuel and bike check timer, and a ride timer.",
        "Maintenance log that counts riding hours.",
        "Bike setup and session notes, with a compare screen.",
        "Multiple tracks, each with its own start line.",
        "Elevation profile of your best lap.",
        "First version of crash detection.",
    )),
    ChangeEntry("beta 1.3", "Sessions and live info", null, listOf(
        "Live delta to your best lap.",
        "Sessions save automatically, with a History tab.",
        "Saved start line, so you just ride over it.",
        "Spoken lap times.",
        "Speed-coloured trail on the map.",
        "Jump and impact stats.",
        "Lock screen and Dynamic Island Live Activity.",
    )),
    ChangeEntry("beta 1.2", "Test mode", null, listOf(
        "Simulated rider with a custom speed.",
        "Draw a test lap on the map for the rider to follow.",
        "Smoother map that glides between GPS updates.",
    )),
    ChangeEntry("beta 1.1", "New look", null, listOf(
        "Dark dashboard design with a bottom tab bar.",
        "Speed gauge, live lap timer and a map with a floating display.",
        "A buzz on the phone every time a lap is logged.",
    )),
    ChangeEntry("beta 1.0", "First version", null, listOf(
        "GPS speed and top speed.",
        "Automatic lap timing from a start line, with no tapping.",
        "Lap list with best and last lap.",
    )),
)

/**
 * Shows the whole history with no cap on the number of entries, unlike WhatsNewSheet, which shows
 * only what it is given. It keeps no state and reads the shared changeLog directly, so an entry
 * added to that list appears here with no other change. Each card has three levels: a small grey
 * version line, a bold title and dim bullet lines.
 */
@Composable
fun ChangeLogScreen() {
    // The title and the number 14 are passed to SettingsPage exactly as written, and SettingsPage
    // supplies the page frame. The trailing lambda is the page body, and every card below is
    // emitted inside it.
    SettingsPage("Change log", 14) {
        // Walks changeLog in stored order, so the newest release is drawn first and beta 1.0 last.
        // Each entry gets one card, and the page lists every entry the list holds.
        changeLog.forEach { entry ->
            Column(modifier = Modifier.card(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Builds the small grey heading line. An entry with a date shows the version, then
                // "  ·  ", then the date. Entries whose date is null (beta 1.5 down to beta 1.0)
                // show only the version, such as "beta 1.0", so no separator is left hanging at
                // the end.
                Text(if (entry.date != null) "${entry.version}  ·  ${entry.date}" else entry.version, fontSize = 14.sp, color = Pal.dim)
                // The 18sp bold title sits under the 14sp version line and above the bullets. Its
                // colour is not set here, so it differs from the dim version line and the dim
                // items.
                Text(entry.title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // Each item becomes its own Text with "• " prepended, so an entry with six items
                // gives six lines. Item strings are shown exactly as stored. An entry with an
                // empty items list shows only its two heading lines. Here the bullet is part of
                // the same string as the item, whereas the sheet below draws the bullet as a
                // separate text.
                entry.items.forEach { Text("• $it", fontSize = 15.sp, color = Pal.dim) }
            }
        }
    }
}

/** The entries published since [lastSeen], newest first, at most three. If [lastSeen] isn't in the log, only the
 * latest entry. */
fun entriesSince(lastSeen: String): List<ChangeEntry> {
    // Finds where the version the rider last saw sits in the list. Both sides go through
    // stripBeta, so "beta 9.5" and "9.5" both match the entry "beta 9.5". After that the
    // comparison is exact string equality, so "9.5" does not match "9.50" or "9.5.0". If a version
    // were listed twice, indexOfFirst would return the newer one, nearer the front. A version that
    // is not in the list gives -1.
    val index = changeLog.indexOfFirst { stripBeta(it.version) == stripBeta(lastSeen) }
    // Every entry before the found index is newer than lastSeen, because the list runs newest
    // first. take(index) keeps those entries and take(3) caps them at three. With the current
    // list, "beta 9.5" is at index 3 and gives beta 9.8, 9.7 and 9.6. "beta 9.1" is at index 7:
    // take(7) yields 9.8 to 9.2, and the cap drops 9.5 to 9.2. "beta 9.8" is at index 0 and gives
    // an empty list. An unknown string such as "beta 12.0" gives -1, which returns just beta 9.8.
    return if (index >= 0) changeLog.take(index).take(3) else changeLog.take(1)
}

/** "What's new" sheet listing [entries]; [done] runs when the rider taps Got it. */
@Composable
fun WhatsNewSheet(entries: List<ChangeEntry>, done: () -> Unit) {
    // The outer Box fills the screen and draws its children in order, later ones on top, so the
    // backdrop comes first and the content column lies over it. Its clickable modifier has enabled
    // set to false and an empty action, so this Box runs no code of its own when the area outside
    // the button is tapped.
    Box(Modifier.fillMaxSize().clickable(enabled = false) { }) {
        // Comes first inside the Box, so a Box draws it underneath everything the following Column
        // draws: the header, the cards and the button.
        AppBackdrop()
        // The two inset paddings keep the header clear of the status bar and the button clear of
        // the navigation bar. The column takes the full height, which gives the weighted list
        // below a bounded space to fill. The header and the button are measured at their own
        // sizes, and the list gets whatever height is left. This keeps Got it pinned at the bottom
        // however many entries are passed in.
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The header takes only its own height, with 28dp above and 14dp below. Its children
            // are centred across the width, while the outer column aligns to the start, so only
            // this block is centred.
            Column(
                Modifier.fillMaxWidth().padding(top = 28.dp, bottom = 14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The icon name, the 34dp size and the accent colour are passed straight to Ico.
                // The same Pal.accent also fills the button and colours the bullets, so all three
                // take one colour.
                Ico("sparkles", 34.dp, Pal.accent)
                // BodyText receives its size as a plain Float, 28f here, rather than the sp values
                // that ChangeLogScreen passes to Text. Later calls also pass a colour and a
                // modifier.
                BodyText("What's new", 28f, FontWeight.ExtraBold)
                // This subtitle is a fixed string. It is not read from changeLog or from entries,
                // so it shows beta 9.8 whatever list the sheet is given. With the list as it
                // stands, it matches the version of the first entry.
                BodyText("QuateRel beta 9.8", 15f, FontWeight.Normal, Pal.dim)
            }
            // weight(1f) gives this column the height left between the header and the button.
            // Because weight comes before verticalScroll, the scroll area is bounded by that
            // height, and a long list scrolls inside it instead of pushing the button off screen.
            // The horizontal padding comes after verticalScroll, so it insets the scrolled
            // content. rememberScrollState keeps the scroll offset across recompositions.
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Draws cards in the order given. entriesSince returns entries newest first, so
                // the newest release is on top. An empty list leaves the scroll area blank, with
                // just the header and the button showing. Unlike the change log page, no version
                // or date line is drawn, only each entry's title and its items.
                entries.forEach { entry ->
                    Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The title comes first and stands alone at the top of each card, with the
                        // 8dp spacing from the card's column separating it from the first item
                        // row.
                        BodyText(entry.title, 18f, FontWeight.Bold)
                        // One Row per item, so an entry with six items gives six rows. An entry
                        // with no items shows only its title.
                        entry.items.forEach { item ->
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                // The bullet is a separate accent-coloured text, so it stays in
                                // its own narrow column. Because the Row aligns its children to
                                // the top, the bullet lines up with the first line of an item that
                                // wraps.
                                BodyText("•", 16f, FontWeight.Normal, Pal.accent)
                                // weight(1f) gives the item text the row width left after the
                                // bullet and the 8dp gap. A long item therefore wraps beneath its
                                // own first line, not beneath the bullet, and stays within the
                                // card's width.
                                BodyText(item, 16f, FontWeight.Normal, Pal.dim, Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
            // The order of the modifiers shapes the button. padding comes first, so the 16dp
            // margin stays outside the coloured, rounded and tappable area. clip comes before
            // background, so the accent fill takes the 18dp rounded shape. clickable comes last,
            // inside that shape. heightIn sets only a 56dp minimum, so the button can grow if its
            // label needs more room. A tap calls done; the sheet does not remove itself.
            Box(
                Modifier.padding(16.dp).fillMaxWidth().heightIn(min = 56.dp).clip(RoundedCornerShape(18.dp))
                    .background(Pal.accent).clickable { done() },
                contentAlignment = Alignment.Center,
            ) {
                // The label is fixed black on the accent fill. Its colour does not change with
                // Pal, while the fill does.
                BodyText("Got it", 20f, FontWeight.ExtraBold, Color.Black)
            }
        }
    }
}
