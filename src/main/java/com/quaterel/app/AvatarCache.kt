package com.quaterel.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.quaterel.core.Core

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/** Loads player avatars off the main thread and keeps decoded bitmaps
 *  in a recomposable map. A failed load is not retried within the session. */
object AvatarCache {
    val images: SnapshotStateMap<String, Bitmap> = mutableStateMapOf()
    private val loading = HashSet<String>()

    fun get(url: String): Bitmap? {
        images[url]?.let { return it }
        // Only one load per URL ever starts. The URL stays in loading after a failure, so it is
        // not retried.
        synchronized(loading) { if (!loading.add(url)) return null }
        Thread {
            try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10_000; readTimeout = 10_000
                }
                try {
                    if (conn.responseCode in 200..299) {
                        val bmp = conn.inputStream.use { BitmapFactory.decodeStream(it) }
                        // The map is written through Core.post, not from this worker thread.
                        if (bmp != null) Core.post { images[url] = bmp }
                    }
                } finally { conn.disconnect() }
            } catch (_: Exception) { /* stays on the fallback glyph */ }
        }.apply { isDaemon = true }.start()
        return null
    }

    /** Downscale a picked photo to a 256px center-cropped JPEG (base64) under 60 KB,
     *  or null if no quality step fits. */
    fun encode(src: Bitmap): String? {
        val target = 256
        // The larger ratio makes the shorter side 256. For example, 1024×768 gives scale 1/3 and
        // 341×256, then a crop at x=42.
        val scale = maxOf(target.toFloat() / src.width, target.toFloat() / src.height)
        val sw = Math.round(src.width * scale); val sh = Math.round(src.height * scale)
        val scaled = Bitmap.createScaledBitmap(src, sw, sh, true)
        val cropped = Bitmap.createBitmap(scaled, (sw - target) / 2, (sh - target) / 2, target, target)
        // Quality is lowered step by step until the JPEG is under 60 000 bytes.
        for (q in intArrayOf(75, 60, 45, 30)) {
            val out = ByteArrayOutputStream()
            cropped.compress(Bitmap.CompressFormat.JPEG, q, out)
            if (out.size() < 60_000) return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }
        return null
    }
}
