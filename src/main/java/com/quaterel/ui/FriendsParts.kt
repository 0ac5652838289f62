package com.quaterel.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quaterel.app.AppCore
import com.quaterel.core.AirWeek
import com.quaterel.core.FriendIdentity
import com.quaterel.core.FriendNet
import com.quaterel.core.GoalStore
import com.quaterel.core.SessionStore
import com.quaterel.core.Units

/** Friend code as text and link, and the code found in a scanned QR or link. */
internal object IdentityData {
    /** Opens the share sheet with the code; false when no app could take it. */
    fun shareCode(ctx: Context, id: FriendIdentity): Boolean = try {
        ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
            "Add me as a friend on QuateRel. My friend code is ${id.pretty()}. quaterel://friend?code=${id.code}"), null)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: Exception) { false }

    fun parsePayload(text: String): String? = FriendNet.codeFrom(text).ifEmpty { null }?.let { FriendIdentity.prettyCode(it) }
}

/** A sheet with a QR of [payload] on a [bg] tile with [corner] rounding, and [code] under it. */
@Composable
fun QRSheet(title: String, text: String, payload: String, code: String, corner: Dp, bg: Color, onDone: () -> Unit) {
    val img = remember(payload) { GroupQR.image(payload) }
    Sheet(title, onDone, done = "Done") {
        BodyText(text, 14f, color = Pal.dim)
        if (img != null) Image(img, title, Modifier.align(Alignment.CenterHorizontally).size(260.dp)
            .clip(RoundedCornerShape(corner)).background(bg).padding(corner / 2))
        NumText(code, 22f, FontWeight.ExtraBold, Pal.accent, Modifier.align(Alignment.CenterHorizontally))
    }
}

/** Opens the camera scanner at once and closes; a read QR goes to [onScanned]. */
@Composable
fun QRScannerSheet(onDone: () -> Unit, onScanned: (String) -> Unit) {
    val ctx = LocalContext.current
    LaunchedEffect(Unit) {
        ctx.findMainActivity()?.scanQR("Scan a friend's QR code") { onScanned(it) }
        onDone()
    }
}

/** This week's rides, distance and best air; with [showFriends], linked friends' best air too. */
@Composable
fun WeekCard(showFriends: Boolean) {
    val rev = AppCore.rev
    val mine = remember(rev) { GoalStore.sessionsInWeek(GoalStore.weekStartDate(), SessionStore.list()) }
    val air = AirWeek.myBestCs / 100.0
    SInfoRow("calendar", "You: ${mine.size} ride${if (mine.size == 1) "" else "s"}, ${Units.longDist(mine.sumOf { it.distanceM })}" +
        (if (air > 0) ", best air %.2fs".format(air) else ""))
    if (showFriends) AppCore.friends.friends.filter { it.linked }.forEach { f ->
        f.card?.airThisWeek?.let { SDivider(); SInfoRow("person.fill", "${f.shown}: best air %.2fs".format(it), Sys.pink) }
    }
}
