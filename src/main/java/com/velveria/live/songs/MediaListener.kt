package com.velveria.live.songs

import android.service.notification.NotificationListenerService

/**
 * Notification access for the app: MediaSessionManager.getActiveSessions reads the phone's music
 * players only for an enabled listener. Notifications themselves are not used.
 */
class MediaListener : NotificationListenerService()
