/*
 * Keeps this rider's cloud profile in Compose state and syncs it in the background. The daemon
 * thread from start() waits three seconds and then wakes every thirty seconds. Each wake checks a
 * signature of the local ride list: if it changed, new rides are posted and stats are pushed at
 * once; otherwise only the throttled stats push runs. The thread also re-fetches the profile while
 * none is loaded. create, update and delete call SocialApi and publish results through Core.post,
 * while postLock serializes ride posting and guards the persisted map of posted ride signatures.
 */
package com.quaterel.app

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.quaterel.core.BoolPref
import com.quaterel.core.Core
import com.quaterel.core.Db
import com.quaterel.core.Json
import com.quaterel.core.Moderation
import com.quaterel.core.RideStreak
import com.quaterel.core.RideTotals
import com.quaterel.core.RiderStats
import com.quaterel.core.Session
import com.quaterel.core.SessionStore
import com.quaterel.core.levelTitle
import com.quaterel.core.str
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** This rider's cloud profile (if any) plus the background sync/share logic. */
object ProfileStore {
    var me: PublicProfile? by mutableStateOf(null)
    /** Bump to re-fetch the avatar image. */
    var avatarVersion by mutableIntStateOf(Db.store.getString("socialAvatarV")?.toIntOrNull() ?: 0)
    /**
     * Turns false when refresh gets a 401 or after delete, which ends all background syncing.
     */
    private var hasToken by mutableStateOf(SocialApi.token != null)
    val hasProfile: Boolean get() = hasToken

    var shareRides: Boolean by BoolPref("socialShareRides", true)
    var shareStats: Boolean by BoolPref("socialShareStats", true)

    /**
     * Rides that started before this time are never auto-posted; it reads 0 when unset, so only
     * the seven-day window applies.
     */
    private var shareSince: Long
        get() = Db.store.getString("socialShareSince")?.toLongOrNull() ?: 0L
        set(v) = Db.store.putString("socialShareSince", v.toString())

    fun start() {
        Thread {
            try { Thread.sleep(3000) } catch (_: Exception) {}
            while (true) {
                try {
                    if (hasProfile) runBlocking {
                        val sessions = SessionStore.list()
                        // Only scan for new rides and force a stats push when the ride list has changed;
                        // otherwise just the throttled stats push.
                        val sig = "${sessions.size}|${sessions.maxOfOrNull { it.endMs } ?: 0}"
                        if (sig == lastSessionsSig) pushStats() else {
                            lastSessionsSig = sig; postNewRides(); pushStats(true)
                        }
                        if (me == null) refresh()
                    }
                } catch (_: Exception) {}
                try { Thread.sleep(30_000) } catch (_: Exception) {}
            }
        }.apply { isDaemon = true; name = "profiles"; start() }
    }
    private var lastSessionsSig = ""

    suspend fun refresh() {
        if (!hasProfile) { me = null; return }
        try { val p = SocialApi.me(); Core.post { me = p } }
        catch (e: SocialError) { if (e.status == 401) { SocialApi.token = null; Core.post { hasToken = false; me = null } } }
        catch (_: Exception) {}
    }

    suspend fun create(handle: String, fields: Map<String, Any>, avatar: Bitmap?) {
        val body = fields.toMutableMap()
        body["handle"] = handle
        body["deviceId"] = Moderation.deviceId
        val enc = avatar?.let { AvatarCache.encode(it) }
        if (enc != null) body["avatar"] = enc
        if (shareStats) body["stats"] = currentStats()
        val r = SocialApi.create(body)
        SocialApi.token = str(r, "token")
        @Suppress("UNCHECKED_CAST")
        val p = PublicProfile.from(r["profile"] as Map<String, Any?>)
        // Backdated by one day so the postNewRides call below shares rides from the previous 24
        // hours.
        shareSince = System.currentTimeMillis() - 86_400_000L
        Core.post { hasToken = true; me = p; bumpAvatar() }
        postNewRides()
    }

    /**
     * avatar.first says whether to touch the avatar; with first true and a null bitmap, a null
     * avatar is sent. The default leaves the avatar out of the body.
     */
    suspend fun update(fields: Map<String, Any?>, avatar: Pair<Boolean, Bitmap?> = false to null) {
        val body = fields.toMutableMap()
        if (avatar.first) {
            body["avatar"] = avatar.second?.let { AvatarCache.encode(it) }
        }
        val p = SocialApi.update(body)
        Core.post { me = p; if (avatar.first) bumpAvatar() }
    }

    suspend fun delete() {
        SocialApi.delete()
        SocialApi.token = null
        // Clearing under the lock stops a running post pass from writing the old map back
        // afterwards.
        postLock.withLock {
            posted.clear()
            Db.store.putString("socialPostedV1", null)
        }
        Core.post { hasToken = false; me = null }
    }

    fun applyFollow(following: Boolean) {
        val p = me ?: return
        // Local follow count adjustment, clamped so it never goes below zero.
        me = p.copy(following = maxOf(0, p.following + if (following) 1 else -1))
    }

    private fun bumpAvatar() { avatarVersion += 1; Db.store.putString("socialAvatarV", avatarVersion.toString()) }

    private var lastStatsPush = 0L
    suspend fun pushStats(force: Boolean = false) {
        if (!hasProfile) return
        val now = System.currentTimeMillis()
        // Five-minute throttle. The timestamp is set before the request, so a failed push also
        // waits the full interval.
        if (!force && now - lastStatsPush < 300_000) return
        lastStatsPush = now
        try {
            // With stat sharing off, an empty map is sent rather than leaving the field out.
            val body = mapOf("stats" to (if (shareStats) currentStats() else emptyMap<String, Any>()))
            val p = SocialApi.update(body)
            Core.post { me = p }
        } catch (_: Exception) {}
    }

    /**
     * Rounding examples: 12345 m gives round(123.45)=123, which becomes 12.3 km. 5400 s gives 15,
     * which becomes 1.5 hours.
     */
    fun currentStats(): Map<String, Any> {
        val sessions = SessionStore.list()
        val t = RideTotals.compute(sessions)
        val streak = RideStreak.from(sessions)
        val lvl = RiderStats.level
        return mapOf(
            "level" to lvl, "levelName" to levelTitle(lvl),
            "rides" to t.sessions, "laps" to t.laps,
            "km" to Math.round(t.distanceM / 100.0) / 10.0,
            "hours" to Math.round(t.seconds / 360.0) / 10.0,
            "topKmh" to Math.round(t.topKmh),
            "bestAir" to Math.round(t.longestAir * 100) / 100.0,
            "jumps" to t.jumps, "tracks" to t.tracks,
            "weekStreak" to streak.current, "bestWeekStreak" to streak.longest,
        )
    }

    // MARK: - Auto-ride posting

    private val postLock = Mutex()

    /**
     * Maps ride id to the signature last posted. A missing or unparsable stored value yields an
     * empty map.
     */
    private val posted: MutableMap<String, String> by lazy {
        @Suppress("UNCHECKED_CAST")
        val base = (Json.parseOrNull(Db.store.getString("socialPostedV1") ?: "{}") as? Map<String, Any?>)
            ?.mapValues { it.value.toString() }?.toMutableMap()
        base ?: mutableMapOf()
    }

    suspend fun postNewRides() = postLock.withLock { postNewRidesLocked() }

    private suspend fun postNewRidesLocked() {
        if (!hasProfile || !shareRides) return
        val since = shareSince
        val windowFloor = System.currentTimeMillis() - 7L * 86_400_000
        for (s in SessionStore.list()) {
            // Skips test sessions and rides that started before shareSince or more than seven days
            // ago.
            if (s.test || s.startMs < since || s.startMs < windowFloor) continue
            val laps = s.countedLaps.size
            // Falls back to the wall-clock span when no moving time was recorded.
            val dur = if (s.movingSeconds > 0) s.movingSeconds else (s.endMs - s.startMs) / 1000.0
            if (laps == 0 && dur < 120) continue
            // Example: 3 laps, 95 s and a best lap of 31.456 give "3|3|31.46". A ride is posted
            // again whenever its signature changes.
            val sig = "$laps|${(dur / 30).toInt()}|${s.bestLap?.let { "%.2f".format(it) } ?: ""}"
            if (posted[s.id] == sig) continue
            val body = mutableMapOf<String, Any>(
                "id" to s.id, "created" to s.startMs,
                "kind" to if (s.isRide) "ride" else "laps",
                "track" to (if (s.isRide) "" else (s.trackName ?: "")),
                "laps" to laps, "distanceM" to Math.round(s.distanceM).toDouble(),
                "topKmh" to Math.round(s.maxKmh).toDouble(),
                "seconds" to Math.round(dur).toDouble(),
            )
            s.bestLap?.let { body["bestLap"] = Math.round(it * 100) / 100.0 }
            if (s.longestAirSec > 0) body["maxAir"] = Math.round(s.longestAirSec * 100) / 100.0
            try {
                SocialApi.request("POST", "/v1/rides", body)
                // Recorded only after a successful request, so failed rides are retried on the
                // next pass.
                posted[s.id] = sig
            } catch (_: Exception) { /* retry next tick */ }
        }
        // The map keeps insertion order, so past 300 entries the earliest ones are dropped until
        // 200 remain.
        if (posted.size > 300) posted.keys.take(posted.size - 200).forEach { posted.remove(it) }
        // Persisted after every pass, even when nothing was posted.
        Db.store.putString("socialPostedV1", Json.write(posted))
    }

    var shareRidesOn: Boolean
        get() = shareRides
        set(on) {
            shareRides = on
            // Turning sharing on backdates shareSince by a day and posts on a new thread. Turning
            // it off only stops future passes.
            if (on) { shareSince = System.currentTimeMillis() - 86_400_000; Thread { runBlocking { postNewRides() } }.start() }
        }
}
