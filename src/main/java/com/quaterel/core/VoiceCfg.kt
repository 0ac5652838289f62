package com.quaterel.core

/** Voice settings, each persisted as a preference. */
object VoiceCfg {
    var control by BoolPref("voiceControlOn", false)   // hands-free listening
    var wake by StringPref("voiceWake", "dirt")
    var lang by StringPref("voiceLang", "")
    var rate by StringPref("voiceRate", "normal")

    // Crash voice, off by default.
    var crashVoice by BoolPref("crashVoice", false)      // default OFF

    // Safe words for crash voice: a cancel word and a trigger word.
    var safeWordCancel by StringPref("safeWordCancel", "")
    var safeWordTrigger by StringPref("safeWordTrigger", "")

    // The voice commands and what each one does, for the reference list.
    val commands: List<Pair<String, String>> = listOf(
        "top speed" to "says your top speed",
        "best lap" to "says your best lap",
        "last lap" to "says your last lap",
        "predict" to "says the predicted lap",
        "battery" to "says battery and time left",
        "hazard" to "sends a hazard flag",
        "need help" to "asks the group for a hand",
        "ping" to "pings everyone in the group",
        "countdown" to "starts the start countdown",
        "reset session" to "ends and clears the session",
        "mute / unmute" to "turns lap announcements off / on")

    /** Reset the voice page's settings to their defaults. */
    fun resetPage() {
        // This also resets the Cfg lap announcement and haptic settings. The crash voice setting
        // and safe words are left unchanged.
        Cfg.announceLaps = true
        Cfg.speakTopSpeed = false
        Cfg.speakTarget = true
        Cfg.lapHaptic = true
        lang = ""
        rate = "normal"
        control = false
        wake = "dirt"
    }
}
