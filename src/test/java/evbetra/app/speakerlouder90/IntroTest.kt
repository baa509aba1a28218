/*
 * Drives the first-run tutorial overlay and the one-time help dialog on MainActivity, started with
 * the intro marked unseen. The tutorial is walked by real taps on its dismiss text while its step
 * texts are collected. A second MainActivity then proves that neither the overlay nor the dialog
 * comes back. The same run checks that the support icon opens the conversations screen and that
 * the tip's close text hides the tip.
 */
package evbetra.app.speakerlouder90

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.ui.ids.ViewIds
import evbetra.app.speakerlouder90.TestSupport.idle
import io.intercom.android.sdk.Intercom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class IntroTest {
    @Before
    fun reset() = TestSupport.resetSingletons()

    /**
     * Null when no view with this id is in the window, which is what ends the tutorial loop.
     */
    private fun overlayText(activity: Activity, id: Int) =
        activity.window.decorView.findViewById<TextView>(id)?.text?.toString()

    /** A finger tap where the view is shown in the window (the default screen, 320x470 dp). */
    private fun tap(activity: Activity, view: View) {
        val at = IntArray(2)
        view.getLocationInWindow(at)
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Sent to the decor view rather than clicked on the view, so any overlay drawn on top
            // gets the touch first, as it would on a device.
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        }
        idle() // the click that the release posts
    }

    @Test
    fun tutorialStepsThroughItsItemsOnceOnly() {
        val main = TestSupport.startMain(seenIntro = false).get()
        val steps = ArrayList<String>()
        // Five is only a bound against an endless loop; four steps are expected, after which the
        // content text is gone.
        while (steps.size < 5) {
            // The clock is moved on before each read, so anything posted for the next step has
            // run.
            idle(200)
            val content = overlayText(main, ViewIds.tv_content) ?: break
            steps.add(content + " / " + overlayText(main, ViewIds.tv_dismiss))
            tap(main, main.window.decorView.findViewById(ViewIds.tv_dismiss))
        }
        assertEquals(listOf(
            "Switch between Basic and Advance version / NEXT",
            "Talk to our Customer Support / NEXT",
            "Open app settings / NEXT",
            "Unlock the premium feature and remove ads / GOT IT"), steps)

        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(1000)
        assertNull(overlayText(again, ViewIds.tv_content))
    }

    @Test
    fun contactDialogShowsOnceAndSupportAndTipWork() {
        val main = TestSupport.startMain(seenIntro = false).get()
        val contact = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .filter { it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == "Need help?" }
        assertEquals(1, contact.size)
        // The dialogs shown so far are counted, so only those opened by the second launch are
        // searched for the help title.
        val dialogs = ShadowDialog.getShownDialogs().size
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        assertEquals(0, ShadowDialog.getShownDialogs().drop(dialogs).filterIsInstance<AlertDialog>()
            .count { it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == "Need help?" })

        main.findViewById<View>(R.id.iv_contact_support).performClick()
        assertEquals("conversations", Intercom.client().openedScreen)
        // The tip's close text carries the closeTip handler.
        val tip = main.findViewById<ScrollView>(R.id.tipScrollView)
        TestSupport.texts(tip).let { assertEquals("Close", it.last()) }
        (tip.getChildAt(0) as android.view.ViewGroup).getChildAt(1).performClick()
        assertEquals(View.GONE, tip.visibility)
    }
}
