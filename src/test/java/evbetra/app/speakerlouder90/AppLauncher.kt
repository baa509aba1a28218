/*
 * Runs one launcher start under Robolectric and prints what it shows rather than checking much.
 * The splash activity is built from a MAIN/LAUNCHER intent, the clock is moved past its wait, and
 * the activity it started is built from the recorded intent. The texts of that screen and of any
 * dialog still showing are printed, and the only assertion is that the splash finished.
 */
package evbetra.app.speakerlouder90

import android.content.Intent
import evbetra.app.speakerlouder90.TestSupport.idle
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app as the launcher would (README: the start command): SplashActivity, its wait,
 * then the screen it opens, whose texts are printed.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        TestSupport.resetSingletons()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        println("== ${splash.javaClass.simpleName}: ${TestSupport.texts(splash.window.decorView)}")
        idle(8100)
        // Robolectric records the start instead of running it, so the main screen is built by hand
        // from the recorded intent.
        val next = shadowOf(splash).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        idle(1000)
        assertTrue(splash.isFinishing)
        println("== Screen reached: ${main.javaClass.simpleName} (${main.title})")
        TestSupport.texts(main.window.decorView).forEach { println("   $it") }
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            println("== Dialog over it:")
            TestSupport.texts(dialog.window!!.decorView).forEach { println("   $it") }
        }
    }
}
