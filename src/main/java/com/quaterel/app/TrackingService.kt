/*
 * Runs as a foreground location service that turns platform callbacks into calls on
 * AppCore.tracker. Location fixes go to onFix; accelerometer, gravity and gyroscope readings go to
 * onMotion and onImpact, onGravity and onSpin; battery broadcasts go to onBattery. Thermal status
 * goes to DeviceMonitor.heat. onCreate registers every source, and onDestroy removes them.
 * instance exposes the running service, whose restartLocation reapplies PowerSaver.locationMode.
 */
package com.quaterel.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import com.quaterel.core.Clock
import com.quaterel.core.DeviceMonitor
import com.quaterel.core.Fix
import com.quaterel.core.PowerSaver
import kotlin.math.sqrt

/** Foreground service that feeds GPS, motion sensors, battery and heat into the tracker. */
class TrackingService : Service(), LocationListener, SensorEventListener {
    companion object {
        @Volatile var instance: TrackingService? = null
            private set
        fun start(ctx: Context) {
            // Any exception from the start request is swallowed, so a refused start simply leaves
            // no service running.
            try { ctx.startForegroundService(Intent(ctx, TrackingService::class.java)) } catch (_: Exception) {}
        }
        fun stop(ctx: Context) { ctx.stopService(Intent(ctx, TrackingService::class.java)) }
    }

    /**
     * Standard gravity in m/s², used to turn sensor readings into g.
     */
    private val G = SensorManager.GRAVITY_EARTH.toDouble()
    private lateinit var lm: LocationManager
    private lateinit var sm: SensorManager
    private var thermal: PowerManager.OnThermalStatusChangedListener? = null

    private val battery = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            val level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
            // Broadcasts without a level, or with a zero scale, are ignored, so the division never
            // divides by zero. Example: level 45 of scale 50 gives 90%.
            if (level < 0 || scale <= 0) return
            val st = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            AppCore.tracker.onBattery(level * 100 / scale,
                st == BatteryManager.BATTERY_STATUS_CHARGING || st == BatteryManager.BATTERY_STATUS_FULL)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // Called for every start request, so each startForegroundService is answered with startForeground.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel with an id that already exists does not add a second one, so
        // repeating this on each start request is harmless.
        nm.createNotificationChannel(NotificationChannel("tracking", "Ride tracking", NotificationManager.IMPORTANCE_LOW))
        val pi = PendingIntent.getActivity(this, 4,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(this, "tracking")
            .setContentTitle("QuateRel").setContentText("Tracking your ride")
            .setSmallIcon(com.quaterel.R.drawable.ic_stat_dirt).setContentIntent(pi).setOngoing(true).build()
        try {
            // The location service type is passed from API 29 on. If startForeground throws, the
            // service stops itself rather than keep running without it.
            if (Build.VERSION.SDK_INT >= 29) startForeground(7, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            else startForeground(7, n)
        } catch (_: Exception) { stopSelf() }
        // START_STICKY has the system recreate the service after killing it. The intent may then
        // be null, which this method never reads.
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        // The tracker must exist before any listener below delivers to AppCore.tracker.
        AppCore.ensureStarted(this)
        instance = this
        lm = getSystemService(LOCATION_SERVICE) as LocationManager
        sm = getSystemService(SENSOR_SERVICE) as SensorManager
        restartLocation()
        sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            // The sensor's ceiling in g; peaks near it count as saturated.
            if (it.maximumRange > 0f) { AppCore.sensorMaxG = it.maximumRange / G; AppCore.tracker.sensorMaxG = AppCore.sensorMaxG }
            sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
        for (t in listOf(Sensor.TYPE_GRAVITY, Sensor.TYPE_GYROSCOPE))
            sm.getDefaultSensor(t)?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
        // state right away.
        registerReceiver(battery, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        if (Build.VERSION.SDK_INT >= 29) {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            // Android's 0..6 thermal status folded into 0 cool .. 3 very hot.
            val l = PowerManager.OnThermalStatusChangedListener { s ->
                DeviceMonitor.heat = when { s <= 0 -> 0; s <= 2 -> 1; s == 3 -> 2; else -> 3 }
            }
            // Kept so onDestroy can remove this same listener.
            thermal = l
            pm.addThermalStatusListener(l)
        }
    }

    /** (Re)requests location updates for the current PowerSaver.locationMode. */
    fun restartLocation() {
        // Removing first leaves only one active request after a mode change.
        lm.removeUpdates(this)
        // Without fine location permission, the network provider is used instead of GPS.
        val fine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // "precise" asks for every update with no spacing. "saver" asks for at most one every 2 s
        // and 5 m. Any other mode asks for one per second.
        val (ms, metres) = when (PowerSaver.locationMode) {
            "precise" -> 0L to 0f
            "saver" -> 2000L to 5f
            else -> 1000L to 0f
        }
        try {
            // Callbacks arrive on the main looper. A refused request, such as one without
            // permission, leaves location off with no error shown.
            lm.requestLocationUpdates(if (fine) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER,
                ms, metres, this, Looper.getMainLooper())
        } catch (_: Exception) {}
    }

    override fun onLocationChanged(l: Location) {
        // A speed of -1.0 marks a fix without speed, and null marks one without bearing. The time
        // is Clock.now(), the same clock the sensor callbacks use.
        AppCore.tracker.onFix(Fix(l.latitude, l.longitude, if (l.hasSpeed()) l.speed.toDouble() else -1.0,
            l.accuracy.toDouble(), l.altitude, Clock.now(), if (l.hasBearing()) l.bearing.toDouble() else null))
    }

    override fun onSensorChanged(e: SensorEvent) {
        val v = e.values
        val now = Clock.now()
        val t = AppCore.tracker
        when (e.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                // The length of the acceleration vector in g, gravity included, so a phone at rest
                // reads about 1. Example: (0, 0, 9.81) gives about 1.0.
                val g = sqrt((v[0] * v[0] + v[1] * v[1] + v[2] * v[2]).toDouble()) / G
                t.onMotion(g, now); t.onImpact(g, now)
            }
            // Android reports the reaction to gravity; the tracker wants gravity itself (pointing down) in g.
            Sensor.TYPE_GRAVITY -> t.onGravity(-v[0] / G, -v[1] / G, -v[2] / G, now)
            // Overall rotation rate in rad/s, passed on unscaled.
            Sensor.TYPE_GYROSCOPE -> t.onSpin(sqrt((v[0] * v[0] + v[1] * v[1] + v[2] * v[2]).toDouble()), now)
        }
    }

    override fun onAccuracyChanged(s: Sensor?, accuracy: Int) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: android.os.Bundle?) {}

    override fun onDestroy() {
        instance = null
        lm.removeUpdates(this)
        sm.unregisterListener(this)
        // unregisterReceiver throws when the receiver is not registered; that is ignored.
        try { unregisterReceiver(battery) } catch (_: Exception) {}
        if (Build.VERSION.SDK_INT >= 29) thermal?.let { (getSystemService(POWER_SERVICE) as PowerManager).removeThermalStatusListener(it) }
        super.onDestroy()
    }
}
