/*
 * Shows the user's own friend code from AppCore.identity and offers copying, text sharing or a QR
 * display. The copied and showQR flags belong to the caller.
 */
package com.quaterel.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaterel.app.AppCore
import com.quaterel.app.Export
import com.quaterel.core.Fx

@Composable
fun ColumnScope.ShareButtons(
    ctx: Context,
    copied: MutableState<Boolean>,
    showQR: MutableState<Boolean>,
) {
    SRow {
        Text(
            AppCore.identity.pretty(),
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
        )
    }
    SDivider()
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Setting copied switches the label and icon to Copied with a checkmark; nothing here sets
        // it back.
        BorderedButton(
            title = if (copied.value) "Copied" else "Copy",
            icon = if (copied.value) "checkmark" else "doc.on.doc",
            onClick = {
                copyToClipboard(ctx, "QuateRel friend code", AppCore.identity.pretty())
                copied.value = true
                Fx.haptic("light")
            },
        )
        // The message embeds the same pretty() form shown above.
        BorderedButton(
            title = "Share",
            icon = "square.and.arrow.up",
            onClick = {
                Export.shareText(
                    ctx,
                    "Add me as a friend on QuateRel. My friend code is ${AppCore.identity.pretty()}. " +
                        "In QuateRel, open Settings > Friends and paste it.",
                )
            },
        )
        // This only raises showQR; showing the code is left to whoever observes it.
        BorderedButton(
            title = "QR",
            icon = "qrcode",
            onClick = { showQR.value = true },
        )
    }
}
