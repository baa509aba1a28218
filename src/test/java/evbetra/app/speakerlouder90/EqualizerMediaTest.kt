/*
 * Checks the advanced screen's equalizer and media controls against the answers DeviceEqualizer
 * gives and against a media session whose transport calls are captured. Band labels and slider
 * range follow from the reported centre frequencies and level range, and a band drag and the off
 * button are traced through stored preferences into the service's equalizer. The media tests grant
 * or withhold notification-listener access, because the player controls either drive the active
 * session or ask for that access.
 */
package evbetra.app.speakerlouder90

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.media.MediaMetadata
import android.media.audiofx.Equalizer
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.provider.Settings
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import evbetra.app.speakerlouder90.TestSupport.app
import evbetra.app.speakerlouder90.TestSupport.drag
import evbetra.app.speakerlouder90.TestSupport.idle
import evbetra.app.speakerlouder90.TestSupport.prefs
import evbetra.app.speakerlouder90.service.NotificationListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class EqualizerMediaTest {
    @Before
    fun reset() = TestSupport.resetSingletons()

    private fun equalizer() = TestSupport.effect<Equalizer>("equalizer")!!

    @Test
    fun bandLabelsComeFromCentreFrequencies() {
        val view = TestSupport.startMain().get().advancedFragment.requireView()
        val labels = listOf(R.id.tv_eq_1, R.id.tv_eq_2, R.id.tv_eq_3, R.id.tv_eq_4, R.id.tv_eq_5)
            .map { view.findViewById<TextView>(it).text.toString() }
        // The labels are the reported centre frequencies in mHz divided by 1000: 60000 gives 60Hz
        // and 3600000 gives 3.6KHz.
        assertEquals(listOf("60Hz", "230Hz", "910Hz", "3.6KHz", "14KHz"), labels)
        // The slider spans the whole reported level range, 1500 - (-1500) = 3000 mB, one step per
        // millibel.
        assertEquals(3000, view.findViewById<SeekBar>(R.id.seekBar1).max)
    }

    @Test
    fun bandDragReachesEqualizerAndOffResetsToDefaults() {
        val controller = TestSupport.startMain()
        // Connects the screen to the service, so the dragged level can be checked on the service's
        // equalizer below.
        TestSupport.connect(controller)
        val view = controller.get().advancedFragment.requireView()
        drag(view.findViewById(R.id.seekBar1), 2500)
        idle()
        // Progress 2500 above the minimum of -1500 mB is 1000 mB, stored and applied by the service.
        assertEquals(1000, prefs.getInt("equ_1", 0))
        assertEquals(1000.toShort(), equalizer().getBandLevel(0.toShort()))
        view.findViewById<View>(R.id.tv_eq_off).performClick()
        idle()
        assertEquals(0, prefs.getInt("equ_1", -1))
        // Off puts the slider back at 1500, the middle of 0..3000, which is 0 mB.
        assertEquals(1500, view.findViewById<SeekBar>(R.id.seekBar1).progress)
        assertEquals(0.toShort(), equalizer().getBandLevel(0.toShort()))
        assertEquals(false, prefs.getBoolean("eq_state", true))
        drag(view.findViewById(R.id.seekBar3), 100)
        assertEquals(true, prefs.getBoolean("eq_state", false))
    }

    @Test
    fun mediaControlsDriveActiveSessionWithNotificationAccess() {
        // Listing the app's listener component in this secure setting is how notification access
        // appears granted to the app.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, NotificationListener::class.java).flattenToString())
        // The player's session as the system hands it over: its transport commands are recorded.
        val commands = ArrayList<String>()
        val sessionController = MediaSession(app, "player").controller
        val binder = Class.forName("android.media.session.ISessionController")
        // Every call on the fake binder is recorded by name; methods returning primitive boolean
        // get false because a null could not be unboxed, and all others get null.
        val player = java.lang.reflect.Proxy.newProxyInstance(binder.classLoader, arrayOf(binder)) { _, method, _ ->
            commands.add(method.name)
            if (method.returnType == java.lang.Boolean.TYPE) false else null
        }
        // Swapping the controller's private binder routes its transport controls to the recorder
        // instead of the Robolectric session.
        MediaController::class.java.getDeclaredField("mSessionBinder").apply { isAccessible = true }.set(sessionController, player)
        // A playing state makes the play/pause button send pause rather than play.
        shadowOf(sessionController).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        val manager = app.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
        shadowOf(manager).addController(sessionController)

        val view = TestSupport.startMain().get().advancedFragment.requireView()
        view.findViewById<View>(R.id.iv_play_pause).performClick()
        view.findViewById<View>(R.id.iv_fwd).performClick()
        view.findViewById<View>(R.id.iv_bwd).performClick()
        idle()
        // Other binder calls are recorded too, so only the transport commands are compared, in
        // click order.
        assertEquals(listOf("pause", "next", "previous"), commands.filter { it in setOf("play", "pause", "next", "previous") })
        val next = MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song B").build()
        shadowOf(sessionController).setMetadata(next)
        // Both steps are needed: the first changes what the controller reports, the second runs
        // the callbacks the screen registered.
        shadowOf(sessionController).executeOnMetadataChanged(next)
        idle()
        assertEquals("Song B", view.findViewById<TextView>(R.id.tv_song_title).text.toString())
    }

    @Test
    fun mediaControlsWithoutAccessAskForIt() {
        val main = TestSupport.startMain().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).dismiss()
        main.advancedFragment.requireView().findViewById<View>(R.id.iv_play_pause).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.player_permission_msg),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The positive button must open the system's notification-listener settings, whose intent
        // Robolectric records as the next started activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(main).nextStartedActivity.action)
    }
}
