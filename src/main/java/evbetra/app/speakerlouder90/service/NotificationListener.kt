package evbetra.app.speakerlouder90.service

import android.service.notification.NotificationListenerService

/**
 * The component that notification access is granted to. MediaSessionManager.getActiveSessions
 * only answers a caller that names an enabled listener, so the media controls need it; it reacts
 * to no notification itself.
 */
class NotificationListener : NotificationListenerService()
