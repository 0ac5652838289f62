package com.quaterel.ui

import com.quaterel.app.AppCore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Storage for crash photos, kept in app-private files (internal), not the public gallery. */
object CrashPhotoStore {
    /**
     * mkdirs runs on every access, so callers always get an existing folder.
     */
    val folder: File get() = File(AppCore.app.filesDir, "CrashPhotos").also { it.mkdirs() }

    fun newFile(): File {
        // Zero-padded timestamps sort by name in time order, which list() relies on.
        val ts = SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss", Locale.US).format(Date())
        return File(folder, "$ts.jpg")
    }

    /** All crash photos, newest first. */
    fun list(): List<File> =
        (folder.listFiles() ?: emptyArray()).filter { it.extension == "jpg" && it.length() > 0 }
            .sortedByDescending { it.name }
}
