/*
 * Wraps a JSON-over-HTTP social service in suspending calls. Every endpoint method goes through
 * request, which runs on the IO dispatcher and reads the base address and bearer token from
 * Db.store on each call. It turns transport failures and non-2xx answers into SocialError. Helpers
 * then pick fields out of the parsed map, and list helpers skip entries that are not maps. The
 * object caches nothing, so changing the stored base or token affects the next request.
 */
package com.quaterel.app

import com.quaterel.core.Db
import com.quaterel.core.Json
import com.quaterel.core.bool
import com.quaterel.core.int_
import com.quaterel.core.list
import com.quaterel.core.str
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** HTTP client for the social service. Bearer-token auth. */

object SocialApi {
    const val DEFAULT_BASE = "https://social.example"

    /**
     * A missing or empty "socialBase" value falls back to DEFAULT_BASE, so clearing the setting
     * restores the default.
     */
    val base: String get() = Db.store.getString("socialBase")?.takeIf { it.isNotEmpty() } ?: DEFAULT_BASE

    /**
     * An empty stored string counts as no token, and then request sends no Authorization header.
     */
    var token: String?
        get() = Db.store.getString("socialTokenV1")?.takeIf { it.isNotEmpty() }
        set(v) { Db.store.putString("socialTokenV1", v) }

    /**
     * For example, handle "ana" with version 3 gives "$base/v1/avatar/ana?v=3".
     */
    fun avatarUrl(handle: String, version: Int = 0): String = "$base/v1/avatar/$handle?v=$version"

    /** Performs an HTTP request; parses JSON. Throws [SocialError] on failure. */
    suspend fun request(method: String, path: String, body: Map<String, Any?>? = null): Map<String, Any?> =
        withContext(Dispatchers.IO) {
            // A malformed URL, or a connection that is not HTTP (the cast fails), is reported as
            // "Bad address" before anything is sent.
            val conn = try {
                URL("$base$path").openConnection() as HttpURLConnection
            } catch (e: Exception) {
                throw SocialError("Bad address")
            }
            try {
                conn.requestMethod = method
                conn.connectTimeout = 15_000
                conn.readTimeout = 15_000
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("User-Agent", "QuateRel-Android")
                token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    conn.doOutput = true
                    try {
                        // The body is written as UTF-8 JSON and the stream is closed before the
                        // response code is read. A write failure carries no status.
                        conn.outputStream.use { it.write(Json.write(body).toByteArray(Charsets.UTF_8)) }
                    } catch (e: IOException) {
                        throw SocialError("Can't reach QuateRel right now. Check your signal and try again.")
                    }
                }
                val code = try {
                    // Connect and read timeouts of 15 seconds surface here, so they get the same
                    // connectivity message.
                    conn.responseCode
                } catch (e: Exception) {
                    throw SocialError("Can't reach QuateRel right now. Check your signal and try again.")
                }
                // errorStream can be null, and in that case text becomes "".
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
                val parsed = Json.parseOrNull(text)
                // A body that is empty, unparsable or not an object becomes an empty map. A 2xx
                // answer then returns emptyMap, and a 404 without an "error" field throws
                // SocialError("Something went wrong", 404).
                val root = parsed as? Map<String, Any?> ?: emptyMap()
                if (code !in 200..299) {
                    throw SocialError(root.str("error") ?: "Something went wrong", code)
                }
                return@withContext root
            } finally {
                // Runs on success and after every SocialError thrown inside the try.
                conn.disconnect()
            }
        }

    // ---- Profiles ----
    private fun profileOf(m: Map<String, Any?>): PublicProfile =
        PublicProfile.from(m["profile"] as Map<String, Any?>)

    /**
     * A missing "riders" field yields an empty list rather than an error.
     */
    private fun ridersOf(m: Map<String, Any?>): List<MiniRider> =
        m.list("riders")?.mapNotNull { (it as? Map<String, Any?>)?.let { d -> MiniRider.from(d) } } ?: emptyList()

    suspend fun profile(handle: String): PublicProfile = profileOf(request("GET", "/v1/profiles/$handle"))
    suspend fun search(q: String): List<MiniRider> =
        ridersOf(request("GET", "/v1/search?q=" + URLEncoder.encode(q, "UTF-8")))
    suspend fun list(handle: String, which: String): List<MiniRider> =
        ridersOf(request("GET", "/v1/profiles/$handle/$which"))

    // ---- Follow & block ----
    suspend fun follow(handle: String, on: Boolean): Pair<Boolean, Int> {
        val m = request(if (on) "POST" else "DELETE", "/v1/follow/$handle")
        // If a field is missing, this falls back to the requested state and 0 followers.
        return (m.bool("following") ?: on) to (m.int_("followers") ?: 0)
    }

    suspend fun block(handle: String, on: Boolean) {
        request(if (on) "POST" else "DELETE", "/v1/block/$handle")
    }

    suspend fun blocks(): List<MiniRider> = ridersOf(request("GET", "/v1/blocks"))

    // ---- Feed ----
    suspend fun feed(before: Long? = null): List<SharedRide> {
        // With before null, the first page is fetched from "/v1/feed".
        val q = before?.let { "?before=$it" } ?: ""
        val m = request("GET", "/v1/feed$q")
        return m.list("rides")?.mapNotNull { (it as? Map<String, Any?>)?.let { d -> SharedRide.from(d) } } ?: emptyList()
    }

    // ---- Onboarding / profile editing ----
    suspend fun checkHandle(h: String): Pair<Boolean, Boolean> {
        val m = request("GET", "/v1/handle/" + URLEncoder.encode(h, "UTF-8"))
        // The first value is valid and the second is taken; each is false when missing.
        return (m.bool("valid") ?: false) to (m.bool("taken") ?: false)
    }

    suspend fun me(): PublicProfile = profileOf(request("GET", "/v1/me"))

    /**
     * Returns the raw response map, unlike update, which extracts the profile.
     */
    suspend fun create(body: Map<String, Any?>): Map<String, Any?> = request("POST", "/v1/profile", body)

    suspend fun update(body: Map<String, Any?>): PublicProfile = profileOf(request("PUT", "/v1/profile", body))

    /**
     * The response is discarded, so only success or a thrown SocialError matters.
     */
    suspend fun delete() { request("DELETE", "/v1/profile") }
}

/** A failed social request: a message fit to show, and the HTTP status when the server answered. */
class SocialError(message: String, val status: Int? = null) : Exception(message)
