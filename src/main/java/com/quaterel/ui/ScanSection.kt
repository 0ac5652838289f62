/*
 * Renders the friend-adding controls in a column: a code field with a Send action, a QR scan
 * button and an optional status note. The field text and note live in the caller's typedCode and
 * addNote holders. Both Send and a successful scan pass the same net and holders to sendTyped.
 */
package com.quaterel.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaterel.core.FriendNet

@Composable
fun ColumnScope.ScanSection(
    ctx: Context,
    net: FriendNet,
    typedCode: MutableState<String>,
    addNote: MutableState<String>,
) {
    // Send is enabled only when FriendNet.codeFrom finds a non-empty code in the raw text; it is
    // recomputed on each recomposition, so it follows every keystroke.
    val canSend = FriendNet.codeFrom(typedCode.value).isNotEmpty()

    SRow {
        // The Box stacks its children, so the placeholder is drawn in the same spot as the empty
        // field, and weight(1f) gives the field the width Send leaves.
        androidx.compose.foundation.layout.Box(modifier = androidx.compose.ui.Modifier.weight(1f)) {
            if (typedCode.value.isEmpty()) {
                Text(
                    "Friend code",
                    color = Pal.faint,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                )
            }
            BasicTextField(
                value = typedCode.value,
                onValueChange = { typedCode.value = it },
                textStyle = TextStyle(
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                ),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                ),
                singleLine = true,
                cursorBrush = SolidColor(Pal.accent),
                modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            )
        }
        // When disabled, the button stays visible at 40% opacity and ignores taps, so this button
        // never calls sendTyped with text that yields no code.
        BodyText(
            text = "Send",
            size = 15f,
            weight = FontWeight.SemiBold,
            color = Color.Black,
            modifier = androidx.compose.ui.Modifier
                .alpha(if (canSend) 1f else 0.4f)
                .clip(CircleShape)
                .background(Pal.accent)
                .clickable(enabled = canSend) { sendTyped(net, typedCode, addNote) }
                .padding(horizontal = 14.dp, vertical = 7.dp),
        )
    }
    SDivider()
    // If ctx leads to no main activity, the ?. call skips scanning; otherwise the scanned value
    // goes through codeFrom before being stored.
    SettingButton(
        title = "Scan a QR code",
        subtitle = "Needs camera permission",
        icon = "qrcode.viewfinder",
        tint = Sys.cyan,
        onClick = {
            val activity = ctx.findMainActivity()
            activity?.scanQR(prompt = "Scan a friend's QR code") { code ->
                typedCode.value = FriendNet.codeFrom(code)
                // Sending at once means a scan needs no extra tap, and typedCode already holds the
                // extracted code.
                sendTyped(net, typedCode, addNote)
            }
        },
    )
    // The divider and note appear only while addNote holds text.
    if (addNote.value.isNotEmpty()) {
        SDivider()
        NoteRow(icon = "info.circle.fill", text = addNote.value)
    }
}
