package evbetra.app.speakerlouder90

import evbetra.app.speakerlouder90.utils.SessionManager

/**
 * The notification-bar setting. SettingActivity stores the index of the chosen entry under
 * "notification": "0" for "during active mode", "1" for "always". The mode is that index plus one,
 * so mode 1 shows the notification only while boosted and mode 2 always shows it.
 */
object Options {
    @JvmStatic
    fun getMode(sessionManager: SessionManager): Int {
        // Nothing stored yet counts as "always", the default MainActivity writes.
        return (sessionManager.getString("notification").toIntOrNull() ?: 1) + 1
    }
}
