/*
 * Runs SpeakerBoostService and FloatingWidgetActivity and checks them through the audio effects
 * the service holds, its foreground notification and the stored preferences. The service reads
 * boost2 and booster_state when it starts and again on each message with what 2, turning boost
 * into enhancer gain; when unboosted, it applies the stored equalizer bands. The notification
 * preference decides whether a notification shows without boost. The widget's button, dials and
 * volume keys are driven with raw touch and key events.
 */
package evbetra.app.speakerlouder90

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.audiofx.LoudnessEnhancer
import android.os.Message
import android.os.Messenger
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import evbetra.app.speakerlouder90.TestSupport.app
import evbetra.app.speakerlouder90.TestSupport.idle
import evbetra.app.speakerlouder90.TestSupport.prefs
import evbetra.app.speakerlouder90.service.FloatingWidgetActivity
import evbetra.app.speakerlouder90.service.SpeakerBoostService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceWidgetTest {
    private val notifications get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before
    fun reset() = TestSupport.resetSingletons()

    /**
     * Null once the service has released its enhancer, which the check after destroy relies on.
     */
    private fun enhancer() = TestSupport.effect<LoudnessEnhancer>("loudnessEnhancer")

    @Test
    fun serviceIsForegroundAppliesBoostOnMessageTwoAndReleasesEffects() {
        prefs.edit().putBoolean("booster_state", true).putInt("boost2", 900).commit()
        val controller = TestSupport.runService()
        val service = controller.get()
        // The service runs in the foreground under notification id 8, the id the later tests read.
        assertEquals(8, shadowOf(service).lastForegroundNotificationId)
        // A stored boost of 900 becomes 900 * 750 / 100 = 6750 mB of gain.
        assertEquals(6750f, enhancer()!!.targetGain, 0f)
        assertTrue(enhancer()!!.enabled)

        val messenger = Messenger(service.onBind(Intent()))
        prefs.edit().putInt("boost2", 300).commit()
        // Message what 2 makes the service read the preferences again: 300 gives 2250, and
        // booster_state false gives 0 whatever boost2 holds.
        messenger.send(Message.obtain(null, 2))
        idle()
        assertEquals(2250f, enhancer()!!.targetGain, 0f)
        prefs.edit().putBoolean("booster_state", false).commit()
        messenger.send(Message.obtain(null, 2))
        idle()
        assertEquals(0f, enhancer()!!.targetGain, 0f)

        controller.destroy()
        assertNull(enhancer())
        assertNull(TestSupport.effect<Any>("equalizer"))
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun unboostedStartAppliesStoredBands() {
        prefs.edit().putInt("default_eq_1", 0).putInt("equ_1", 700).putInt("equ_5", -300).commit()
        TestSupport.runService()
        assertEquals(R.drawable.ic_equalizer_off, shadowOf(notifications).getNotification(8).smallIcon.resId)
        val equalizer = TestSupport.effect<android.media.audiofx.Equalizer>("equalizer")!!
        assertEquals(700.toShort(), equalizer.getBandLevel(0.toShort()))
        // Bands are indexed from 0, so equ_1 is band 0 and equ_5 is band 4.
        assertEquals((-300).toShort(), equalizer.getBandLevel(4.toShort()))
        assertEquals(0f, enhancer()!!.targetGain, 0f)
    }

    @Test
    fun notificationFollowsSettingAndBoost() {
        // Setting "0" hides the notification while unboosted; the boost then brings it up with the
        // on icon.
        prefs.edit().putString("notification", "0").commit()
        val main = TestSupport.startMain().get()
        // The launch started the service unboosted (the equalizer is active).
        TestSupport.runService()
        assertEquals(0, shadowOf(notifications).size())
        TestSupport.turnDial(main.advancedFragment.requireView().findViewById(R.id.analog_booster), 5)
        assertEquals(R.drawable.ic_equalizer_on, shadowOf(notifications).getNotification(8).smallIcon.resId)

        prefs.edit().putString("notification", "1").commit()
        // With setting "1", turning boost off keeps a notification, now with the off icon.
        main.advancedFragment.requireView().findViewById<View>(R.id.tv_booster_off).performClick()
        assertEquals(R.drawable.ic_equalizer_off, shadowOf(notifications).getNotification(8).smallIcon.resId)
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(now, now, action, x, y, 0)
        // Sent straight to the view, with the same down and event time and no meta state.
        view.dispatchTouchEvent(event)
    }

    @Test
    fun widgetButtonTogglesPanelMovesAndDialsDriveService() {
        prefs.edit().putString("maximumBoost2", "40").commit()
        val widget = Robolectric.buildActivity(FloatingWidgetActivity::class.java).setup().get()
        val button = widget.findViewById<View>(R.id.floating_button)
        val panel = widget.findViewById<View>(R.id.cl_ExpandView)
        touch(button, MotionEvent.ACTION_DOWN, 5f, 5f)
        // A press and release at the same spot counts as a tap and toggles the panel.
        touch(button, MotionEvent.ACTION_UP, 5f, 5f)
        assertEquals(View.INVISIBLE, panel.visibility)
        val x = button.x
        touch(button, MotionEvent.ACTION_DOWN, 5f, 5f)
        // A move 100 px left of the press point drags the button by the same 100 px and must not
        // toggle the panel.
        touch(button, MotionEvent.ACTION_MOVE, -95f, 5f)
        touch(button, MotionEvent.ACTION_UP, -95f, 5f)
        assertEquals(x - 100f, button.x, 0.5f)
        assertEquals(View.INVISIBLE, panel.visibility)

        // Twenty-four moves of three steps pass the cap of 40 / 2 = 20, so 20 is stored and shown
        // doubled as 40.
        TestSupport.turnDial(widget.findViewById(R.id.analog_booster), 24, stride = 3)
        assertEquals(20, prefs.getInt("boostVAlue", -1))
        assertEquals("Booster 40", widget.findViewById<TextView>(R.id.tv_booster).text)
        assertEquals(SpeakerBoostService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(R.drawable.ic_equalizer_on, shadowOf(notifications).getNotification(8).smallIcon.resId)

        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        assertTrue(widget.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
        // The widget consumes both the press and the release of the key, and one press raises the
        // stream by one.
        assertTrue(widget.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)))
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // The knob follows the new level, round(6 * 50 / max), at -150 + 5.8 * (level + 1)
        // degrees.
        assertEquals(-150 + 5.8f * (Math.round(6 * 50f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) + 1),
            widget.findViewById<View>(R.id.iv_analogue_volume).rotation, 0.01f)
    }
}
