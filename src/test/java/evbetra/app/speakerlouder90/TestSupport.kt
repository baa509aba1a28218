package evbetra.app.speakerlouder90

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import evbetra.app.speakerlouder90.mediacontrol.BoostController
import evbetra.app.speakerlouder90.mediacontrol.EqualizerEffects
import evbetra.app.speakerlouder90.mediacontrol.VolumeController
import evbetra.app.speakerlouder90.service.SpeakerBoostService
import evbetra.app.speakerlouder90.utils.InterstitialAdManager
import evbetra.app.speakerlouder90.utils.SessionManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

/** What the host (Android) does around the app in these tests. */
object TestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()

    val prefs get() = app.getSharedPreferences("app_session", 0)

    /** Robolectric keeps static fields between tests; the app's singletons start afresh. */
    fun resetSingletons() {
        service = null
        SessionManager.writeInstance(null)
        BoostController.setInstance(null)
        EqualizerEffects.setInstance(null)
        InterstitialAdManager.writeInstance(null)
        InterstitialAdManager.writeInterstitialAdShowing(false)
        InterstitialAdManager.writeInterstitialAd6Showing(false)
        VolumeController::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        for (ad in listOf("interstitialAd", "interstitialAd6")) {
            InterstitialAdManager::class.java.getDeclaredField(ad).apply { isAccessible = true }.set(null, null)
        }
    }

    /** The audio effects that the app's EqualizerEffects holds ("loudnessEnhancer", "equalizer"). */
    fun <T> effect(name: String): T? {
        val field = EqualizerEffects::class.java.getDeclaredField(name)
        field.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        return field.get(EqualizerEffects.factory.getInstance()) as T?
    }

    fun idle(millis: Long = 0) = ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS)

    private var service: ServiceController<SpeakerBoostService>? = null

    /** Android answers a bind to SpeakerBoostService with the service's own binder. */
    private fun prepareService(): ServiceController<SpeakerBoostService> {
        val controller = Robolectric.buildService(SpeakerBoostService::class.java)
        val component = ComponentName(app, SpeakerBoostService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(component, controller.get().onBind(Intent()))
        service = controller
        return controller
    }

    /** The main screen as a returning user sees it: the contact dialog and tutorial already seen. */
    fun startMain(seenIntro: Boolean = true): ActivityController<MainActivity> {
        if (seenIntro) {
            prefs.edit().putBoolean("support_dialog", true).commit()
            app.getSharedPreferences("showcase_sequences", 0).edit().putBoolean("SHOWCASE_ID_22", true).commit()
        }
        prepareService()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return controller
    }

    /** Starts SpeakerBoostService as Android would; clients bound to it reach it. */
    fun runService(): ServiceController<SpeakerBoostService> {
        val controller = (service ?: prepareService()).create()
        service = null
        val component = ComponentName(app, SpeakerBoostService::class.java)
        val info = ActivityManager.RunningServiceInfo()
        info.service = component
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(info))
        return controller
    }

    /** Turns a dial by steps (positive: clockwise, up) with a finger drag, stride steps a move. */
    fun turnDial(dial: View, steps: Int, stride: Int = 1) {
        val start = 90.0 + 5.8 * 30 + 2.9
        val time = SystemClock.uptimeMillis()
        fun event(action: Int, degrees: Double): MotionEvent {
            val rad = Math.toRadians(degrees)
            val x = dial.width / 2f + 100f * Math.cos(rad).toFloat()
            val y = dial.height / 2f + 100f * Math.sin(rad).toFloat()
            return MotionEvent.obtain(time, time, action, x, y, 0)
        }
        dial.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(200, 200, android.graphics.Bitmap.Config.ARGB_8888)))
        dial.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, start))
        val direction = if (steps > 0) 1 else -1
        for (i in stride..Math.abs(steps) step stride) {
            dial.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, start + direction * 5.8 * i))
        }
        dial.dispatchTouchEvent(event(MotionEvent.ACTION_UP, start + 5.8 * steps))
    }

    /** Binds the running service to the main screen, as a return to the app does. */
    fun connect(main: ActivityController<MainActivity>): ServiceController<SpeakerBoostService> {
        val service = runService()
        main.pause().resume()
        idle()
        return service
    }

    /** A user's move of a slider to progress (as the accessibility "set progress" action). */
    fun drag(bar: android.widget.SeekBar, progress: Int) {
        val args = android.os.Bundle()
        args.putFloat(android.view.accessibility.AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, progress.toFloat())
        bar.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, args)
    }

    /** The texts a person sees on the window of this view. */
    fun texts(root: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotEmpty()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }


}
