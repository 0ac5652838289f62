/*
 * Fetches a forecast for the rider's position, turns current and hourly readings into alerts
 * ranked by severity, and shows at most one new alert per check as a banner, with haptic feedback
 * and optional speech. tick is the cheap, frequent entry point. It calls refresh, which applies
 * the throttles, fetches in the background and hands the parsed reply to apply through Core.post.
 * apply rebuilds the readings, the alert list and the status, then uses a per-day set of alert ids
 * to pick the banner. The busy flag, the retry times and that set are shared by all three.
 */
package com.quaterel.core

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt

// Open-Meteo for heat, gusts, thunderstorms, rain and a rough fire-weather signal, plus sunset for riders who lose light under the trees. This feeds the alert banner and its spoken read-out.
object WeatherAlerts {
    /**
     * User-tunable thresholds and switches stored as preferences. Their defaults must stay in step
     * with resetPage.
     */
    var enabled by BoolPref("wxAlertsOn", true)
    var heatC by DoublePref("wxHeatC", 35.0)
    var gustKmh by DoublePref("wxGustKmh", 60.0)
    var stormOn by BoolPref("wxStorm", true)
    var rainOn by BoolPref("wxRain", true)
    var fireOn by BoolPref("wxFire", true)
    var sunsetOn by BoolPref("wxSunset", false)
    var speakOn by BoolPref("wxSpeak", true)

    /**
     * Published results, marked volatile so readers on other threads see the latest values. They
     * are written only here, and only by apply.
     */
    @Volatile var now: WeatherNow? = null; private set
    @Volatile var gust: Double? = null; private set
    @Volatile var alerts: List<WeatherAlert> = emptyList(); private set
    @Volatile var updatedMs: Long = 0; private set
    @Volatile var status: String = "Not checked yet"; private set
    /** The alert currently shown as a banner. */
    @Volatile var banner: WeatherAlert? = null

    /**
     * busy blocks a second fetch while one is in flight. nextTryMs is the five-minute backoff
     * after a failure. lastTickMs is the one-minute gate used by tick.
     */
    private var busy = false; private var nextTryMs: Long = 0; private var lastTickMs: Long = 0
    private var bannerUntil: Long = 0
    // The once-a-day memory for heard alerts, so repeat polling can't speak the same one twice.
    private var shownToday = HashSet<String>(); private var shownDay = ""

    /** Cheap to call often. Clears an expired banner, then checks at most once a minute; refresh throttles real fetches to every 25 minutes and waits for GPS. `riding` only controls whether the phone speaks; the banner always shows. */
    fun tick(lat: Double?, lon: Double?, riding: Boolean) {
        val t = Clock.now()
        // Expiry is checked before the one-minute gate, so a banner clears on time even between
        // checks.
        if (banner != null && t > bannerUntil) banner = null
        if (t - lastTickMs < 60_000) return
        lastTickMs = t
        refresh(lat, lon, riding, false)
    }

    fun refresh(lat: Double?, lon: Double?, riding: Boolean, force: Boolean) {
        // These early returns leave status untouched, unlike the missing-GPS case below.
        if (!enabled || Cfg.safeMode || busy) return
        val t = Clock.now()
        if (!force) {
            if (t < nextTryMs) return
            // force skips both the backoff and the 25-minute freshness rule, but not enabled, safe
            // mode or busy. For example, after an update at minute 0, a tick at minute 20 returns
            // here and one at minute 25 fetches.
            if (updatedMs > 0 && t - updatedMs < 25 * 60_000) return
        }
        if (lat == null || lon == null) { status = "Waiting for GPS"; Bus.changed(); return }
        busy = true; status = "Checking..."; Bus.changed()
        // Round to 0.01 degrees (about 1.1 km) and ask for wind in km/h explicitly.
        val rlat = Math.round(lat * 100) / 100.0
        // For example, -33.8688 becomes round(-3386.88) = -3387, then -33.87.
        val rlon = Math.round(lon * 100) / 100.0
        val url = "${Cfg.weatherBase}/v1/forecast?latitude=$rlat&longitude=$rlon" +
                "&current=temperature_2m,relative_humidity_2m,wind_speed_10m,wind_gusts_10m,weather_code" +
                "&hourly=temperature_2m,relative_humidity_2m,wind_gusts_10m,precipitation_probability,weather_code" +
                "&daily=sunset&forecast_days=2&timezone=auto&wind_speed_unit=kmh"
        // busy is cleared only inside the posted callback, so no new fetch can start until the
        // reply has been handled.
        Http.background {
            val body = Http.get(url, 10000)
            Core.post {
                busy = false
                val r = body?.let { Json.parseObject(it) }
                // A missing body or unparsable JSON keeps the previous readings and alerts and
                // only pushes the next attempt five minutes out.
                if (r == null) { status = "No signal. I'll try again soon."; nextTryMs = Clock.now() + 5*60_000; Bus.changed(); return@post }
                // updatedMs is not advanced on failure, so the next try is governed by the
                // five-minute backoff rather than the 25-minute freshness rule.
                try { apply(r, riding) } catch (e: Exception) { status = "Could not read the forecast."; nextTryMs = Clock.now() + 5*60_000 }
                Bus.changed()
            }
        }
    }

    /**
     * Accepts any numeric JSON value. Strings and nulls give null.
     */
    private fun num(v: Any?): Double? = (v as? Number)?.toDouble()
    /**
     * Returns an empty list when the key is missing or not a list, so index checks elsewhere stay
     * simple.
     */
    private fun list(m: Map<String, Any?>, key: String): List<Any?> = (m[key] as? List<Any?>)?.toList() ?: emptyList()

    /** Local "yyyy-MM-ddTHH:mm" time plus UTC offset seconds to epoch millis. */
    private fun parseLocal(text: String, offsetSec: Int): Long? {
        val mm = Regex("(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2})").find(text)?.groupValues?.drop(1)?.map { it.toInt() } ?: return null
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        cal.clear()
        cal.set(mm[0], mm[1] - 1, mm[2], mm[3], mm[4], 0)
        // The wall time is built as if it were UTC, then shifted by the offset. With an offset of
        // 36000 s, 10:00 local becomes 00:00 UTC.
        return cal.timeInMillis - offsetSec * 1000L
    }

    /** Turns an Open-Meteo response into alerts, updates the current readings and shows the first alert not yet heard today. */
    internal fun apply(r: Map<String, Any?>, riding: Boolean) {
        // A missing offset treats the forecast times as UTC.
        val offset = (num(r["utc_offset_seconds"]) ?: 0.0).toInt()
        // Without current or hourly blocks, apply returns before touching any published state.
        val cur = r["current"] as? Map<String, Any?> ?: return
        val hourly = r["hourly"] as? Map<String, Any?> ?: return
        val daily = r["daily"] as? Map<String, Any?>
        val t = Clock.now(); val ahead: Long = 6 * 3_600_000L; val rainWin: Long = 3 * 3_600_000L
        val times = list(hourly, "time").map { it as? String ?: "" }
        val heatIdx = ArrayList<Int>(); val rainIdx = ArrayList<Int>()
        // Both windows start one hour back so the hour slot already in progress is included. Heat,
        // gusts, humidity and codes look six hours ahead. Rain looks three.
        for (i in times.indices) {
            val ms = parseLocal(times[i], offset) ?: continue
            if (ms >= t - 3_600_000 && ms <= t + ahead) heatIdx += i
            if (ms >= t - 3_600_000 && ms <= t + rainWin) rainIdx += i
        }
        // Skips indexes past the end of the array and entries that are not numbers.
        fun pick(key: String, idx: List<Int>): List<Double> {
            val arr = list(hourly, key)
            return idx.mapNotNull { if (it < arr.size) num(arr[it]) else null }
        }
        val cTemp = num(cur["temperature_2m"]) ?: return
        val cGust = num(cur["wind_gusts_10m"])
        val cHumid = num(cur["relative_humidity_2m"])
        // Current values are appended so the extremes always include the present reading, even if
        // no hourly slot falls in the window.
        val heatVals = pick("temperature_2m", heatIdx) + cTemp
        val windVals = pick("wind_gusts_10m", heatIdx) + listOfNotNull(cGust)
        val humidVals = pick("relative_humidity_2m", heatIdx) + listOfNotNull(cHumid)
        val maxRain = pick("precipitation_probability", rainIdx).maxOrNull() ?: 0.0
        val codeArr = list(hourly, "weather_code")
        val codes = heatIdx.mapNotNull { if (it < codeArr.size) num(codeArr[it])?.toInt() else null }
        val heat = heatVals.maxOrNull() ?: cTemp
        val wind = windVals.maxOrNull() ?: 0.0
        // With no humidity data at all, 100 is used, so the fire check cannot trigger.
        val minHumid = humidVals.minOrNull() ?: 100.0
        val alerts = ArrayList<WeatherAlert>()
        if (heat >= heatC) {
            // Severity steps up 5 degrees above the threshold. With heatC 35, a peak of 37 gives 1
            // and 40 gives 2.
            val sev = if (heat >= heatC + 5) 2 else 1
            alerts += WeatherAlert("heat", sev, "Hot: up to ${Units.temp(heat)}", "Drink more and take breaks more often.",
                "Up to ${Units.temp(heat)} in the next six hours. Drink more, take breaks more often and keep your phone in the shade. Switch on Hot day in Laps and reminders to double the water reminders.")
        }
        if (wind >= gustKmh) {
            // With gustKmh 60, a gust of 85 gives severity 2 and 65 gives 1.
            val sev = if (wind >= gustKmh + 20) 2 else 1
            alerts += WeatherAlert("wind", sev, "Strong gusts: ${Units.speed(wind)}", "Loose, gusty conditions. Take care in the open.",
                "Gusts up to ${Units.speed(wind)} are forecast. Dust, branches and a pushy crosswind make open sections and jumps harder than usual.")
        }
        // Weather codes of 95 and above are the WMO thunderstorm codes. Only hours in the six-hour
        // window are checked.
        if (stormOn && codes.any { it >= 95 }) {
            alerts += WeatherAlert("storm", 2, "Thunderstorms possible", "Get under cover if you hear thunder.",
                "Thunderstorms are in the forecast. If you hear thunder, stop riding and get under cover. Open ground and lightning don't mix.")
        }
        if (rainOn && maxRain >= 70) {
            val p = maxRain.roundToInt()
            alerts += WeatherAlert("rain", 0, "Rain likely: $p%", "The dirt will turn slippery fast.",
                "There's a $p% chance of rain in the next three hours. Dirt gets slippery quickly, so check your tyres and expect your lines to change.")
        }
        // Fire-weather signal: a rough estimate from heat, humidity and gusts, not an official rating.
        if (fireOn && (heat >= 35 && minHumid <= 20 && wind >= 40 || heat >= 30 && minHumid <= 25 && wind >= 30)) {
            val extreme = heat >= 35 && minHumid <= 20 && wind >= 40
            alerts += WeatherAlert("fire", if (extreme) 2 else 1,
                if (extreme) "Extreme fire weather" else "High fire danger weather", "Hot, dry and windy. Check the official fire warnings.",
                "It's forecast to be hot (${Units.temp(heat)}), dry (${minHumid.roundToInt()}% humidity) and windy (gusts ${Units.speed(wind)}). That's the mix that makes bushfires dangerous. This is only an estimate from the forecast, not an official fire danger rating. Check the official Fire Danger Rating, any Total Fire Ban and park closures before you ride, and know your way out.")
        }
        // Sunset for later riders: only inside the next 45 minutes, only when asked for.
        if (sunsetOn && daily != null) {
            // Only the first future sunset is considered. The loop breaks on it whether or not it
            // is within 45 minutes.
            for (s in list(daily, "sunset")) {
                val ms = parseLocal(s as? String ?: continue, offset) ?: continue
                if (ms <= t) continue
                // Minutes are truncated, so 44.9 minutes reads as 44.
                val mins = ((ms - t) / 60_000).toInt()
                if (mins <= 45) alerts += WeatherAlert("sunset", 0, "Sunset in $mins min", "Light fades fast under trees.",
                    "The sun sets in about $mins minutes. Light fades fast under trees and the ruts disappear, so finish up or head back while you can still see.")
                break
            }
        }
        // The sort is stable, so equal severities keep insertion order: heat, wind, storm, rain,
        // fire, sunset.
        alerts.sortByDescending { it.severity }
        now = WeatherNow(cTemp, num(cur["wind_speed_10m"]) ?: 0.0, cHumid, num(cur["weather_code"])?.toInt() ?: 0)
        gust = cGust
        this.alerts = alerts
        updatedMs = t
        // For example, two alerts give "2 alerts for the next 6 hours".
        status = if (alerts.isEmpty()) "All clear for the next 6 hours" else "${alerts.size} alert${if (alerts.size == 1) "" else "s"} for the next 6 hours"
        AppLog.log("weather", "Weather alerts checked: ${alerts.size}.")
        // Each alert is announced at most once per calendar day.
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(t))
        if (day != shownDay) { shownDay = day; shownToday = HashSet() }
        // Only the first unheard alert, in severity order, becomes the banner. The rest can
        // surface on later checks.
        val fresh = alerts.firstOrNull { !shownToday.contains(it.id) }
        if (fresh != null) {
            shownToday.add(fresh.id); banner = fresh; bannerUntil = t + 30_000
            // Severity 0 alerts such as rain and sunset get the success haptic.
            Fx.haptic(if (fresh.severity >= 1) "warning" else "success")
            if (speakOn && riding) Fx.say("${fresh.title}. ${fresh.short}")
        }
    }

    /**
     * Restores only the preference defaults. Readings, alerts and the daily memory of heard alerts
     * are left as they are.
     */
    fun resetPage() {
        enabled = true
        heatC = 35.0
        gustKmh = 60.0
        stormOn = true
        rainOn = true
        fireOn = true
        sunsetOn = false
        speakOn = true
    }
}
