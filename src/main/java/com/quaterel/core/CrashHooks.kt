package com.quaterel.core

/** Platform actions for crash alerts, set by the app. The defaults do nothing or refuse. */
object CrashHooks {
    var sirenStart: () -> Unit = {}
    var sirenStop: () -> Unit = {}
    /** Texts body to the numbers; true when sent. */
    var sendText: (List<String>, String) -> Boolean = { _, _ -> false }
    var canSendTexts: () -> Boolean = { false }
    var locationAllowed: () -> Boolean = { false }
    var micAllowed: () -> Boolean = { false }
    var hasMotionSensor: () -> Boolean = { false }
    /** True, false (blocked) or null (not asked yet). */
    var notificationsAllowed: () -> Boolean? = { null }
    var askNotifications: () -> Unit = {}
    var batteryPct: () -> Int? = { null }
    var notify: (String, String) -> Unit = { _, _ -> }
    /** POSTs body with headers; done gets the HTTP status, or null without a response. */
    var post: (String, String, Map<String, String>, (Int?) -> Unit) -> Unit = { _, _, _, done -> done(null) }
}
