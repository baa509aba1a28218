/*
 * Checks the premium pass and the ads it removes: the purchase popup, a stored pass hiding every
 * ad view, a timed pass that expires, the banner, and the interstitial ads held by
 * InterstitialAdManager. Billing reports unavailable and no ad arrives in these tests, so a pass
 * is never bought, the banner load fails, and interstitial events are fired by calling the ad
 * listener by hand. Many checks read the manager's static ad fields, which is why each test starts
 * from reset singletons.
 */
package evbetra.app.speakerlouder90

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import evbetra.app.speakerlouder90.TestSupport.app
import evbetra.app.speakerlouder90.TestSupport.idle
import evbetra.app.speakerlouder90.TestSupport.prefs
import evbetra.app.speakerlouder90.utils.InterstitialAdManager
import evbetra.app.speakerlouder90.utils.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PremiumAdsTest {
    @Before
    fun reset() = TestSupport.resetSingletons()

    /**
     * Opens the two-item premium popup from the advanced screen and picks the item at index; the
     * click's posted work runs before returning.
     */
    private fun choosePremium(main: MainActivity, index: Int) {
        main.advancedFragment.requireView().findViewById<View>(R.id.btn_removeAds).performClick()
        val popup = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(2, popup.listView.adapter.count)
        popup.listView.performItemClick(null, index, index.toLong())
        idle()
    }

    @Test
    fun premiumPopupOffersPassesThatStayUnpaidHere() {
        val main = TestSupport.startMain().get()
        choosePremium(main, 0)
        assertEquals(app.getString(R.string.billing_unavailable), ShadowToast.getTextOfLatestToast())
        choosePremium(main, 1)
        assertEquals(app.getString(R.string.ad_not_ready), ShadowToast.getTextOfLatestToast())
        // Neither choice grants the pass here, so premiumpass stays false and the remove-ads
        // button stays visible.
        assertFalse(prefs.getBoolean("premiumpass", false))
        assertEquals(View.VISIBLE, main.advancedFragment.requireView().findViewById<View>(R.id.btn_removeAds).visibility)
    }

    @Test
    fun storedPremiumHidesAdViewsAndStopsInterstitials() {
        prefs.edit().putBoolean("premiumpass", true).commit()
        val main = TestSupport.startMain().get()
        assertEquals(View.GONE, main.findViewById<View>(R.id.adView).visibility)
        // No listener means no banner load was asked for, unlike the unpaid banner test below.
        assertNull(main.findViewById<AdView>(R.id.adView).adListener)
        assertEquals(View.GONE, main.advancedFragment.requireView().findViewById<View>(R.id.btn_removeAds).visibility)
        assertEquals(View.GONE, main.basicFragment.requireView().findViewById<View>(R.id.btn_removeAds).visibility)
        assertNull(InterstitialAdManager.readInterstitialAd())
        main.findViewById<View>(R.id.iv_options).performClick()
        // The options icon opens SettingActivity for a result; it is built from that recorded
        // intent so its own banner can be checked.
        val settings = Robolectric.buildActivity(SettingActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        assertEquals(View.GONE, settings.findViewById<View>(R.id.adView).visibility)
    }

    @Test
    fun expiredTimedPassIsTakenBackAndValidOneKept() {
        val format = SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US)
        // A timed pass is pass_type true with its expiry stored as text in this pattern; one hour
        // ahead, it must survive the launch.
        prefs.edit().putBoolean("premiumpass", true).putBoolean("pass_type", true)
            .putString("pass_expiry", format.format(Date(System.currentTimeMillis() + 3600_000))).commit()
        val controller = TestSupport.startMain()
        assertTrue(prefs.getBoolean("premiumpass", false))
        prefs.edit().putString("pass_expiry", format.format(Date(System.currentTimeMillis() - 1000))).commit()
        // The expiry is checked again on resume: a time one second past revokes both the pass and
        // its type.
        controller.pause().resume()
        assertFalse(prefs.getBoolean("premiumpass", true))
        assertFalse(prefs.getBoolean("pass_type", true))
    }

    @Test
    fun bannerLoadsAndHidesWhenNoAdComes() {
        val banner = TestSupport.startMain().get().findViewById<AdView>(R.id.adView)
        // The load was asked for (its listener is set) and failed, as offline: the banner is gone.
        assertNotNull(banner.adListener)
        assertEquals(View.GONE, banner.visibility)
    }

    @Test
    fun everyFifthCountedClickAsksForInterstitial() {
        val view = TestSupport.startMain().get().advancedFragment.requireView()
        val ad = InterstitialAdManager.readInterstitialAd()!!
        // Clicks alternate between volume off and on; the ad must not be loading before any of the
        // five clicks, and must be loading after the fifth.
        for (click in 1..5) {
            assertFalse("before click $click", ad.isLoading)
            view.findViewById<View>(if (click % 2 == 1) R.id.tv_volume_off else R.id.tv_volume_on).performClick()
        }
        assertEquals(5, prefs.getInt("click_count", 0))
        assertTrue(ad.isLoading)
    }

    @Test
    fun interstitialManagerFollowsTheLiveScreenAndShowsOnlyLoadedAds() {
        val first = TestSupport.startMain()
        val ad = InterstitialAdManager.readInterstitialAd()
        first.pause().stop().destroy()
        val main = TestSupport.startMain().get()
        // A new screen gets a new ads object and a new interstitial, so the manager does not keep
        // the destroyed activity's ad.
        assertNotSame(first.get().googleAds, main.googleAds)
        assertNotSame(ad, InterstitialAdManager.readInterstitialAd())
        // Two quick style switches: the second comes while the ad is still loading.
        main.findViewById<View>(R.id.bt_app_style).performClick()
        main.findViewById<View>(R.id.bt_app_style).performClick()
        // Nothing shows because the ad never reports loaded, and the second switch must not show
        // it while it is still loading.
        assertFalse(InterstitialAdManager.readInterstitialAdShowing())
    }

    /** The ad network's answers: the ad loads and shows, the user closes it, the reload comes. */
    private fun showCloseReload(ad: InterstitialAd) = ad.adListener.run { onAdLoaded(); onAdClosed(); onAdLoaded() }

    @Test
    fun closedInterstitialsReloadWithoutShowingAndCallBackTheLatestCaller() {
        prefs.edit().putBoolean("premiumpass", false).commit()
        val ads = InterstitialAdManager.COMPANION.getInstance(Robolectric.buildActivity(Activity::class.java).get(), SessionManager.getInstance(app))
        ads.showInterstitialAd(true, false)
        showCloseReload(InterstitialAdManager.readInterstitialAd()!!)
        assertFalse(InterstitialAdManager.readInterstitialAdShowing())

        var heard = ""
        ads.showInterstitialAd6(true, false) { heard += "a" }
        ads.showInterstitialAd6(true, false) { heard += "b" }
        showCloseReload(InterstitialAdManager.readInterstitialAd6()!!)
        assertFalse(InterstitialAdManager.readInterstitialAd6Showing())
        // The callbacks ran once for the first caller and then twice for the second, the latest
        // one.
        assertEquals("abb", heard)
        // A loaded ad that is only to be loaded, or that waits behind another, still calls back.
        InterstitialAdManager::class.java.getDeclaredField("interstitialAd6").apply { isAccessible = true }
            .set(null, object : InterstitialAd(app) { override fun isLoaded() = true })
        // With the ad already loaded, the callback comes at once, before any listener event.
        ads.showInterstitialAd6(false, true) { heard += "c" }
        assertEquals("abbc", heard)
    }
}
