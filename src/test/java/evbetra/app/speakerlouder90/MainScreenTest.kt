/*
 * Exercises the main screen's two layouts, the advanced one with dials and the basic one with
 * sliders, against the music stream, the stored preferences and the boost service. Each control's
 * position is traced to a stored or system value and to the text it shows. The maximumBoost2
 * preference caps boost at half its value. The stop, off and on buttons, the volume keys and a
 * recreation are checked for what they change and for what must stay in step.
 */
package evbetra.app.speakerlouder90

import android.content.Context
import android.media.AudioManager
import android.media.audiofx.LoudnessEnhancer
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import evbetra.app.speakerlouder90.TestSupport.app
import evbetra.app.speakerlouder90.TestSupport.drag
import evbetra.app.speakerlouder90.TestSupport.idle
import evbetra.app.speakerlouder90.TestSupport.prefs
import evbetra.app.speakerlouder90.TestSupport.turnDial
import evbetra.app.speakerlouder90.service.SpeakerBoostService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * A getter, so the service is looked up again on each use.
     */
    private val audio get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @Before
    fun reset() = TestSupport.resetSingletons()

    /**
     * The gain last set on the service's loudness enhancer; the call throws when the service holds
     * no enhancer.
     */
    private fun enhancerGain() =
        TestSupport.effect<LoudnessEnhancer>("loudnessEnhancer")!!.targetGain

    private fun showBasic(main: MainActivity): View {
        // The advanced screen is shown first, so one press of the style button brings up the basic
        // one.
        main.findViewById<Button>(R.id.bt_app_style).performClick()
        idle()
        return main.basicFragment.requireView()
    }

    @Test
    fun styleButtonSwitchesBetweenAdvancedAndBasic() {
        val controller = TestSupport.startMain()
        val main = controller.get()
        val button = main.findViewById<Button>(R.id.bt_app_style)
        assertTrue(main.basicFragment.isHidden && !main.advancedFragment.isHidden)
        assertEquals("Basic", button.text)
        showBasic(main)
        assertTrue(!main.basicFragment.isHidden && main.advancedFragment.isHidden)
        assertEquals("Advance", button.text)
        assertTrue(prefs.getBoolean("is_basic", false))
        button.performClick()
        idle()
        assertTrue(main.basicFragment.isHidden)
        assertEquals("Basic", button.text)
        // A recreation (a rotation) keeps one copy of each screen, and the fields name those.
        controller.recreate()
        idle()
        val again = controller.get()
        // Two fragments, not four, means the recreated activity reused the restored ones instead
        // of adding fresh copies.
        assertEquals(2, again.supportFragmentManager.fragments.size)
        assertTrue(again.advancedFragment.isVisible && again.basicFragment.isAdded && again.basicFragment.isHidden)
    }

    @Test
    fun boostSliderStartsServiceAndReachesEnhancerOnceBound() {
        val controller = TestSupport.startMain()
        val view = showBasic(controller.get())
        drag(view.findViewById(R.id.boost), 20)
        // The shown value is twice the slider position: 20 shows 40.
        assertEquals("40", view.findViewById<TextView>(R.id.boost_value).text)
        // The first drag only starts the service; Robolectric records the start without running
        // it.
        assertEquals(SpeakerBoostService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // The enhancer is read only after binding, so the second drag is the one checked.
        TestSupport.connect(controller)
        drag(view.findViewById(R.id.boost), 30)
        idle()
        // Boost 30 is level 30 * 30 = 900; the enhancer gets 900 * 750 / 100 mB.
        assertEquals(6750f, enhancerGain(), 0f)
    }

    @Test
    fun boostSliderIsCappedAtHalfTheMaximum() {
        // The cap is stored as a string; 40 limits the slider to 40 / 2 = 20.
        prefs.edit().putString("maximumBoost2", "40").commit()
        val view = showBasic(TestSupport.startMain().get())
        val bar = view.findViewById<SeekBar>(R.id.boost)
        drag(bar, 35)
        // A drag to 35 lands at 20, and 20 is also what is stored, shown doubled as 40.
        assertEquals(20, bar.progress)
        assertEquals(20, prefs.getInt("boostVAlue", -1))
        assertEquals("40", view.findViewById<TextView>(R.id.boost_value).text)
    }

    @Test
    fun volumeSliderSetsMusicStream() {
        val view = showBasic(TestSupport.startMain().get())
        drag(view.findViewById(R.id.vol), 30)
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // The slider's 50 levels map onto the stream's range: level 30 is max * 30 / 50 in integer
        // division, and it shows as 60.
        assertEquals(max * 30 / 50, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("60", view.findViewById<TextView>(R.id.vol_value).text)
    }

    @Test
    fun stopOpensStopScreenZeroesBoostAndStopsService() {
        val main = TestSupport.startMain().get()
        val view = showBasic(main)
        drag(view.findViewById(R.id.boost), 25)
        view.findViewById<Button>(R.id.btn_stop).performClick()
        // Stop opens StopBoostActivity for a result; its intent is kept so that screen can be
        // built by hand later.
        val stopIntent = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(StopBoostActivity::class.java.name, stopIntent.component!!.className)
        // Empties the stops recorded so far, so after the wait the next recorded stop is the one
        // the stop button caused.
        while (shadowOf(app).nextStoppedService != null) { }
        idle(500)
        assertEquals(0, prefs.getInt("boostVAlue", -1))
        assertFalse(main.settings.isBoosted)
        assertEquals(SpeakerBoostService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        val stop = org.robolectric.Robolectric.buildActivity(StopBoostActivity::class.java, stopIntent).setup().get()
        assertEquals(listOf("Boost stopped"), TestSupport.texts(stop.findViewById(android.R.id.content)))
        // The stop screen must finish by itself within this wait.
        idle(1500)
        assertTrue(stop.isFinishing)
    }

    @Test
    fun volumeDialSetsStreamAndOffOnMuteIt() {
        val view = TestSupport.startMain().get().advancedFragment.requireView()
        turnDial(view.findViewById(R.id.analog_volume), 10)
        // Dial position 11 is level 10: raw volume max * 10 / 50.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 10 / 50, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("Volume 20", view.findViewById<TextView>(R.id.tv_volume).text)
        // Each dial position turns the knob image 5.8 degrees from -150: position 11 gives -150 +
        // 63.8 = -86.2.
        assertEquals(-150 + 11 * 5.8f, view.findViewById<View>(R.id.iv_analogue_volume).rotation, 0.01f)
        view.findViewById<View>(R.id.tv_volume_off).performClick()
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        assertFalse(prefs.getBoolean("volume_state", true))
        view.findViewById<View>(R.id.tv_volume_on).performClick()
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun boosterDialSetsBoostCappedAtHalfMaximum() {
        prefs.edit().putString("maximumBoost2", "40").commit()
        val main = TestSupport.startMain().get()
        val view = main.advancedFragment.requireView()
        turnDial(view.findViewById(R.id.analog_booster), 10)
        // Ten steps store boost 10, which is shown doubled as 20, and start the service.
        assertEquals(10, prefs.getInt("boostVAlue", -1))
        assertEquals("Booster 20", view.findViewById<TextView>(R.id.tv_booster).text)
        assertEquals(SpeakerBoostService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // A brisk turn (three steps a move) past the cap stores the cap too.
        turnDial(view.findViewById(R.id.analog_booster), 12, stride = 3)
        assertEquals(20, prefs.getInt("boostVAlue", -1))
        assertEquals("Booster 40", view.findViewById<TextView>(R.id.tv_booster).text)
    }

    @Test
    fun boosterOffZeroesBoostAndOnIsRefusedWhileMuted() {
        val main = TestSupport.startMain().get()
        val view = main.advancedFragment.requireView()
        turnDial(view.findViewById(R.id.analog_booster), 10)
        assertTrue(main.settings.isBoosted)
        view.findViewById<View>(R.id.tv_booster_off).performClick()
        assertFalse(main.settings.isBoosted)
        view.findViewById<View>(R.id.tv_volume_off).performClick()
        // While the stream is muted, turning the booster on is refused with a toast, and
        // booster_state stays false.
        view.findViewById<View>(R.id.tv_booster_on).performClick()
        assertEquals(app.getString(R.string.volume_off_error), ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.getBoolean("booster_state", true))
        view.findViewById<View>(R.id.tv_volume_on).performClick()
        view.findViewById<View>(R.id.tv_booster_on).performClick()
        assertTrue(main.settings.isBoosted)
    }

    @Test
    fun volumeKeysChangeStreamAndControlsFollow() {
        val controller = TestSupport.startMain()
        val main = controller.get()
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Every raw start value from 1 to max - 1 is tried, so each volume-up press must raise the
        // stream by exactly one.
        for (start in 1 until max) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, start, 0)
            assertTrue(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
            assertEquals("raise from $start", start + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        }
        val level = main.systemVolume.volumeLevel
        assertEquals(level, main.basicFragment.requireView().findViewById<SeekBar>(R.id.vol).progress)
        // The text shows the level as a percentage minus 2: level 10 gives (11 / 50 * 100) - 2 =
        // 20.
        assertEquals("Volume ${((level + 1) / 50f * 100).toInt() - 2}",
            main.advancedFragment.requireView().findViewById<TextView>(R.id.tv_volume).text)
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(max - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // Back up with the dial, down again with the key: the dial follows, and a resume keeps it.
        turnDial(main.advancedFragment.requireView().findViewById(R.id.analog_volume), 3)
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        // The key leaves the level at (max - 1) * 50 / max, rounded: for a maximum of 15 that is
        // round(46.67) = 47, shown as 96 - 2 = 94.
        val down = Math.round((max - 1) * 50f / max)
        assertEquals("Volume ${((down + 1) / 50f * 100).toInt() - 2}",
            main.advancedFragment.requireView().findViewById<TextView>(R.id.tv_volume).text)
        // A pause and resume must not change the stream volume that the key set.
        controller.pause().resume()
        idle()
        assertEquals(max - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }
}
