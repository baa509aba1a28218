/*
 * Runs the boost and equalizer as a started, bound service. onCreate loads the saved settings into
 * the shared EqualizerEffects, posts the foreground notification and applies either the boost or
 * the saved band levels. Clients reach it through a Messenger backed by SpeakerBoostHandler. The
 * session manager and settings are exposed through the companion once onCreate has run; reading
 * them earlier throws UninitializedPropertyAccessException. onDestroy reloads the settings,
 * releases the effects and removes the notification.
 */
package evbetra.app.speakerlouder90.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.Messenger
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import evbetra.app.speakerlouder90.MainActivity
import evbetra.app.speakerlouder90.Options
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.mediacontrol.EqualizerEffects
import evbetra.app.speakerlouder90.utils.AnalyticsHelper
import evbetra.app.speakerlouder90.utils.SessionManager

class SpeakerBoostService : Service() {
    private val messenger: Messenger = Messenger(SpeakerBoostHandler())

    companion object {
        // Written only by initManagers, through private setters; other code can read them but not
        // replace them.
        lateinit var sessionManager: SessionManager
            private set
        lateinit var settings: EqualizerEffects
            private set
    }

    private fun initManagers() {
        logError("initUtils")
        sessionManager = SessionManager.getInstance(this, "app_session")
        settings = EqualizerEffects.factory.getInstance()
        settings.initEffects(true)
        settings.loadSettings(sessionManager)
    }

    private fun logError(msg: String, t: Throwable? = null) {
        Log.e("SpeakerBoostService", msg, t)
        FirebaseCrashlytics.getInstance().log("E/SpeakerBoostService: $msg")
    }

    private fun createNotificationChannel(): String {
        val channelId = "my_channel_01"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                channelId,
                "Volume booster channel",
                NotificationManager.IMPORTANCE_LOW)
            channel.description = "Volume booster loudness increasing"
            channel.enableLights(true)
            channel.lightColor = getColor(R.color.colorPrimary)
            channel.enableVibration(true)
            channel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            notificationManager.createNotificationChannel(channel)
        }
        return channelId
    }

    private fun startForegroundContent() {
        logError("startServiceContent")

        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, 0)

        // build notification
        // The icon shows whether boost is on, as in ServiceHelper's notification.
        val icon = if (settings.isBoosted) R.drawable.ic_equalizer_on else R.drawable.ic_equalizer_off
        try {
            val notification= if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelId: String = createNotificationChannel()
                Notification.Builder(this, channelId)
                    .setContentTitle(getString(R.string.app_name))
                    .setSmallIcon(icon)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build()
            } else {
                Notification.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setSmallIcon(icon)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build()
            }
            // Id 8 is the same id the widget posts under, so either side can redraw this
            // notification. A service started with startForegroundService must reach this call
            // within the system's time limit.
            startForeground(8, notification)
            // In mode 1 ("during active mode") the notification shows only while boosted.
            if (Options.getMode(sessionManager) == 1 && !settings.isBoosted) stopForeground(true)
        } catch (ex: Exception) {
            // A failure to go foreground is only logged; the audio settings below are still
            // applied.
            logError("ex--", ex)
        }
        // When boosted, the boost is applied. Otherwise the band levels saved in the session are
        // restored and then applied.
        if (settings.isBoosted)
            settings.applyBoost(true)
        else {
            settings.restoreBandLevels(sessionManager)
            settings.applyBandLevels()
        }
    }

    // --- system ----------------------------------------------------------
    override fun onBind(intent: Intent): IBinder {
        // Every client gets the same Messenger, so all incoming messages are handled by the one
        // SpeakerBoostHandler.
        return messenger.binder
    }

    override fun onCreate() {
        logError("onCreate")
        initManagers()
        startForegroundContent()
    }

    override fun onDestroy() {
        // The two analytics events mark the start and end of teardown: reload the settings,
        // release the effects, then drop the notification.
        AnalyticsHelper.logAnalyticsEvent(this, "SpeakerBoostService", "onDestroy", "1")
        settings.loadSettings(sessionManager)
        logError("disabling equalizer")
        settings.release()
        logError("Destroying service")
        stopForeground(true)
        AnalyticsHelper.logAnalyticsEvent(this, "SpeakerBoostService", "onDestroy", "2")
        super.onDestroy()
    }
}
