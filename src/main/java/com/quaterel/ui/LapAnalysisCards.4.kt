package com.quaterel.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.core.Session

@Composable
fun JumpGalleryCard(session: Session) {
  val jumps = session.jumpList
  // maxOf throws on an empty list, so it runs only inside this branch. Without per-jump data the
  // summary counts below are shown instead, and nothing renders when both jumps and peakG are
  // zero.
  if (jumps.isNotEmpty()) {
    val longest = jumps.maxOf { it.airSec }
    Row(
      Modifier.fillMaxWidth()
        .cardSurface()
        .clip(Look.shape(22f))
        .clickable { Nav.push(Dest.Page("jumps:${session.id}")) }
        .padding((16 * Look.padFactor()).dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Caption("JUMP GALLERY")
        // Only a count of exactly one drops the plural, giving "1 jump" but "3 jumps".
        val s = if (jumps.size == 1) "" else "s"
        // String.format uses the default locale, here and in the stat cards, so 1.26 shows as
        // "1.3" or "1,3" depending on the device.
        BodyText(
          "${jumps.size} jump$s" + "  \u00b7  longest ${String.format("%.1f", longest)} s",
          18f,
          FontWeight.Bold,
          Color.White,
        )
      }
      Ico("chevron.right", 14.dp, Pal.dim)
    }
  } else if (session.jumps > 0 || session.peakG > 0) {
    Row(
      horizontalArrangement = Arrangement.spacedBy(12.dp),
      verticalAlignment = Alignment.Top,
    ) {
      StatCard("JUMPS", session.jumps.toString(), Pal.text, Modifier.weight(1f))
      StatCard(
        "LONGEST AIR",
        String.format("%.1fs", session.longestAirSec),
        Pal.text,
        Modifier.weight(1f),
      )
      StatCard("PEAK", String.format("%.1fg", session.peakG), Pal.text, Modifier.weight(1f))
    }
  }
}

// Gold, silver and bronze for the top three ranks, gray for the rest.
private fun medalColor(rank: Int): Color =
  when (rank) {
    // Ranks are zero-based, so 0 is first place.
    0 -> Sys.yellow
    1 -> Color(0xFFCCCCCC)
    2 -> Color(0xFFCC8033)
    else -> Color.Gray
  }
