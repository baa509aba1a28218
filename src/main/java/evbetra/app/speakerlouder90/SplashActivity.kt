/*
 * Shows a loading dialog while an interstitial ad may load and show, then opens MainActivity and
 * finishes itself. Control reaches goNext from three places: a main-thread timer started in
 * onCreate, the ad closing, and the ad failing to load. The shared flags isSplash and
 * isInterstitialAdShowing decide whether goNext acts. An ad that loads is shown only while the
 * splash is still active. The first goNext call that passes the check clears isSplash, so later
 * timer or ad callbacks do nothing.
 */
package evbetra.app.speakerlouder90

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.firebase.crashlytics.FirebaseCrashlytics
import evbetra.app.speakerlouder90.utils.BaseBillingActivity
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Needs the activity to stay on the main thread for all flag changes; both the timer and goNext's
 * finish are launched on Dispatchers.Main.
 */
class SplashActivity : BaseBillingActivity() {

    private var loadingDialog: AlertDialog? = null
    private var interstitialAd: InterstitialAd? = null
    private var isInterstitialAdShowing = false
    private var preferences: SessionManager? = null
    private var isSplash = true
    private var wait: Job? = null

    private var prefs: SharedPreferences? = null

    /**
     * Each error goes to Logcat with its throwable, and its message, prefixed with the class name,
     * is added to the Crashlytics log.
     */
    override fun logError(msg: String, e: Throwable?) {
        Log.e(SplashActivity::class.java.simpleName, msg, e)
        FirebaseCrashlytics.getInstance().log(SplashActivity::class.java.simpleName + " :  " + msg)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        log("onCreate")
        initUtils()
        setUpViews()
        loadInterstitial()

        // The "tutorial2" flag is set by the first goNext, so the first launch waits 8000 ms and
        // later launches wait 4000 ms.
        val goNext: Long = if (preferences!!.getBoolean("tutorial2", false)) {
            4000L
        } else {
            8000L
        }

        // The job is kept so onDestroy can cancel it.
        wait = GlobalScope.launch(Dispatchers.Main) {
            delay(goNext)
            log("after $goNext millis : goNext")
            goNext()
        }
    }

    override fun onDestroy() {
        // A splash left before its wait ends opens nothing: the wait is cancelled, and the ad
        // callbacks find the splash over.
        wait?.cancel()
        isSplash = false
        super.onDestroy()
    }

    /**
     * Does nothing while an ad is on screen or after the splash has already moved on. The ad's
     * onAdClosed calls back here once the ad is dismissed.
     */
    private fun goNext() {
        log("goNext : isSplash = $isSplash : isInterstitialAdShowing = $isInterstitialAdShowing")
        if (isSplash && !isInterstitialAdShowing) {
            // Cleared before anything else, so a second caller cannot start MainActivity twice.
            isSplash = false
            preferences!!.putBoolean("tutorial2", true)
            // Skips the dialog while the activity is finishing; an IllegalArgumentException from
            // dismiss is only printed.
            if (!this.isFinishing) {
                if (loadingDialog != null && loadingDialog!!.isShowing) {
                    try {
                        loadingDialog?.dismiss()
                    } catch (e: IllegalArgumentException) {
                        e.printStackTrace()
                    }
                }
            }
            val intent: Intent = Intent()
                .setClass(this@SplashActivity, MainActivity::class.java)
            startActivity(intent)
            // finish runs in a later main-thread dispatch, after startActivity has returned.
            GlobalScope.launch(Dispatchers.Main) {
                delay(1)
                finish()
            }
        }
    }

    /**
     * Can run before onCreate's setup, so missing preferences and the dialog are created on
     * demand. Another ad is requested only for an online call when the "premiumpass" key exists
     * and is false, and only if an ad object exists that is neither loading nor loaded.
     */
    override fun setLoading(methodCallOffline: Boolean) {
        super.setLoading(methodCallOffline)
        if (prefs == null || preferences == null) {
            initUtils()
        }
        if (loadingDialog == null) {
            setUpViews()
        }
        val contains = prefs!!.contains("premiumpass")
        log("updateUI : methodCallOffline = $methodCallOffline \n: contains.IS_PREMIUM = $contains \n: IS_PREMIUM = ${preferences!!.getBoolean("premiumpass", false)} \n")
        if (!methodCallOffline) {
            if (prefs!!.contains("premiumpass").not() || preferences!!.getBoolean("premiumpass", false)) {
                return
            }
            interstitialAd?.let {
                if (!it.isLoading && !it.isLoaded) {
                    loadInterstitial()
                }
            }
        }
    }

    private fun initUtils() {
        log("initUtils")
        prefs = getSharedPreferences("app_session", Activity.MODE_PRIVATE)
        preferences = SessionManager.getInstance(this)
    }

    private fun loadInterstitial() {
        log("loadInterstitial")
        // The default is true, so with no "premiumpass" value stored no ad object is created and
        // only the timer leads on.
        if (preferences?.getBoolean("premiumpass", true)!!) return

        interstitialAd = InterstitialAd(this)
        val interstitialCallBack: AdListener = object : AdListener() {
            override fun onAdClosed() {
                log("loadInterstitial : onAdClosed")
                isInterstitialAdShowing = false
                goNext()
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                log("loadInterstitial : onAdFailedToLoad : loadAdError.message = ${loadAdError.message} : loadAdError.code = ${loadAdError.code}")
                isInterstitialAdShowing = false
                goNext()
            }

            override fun onAdImpression() {
                log("loadInterstitial : onAdImpression")
            }

            override fun onAdLeftApplication() {
                log("loadInterstitial : onAdLeftApplication")
            }

            override fun onAdLoaded() {
                log("loadInterstitial : onAdLoaded")
                // If the timer has already moved on, isSplash is false and the loaded ad is never
                // shown.
                if (isSplash && !isInterstitialAdShowing) {
                    interstitialAd?.show()
                    isInterstitialAdShowing = true
                }
            }

            override fun onAdOpened() {
                log("loadInterstitial : onAdOpened")
            }

            override fun onAdClicked() {
                log("loadInterstitial : onAdClicked")
            }
        }

        interstitialAd!!.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        interstitialAd!!.adListener = interstitialCallBack
        interstitialAd!!.loadAd(AdRequest.Builder().build())
    }

    private fun setUpViews() {
        log("setUpViews")
        loadingDialog = CommonFunc.createLoadingDialog(this, getString(R.string.loading_wait))
        loadingDialog?.show()
    }
}
