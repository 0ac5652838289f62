package com.quaterel.core

/** Current conditions from free Open-Meteo — no API key. */
class WeatherNow(val tempC: Double, val windKmh: Double, val humidity: Double?, val code: Int) {
    /** WMO weather code → a plain word. */
    val text: String get() = when (code) {
        0 -> "Clear"
        1, 2 -> "Mostly clear"
        3 -> "Overcast"
        45, 48 -> "Fog"
        in 51..57 -> "Drizzle"
        in 61..67 -> "Rain"
        in 71..77 -> "Snow"
        in 80..82 -> "Showers"
        in 95..99 -> "Thunderstorm"
        else -> "Cloudy"
    }

    /** SF Symbol name for the condition. */
    val icon: String get() = when (code) {
        // Code 1 gets the sun icon and code 2 the cloud-sun icon, though both read "Mostly clear".
        0, 1 -> "sun.max.fill"
        2, 3 -> "cloud.sun.fill"
        45, 48 -> "cloud.fog.fill"
        in 51..67, in 80..82 -> "cloud.rain.fill"
        in 71..77 -> "snowflake"
        in 95..99 -> "cloud.bolt.rain.fill"
        else -> "cloud.fill"
    }

    /** Temperature, condition and wind speed in one line. */
    val summary: String get() = "${Units.temp(tempC)}, $text, wind ${Units.speed(windKmh)}"

    /**
     * Short keys must match the ones fromJson reads.
     */
    fun toJson() = jsonOf("t" to tempC, "w" to windKmh, "h" to humidity, "c" to code)

    companion object {
        fun fromJson(m: Map<String, Any?>?): WeatherNow? {
            if (m == null) return null
            val t = dbl(m, "t") ?: return null
            // Code 0 also reads as "Clear", so a missing code shows as clear weather.
            return WeatherNow(t, dbl(m, "w") ?: 0.0, dbl(m, "h"), int(m, "c") ?: 0)
        }

        /** Fetches current conditions for a coarse location (rounded to two decimals).
         * Calls back through Core.post; null on any failure. */
        fun fetch(lat: Double, lon: Double, done: (WeatherNow?) -> Unit) {
            // Round to two decimals so only a coarse location is sent, e.g. 51.50739 → 5150.739 →
            // 5151 → 51.51.
            val la = Math.round(lat * 100) / 100.0
            val lo = Math.round(lon * 100) / 100.0
            val url = "${Cfg.weatherBase}/v1/forecast" +
                "?latitude=$la&longitude=$lo" +
                "&current=temperature_2m,relative_humidity_2m,wind_speed_10m,weather_code"
            Http.background {
                val body = Http.get(url, 8000)
                // The reply is parsed and handed over through Core.post. done is always called,
                // with null if the request fails or the temperature is missing.
                Core.post {
                    val cur = body?.let { Json.parseObject(it) }?.let { obj(it, "current") }
                    // Temperature is the only required field. Missing wind or code fall back to 0,
                    // and a missing humidity stays null.
                    val now = cur?.get("temperature_2m")?.let { (it as? Number)?.toDouble() }
                        ?.let { WeatherNow(it, (cur["wind_speed_10m"] as? Number)?.toDouble() ?: 0.0,
                            (cur["relative_humidity_2m"] as? Number)?.toDouble(),
                            (cur["weather_code"] as? Number)?.toInt() ?: 0) }
                    done(now)
                }
            }
        }
    }
}
