/*
 * Lays out Look.quickLooks as a grid of equal-width tiles sized from the width that
 * BoxWithConstraints supplies. The column count comes from maxWidth, and the list is chunked into
 * rows of that size. Each tile reads draft.value to decide whether it is lit. A tap replaces
 * draft.value with the result of quickLookApply on the current choice. That write recomposes the
 * grid, so the highlight moves to the matching tile. The caller owns the draft state, and this
 * composable only reads and writes it.
 */
package com.quaterel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaterel.core.Fx

/**
 * Grid of one-tap quick looks. A tapped tile applies its look to the draft; the tile matching the
 * current draft is drawn in the accent colour.
 */
@Composable
internal fun BoxWithConstraintsScope.AppearanceQuickLooks(
    accent: Color,
    draft: MutableState<Look.Choice>,
) {
    // Number of tiles per row: each tile plus its 10 dp gap takes at least 82 dp.
    val perRow = maxOf(1, ((maxWidth.value + 10f) / 82f).toInt())
    // For example, a maxWidth of 320 dp gives (320 + 10) / 82 = 4.02, truncated to 4 tiles per
    // row. The maxOf keeps at least one column on very narrow widths.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // chunked leaves a shorter last row when the count is not a multiple of perRow. For
        // example, 7 looks at 4 per row give rows of 4 and 3.
        for (row in Look.quickLooks.chunked(perRow)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (look in row) {
                    // This is checked against the draft on every recomposition, so more than one
                    // tile can be lit if several looks match the same choice.
                    val lit = quickLookMatches(look, draft.value)
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 70.dp)
                            .clip(Look.shape(14f))
                            .background(
                                if (lit) {
                                    // Lit tiles fade slightly from full accent at the top to 82%
                                    // alpha at the bottom.
                                    Brush.verticalGradient(listOf(accent, accent.copy(alpha = 0.82f)))
                                } else {
                                    // Unlit tiles get a flat translucent white, built as a
                                    // two-stop gradient so both branches yield a Brush.
                                    Brush.verticalGradient(
                                        listOf(
                                            Color.White.copy(alpha = 0.07f),
                                            Color.White.copy(alpha = 0.07f),
                                        ),
                                    )
                                },
                                shape = Look.shape(14f),
                            )
                            .clickable {
                                // The new choice is computed from both the tapped look and the
                                // current draft. Assigning it to the shared state recomposes every
                                // tile.
                                draft.value = quickLookApply(look, draft.value)
                                Fx.haptic("light")
                            },
                        verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Looks with no entry in quickIcons fall back to the sparkles icon. Icon
                        // and label switch to black on a lit tile to contrast with the accent.
                        Ico(quickIcons[look.id] ?: "sparkles", 19.dp, if (lit) Color.Black else Color.White)
                        BodyText(look.name, 12f, FontWeight.Bold, if (lit) Color.Black else Color.White, maxLines = 1)
                    }
                }
                // Hold a fixed tile width on a short final row rather than stretching its items.
                for (empty in 0 until perRow - row.size) Box(modifier = Modifier.weight(1f))
            }
        }
    }
}
