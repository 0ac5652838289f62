/*
 * Builds and restores one JSON backup of everything in Db.store plus app files. make copies all
 * prefs and, when asked, the ride files as text; it always adds non-empty CrashPhotos files as
 * Base64 under keys prefixed "b64:". It then writes these with metadata and stamps lastAt. read
 * rebuilds a Pending with a Summary for preview and rejects text without the matching format
 * marker. restore then replaces the prefs, reloads BikeStore, empties the rides and CrashPhotos
 * folders and writes each entry back relative to AppFiles.dir.
 */
package com.quaterel.core

import java.io.File
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale

object Backup {

    private const val FORMAT = "quaterel-backup"
    const val FILE_EXTENSION = "dirtlapbackup"

    var lastAt: Long
        get() = Db.store.getLong("backupLastAt", 0L)
        set(v) = Db.store.putLong("backupLastAt", v)

    var includeRecordings: Boolean
        get() = Db.store.getBool("backupRecordings", false)
        set(v) { Db.store.putBool("backupRecordings", v); Bus.changed() }

    /**
     * Uses the current day in yyyy-MM-dd form; Locale.US keeps the digits and separators fixed
     * across device locales.
     */
    fun fileName(): String {
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        return "QuateRel backup $day.$FILE_EXTENSION"
    }

    fun make(withRecordings: Boolean): String {
        // A copy, so removing recIndexV1 below leaves Db.store untouched.
        val prefs = LinkedHashMap(Db.store.all())
        val files = LinkedHashMap<String, String>()

        if (withRecordings) {
            AppFiles.sub("rides")?.listFiles()?.forEach {
                // A file that cannot be read is skipped rather than ending the backup.
                if (it.isFile) runCatching { files["rides/${it.name}"] = it.readText() }
            }
        } else {
            // Backups without rides also leave out recIndexV1.
            prefs.remove("recIndexV1")
        }

        // Photos are included whatever withRecordings says; the b64: prefix tells restore to
        // decode them to bytes.
        AppFiles.sub("CrashPhotos")?.listFiles()?.forEach {
            if (it.isFile && it.length() > 0)
                runCatching {
                    files["b64:CrashPhotos/${it.name}"] = Base64.getEncoder().encodeToString(it.readBytes())
                }
        }

        // Used only for the Summary shown before a restore.
        val sessions = SessionStore.list().size
        val root = jsonOf(
            "format" to FORMAT,
            "platform" to "android",
            "version" to 1,
            "created" to Clock.now(),
            "app" to "9.0",
            "sessions" to sessions,
            "prefs" to prefs,
            "files" to files,
        )
        lastAt = Clock.now()
        AppLog.log("backup", "Made a backup with ${prefs.size} items and ${files.size} files.")
        return Json.write(root)
    }

    /**
     * bytes is the length of the backup text in UTF-16 characters, not its encoded size.
     */
    data class Summary(
        val createdMs: Long,
        val appVersion: String,
        val sessions: Int,
        val files: Int,
        val bytes: Int,
    )

    class Pending(
        val prefs: Map<String, String>,
        val files: Map<String, String>,
        val summary: Summary,
    )

    /**
     * Entries whose key or value is not a string are dropped silently. A missing created, app or
     * sessions value becomes 0, "?" or 0.
     */
    fun read(text: String): Pending? {
        val root = Json.parseObject(text) ?: return null
        if (str(root, "format") != FORMAT) return null
        val prefs = LinkedHashMap<String, String>()
        (root["prefs"] as? Map<*, *>)?.forEach { (k, v) ->
            if (k is String && v is String) prefs[k] = v
        }
        val files = LinkedHashMap<String, String>()
        (root["files"] as? Map<*, *>)?.forEach { (k, v) ->
            if (k is String && v is String) files[k] = v
        }
        return Pending(
            prefs = prefs,
            files = files,
            summary = Summary(
                createdMs = lng(root, "created") ?: 0L,
                appVersion = str(root, "app") ?: "?",
                sessions = int(root, "sessions") ?: 0,
                files = files.size,
                bytes = text.length,
            ),
        )
    }

    fun restore(p: Pending) {
        // Prefs go in before BikeStore.reload so the reload sees them.
        Db.store.replaceAll(p.prefs) { false }
        BikeStore.reload()

        // Existing files are deleted first, so files absent from the backup are gone after a
        // restore.
        AppFiles.sub("rides")?.listFiles()?.forEach { it.delete() }
        AppFiles.sub("CrashPhotos")?.listFiles()?.forEach { it.delete() }

        for ((key, value) in p.files) {
            val isImage = key.startsWith("b64:")
            val rel = key.removePrefix("b64:")
            // never trust a path from a file
            if (rel.contains("..") || rel.startsWith("/")) continue
            // With no AppFiles.dir, every file entry is skipped.
            val base = AppFiles.dir ?: continue
            // A failed write or bad Base64 skips only that entry.
            runCatching {
                val out = File(base, rel)
                out.parentFile?.mkdirs()
                if (isImage) {
                    out.writeBytes(Base64.getDecoder().decode(value))
                } else {
                    out.writeText(value)
                }
            }
        }
        AppLog.log("backup", "Restored a backup with ${p.prefs.size} items.")
    }
}
