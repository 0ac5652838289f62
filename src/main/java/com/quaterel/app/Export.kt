/*
 * Writes export files into an exports folder in the app cache and offers them, or plain text,
 * through the system chooser. Every file route ends in shareExisting, which makes a content URI
 * with read access, and every route then goes through send.
 */
package com.quaterel.app

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.content.FileProvider
import java.io.File

/** Writes files to cacheDir/exports and hands them (or plain text) to the system share sheet. */
object Export {
    /**
     * mkdirs runs on every call, so the folder exists again after the cache is cleared.
     */
    private fun dir(ctx: Context) = File(ctx.cacheDir, "exports").apply { mkdirs() }

    fun writeExport(ctx: Context, name: String, text: String): File = File(dir(ctx), name).apply { writeText(text) }

    fun shareFile(ctx: Context, name: String, mime: String, text: String) = shareExisting(ctx, writeExport(ctx, name, text), mime)

    fun shareImage(ctx: Context, name: String, bmp: Bitmap) {
        val f = File(dir(ctx), name)
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shareExisting(ctx, f, "image/png")
    }

    fun shareExisting(ctx: Context, file: File, mime: String) {
        // The authority must match a FileProvider whose paths cover the exports folder, or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file)
        send(ctx, Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).apply { clipData = ClipData.newRawUri(file.name, uri) })
    }

    fun shareText(ctx: Context, text: String) = send(ctx, Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text))

    private fun send(ctx: Context, i: Intent) {
        val chooser = Intent.createChooser(i, null)
        // A non-Activity context needs NEW_TASK to start an activity; a failed start, such as no
        // app to handle it, is ignored.
        if (ctx !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try { ctx.startActivity(chooser) } catch (_: Exception) {}
    }
}
