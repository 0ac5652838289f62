package com.quaterel.core

/** Crash detection settings. The first four share their stored keys with Cfg. */
object CrashCfg {
    var thresholdG by Cfg::crashThresholdG
    var lowSpeedFalls by Cfg::crashLowSpeed
    var stillnessSeconds by Cfg::crashStillSeconds
    var countdownSeconds: Double
        get() = Cfg.crashCountdown.toDouble()
        set(v) { Cfg.crashCountdown = v.toInt() }
    var profile by IntPref("crashProfile", 0)
    val profileName: String get() = listOf("Bike mount", "Jersey pocket", "Backpack")[profile.coerceIn(0, 2)]
    var lowFallG by DoublePref("crashLowFallG", 4.0)
    var preAlarmSeconds by DoublePref("crashPreAlarmSeconds", 5.0)
    var minRidingKmh by DoublePref("crashMinRidingKmh", 20.0)
    /** |g - 1| above this counts as phone motion. */
    var knockLimit by DoublePref("crashKnockLimit", 0.15)
    /** Rotation in rad/s above this counts as phone motion. */
    var spinLimit by DoublePref("crashSpinLimit", 0.5)
    var missedLapCheck by BoolPref("crashMissedLapCheck", true)
    var missedLapFactor by DoublePref("crashMissedLapFactor", 2.5)
    var stoppedCheck by BoolPref("crashStoppedCheck", true)
    var stoppedSeconds by DoublePref("crashStoppedSeconds", 60.0)
    var pitRadius by DoublePref("crashPitRadius", 50.0)
    var checkInSeconds by DoublePref("crashCheckInSeconds", 30.0)
    var okReplyOn by BoolPref("crashOkReply", true)
    var photoPromptOn by BoolPref("crashPhotoPrompt", false)
    var sirenOn by BoolPref("crashSirenOn", true)
    var testsSendRealText by BoolPref("crashTestsSendText", false)
    /** ntfy.sh topic for the backup alert; empty = off. */
    var topic by StringPref("crashNtfyTopic", "")
}
