package com.quaterel.ui

import android.graphics.Bitmap

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** Builds and reads the group-join QR codes (quaterel://join?code=XXXX). */
object GroupQR {

    fun payload(code: String): String = "quaterel://join?code=$code"

    /** Extracts the group code from a quaterel QR string or a bare code, or null if it is neither. */
    fun code(scanned: String): String? {
        val s = scanned.trim()
        val i = s.indexOf("code=")
        if (i >= 0) return s.substring(i + 5).trim().ifEmpty { null }
        // Text with a space is not accepted as a bare code.
        return if (s.isNotEmpty() && !s.contains(" ")) s else null
    }

    /** Renders a QR bitmap for [text]. */
    fun image(text: String): ImageBitmap? = try {
        // Passing 0 for the size returns the matrix at one cell per module, with a one-module
        // margin.
        val matrix = QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, 0, 0,
            mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.MARGIN to 1),
        )
        // Each module becomes a 10×10 pixel block, so a 27-module matrix gives a 270×270 bitmap.
        val scale = 10
        val w = matrix.width * scale; val h = matrix.height * scale
        val pixels = IntArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            pixels[y * w + x] = if (matrix.get(x / scale, y / scale)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
        Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).asImageBitmap()
    } catch (e: Exception) { null }
}
