/*
 * Builds the privacy page from a fixed list of sections, each drawn as a titled card with an icon
 * tile beside its paragraph. PrivacyBody walks privacySections in list order, then adds one extra
 * card whose toggle reads and writes Cfg.usageOn, and ends with a centred "Last updated" footer.
 * PrivacyScreen only wraps that body in a scrolling SettingsPage. The page keeps no state of its
 * own: the only changing value is the usage setting, and the toggle card reads AppCore.rev so it
 * redraws when that setting changes.
 */
package com.quaterel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaterel.app.AppCore
import com.quaterel.core.Cfg

/**
 * The footer in PrivacyBody inserts this string into its label exactly as written, so it is never
 * parsed or formatted for the locale and shows on screen just as it appears here.
 */
const val PRIVACY_UPDATED = "22 Oct 2026"

/**
 * Each entry is positional: icon symbol name, tint, card title, then body text shown verbatim.
 * List order is screen order, because PrivacyBody renders the entries with forEach and sorts
 * nothing. The in-app labels quoted in the bodies, with escaped quotes such as "Share my rider
 * card", are plain text, so they stay correct only if they match the wording on the screens they
 * refer to.
 */
val privacySections = listOf(
    TermsSection("iphone", Sys.blue, "Stays on your phone",
        "Your rides, laps, routes, hazard pins, bikes, costs, friends, chats and settings are stored on this phone. There is no account, no ads and no tracking, and the developer never receives your data, unless you make a public rider profile."),
    TermsSection("person.crop.square.filled.and.at.rectangle.fill", Sys.pink, "Public rider profile",
        "Only if you make one (Settings > Rider profile and following). Your username, name, photo, bike, race number, where you ride, bio, the stats you choose to show and, if Post my rides is on, a summary of each ride are stored on the QuateRel social server (social.rider-server.example) and anyone using QuateRel can see them. Ride posts never include your location or route. Your profile is tied to a random secret kept on this phone and an anonymous ID made from your phone, so the developer can remove abusive profiles. Who you follow, who follows you and who you block are stored there too. Delete your profile any time in Riders > You and it all goes from the server."),
    TermsSection("location.fill", Sys.green, "Your location",
        "Your position is used for speed, laps and the map. It only leaves your phone if you turn on the rider group (riders in your group see where you are), share a hazard pin, or look up the weather (your approximate position goes to Open-Meteo). Friends never see where you are."),
    TermsSection("person.2.fill", Sys.purple, "Rider group",
        "Riders who type the same group code see your name, bike, position, speed and lap times. They also see your phone's battery level and whether your crash detection is on. The code is also the key that scrambles every message, so only give it to riders you trust, and switch the group off when you're done."),
    TermsSection("bubble.left.and.bubble.right.fill", Sys.cyan, "Friends and chat",
        "A friend sees your name, colour, bike name and whether you're offline, online or riding, and whether your crash detection is on. If \"Share my rider card\" is on they also see your level, laps, distance, top speed and ride count. \"Show when I'm online\" hides your status. People in a chat see when you're typing, and in one-to-one chats a friend sees when you've read their message. You can turn both off in Chats. Your messages also carry an anonymous ID made from your phone (no name, number or anything personal) so a ban can follow a phone. Messages and chat history are saved on this phone only, the last 150 per chat."),
    TermsSection("antenna.radiowaves.left.and.right", Sys.orange, "The public relay",
        "Groups, friends and chat travel through a free public relay (broker.hivemq.com unless you change it). Everything is scrambled on your phone first, so the relay only sees noise on hidden channel names. It can still see that a phone connected and roughly when. You can pick a different relay in Rider group > Relay. QuateRel also downloads a short ban list from the developer's server (app.rider-server.example) while it's open, which sees your IP address like any website."),
    TermsSection("eye.slash.fill", Sys.indigo, "Keep it private",
        "Anyone who gets your friend code can send you a request, but they see nothing until you accept. Anyone who gets a group code can join that group. Don't post either one publicly. If a code gets out, use \"Get a new friend code\" in Friends, or start a group with a new code. You can block someone from Friends or by pressing and holding their message. Blocked riders can't send you requests, their group messages are hidden and they are never told. If you report someone, the report goes to the QuateRel developer with their name, friend code and anonymous device ID, the message you picked, the last 50 messages of that chat, and your own friend code. The developer can send you a warning, or ban a friend code or device for a set time or for good, from Friends and chat or from the whole app. A banned phone sees the reason. The developer can also switch Friends and chat, the rider group or reports off for everyone for a while."),
    TermsSection("chart.bar.fill", Sys.mint, "Anonymous usage count",
        "Once a day, while QuateRel is open, it tells the developer's server that a phone is in use: a random ID made from your phone (not your friend code or name), Android or iPhone, the app version, and which of Friends, Rider group, Crash detection and Ride mode are on. No location, rides, names or messages. The server also sees your IP address like any website. It is used only to count how many people use QuateRel and which features. You can turn it off below."),
    TermsSection("externaldrive.fill", Sys.teal, "Backups, feedback and crash alerts",
        "A backup file holds your rides, routes, tracks, pins and settings, and goes wherever you save or send it, so keep it somewhere private. Feedback and logs are only shared when you choose to send them, and they are written to leave out locations and phone numbers. The optional backup crash alert goes through ntfy.sh to a topic you choose."),
    TermsSection("trash.fill", Sys.red, "Deleting your data",
        "Reset app wipes everything on this phone. Deleting a chat or removing a friend takes it off this phone. Messages already sent can't be taken back from other people's phones. Back up anything you want to keep first."),
)

/**
 * Draws the privacy content without its page frame. Apart from this file's list, its only inputs
 * are AppCore.rev and Cfg.usageOn, so it recomposes only when one of those changes.
 */
@Composable
fun PrivacyBody() {
    // One fixed gap separates every child: the section cards, the toggle card and the footer. With
    // the ten sections listed above there are twelve children and eleven gaps, so 11 × 18 dp = 198
    // dp of spacing is added to the page height.
    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        // Each section gets its own card with the section's title. Adding an entry to
        // privacySections is enough to make it appear here, with no other change needed.
        privacySections.forEach { s ->
            SCard(s.title) {
                // weight(1f) gives the paragraph the width left over after the icon tile, so long
                // bodies wrap rather than pushing the tile aside. The 0.85 alpha dims the body
                // text a little below full white.
                SRow { IconTile(s.icon, s.color); Text(s.text, Modifier.weight(1f), color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp, fontWeight = FontWeight.Medium) }
            }
        }
        // Anonymous usage count toggle.
        SCard(null, "Counts how many phones use QuateRel and which features. Nothing personal.") {
            // Read here: this card captures nothing that changes, so it is skipped unless it reads rev.
            AppCore.rev
            // This toggle sits after every card on purpose: the usage-count section tells the
            // reader "You can turn it off below".
            SettingToggle("Count anonymous app use", null, "chart.bar.fill", Sys.mint, Cfg.usageOn) { Cfg.usageOn = it }
        }
        // fillMaxWidth gives the text the whole column width. Without it the text would be only as
        // wide as its content, TextAlign.Center would have nothing to centre within, and the label
        // would sit at the start edge.
        BodyText("Last updated $PRIVACY_UPDATED", 12f, FontWeight.SemiBold, Pal.dim, Modifier.fillMaxWidth(), TextAlign.Center)
    }
}

/**
 * scroll is true because ten cards of paragraph text plus the toggle run taller than a phone
 * screen.
 */
@Composable
fun PrivacyScreen() { SettingsPage("Privacy", scroll = true) { PrivacyBody() } }
