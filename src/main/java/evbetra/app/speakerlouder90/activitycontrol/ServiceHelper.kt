/*
 * Stateless helpers that MainActivity calls to start, bind, stop and message SpeakerBoostService
 * and to refresh the app's notification. MainActivity serves as the ServiceConnection passed to
 * bind and unbind. It also holds the messenger that sendMessage uses and that stopService clears.
 * updateService chooses restart or stop from the boost state, then always refreshes the
 * notification. Most steps also log an analytics event with the activity's tag.
 */
package evbetra.app.speakerlouder90.activitycontrol

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Message
import androidx.annotation.RequiresApi
import evbetra.app.speakerlouder90.MainActivity
import evbetra.app.speakerlouder90.Options
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.mediacontrol.EqualizerEffects
import evbetra.app.speakerlouder90.service.SpeakerBoostService
import evbetra.app.speakerlouder90.utils.AnalyticsHelper
import evbetra.app.speakerlouder90.utils.SessionManager

object ServiceHelper {
/**
 * Flags 0 omit BIND_AUTO_CREATE, so the binding does not create the service; it connects once the
 * service is started.
 */
fun bindService(mainActivity: MainActivity) {
    AnalyticsHelper.logAnalyticsEvent(mainActivity, mainActivity.tag, "bind", "")

    mainActivity.bindService(
        Intent(mainActivity, SpeakerBoostService::class.java),
        mainActivity, 0
    )
}

/**
 * Matches any running service whose class name contains "SpeakerBoostService", and logs the result
 * as "true" or "false".
 */
fun isServiceRunning(mainActivity: MainActivity): Boolean {
    val myActivityManager = mainActivity.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    if (myActivityManager != null) {
        for (runningServiceInfo in myActivityManager
            .getRunningServices(Integer.MAX_VALUE)) {
            if (runningServiceInfo.service.className.contains("SpeakerBoostService")) {
                AnalyticsHelper.logAnalyticsEvent(mainActivity, mainActivity.tag, "isMyServiceRunning", "true")
                return true
            }
        }
    }
    AnalyticsHelper.logAnalyticsEvent(mainActivity, mainActivity.tag, "isMyServiceRunning", "false")
    return false
}

fun reloadSettings(mainActivity: MainActivity) {
    // Sends message what 2 with both arguments 0.
    sendMessage(mainActivity, 2, 0, 0)
}

fun restartService(mainActivity: MainActivity) {
    // Below Android O the service is stopped and unbound before being started again. From O on it
    // is started as a foreground service without stopping it first.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        AnalyticsHelper.logAnalyticsEvent(mainActivity, mainActivity.tag, "restartService", "stopService")
        stopService(mainActivity)
    }
    mainActivity.logMessage("starting service")
    try {
        val serviceIntent = Intent(mainActivity, SpeakerBoostService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AnalyticsHelper.logAnalyticsEvent(mainActivity, mainActivity.tag, "restartService", "startForegroundService")
            mainActivity.startForegroundService(serviceIntent)
        } else {
            AnalyticsHelper.logAnalyticsEvent(mainActivity, mainActivity.tag, "restartService", "startService")
            mainActivity.startService(serviceIntent)
        }
    } catch (e: Exception) {
        mainActivity.logMessage("restartService", e)
    }

    bindService(mainActivity)
}

/**
 * With a null messenger nothing is sent, though the log lines still run.
 */
fun sendMessage(mainActivity: MainActivity, type: Int, value1: Int, value2: Int) {
    mainActivity.logMessage("message ${mainActivity.messenger} $type $value1 $value2")
    AnalyticsHelper.logAnalyticsEvent(mainActivity, mainActivity.tag, "sendMessage", "Messenger ${mainActivity.messenger}")
    mainActivity.messenger?.send(Message.obtain(null, type, value1, value2))
}

/**
 * Starts the notification
 * @param context  Context
 * @param notificationManager NotificationManager
 * @param boosterRemoteControl EqualizerEffects
 */
private fun showNotification(
    context: Context?,
    notificationManager: NotificationManager,
    boosterRemoteControl: EqualizerEffects
) {
    val intent = Intent(context, MainActivity::class.java)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    // Request code 0 and flags 0. Tapping the notification opens MainActivity, clearing activities
    // above it in the task.
    val pendingIntent = PendingIntent.getActivity(context, 0, intent, 0)
    val builder: Notification.Builder
    val icon =
        if (boosterRemoteControl.isBoosted()) R.drawable.ic_equalizer_on else R.drawable.ic_equalizer_off
    builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channelId: String = createNotificationChannel(context!!, notificationManager)
        Notification.Builder(context, channelId)
            .setContentTitle(context?.getString(R.string.app_name))
    } else {
        Notification.Builder(context)
            .setContentTitle(context?.getString(R.string.app_name))
    }
    val notification = builder.setSmallIcon(icon)
        .setContentIntent(pendingIntent)
        .setAutoCancel(true).build()
    // The fixed id 8 makes every call replace the same notification rather than add another.
    notificationManager.notify(8, notification)
}

@RequiresApi(Build.VERSION_CODES.O)
private fun createNotificationChannel(context: Context, notificationManager: NotificationManager): String {
    // The channel id is fixed, so repeated calls register the same channel.
    val channelId = "my_channel_01"
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channelName: CharSequence = "Volume booster channel"
        // IMPORTANCE_LOW is the level the channel is created with.
        val importance = NotificationManager.IMPORTANCE_LOW
        val notificationChannel =
            NotificationChannel(channelId, channelName, importance)
        notificationChannel.description = "Volume booster loudness increasing"
        notificationChannel.enableLights(true)
        notificationChannel.lightColor = context.getColor(R.color.colorPrimary)
        notificationChannel.enableVibration(true)
        notificationChannel.vibrationPattern =
            longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
        notificationManager.createNotificationChannel(notificationChannel)
    }
    return channelId
}

/**
 * Unbinds only while a messenger is held, then drops the messenger so later sends do nothing.
 * Stopping the service is attempted either way, and any exception is logged instead of thrown.
 */
fun stopService(mainActivity: MainActivity) {
    try {
        if (mainActivity.messenger != null) {
            AnalyticsHelper.logAnalyticsEvent(mainActivity, mainActivity.tag, "stopService", "unbindService")
            mainActivity.unbindService(mainActivity)
            mainActivity.messenger = null
        }
        AnalyticsHelper.logAnalyticsEvent(mainActivity, mainActivity.tag, "stopService", "")
        mainActivity.stopService(Intent(mainActivity, SpeakerBoostService::class.java))
    } catch (e: Exception) {
        mainActivity.logMessage("stopService", e)
    }
}

/**
 * Cancels or starts the notification
 * @param context Context
 * @param sessionManager SessionManager
 * @param notificationManager NotificationManager
 * @param boosterRemoteControl EqualizerEffects
 */
private fun showOrCancelNotification(
    context: Context, sessionManager: SessionManager,
    notificationManager: NotificationManager, boosterRemoteControl: EqualizerEffects
) {
    // Only mode 1 can hide the notification: in mode 1 with boosting off, every notification of
    // the app is cancelled. Any other mode, or boosting on, shows it. Example: mode 1 and
    // isBoosted false means cancelAll; mode 1 and isBoosted true means showNotification.
    when (Options.getMode(sessionManager)) {
        1 -> if (!boosterRemoteControl.isBoosted()) {
            notificationManager.cancelAll()
            return
        }
    }
    showNotification(context, notificationManager, boosterRemoteControl)
}

fun updateNotification(mainActivity: MainActivity) {
    val sessionManager = mainActivity.sessionManager
    val notificationManager = mainActivity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The activity's settings object supplies the boost state used for the icon and for the mode 1
    // check.
    showOrCancelNotification(mainActivity, sessionManager, notificationManager, mainActivity.settings)
}


/**
 * Restarting also rebinds through restartService. Stopping unbinds through stopService. In both
 * cases the notification is then refreshed to match.
 */
fun updateService(mainActivity: MainActivity, isBoosted: Boolean) {
    if (isBoosted) {
        AnalyticsHelper.logAnalyticsEvent(mainActivity, mainActivity.tag, "updateService", "restartService")
        restartService(mainActivity)
    }
    else {
        AnalyticsHelper.logAnalyticsEvent(mainActivity, mainActivity.tag, "updateService", "stopService")
        stopService(mainActivity)
    }
    updateNotification(mainActivity)
}
}
