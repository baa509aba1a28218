/*
 * Shows a title-less dialog with two dials, one driving the system volume and one driving the
 * boost level, and keeps a foreground SpeakerBoostService and its notification in step with them.
 * onCreate sets up the shared controllers in initManagers before initViews wires both dials to one
 * listener that tells them apart by id. onResume then pulls the current volume and boost back onto
 * the dials. Each dial stands one step above its controller's level, so dial 1 means level 0. A
 * boost change sets the boost and calls updateServiceState, which starts or stops the service when
 * none runs, or binds to it and messages it when one does.
 */
package evbetra.app.speakerlouder90.service

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.firebase.crashlytics.FirebaseCrashlytics
import evbetra.app.speakerlouder90.MainActivity
import evbetra.app.speakerlouder90.Options
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.mediacontrol.BoostController
import evbetra.app.speakerlouder90.mediacontrol.EqualizerEffects
import evbetra.app.speakerlouder90.mediacontrol.VolumeController
import evbetra.app.speakerlouder90.ui.AnalogController
import evbetra.app.speakerlouder90.ui.MovableFAB
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.SessionManager

class FloatingWidgetActivity : AppCompatActivity(), ServiceConnection {
    /**
     * Ids handed to each dial with the shared listener and passed back in onBoostChanged; the two
     * must differ so the listener can route by them.
     */
    private val boosterId = 2
    private val volumeId  = 1

    private var boosterController: AnalogController? = null
    private var expandView       : ConstraintLayout? = null
    private var floatingButton   : MovableFAB? = null
    private var boosterIcon      : ImageView? = null
    private var boosterText      : TextView? = null
    private var volumeController : AnalogController? = null
    private var volumeIcon       : ImageView? = null
    private var volumeText       : TextView? = null

    private lateinit var audioManager : AudioManager
    private lateinit var settings     : EqualizerEffects
    private lateinit var systemBoost  : BoostController
    private lateinit var systemVol    : VolumeController
    private lateinit var sessionManager: SessionManager

    /**
     * Set only by onServiceConnected and cleared on disconnect or stop. Null means no live
     * binding: sendMessage then sends nothing, and stopBoostService and onDestroy skip the unbind.
     */
    private var serviceMessenger : Messenger? = null

    /**
     * One listener for both dials; it dispatches on the id each dial was registered with in
     * initViews.
     */
    private val listener = object : AnalogController.OnBoostChangedListener {
        override fun onBoostChanged(progress: Int, id: Int) {
            logError("onProgressChanged : id = $id : progress =$progress")
            if (id == volumeId) {
                refreshVolumeLabel(progress)
                // Dial progress is level + 1, so dial 1 sets volume level 0.
                systemVol.setVolumeLevel(progress-1)
            } else if (id == boosterId) {
                sessionManager.putBoolean("booster_state", true)

                // With the default "100" written by initManagers, median is 50.
                val maxValue = sessionManager.getString("maximumBoost2").toInt()
                val median = maxValue / 2

                refreshBoosterLabel(progress)
                // Boost is capped at half of maximumBoost2. With max 100 and the dial pushed to
                // 70, the dial snaps back to 51, its label reads 100 and the boost is set to 50 if
                // it isn't already. At dial 30 the boost becomes 29.
                if (progress > median) {
                    boosterController?.setProgress(median+1)
                    refreshBoosterLabel(median+1)

                    if (systemBoost.getBoost() != median) {
                        systemBoost.setBoost(median)
                    }
                } else {
                    systemBoost.setBoost(progress - 1)
                }
                // Runs after every boost change with fromUser false, so a running service gets
                // message 2 and the notification is redrawn.
                updateServiceState()
            }
        }
    }

    fun getBoosterController(): AnalogController? {
        return boosterController
    }

    fun getExpandView(): ConstraintLayout? {
        return expandView
    }

    private fun toggleService(start : Boolean){
        // The notification is refreshed after either a start or a stop, so it follows the current
        // boost state and mode.
        if (start) { startBoostService() } else { stopBoostService() }
        updateNotification()
    }

    private fun syncVolumeUi() {
        // Reverse of the listener's progress - 1. The label then reads back the dial's own
        // progress, or 0 when there is no dial.
        volumeController?.setProgress(systemVol.getVolumeLevel()+1)
        refreshVolumeLabel(volumeController?.getProgress() ?: 0)
    }

    private fun refreshVolumeLabel(level: Int) {
        // Maps the dial level to a needle angle and a percentage. Level 1 gives -144.2° and 0;
        // level 51 gives 145.8° and 100, from (51/50 × 100) - 2.
        volumeIcon?.rotation = 5.8F * (level) - 150
        val value : Int = (level / 50F * 100).toInt() - 2
        val label = resources.getString(R.string.analogue_volume) + " " + value
        volumeText?.text =  label
    }

    /**
     * UI
     */
    private fun refreshUi() {
        syncVolumeUi()
        refreshBoosterUi()
    }

    private fun bindSpeakerService() {
        val intent = Intent(this, SpeakerBoostService::class.java)
        // Flags 0 leave out BIND_AUTO_CREATE, so this connects only to a service that is running
        // or being started. The Messenger arrives later, in onServiceConnected.
        bindService(intent, this, 0)
    }

    private fun initManagers() {
        logError("initUtils")

        sessionManager = SessionManager.getInstance(this@FloatingWidgetActivity)
        // Launched from its own entry before the app has run, the widget writes the maximum boost
        // default that MainActivity writes, which the dials read.
        if (sessionManager.getString("maximumBoost2") == "") {
            sessionManager.putString("maximumBoost2", "100")
        }
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        settings = EqualizerEffects.factory.getInstance()
        systemVol = VolumeController.getOrCreate(audioManager, sessionManager)
        systemBoost = BoostController.factory.obtain(settings, sessionManager)
    }

    // === service ===
    private fun isServiceRunning(): Boolean {
        // Scans the running services for a class name containing SpeakerBoostService. Without an
        // ActivityManager it reports false, and updateServiceState then starts or stops the
        // service instead of messaging it.
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        if (manager != null) {
            val services: List<ActivityManager.RunningServiceInfo> =
                manager.getRunningServices(Integer.MAX_VALUE)
            for (service in services) {
                if (service.service.className.contains("SpeakerBoostService")) {
                    return true
                }
            }
        }
        return false
    }

    private fun logError(msg: String, t: Throwable? = null) {
        // Every trace goes to logcat at error level and to the Crashlytics breadcrumb log,
        // whatever its severity.
        Log.e("FloatingWidgetActivity", msg, t)
        FirebaseCrashlytics.getInstance().log("E/FloatingWidgetActivity: $msg")
    }

    private fun startBoostService() {
        // Below Android O the service is stopped and unbound before being started again. From O
        // onward it is started in the foreground, and SpeakerBoostService.onCreate meets that by
        // calling startForeground.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { stopBoostService() }
        logError( msg = "starting service")
        try {
            val intent = Intent(this, SpeakerBoostService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
        } catch (ex: Exception) {
            // A failed start is only logged; the bind below still runs.
            logError("restartService", ex)
        }
        bindSpeakerService()
    }

    private fun sendMessage(type: Int, arg1: Int, arg2: Int) {
        logError(msg = "message $serviceMessenger $type $arg1 $arg2")
        // With no connection the message is dropped. Every call here passes 0 for both arguments.
        serviceMessenger?.send(Message.obtain(null, type, arg1, arg2))
    }

    private fun showNotification(context: Context, notificationManager: NotificationManager, settings: EqualizerEffects ) {
        val intent = Intent(context, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Tapping the notification opens MainActivity over a cleared task and, with auto-cancel,
        // dismisses it.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, 0)

        val iconId: Int = if (settings.isBoosted) R.drawable.ic_equalizer_on else R.drawable.ic_equalizer_off

        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = createNotificationChannel(notificationManager)
            Notification.Builder(context, channelId)
                .setContentTitle(context.getString(R.string.app_name))
        } else {
            Notification.Builder(context)
                .setContentTitle(context.getString(R.string.app_name))
        }
        builder
            .setSmallIcon(iconId)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        // Id 8 and channel my_channel_01 are the same ones the service uses for its foreground
        // notification, so this replaces that notification rather than adding a second one.
        notificationManager.notify(8, builder.build())
    }

    private fun createNotificationChannel(notificationManager: NotificationManager): String {
        // Re-creating a channel that already exists under this id keeps its importance, so
        // repeating this here and in the service only refreshes the name and description.
        val importance = NotificationManager.IMPORTANCE_LOW
        val channelId = "my_channel_01"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "Volume booster channel", importance)
            channel.description = "Volume booster loudness increasing"
            channel.enableLights(true)
            channel.lightColor = getColor(R.color.colorPrimary)
            channel.enableVibration(true)
            channel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            notificationManager.createNotificationChannel(channel)
        }
        return channelId
    }

    private fun initViews() {
        logError("setUpViews")
        floatingButton   = findViewById(R.id.floating_button)
        expandView       = findViewById(R.id.cl_ExpandView)
        volumeController = findViewById(R.id.analog_volume)
        boosterController= findViewById(R.id.analog_booster)
        volumeIcon       = findViewById(R.id.iv_analogue_volume)
        boosterIcon      = findViewById(R.id.iv_analogue_booster)
        volumeText       = findViewById(R.id.tv_volume)
        boosterText      = findViewById(R.id.tv_booster)

        floatingButton?.setOnClickListener {
            // INVISIBLE hides the expanded panel but keeps its space in the layout.
            getExpandView()?.visibility = if (getExpandView()?.visibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE
        }
        //listeners
        volumeController?.setBoostListener(listener, volumeId)
        boosterController?.setBoostListener(listener, boosterId)
        //color themes
        volumeController?.setSelectedColor(ContextCompat.getColor(this, R.color.theme_blue))
        boosterController?.setSelectedColor(ContextCompat.getColor(this, R.color.pink))
    }

    private fun stopBoostService() {
        try {
            // Unbinding a connection that isn't bound throws IllegalArgumentException, so the
            // unbind happens only while a messenger is held. Any failure here or in stopService is
            // logged and swallowed.
            if (null != serviceMessenger) {
                unbindService(this)
                serviceMessenger = null
            }
            stopService(Intent(this, SpeakerBoostService::class.java))
        } catch (ex: Exception) {
            logError("stopService", ex)
        }
    }

    private fun refreshBoosterUi() {
        // Same offset and label rule as the volume dial, applied to the boost level.
        boosterController?.setProgress(systemBoost.getBoost()+1)
        refreshBoosterLabel(boosterController?.getProgress() ?: 0)
    }

    private fun refreshBoosterLabel(level: Int) {
        boosterIcon?.rotation = 5.8F * (level) - 150
        val value : Int = (level / 50F * 100).toInt() - 2
        val label = resources.getString(R.string.analogue_boost) + " " + value
        boosterText?.text =  label
    }

    private fun updateServiceState(fromUser: Boolean = false) {
        // When the service runs, it is bound if needed and then sent message 3 for fromUser or
        // message 2 plus a notification refresh. Binding completes later, so a call right after a
        // fresh bind finds no messenger and sends nothing. When no service runs, it is started if
        // boost or equalizer is active and stopped otherwise.
        val svc = isServiceRunning()
        if (svc) {
            if (null == serviceMessenger) { bindSpeakerService() }

            if (fromUser) {
                sendMessage(3, 0, 0)
            } else {
                sendMessage(2, 0, 0)
                updateNotification()
            }
        } else {
            val isBoosterActive = settings.isBoosted || settings.isEqualizerActive
            toggleService(isBoosterActive)
        }
    }

    private fun updateNotification() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notifyOrCancel(this, sessionManager, notificationManager, settings)
    }

    private fun notifyOrCancel(
        context: Context,
        sessionManager: SessionManager,
        notificationManager: NotificationManager,
        settings: EqualizerEffects
    ) {
        val mode = Options.getMode(sessionManager)
        // Mode 1 keeps a notification only while boosted. cancelAll removes every notification
        // this app posted, not only id 8.
        if (mode == 1 && !settings.isBoosted) {
            notificationManager.cancelAll()
        } else {
            showNotification(context, notificationManager, settings)
        }
    }

    /**
     * Activity events
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        logError("onCreate")
        super.onCreate(savedInstanceState)
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_floating_widget)
        // Together with finishing in onPause, a touch outside the dialog or leaving it closes the
        // widget.
        setFinishOnTouchOutside(true)
        //logic
        initManagers()
        //sets
        initViews()
    }

    override fun onDestroy() {
        logError("onDestroy")
        // A connection made by a start or a message ends with the widget; the service runs on.
        if (null != serviceMessenger) unbindService(this)
        super.onDestroy()
    }

    override fun onPause() {
        logError("onPause")
        // Finishing on every pause means each opening starts fresh from onCreate and resyncs the
        // dials.
        finish()
        super.onPause()
    }

    override fun onResume() {
        logError("onResume")
        super.onResume()
        CommonFunc.setReadDeviceVolume(true)
        refreshUi()
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        logError("connected")
        // Wraps the service's binder so sendMessage can reach its handler.
        serviceMessenger = Messenger(binder)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        logError("disconnected")
        // Called when the service's process is lost, not on unbindService. Clearing the messenger
        // lets updateServiceState bind again.
        serviceMessenger = null
    }

    override fun onStop() {
        logError("onStop")
        super.onStop()
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        logError("dispatchKeyEvent :  event?.action = " + event?.action)
        // Volume keys are consumed (return true) and adjust STREAM_MUSIC with flags 0, so no
        // system volume panel appears; only the press adjusts, not the release. The dial is then
        // resynced from the controller.
        when (event?.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                sessionManager.putBoolean("volume_state")
                if (event.action == KeyEvent.ACTION_DOWN) audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0)
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                sessionManager.putBoolean("volume_state")
                if (event.action == KeyEvent.ACTION_DOWN) audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0)
            }
            else -> return super.dispatchKeyEvent(event)
        }
        CommonFunc.setReadDeviceVolume(true)
        syncVolumeUi()
        return true
    }

}
