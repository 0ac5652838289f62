/*
 * Renders one settings group as a captioned card and builds click callbacks that push destinations
 * onto Nav; the callbacks navigate only when invoked, not when created.
 */
package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Draws one settings group: its uppercase caption, then its rows separated by thin dividers.
@Composable
internal fun GroupCard(
  group: SGroup,
) {
  Column(
    modifier = Modifier,
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    Caption(text = group.title.uppercase(), modifier = Modifier.padding(start = 6.dp))
    Column(
      modifier = Modifier.fillMaxWidth().cardSurface(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // A divider goes only before rows after the first, so three items give two dividers and an
      // empty list gives a caption over an empty card.
      group.items.forEachIndexed({ index, item ->
        if (index > 0) {
          // The divider starts 58dp in from the leading edge and is 1dp tall, drawn in white at 8%
          // opacity.
          Box(
            modifier = Modifier.fillMaxWidth().padding(start = 58.dp).height(1.dp).background(color = Color.White.copy(0.08f)),
          )
        }
        HomeRow(item = item)
      })
    }
  }
}

// ── navigation glue ──
internal fun page(key: String): () -> Unit {
  // Each call wraps the key in Dest.Page and defers the push.
  return { Nav.push(Dest.Page(key)) }
}

internal fun settingsGroupsGo(dest: Dest): () -> Unit {
  // Defers the push of any given Dest.
  return { Nav.push(dest) }
}
