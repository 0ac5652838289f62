/*
 * Shows the current group code and lets the rider create, share, show as QR, scan or type one.
 * Cfg.groupCode is read once per composition into code, which sets the heading and the empty-code
 * state of Share and Show QR. Each path that changes the code writes codeDraft and Cfg.groupCode,
 * then calls applyGroupCode, so the draft and the stored setting agree.
 */
package com.quaterel.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaterel.app.Export
import com.quaterel.core.Cfg
import com.quaterel.core.RelayCrypto

@Composable
fun ColumnScope.GroupCodeCard(ctx: Context, codeDraft: MutableState<String>, showQr: MutableState<Boolean>) {
    // The tile lambdas capture this value, so they act on the code as it was when the card was
    // last composed.
    val code = Cfg.groupCode
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(if (code.isEmpty()) "No code yet" else code,
            color = if (code.isEmpty()) Pal.dim else Pal.accent,
            fontSize = if (code.isEmpty()) 18.sp else 24.sp,
            fontWeight = FontWeight.ExtraBold, fontFamily = FontFamily.Monospace, maxLines = 1)
        BodyText(if (code.isEmpty()) "Make one, or scan a rider's QR code"
            else "Everyone with this code is in your group", 12f, FontWeight.Medium, Pal.dim)
    }
    SDivider()
    Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        CodeTile("New code", "sparkles", false, Modifier.weight(1f)) {
            // The draft and the stored code both hold the fresh code before applyGroupCode runs;
            // the trailing Unit keeps the lambda's result Unit.
            codeDraft.value = RelayCrypto.makeCode(); Cfg.groupCode = codeDraft.value; applyGroupCode(); Unit
        }
        CodeTile("Share", "square.and.arrow.up", code.isEmpty(), Modifier.weight(1f)) {
            if (code.isNotEmpty()) Export.shareText(ctx, "Join my QuateRel rider group. In QuateRel go to Settings > Rider group, switch it on, and enter this group code: $code")
        }
        CodeTile("Show QR", "qrcode", code.isEmpty(), Modifier.weight(1f)) {
            if (code.isNotEmpty()) showQr.value = true
        }
        CodeTile("Scan QR", "qrcode.viewfinder", false, Modifier.weight(1f)) {
            // Nothing changes if no main activity is found or GroupQR.code yields null for the
            // scanned text; a valid scan also sets Cfg.groupOn, which New code leaves as it is.
            ctx.findMainActivity()?.scanQR("Scan a group QR code") { found -> GroupQR.code(found)?.let { next ->
                codeDraft.value = next; Cfg.groupCode = next; Cfg.groupOn = true; applyGroupCode()
            } }
            Unit
        }
    }
    SDivider()
    SRow { GroupCodeRow(codeDraft, ::applyGroupCode) }
}
