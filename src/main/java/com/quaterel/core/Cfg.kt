/*
 * Keeps the app's settings as properties of one singleton, most of them declared through a
 * BoolPref, IntPref, DoublePref or StringPref delegate that is given a key string and a default
 * value. They are grouped by feature: units and display, lap timing, dash widgets, look, crash
 * alert, riding groups, hazards and fuel. Two values are derived rather than delegated. nearbyId
 * reads and writes Db.store directly, and displayName is computed from riderName. applyUnits
 * copies the unit and voice settings into Units and Fx, so those objects only see the current
 * values after it has been called.
 */
package com.quaterel.core

// App configuration & preferences facade.
object Cfg {
    // Units
    var useMph     by BoolPref("useMph", false)
    var keepScreenOn by BoolPref("keepScreenOn", true)
    /**
     * The key string passed to a delegate does not always match the property name. This one is
     * stored as "voiceOn", and several others below differ in the same way, so renaming a property
     * is not the same as changing its key.
     */
    var voice      by BoolPref("voiceOn", true)
    /**
     * useGallons only matters while fuelUnitV4 is empty, because applyUnits derives the fuel unit
     * from it only in that case.
     */
    var useGallons by BoolPref("useGallons", false)
    var useFeet    by BoolPref("useFeet", false)
    /**
     * These two V4 strings default to empty and are copied unchanged into Units.speedExtra and
     * Units.distExtra by applyUnits.
     */
    var speedUnitV4 by StringPref("speedUnitV4", "")
    var distUnitV4  by StringPref("distUnitV4", "")
    var tempF      by BoolPref("tempF", false)
    var fuelUnitV4 by StringPref("fuelUnitV4", "")     // "" = derive from useGallons
    var safeMode   by BoolPref("safeMode", false)
    var recordGTrace by BoolPref("recordGTrace", true)
    var fuelIntervalMin by DoublePref("fuelIntervalMin", 0.0)
    var breakIntervalMin by DoublePref("breakIntervalMin", 0.0)
    var hotDay     by BoolPref("hotDay", false)
    var logWeather by BoolPref("logWeather", true)
    var screenSizeMode by StringPref("screenSizeMode", "auto")
    var distanceUnit by StringPref("distanceUnit", "metric")
    var handedness by StringPref("handedness", "right")
    var fx         by BoolPref("fxOn", true)
    var glassUi    by BoolPref("glassUi", true)
    var sayTrailNames by BoolPref("sayTrailNames", false)
    var shareMessage by StringPref("shareMessage", "")

    // Lap timing
    var minLapSeconds     by DoublePref("minLapTime", 45.0)
    var lineHalfWidth     by DoublePref("lineHalfWidth", 15.0)
    var targetLapSeconds  by DoublePref("targetLapSeconds", 0.0)
    var autoStart         by BoolPref("autoStartSession", false)
    var announceLaps      by BoolPref("announceLaps", true)
    var cutCheckMode      by IntPref("cutCheckMode", 2)
    var cutCheckLevel     by IntPref("cutCheckLevel", 1)
    var showGhost         by BoolPref("showGhost", true)
    var jumpDetection     by BoolPref("jumpDetection", true)

    var rideMode          by BoolPref("rideMode", false)
    var qualifying        by BoolPref("qualifying", false)
    var qualifyingLaps    by IntPref("qualifyingLaps", 5)
    /**
     * This one is stored under "startCountdownSecs" and holds a whole number of seconds,
     * defaulting to 5.
     */
    var countdownSecs     by IntPref("startCountdownSecs", 5)
    var speakTarget       by BoolPref("speakTarget", true)
    var speakTopSpeed     by BoolPref("speakTopSpeed", false)
    var lapHaptic         by BoolPref("lapHaptic", true)
    var gaugeMax          by DoublePref("gaugeMax", 100.0)
    var shiftOn           by BoolPref("shiftOn", false)
    var shiftKmh          by DoublePref("shiftKmh", 80.0)
    var shiftStartPct     by DoublePref("shiftStartPct", 60.0)
    var lapRingOn         by BoolPref("lapRingOn", true)
    var showTips          by BoolPref("showTips", true)
    var lockMusic         by BoolPref("lockMusic", true)
    var dashRotate        by IntPref("dashRotate", 0)
    var glovesMode          by BoolPref("glovesMode", false)
    var mapSatellite        by BoolPref("mapSatellite", true)
    var preRideOnOpen        by BoolPref("preRideOnOpen", true)
    var lastSeenVersion      by StringPref("lastSeenVersion", "")
    var lastRideProfile      by StringPref("lastRideProfile", "")
    var headingUp            by BoolPref("headingUp", false)
    /**
     * This is a comma-separated list of widget names that defaults to four entries, and
     * widgetSizes beside it defaults to empty. The ride variants below keep a separate list, seven
     * entries by default, so the two dash layouts are stored independently.
     */
    var speedWidgets   by StringPref("speedWidgets", "riders,leaderboard,flag,topSpeed")
    var widgetSizes    by StringPref("widgetSizes", "")
    var speedWidgetsRide by StringPref("speedWidgetsRide", "topSpeed,distance,heading,battery,heat,jumps,nowPlaying")
    var widgetSizesRide  by StringPref("widgetSizesRide", "")

    // Look & Style — accent / background / cards / font / corners / gauge / glow / pattern
    var lookAccent     by StringPref("lookAccent", "ice")
    var lookBackground by StringPref("lookBackground", "midnight")
    var lookCards      by StringPref("lookCards", "panel")
    var lookFont       by StringPref("lookFont", "race")
    var lookCorners    by StringPref("lookCorners", "soft")
    var lookGauge      by StringPref("lookGauge", "dash")
    var lookGlow       by BoolPref("lookGlow", true)
    var lookPattern    by StringPref("lookPattern", "topo")

    // Crash alert
    var crashOn             by BoolPref("crashOn", false)
    var crashThresholdG     by DoublePref("crashThresholdG", 9.0)
    var crashLowSpeed       by BoolPref("crashLowSpeedFalls", true)
    var crashStillSeconds   by DoublePref("crashStillSeconds", 8.0)
    var crashCountdown      by IntPref("crashCountdown", 30)
    var crashContacts       by StringPref("crashContacts", "")
    var crashPausedUntilRide by BoolPref("crashPausedUntilRide", false)
    var crashMessage        by StringPref("crashMessage", "")

    /** Random ID, created on first use and stored. */
    val nearbyId: String get() {
        // A non-null stored value is returned as is, so once an ID exists every later read returns
        // that same string.
        val existing = Db.store.getString("nearbyId")
        if (existing != null) return existing
        // On first use a 6-character code is made by RelayCrypto.makeCode and saved under
        // "nearbyId" before being returned, which is what makes it stable across later reads.
        val id = RelayCrypto.makeCode(6)
        Db.store.putString("nearbyId", id)
        return id
    }
    var riderBike        by StringPref("riderBike", "")
    // Riding groups (relay)
    var groupOn          by BoolPref("nearbyEnabled", false)
    var groupCode        by StringPref("relayCode", "")
    var relayHost        by StringPref("relayHost", "broker.hivemq.com")
    // Base addresses of the other outside servers; a test machine points them at its stand-ins.
    var apiBase          by StringPref("apiBase", "https://api.example")
    var updatesBase      by StringPref("updatesBase", "https://updates.example")
    var ntfyBase         by StringPref("ntfyBase", "https://ntfy.sh")
    var weatherBase      by StringPref("weatherBase", "https://api.open-meteo.com")
    var tilesBase        by StringPref("tilesBase", "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/")
    var relayRadius      by DoublePref("relayRadius", 3000.0)
    var shareStatus      by BoolPref("nearbyShareStatus", true)
    var spectator        by BoolPref("spectatorMode", false)
    var slowAheadAlerts  by BoolPref("slowAheadAlerts", true)
    var batteryAlerts    by BoolPref("groupBatteryAlerts", true)
    var signalAlerts     by BoolPref("groupSignalAlerts", true)
    var stopAlerts       by BoolPref("groupStopAlerts", true)
    /**
     * This value is in minutes and defaults to 3.0; it sits beside the stopAlerts switch above it.
     */
    var stopAlertMinutes by DoublePref("groupStopMinutes", 3.0)
    var autoCheckIn      by BoolPref("autoCheckIn", true)
    var shareCard       by BoolPref("friendShareCard", true)
    var friendAlerts     by BoolPref("friendAlerts", true)
    var convoyOn         by BoolPref("convoyOn", false)
    var convoyRole       by StringPref("convoyRole", "mid")
    var convoyGap        by DoublePref("convoyGap", 500.0)
    var friendsOn        by BoolPref("friendLinkOn", true)
    var usageOn          by BoolPref("usagePingOn", true)
    var showOnline       by BoolPref("friendShowOnline", true)
    var chatTyping       by BoolPref("chatTyping", true)
    var chatReceipts     by BoolPref("chatReceipts", true)
    // Group hazard warnings
    var hazardWarn       by BoolPref("hazardWarn", true)
    var hazardSpeak      by BoolPref("hazardSpeak", true)
    var hazardShare      by BoolPref("hazardShare", true)

    // Fuel range — tank litres, range km, and a manual L/h value.
    var tankLitres     by DoublePref("tankLitres", 0.0)
    var fuelRangeKm    by DoublePref("fuelRangeKm", 0.0)
    var fuelManualLph  by DoublePref("fuelManualLph", 0.0)
    var fuelLowWarn    by BoolPref("fuelLowWarn", true)
    var fuelBooster    by StringPref("fuelBooster", "range")   // "range" or "tank"
    /**
     * Both fuel calibration values are kept as strings that default to empty, unlike the Double
     * fuel values above them.
     */
    var fuelCalibKmL   by StringPref("fuelCalibKmL", "")
    var fuelTankL      by StringPref("fuelTankL", "")
    var fuelStartBand  by DoublePref("fuelStartBand", 0.0)

    /** The rider's display name with a "Rider" fallback. */
    val displayName: String get() =
        riderName.trim().ifEmpty { "Rider" }

    /**
     * riderName is stored under "nearbyName". displayName trims it and falls back to "Rider" when
     * nothing is left, so "  R1 " gives "R1" and "   " gives "Rider".
     */
    var riderName  by StringPref("nearbyName", "")

    /** RGB hex ("RRGGBB"). */
    var riderColor by StringPref("riderColorHex", "FF6A00")

    /** Apply persisted unit and voice prefs. */
    fun applyUnits() {
        // Each line is a one-time copy, so a preference changed later reaches Units and Fx through
        // this function only when applyUnits is called again.
        Units.useMph        = useMph
        Units.useFeet       = useFeet
        Units.speedExtra    = speedUnitV4
        Units.distExtra     = distUnitV4
        Units.useF          = tempF
        // If fuelUnitV4 is empty, the unit becomes "galUS" when useGallons is true and "L"
        // otherwise. Any non-empty fuelUnitV4 is used unchanged, whatever useGallons says.
        Units.fuelUnit      = fuelUnitV4.ifEmpty { if (useGallons) "galUS" else "L" }
        // The voice preference goes to Fx rather than Units, so this function also acts as the
        // point where the voice setting is applied.
        Fx.voiceOn          = voice
    }
}
