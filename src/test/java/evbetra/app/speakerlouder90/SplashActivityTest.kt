/*
 * Launches SplashActivity as the launcher would and checks how long it waits before starting
 * MainActivity, depending on "tutorial2" and "premiumpass" in the preferences. Time moves forward
 * only through idle(millis) on the main looper, so each delay can be bracketed exactly.
 */
package evbetra.app.speakerlouder90

import android.content.Intent
import evbetra.app.speakerlouder90.TestSupport.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Before
    fun reset() = TestSupport.resetSingletons()

    private fun launch() = Robolectric.buildActivity(
        SplashActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    ).setup().get()

    @Test
    fun firstLaunchWaitsEightSecondsThenOpensMain() {
        val splash = launch()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // This brackets the delay: nothing has started at 7900 ms and MainActivity has started by
        // 8100 ms. Another 10 ms lets the splash finish and close its dialog.
        idle(7900)
        assertNull(shadowOf(splash).nextStartedActivity)
        idle(200)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        idle(10)
        assertTrue(splash.isFinishing)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun laterLaunchWaitsFourSeconds() {
        // A stored "tutorial2" marks an earlier launch, and 4100 ms passes the four-second wait.
        TestSupport.prefs.edit().putBoolean("tutorial2", true).commit()
        val splash = launch()
        idle(4100)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun storedNonPremiumTriesInterstitialAndMovesOnWhenItFails() {
        TestSupport.prefs.edit().putBoolean("premiumpass", false).commit()
        val splash = launch()
        // A single idle with no time advance is enough: it runs the failure callback that the
        // interstitial's loadAd posted to the main looper.
        idle()
        // The ad load fails at once (no ad server), so the splash does not wait for its timer.
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}
