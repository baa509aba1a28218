package evbetra.app.speakerlouder90.activitycontrol

import android.util.Log
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import evbetra.app.speakerlouder90.MainActivity

/**
 * The main screen's banner and the rewarded ad that earns the timed premium pass.
 */
object AdHelper {
    private const val REWARDED_AD_UNIT_ID = "YOUR_REWARDED_AD_UNIT_ID"

    /** Loads the rewarded ad unless premium is stored or one is already loaded. */
    fun loadRewardedAd(activity: MainActivity) {
        if (activity.sessionManager.getBoolean("premiumpass")) return
        val ad = activity.rewardedAd ?: RewardedAd(activity, REWARDED_AD_UNIT_ID)
        activity.rewardedAd = ad
        if (ad.isLoaded) return
        ad.loadAd(AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
            override fun onRewardedAdLoaded() {
                Log.e(activity.tag, "rewardedAd : onRewardedAdLoaded")
            }

            override fun onRewardedAdFailedToLoad(loadAdError: LoadAdError) {
                Log.e(activity.tag, "rewardedAd : onRewardedAdFailedToLoad : $loadAdError")
            }
        })
    }

    /** Hides the banner for premium; otherwise loads it and hides it if the load fails. */
    fun updateAd(activity: MainActivity) {
        val adView = activity.adView ?: return
        if (activity.sessionManager.getBoolean("premiumpass")) {
            adView.visibility = View.GONE
            return
        }
        adView.visibility = View.VISIBLE
        adView.adListener = object : AdListener() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                adView.visibility = View.GONE
            }
        }
        adView.loadAd(AdRequest.Builder().build())
    }
}
