/*
 * Holds the process-wide singletons and connects Android platform services to the hook points of
 * the core module. ensureStore does the storage and threading setup once. ensureStarted calls it,
 * then builds identity, friends, chats, group, net and tracker in dependency order, wires the
 * crash hooks and HTTP, and starts a one-second tick on the main looper. Every Bus change is
 * merged into the Compose-observed rev counter, so the UI recomposes at most once per 120 ms
 * window. The setup accessors at the end turn boolean settings into "1"/"0" strings.
 */
package com.quaterel.app

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.quaterel.core.AppLog
import com.quaterel.core.Bus
import com.quaterel.core.Cfg
import com.quaterel.core.ChatStore
import com.quaterel.core.DeviceMonitor
import com.quaterel.core.FriendIdentity
import com.quaterel.core.FriendNet
import com.quaterel.core.FriendStore
import com.quaterel.core.Fx
import com.quaterel.core.HazardStore
import com.quaterel.core.PowerSaver
import com.quaterel.core.RiderGroup
import com.quaterel.core.Session
import com.quaterel.core.Tracker
import com.quaterel.core.UpdateCheck
import com.quaterel.core.WeatherAlerts
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

/** Process-wide app singletons and their wiring. */
@SuppressLint("StaticFieldLeak")
object AppCore {
    /**
     * Assigned in ensureStore; as a lateinit, reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var app: android.app.Application
        private set

    /** Tracker / groups / friend net are created by ensureStarted. */
    lateinit var tracker: Tracker
        private set
    lateinit var group: RiderGroup
        private set
    lateinit var net: FriendNet
        private set
    lateinit var identity: FriendIdentity
        private set
    lateinit var friends: FriendStore
        private set
    lateinit var chats: ChatStore
        private set
    /**
     * Stays null until ensureStarted runs.
     */
    var feedback: AndroidFeedback? = null
        private set

    private lateinit var prefs: PrefsStore
    fun getPrefs(): PrefsStore = prefs

    /**
     * Bound to the main looper, so the tick, the debounced rev bumps and the callbacks posted
     * through Core all run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True while a rev bump is scheduled; any Bus change made during that time is covered by the
     * bump already pending.
     */
    private val pending = AtomicBoolean(false)
    private var started = false

    /** Bumped (debounced) whenever shared state changes → recompose. */
    var rev by mutableIntStateOf(0)
        private set

    private var storeReady = false
    /**
     * Sets storeReady before doing any work, so a second call returns at once. prefs must exist
     * before Db.init receives it, and Bus and Core are given their callbacks here, before any core
     * object is built.
     */
    fun ensureStore(context: Context) {
        if (storeReady) return
        storeReady = true
        app = context.applicationContext as android.app.Application
        prefs = PrefsStore(app)
        com.quaterel.core.Db.init(prefs)
        com.quaterel.core.AppFiles.dir = app.filesDir
        com.quaterel.core.AppExit.handler = { android.os.Process.killProcess(android.os.Process.myPid()) }
        com.quaterel.core.Cfg.applyUnits()
        com.quaterel.core.Bus.onChange = {
            if (!pending.getAndSet(true)) {
                // Example: three changes within 120 ms. The first flips pending and posts the
                // bump, and the other two see true and are dropped. After 120 ms pending is
                // cleared and rev rises by exactly one.
                handler.postDelayed({ pending.set(false); rev += 1 }, 120)
            }
        }
        // Runs fn inline when the caller is already on the main thread; otherwise it queues fn on
        // the main handler.
        com.quaterel.core.Core.post = { fn ->
            if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) fn()
            else handler.post { fn() }
        }
        com.quaterel.core.Core.later = { delayMs, fn -> handler.postDelayed({ fn() }, delayMs) }
        com.quaterel.core.RiderStats.evaluate()
    }

    /**
     * Calls ensureStore first because everything below reads app and prefs. The started flag then
     * makes any later call a no-op.
     */
    fun ensureStarted(context: Context) {
        ensureStore(context)
        if (started) return
        started = true
        val androidFeedback = AndroidFeedback(app)
        feedback = androidFeedback
        Fx.impl = androidFeedback
        // Reports whether a network is active; assumes one if the check fails.
        com.quaterel.core.MqttClient.hasNetwork = {
            try { (app.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager)
                .activeNetwork != null } catch (_: Exception) { true }
        }
        identity = FriendIdentity(prefs)
        // Short hash of this device's Android ID, handed to moderation.
        val rawId = try {
            android.provider.Settings.Secure.getString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: ""
        } catch (_: Exception) { "" }
        // An empty or unreadable ID gives an empty hash. Otherwise the prefixed ID is SHA-256
        // hashed and hex-encoded, and the first 12 hex characters (48 bits) are kept.
        val deviceHash: String = if (rawId.isEmpty()) "" else java.security.MessageDigest.getInstance("SHA-256")
            .digest(("quaterel-device:$rawId").toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }.take(12)
        com.quaterel.core.Moderation.init(prefs, identity, deviceHash)
        friends = FriendStore(prefs)
        // The code is passed as a lambda, so identity.code is read fresh each time ChatStore asks
        // for it.
        chats = ChatStore(prefs) { identity.code }

        // group and net refer to each other: the group is built first, net receives it, and then
        // the group's net field is set back on it.
        group = RiderGroup(friends)
        net = FriendNet(prefs, friends, chats, identity, group)
        group.net = net
        group.powerSaver = { PowerSaver.active }

        // Returns the body only for a 2xx status. Any other status or any exception gives null,
        // and the connection is closed in finally on every path.
        com.quaterel.core.Http.get = { url, timeout ->
            try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = timeout; readTimeout = timeout; requestMethod = "GET"
                    setRequestProperty("User-Agent", "QuateRel-Android")
                }
                try {
                    if (conn.responseCode in 200..299) conn.inputStream.bufferedReader().use { it.readText() } else null
                } finally { conn.disconnect() }
            } catch (_: Exception) { null }
        }
        // Runs network work on a daemon thread, off the main looper.
        com.quaterel.core.Http.background = { work ->
            Thread { try { work() } catch (_: Exception) {} }.apply { isDaemon = true }.start()
        }

        // Needs group, so it is created after the friend network. Each word the voice engine
        // recognizes goes to tracker.onHeard.
        tracker = Tracker(group)
        com.quaterel.core.VoiceLink.engine = VoiceControl(app) { word -> tracker.onHeard(word) }
        com.quaterel.core.VoiceLink.permitted = {
            app.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED
        }

        net.riding = { tracker.sessionRunning }
        net.crashOn = { tracker.crash.enabled }
        net.myHandle = { ProfileStore.me?.handle }
        wireCrash()
        HazardStore.sender = { ev -> group.sendPin(ev) }
        group.applyTransports()
        net.attach()
        com.quaterel.core.Moderation.onBans = { net.dropBanned() }
        com.quaterel.core.Moderation.onSelfBanChange = { net.applyBanState() }
        com.quaterel.core.Moderation.onFlags = { group.applyTransports() }
        com.quaterel.core.Moderation.refresh(true)
        ProfileStore.start()

        // 1 Hz tick, independent of screen.
        handler.post(object : Runnable {
            // Any exception is logged by class name only, and the reschedule comes after the
            // catch, so one failure never stops the 1 Hz loop. Moderation, usage and update checks
            // run only while an activity is visible. Weather prefers the group's position and
            // falls back to the tracker's last fix, and either can be null.
            override fun run() {
                try {
                    tracker.tick(); group.tick(); net.tick()
                    if (visible) { com.quaterel.core.Moderation.refresh(); com.quaterel.core.Moderation.pingUsage(); UpdateCheck.check() }
                    val lastFix = tracker.lap.lastFix
                    WeatherAlerts.tick(group.myLat ?: lastFix?.lat, group.myLon ?: lastFix?.lon, tracker.sessionRunning)
                } catch (e: Exception) {
                    com.quaterel.core.AppLog.log("app", "Tick problem: ${e.javaClass.simpleName}")
                }
                handler.postDelayed(this, 1000)
            }
        })
        AppLog.log("app", "Started.")
    }

    /**
     * Turns true as soon as ensureStarted begins, before its wiring has finished.
     */
    val isReady: Boolean get() = started

    var currentActivity: WeakReference<MainActivity>? = null
    var pendingFriendCode: String? by mutableStateOf(null)

    /** True while an activity is visible. */
    @Volatile var visible: Boolean = false

    @Volatile var dashOpen: Boolean = false
    /**
     * The JvmName is required because the property's own setter already has the JVM signature
     * setDashOpen(boolean).
     */
    @JvmName("putDashOpen") fun setDashOpen(open: Boolean) { dashOpen = open }

    /** Set when friend codes and QR are switched off; friends can then only be linked from the group. */
    @Volatile var manualLinks: Boolean = false

    @Volatile var sensorMaxG: Double = 16.0

    var locationAsked = false
    var preRideShown = false
    var preRideFromStart = false
    fun hasLocationPermission(): Boolean =
        app.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
    fun hasSmsPermission(): Boolean =
        app.checkSelfPermission(android.Manifest.permission.SEND_SMS) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    /**
     * Creates the "crash" channel up front because notify below builds its notifications on that
     * channel, then fills in every CrashHooks callback.
     */
    private fun wireCrash() {
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel("crash", "Crash alerts", NotificationManager.IMPORTANCE_HIGH))
        val c = com.quaterel.core.CrashHooks
        c.sirenStart = { Fx.siren(true) }
        c.sirenStop = { Fx.siren(false) }
        c.sendText = { nums, body -> Sms.send(app, nums, body) }
        c.canSendTexts = { hasSmsPermission() }
        c.locationAllowed = { hasLocationPermission() }
        c.micAllowed = { app.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED }
        c.hasMotionSensor = { (app.getSystemService(Context.SENSOR_SERVICE) as android.hardware.SensorManager).getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER) != null }
        // Three-state result: true when notifications are enabled; null on API 33+ when the
        // notifAsked flag is still false, meaning the user has not been asked yet; false
        // otherwise.
        c.notificationsAllowed = {
            when {
                nm.areNotificationsEnabled() -> true
                android.os.Build.VERSION.SDK_INT >= 33 &&
                    !app.getSharedPreferences("quaterel_misc", Context.MODE_PRIVATE).getBoolean("notifAsked", false) -> null
                else -> false
            }
        }
        // Does nothing if no activity is set or the activity has been collected.
        c.askNotifications = { currentActivity?.get()?.askNotifications() }
        // A negative reading is passed on as null, meaning unknown.
        c.batteryPct = { DeviceMonitor.batteryPct.takeIf { it >= 0 } }
        c.notify = { title, body ->
            try {
                // The request code and notification id 21 are fixed, so each new crash
                // notification replaces the one before it. SINGLE_TOP reuses MainActivity if it is
                // already on top.
                val pi = PendingIntent.getActivity(
                    app, 3, Intent(app, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_IMMUTABLE)
                val n = Notification.Builder(app, "crash")
                    .setContentTitle(title).setContentText(body)
                    .setSmallIcon(android.R.drawable.stat_sys_warning)
                    .setContentIntent(pi).setAutoCancel(true).build()
                nm.notify(21, n)
            } catch (_: Exception) {}
        }
        // Runs on a new daemon thread, and done is called on that thread, not on the main looper.
        // done receives whatever status the server returned, error codes included, or null if
        // connecting or writing failed.
        c.post = { url, body, headers, done ->
            Thread {
                var code: Int? = null
                try {
                    val conn = URL(url).openConnection() as HttpURLConnection
                    try {
                        conn.connectTimeout = 10000; conn.readTimeout = 10000
                        conn.requestMethod = "POST"; conn.doOutput = true
                        headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
                        // Kotlin's toByteArray encodes the body as UTF-8.
                        conn.outputStream.use { it.write(body.toByteArray()) }
                        code = conn.responseCode
                    } finally { conn.disconnect() }
                } catch (_: Exception) {}
                done(code)
            }.apply { isDaemon = true }.start()
        }
    }

    /**
     * Refreshes every home-screen widget after the tracker stops, whether or not a session was
     * returned.
     */
    fun stopSession(): Session? {
        val session = tracker.stopSession()
        QuateRelWidget.updateAll(app)
        return session
    }

    /**
     * Pushes the changed settings into the tracker, the transports and the network filters. It
     * then signals Bus, which leads to a single debounced rev bump.
     */
    fun settingsChanged() {
        tracker.applySettings()
        group.applyTransports()
        net.refreshFilters()
        Bus.changed()
    }

    fun notifyChanged() = Bus.changed()
    /** Re-applies the settings to the running core (after a layout choice such as handedness). */
    fun installMain() = settingsChanged()

    // Setup-flow accessors over the stored settings; flags travel as "1"/"0".
    private fun flag(on: Boolean) = if (on) "1" else "0"
    /**
     * Unlike the other accessors, this returns Cfg.groupOn directly rather than a "1"/"0" string.
     */
    fun riderConfigured() = Cfg.groupOn
    fun ghostShiftEnabled() = flag(Cfg.shiftOn)
    /**
     * Any value other than exactly "1" turns the option off; the same rule applies to every string
     * setter below.
     */
    fun setGhostShiftEnabled(v: String) { Cfg.shiftOn = v == "1" }
    fun ghostShiftMax() = Cfg.shiftKmh
    fun setGhostShiftMax(kmh: Double) { Cfg.shiftKmh = kmh }
    fun sound() = flag(Cfg.announceLaps)
    fun setSound(v: String) { Cfg.announceLaps = v == "1" }
    fun voice() = flag(Cfg.voice)
    fun setVoice(v: String) { Cfg.voice = v == "1" }
    fun weather() = flag(Cfg.logWeather)
    fun setWeather(v: String) { Cfg.logWeather = v == "1" }
    /**
     * Reads only the manual power-saver switch, not PowerSaver.active, which the group consults.
     */
    fun eco() = PowerSaver.manual
    fun setEco(on: Boolean) { PowerSaver.manual = on }
}
