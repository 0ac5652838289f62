package com.quaterel.app

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * Being in the system's notification-listener allow-list is what lets us read the
 * active media-session list (title/artist/art + transport controls) of any
 * music source.
 */
class MusicListener : NotificationListenerService() {
    /**
     * Access may be granted after start() returned early, so sessions are re-read once the
     * listener connects.
     */
    override fun onListenerConnected() = NowPlaying.refreshSessions()
    override fun onNotificationPosted(sbn: StatusBarNotification?) {}
    override fun onNotificationRemoved(sbn: StatusBarNotification?) {}
}
