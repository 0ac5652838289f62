/*
 * Follows one chosen media session and copies its metadata and playback state into the volatile
 * fields below, which readers can re-read after each Bus.changed() call. start() registers a
 * session-change listener once listener access is granted, and both that listener and
 * refreshSessions() feed pick(), which moves the controller callback to the chosen session and
 * then calls refresh(). Play, skip and seek go through the platform controller, while shuffle and
 * repeat go through the compat wrapper. Several commands post a refresh 200 ms later on the main
 * handler so the fields catch up with the source app.
 */
package com.quaterel.app

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationManagerCompat

import com.quaterel.core.Bus

/**
 * Android Now Playing. Reads the active media session for title / artist / album‑art and
 * drives play·pause / skip / seek / shuffle / repeat. System media volume and "open the
 * source app" live here too. Every state change is announced through `Bus`.
 */
object NowPlaying {
    // Context comes from AppCore.app rather than a context param.
    private val ctx: Context get() = AppCore.app
    /**
     * The session-change listener and the controller callbacks are delivered on this main-looper
     * handler, and the delayed refreshes are posted to it.
     */
    private val main = Handler(Looper.getMainLooper())

    // Published state.
    @Volatile var hasTrack = false; private set
    @Volatile var title = ""; private set
    @Volatile var artist = ""; private set
    @Volatile var appName = ""; private set
    @Volatile var duration: Double = 0.0; private set
    @Volatile var isPlaying = false; private set
    @Volatile var shuffleOn = false; private set
    @Volatile var repeatMode = 0; private set   // 0=off 1=one 2=all
    @Volatile var artwork: Bitmap? = null; private set

    /**
     * This is the controller that holds the callback, and pick() replaces it only when the session
     * token differs.
     */
    private var controller: MediaController? = null
    /**
     * Wraps the same session token; it stays null if construction threw, and then shuffle and
     * repeat read as off and their toggles return early.
     */
    private var compat: MediaControllerCompat? = null
    /**
     * Stays false if registration threw SecurityException, so a later start() tries to register
     * again.
     */
    private var started = false

    private fun component() = ComponentName(ctx, MusicListener::class.java)

    /**
     * Counts as granted only when this package appears among the enabled notification listeners,
     * and any exception reads as not granted.
     */
    fun allowed(): Boolean =
        try { NotificationManagerCompat.getEnabledListenerPackages(ctx).contains(ctx.packageName) }
        catch (_: Exception) { false }

    /**
     * Falls back to the general settings screen, and if that also throws nothing happens.
     */
    fun openAccessSettings(activity: Activity) {
        try { activity.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }
        catch (_: Exception) { try { activity.startActivity(Intent(Settings.ACTION_SETTINGS)) } catch (_: Exception) {} }
    }

    fun start() {
        if (!allowed()) return                          // can't read sessions until granted
        if (!started) {
            try {
                val msm = ctx.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
                // The MusicListener component is passed as the listener identity, and session
                // changes arrive on the main handler.
                msm.addOnActiveSessionsChangedListener(sessionsListener, component(), main)
                started = true
            } catch (_: SecurityException) { return }
        }
        // Runs on every call, including when the listener was already registered, so the fields
        // match the current sessions.
        refreshSessions()
    }

    fun refreshSessions() {
        if (!allowed()) return
        try {
            val msm = ctx.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
            pick(msm.getActiveSessions(component()))
        } catch (_: SecurityException) {}
    }

    private val sessionsListener = MediaSessionManager.OnActiveSessionsChangedListener { pick(it) }

    /** Prefers a playing session, else the first one. */
    private fun pick(list: List<MediaController>?) {
        // For example, sessions [paused A, playing B] pick B, and [paused A, paused C] pick A; a
        // null or empty list gives null, which drops the current controller.
        val chosen = (list ?: emptyList()).firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING }
            ?: list?.firstOrNull()
        // Comparing tokens means a repeated pick of the same session keeps its existing callback
        // registration instead of adding it again.
        if (chosen?.sessionToken != controller?.sessionToken) {
            // The old session's callback must be removed first, or its updates would keep calling
            // refresh().
            controller?.unregisterCallback(callback)
            controller = chosen
            compat = null
            controller?.registerCallback(callback, main)
            controller?.let {
                compat = try { MediaControllerCompat(ctx, MediaSessionCompat.Token.fromToken(it.sessionToken)) } catch (_: Exception) { null }
            }
        }
        // Runs even when the controller is unchanged, so the fields and the Bus notice follow
        // every session event.
        refresh()
    }

    private val callback = object : MediaController.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackState?) = refresh()
        override fun onMetadataChanged(metadata: MediaMetadata?) = refresh()
        // A destroyed session causes a fresh pick from the active sessions, which switches to
        // another session or clears the controller.
        override fun onSessionDestroyed() = refreshSessions()
    }

    fun refresh() {
        val c = controller
        val md = c?.metadata
        val st = c?.playbackState
        if (c != null && md != null) {
            hasTrack = true
            title = md.getString(MediaMetadata.METADATA_KEY_TITLE) ?: "Unknown track"
            artist = md.getString(MediaMetadata.METADATA_KEY_ARTIST)
                ?: md.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST) ?: ""
            // Metadata duration is in milliseconds, and negatives clamp to zero; for example,
            // 215000 becomes 215.0 seconds.
            duration = maxOf(0L, md.getLong(MediaMetadata.METADATA_KEY_DURATION)).toDouble() / 1000.0
            artwork = md.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
                ?: md.getBitmap(MediaMetadata.METADATA_KEY_ART)
            // Only STATE_PLAYING counts as playing, so buffering, paused or a missing state all
            // read false.
            isPlaying = st?.state == PlaybackState.STATE_PLAYING
            // A failed package lookup leaves the label empty.
            appName = try { val ai = ctx.packageManager.getApplicationInfo(c.packageName, 0)
                ctx.packageManager.getApplicationLabel(ai).toString() } catch (_: Exception) { "" }
        } else {
            hasTrack = false; title = ""; artist = ""; duration = 0.0; artwork = null; isPlaying = false
        }
        // This is read outside the track branch, so with no compat wrapper shuffle reads off and
        // repeat reads 0.
        shuffleOn = compat?.shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL
        repeatMode = when (compat?.repeatMode) {
            PlaybackStateCompat.REPEAT_MODE_ONE -> 1
            PlaybackStateCompat.REPEAT_MODE_ALL -> 2
            else -> 0
        }
        Bus.changed()
    }

    /** Live playback position (ms source extrapolated from last update). */
    fun getElapsed(): Double {
        val c = controller ?: return 0.0
        val st = c.playbackState ?: return 0.0
        var pos = st.position.toDouble()
        // Extrapolates only while playing with a known update time; for example, 60000 ms reported
        // 4000 ms ago at speed 1.0 gives 64000 ms.
        if (st.state == PlaybackState.STATE_PLAYING && st.lastPositionUpdateTime > 0L) {
            pos += (SystemClock.elapsedRealtime() - st.lastPositionUpdateTime) * st.playbackSpeed
        }
        // Clamps the result to zero through the duration, and an unknown duration of 0 leaves the
        // upper bound open.
        return maxOf(0.0, minOf(pos / 1000.0, if (duration > 0) duration else Double.MAX_VALUE))
    }

    fun seek(seconds: Double) {
        // Seconds are clamped the same way and converted to milliseconds; for example, seek(300.0)
        // on a 215 s track seeks to 215000.
        controller?.transportControls?.seekTo((maxOf(0.0, minOf(seconds, if (duration > 0) duration else Double.MAX_VALUE)) * 1000).toLong())
        main.postDelayed({ refresh() }, 200)
    }
    fun togglePlay() {
        val c = controller ?: return
        // Uses the controller's live state rather than the cached isPlaying.
        if (c.playbackState?.state == PlaybackState.STATE_PLAYING) c.transportControls.pause()
        else c.transportControls.play()
        main.postDelayed({ refresh() }, 200)
    }
    fun next() { controller?.transportControls?.skipToNext() }
    fun previous() {
        // Past 3 s into the track this restarts it; for example, at 2.5 s it skips to the previous
        // track instead.
        if (getElapsed() > 3.0) controller?.transportControls?.seekTo(0)
        else controller?.transportControls?.skipToPrevious()
    }

    fun toggleShuffle() {
        val c = compat ?: return
        c.transportControls.setShuffleMode(
            if (shuffleOn) PlaybackStateCompat.SHUFFLE_MODE_NONE else PlaybackStateCompat.SHUFFLE_MODE_ALL)
        main.postDelayed({ refresh() }, 200)
    }
    fun cycleRepeat() {
        val c = compat ?: return
        // repeatMode 1 (one) falls to the else branch and turns repeat off.
        c.transportControls.setRepeatMode(when (repeatMode) {   // off→all→one→off
            0 -> PlaybackStateCompat.REPEAT_MODE_ALL
            2 -> PlaybackStateCompat.REPEAT_MODE_ONE
            else -> PlaybackStateCompat.REPEAT_MODE_NONE
        })
        main.postDelayed({ refresh() }, 200)
    }

    private val audio get() = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    fun getVolume(): Float {
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Returns a fraction of the maximum; for example, 7 of 15 gives about 0.467, and a zero
        // maximum gives 0.
        return if (max > 0) audio.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max else 0f
    }
    fun setVolume(v: Float) {
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Rounds to the nearest step, so 0.5 × 15 = 7.5 becomes 8; a SecurityException is
        // swallowed, and Bus.changed() still fires.
        try { audio.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(v * max), 0) } catch (_: SecurityException) {}
        Bus.changed()
    }

    fun openApp(activity: Activity, pkg: String) {
        // Without a launch intent it opens the market details page for the package, and failures
        // are ignored.
        val launch = activity.packageManager.getLaunchIntentForPackage(pkg)
        try {
            if (launch != null) activity.startActivity(launch)
            else activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")))
        } catch (_: Exception) {}
    }
}

/** m:ss formatting. */
fun musicTime(seconds: Double): String {
    // Negative input clamps to 0 and minutes never roll into hours; for example, 125.7 gives
    // "2:05" and 3725 gives "62:05".
    val s = maxOf(0, seconds.toInt()); return "%d:%02d".format(s / 60, s % 60)
}
