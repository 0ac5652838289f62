package com.quaterel.core

/// The Battery settings page: power saver, screen wake policy and low-battery alerts.
object PowerSaver {
    /// Screen wake policy: "riding", "always" or "never".
    var screenAwake by StringPref("screenAwake", "riding")
    var locationMode by StringPref("locationMode", "standard")
    var manual by BoolPref("powerManual", false)
    var auto by BoolPref("powerAuto", false)
    /**
     * The range starts at 0, so a negative battery reading never turns auto saver on.
     */
    var autoBelowPct by IntPref("powerBelowPct", 20)
    var brightness by DoublePref("powerBrightness", 0.35)
    var lowOn by BoolPref("lowBattOn", true)
    var lowPct by IntPref("lowBattPct", 20)
    var lowSpeak by BoolPref("lowBattSpeak", true)
    var lowTellGroup by BoolPref("lowBattTellGroup", true)
    var lowRidingOnly by BoolPref("lowBattRidingOnly", true)

    /// On automatically when off the charger and below the threshold. Derived
    /// rather than stored.
    val autoOn: Boolean
        get() = auto && !DeviceMonitor.charging &&
            DeviceMonitor.batteryPct in 0..autoBelowPct

    /// Whether saver is actually in effect, manually or automatically.
    val active: Boolean get() = manual || autoOn

    /// The keep-screen-awake wake policy, in one place.
    fun keepAwake(riding: Boolean): Boolean {
        // Master switch: when keepScreenOn is off, no policy keeps the screen awake. Unknown
        // policy strings act like "riding".
        if (!Cfg.keepScreenOn) return false
        return when (screenAwake) {
            "always" -> true
            "never" -> false
            else -> riding
        }
    }

    /// Restore the default settings of the Battery page.
    fun resetBatteryPage() {
        // These values must match the defaults given in the delegates above, or a reset and a
        // fresh install disagree.
        screenAwake = "riding"
        locationMode = "standard"
        manual = false
        auto = false
        autoBelowPct = 20
        brightness = 0.35
        lowOn = true
        lowPct = 20
        lowSpeak = true
        lowTellGroup = true
        lowRidingOnly = true
        // keepAwake checks this first, so a reset must turn it back on too.
        Cfg.keepScreenOn = true
    }
}
