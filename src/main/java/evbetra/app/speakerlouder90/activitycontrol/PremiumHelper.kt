/*
 * Grants premium by two paths that both end in enablePremiumPass, which stores "premiumpass" and
 * hides the banner and both remove-ads buttons. setupBilling must run first: it creates the
 * activity's billing client, fetches the lifetime pass details into lifetimePassDetails and stores
 * their price for the popup, while purchase updates come back through onPurchasesUpdated.
 * showPremiumPopup offers either the billing flow or a rewarded ad; a watched ad stores a 24-hour
 * expiry under "pass_type" and "pass_expiry" before enabling the pass.
 */
package evbetra.app.speakerlouder90.activitycontrol

import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import evbetra.app.speakerlouder90.MainActivity
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.utils.AnalyticsHelper
import java.util.Date

/**
 * The premium pass: the lifetime pass bought through Play Billing, or a timed pass earned by
 * watching a rewarded ad. Premium hides the banner and the remove-ads buttons and stops ads.
 */
object PremiumHelper {
    /**
     * Queried for details, matched in purchase updates, and also checked by BaseBillingActivity.
     */
    const val LIFETIME_PASS = "com.smoothmobile.loudvolumeboost.lifetimepass"

    /** How long the pass earned with a rewarded ad lasts. */
    private const val TIMED_PASS_MILLIS = 24L * 60 * 60 * 1000

    /**
     * Object state shared by every activity; null until a details query succeeds, and
     * buyLifetimePass refuses to start the flow while it is null.
     */
    private var lifetimePassDetails: SkuDetails? = null

    /**
     * Records neither pass type nor expiry; the timed path stores those before calling this.
     */
    fun enablePremiumPass(activity: MainActivity, passType: String) {
        AnalyticsHelper.logAnalyticsEvent(activity, activity.tag, "enablePremiumPass", passType)
        activity.sessionManager.putBoolean("premiumpass", true)
        activity.adView?.visibility = View.GONE
        activity.basicFragment.removeAdsButton?.visibility = View.GONE
        activity.advancedFragment.removeAdsButton?.visibility = View.GONE
    }

    /** Connects the billing client once and fetches the lifetime pass and its price. */
    fun setupBilling(activity: MainActivity) {
        // The client lives on the activity, so a repeated call returns here; a disconnect clears
        // it so the next call builds and connects a new one.
        if (activity.billingClient != null) return
        val client = BillingClient.newBuilder(activity).enablePendingPurchases()
            .setListener { result, purchases -> onPurchasesUpdated(activity, result, purchases) }
            .build()
        activity.billingClient = client
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                activity.logMessage("setupBilling : ${result.responseCode} ${result.debugMessage}")
                // On failure nothing is fetched and lifetimePassDetails keeps its previous value.
                if (result.responseCode != BillingClient.BillingResponseCode.OK) return
                val params = SkuDetailsParams.newBuilder().setSkusList(listOf(LIFETIME_PASS))
                    .setType(BillingClient.SkuType.INAPP).build()
                client.querySkuDetailsAsync(params) { skuResult, list ->
                    if (skuResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // A null or empty list leaves the details null.
                        lifetimePassDetails = list?.firstOrNull()
                        lifetimePassDetails?.let {
                            // Commas become dots, so a price of "1,99 €" is stored as "1.99 €".
                            activity.sessionManager.putString("passPrice", it.price.replace(",", "."))
                        }
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
                // Only the reference is dropped; the old client is not ended here.
                activity.billingClient = null
            }
        })
    }

    private fun onPurchasesUpdated(activity: MainActivity, result: BillingResult, purchases: List<Purchase>?) {
        // Cancelled or failed purchases arrive with a non-OK code and are ignored.
        if (result.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) return
        for (purchase in purchases) {
            // Purchases of other products are skipped.
            if (LIFETIME_PASS !in purchase.skus) continue
            when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> {
                    // Clears the pending state a PENDING update for the same pass set earlier.
                    activity.pendingFlag = false
                    enablePremiumPass(activity, "lifetime")
                    // Play refunds a purchase that is not acknowledged within three days.
                    if (!purchase.isAcknowledged) {
                        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                        // Uses the activity's current client, so no acknowledgement is sent while
                        // a disconnect has dropped it.
                        activity.billingClient?.acknowledgePurchase(params) {
                            activity.logMessage("acknowledgePurchase : ${it.responseCode} ${it.debugMessage}")
                        }
                    }
                }
                // A pending purchase grants nothing yet; other states match no branch and are
                // ignored.
                Purchase.PurchaseState.PENDING -> {
                    activity.pendingFlag = true
                    activity.pendingLabel = LIFETIME_PASS
                }
            }
        }
    }

    fun showPremiumPopup(activity: MainActivity) {
        AnalyticsHelper.logAnalyticsEvent(activity, activity.tag, "showPremiumPopup", "")
        val choices = arrayOf(
            activity.getString(R.string.lifetime_pass, activity.sessionManager.getString("passPrice")),
            activity.getString(R.string.day_pass)
        )
        AlertDialog.Builder(activity)
            .setTitle(R.string.premium_title)
            .setItems(choices) { _, which ->
                if (which == 0) buyLifetimePass(activity) else watchAdForPass(activity)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun buyLifetimePass(activity: MainActivity) {
        val client = activity.billingClient
        val details = lifetimePassDetails
        // The flow needs a connected, ready client and fetched details; otherwise only a message
        // is shown.
        if (client == null || !client.isReady || details == null) {
            Toast.makeText(activity, R.string.billing_unavailable, Toast.LENGTH_SHORT).show()
            return
        }
        client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build())
    }

    private fun watchAdForPass(activity: MainActivity) {
        val ad = activity.rewardedAd
        // A load is started so a later tap may find the ad ready.
        if (ad == null || !ad.isLoaded) {
            Toast.makeText(activity, R.string.ad_not_ready, Toast.LENGTH_SHORT).show()
            AdHelper.loadRewardedAd(activity)
            return
        }
        ad.show(activity, object : RewardedAdCallback() {
            override fun onUserEarnedReward() {
                // A reward at 10:00 gives an expiry of 10:00 the next day, stored as text in
                // activity.dateFormat, which must be set by then or the !! throws.
                val expiry = Date(System.currentTimeMillis() + TIMED_PASS_MILLIS)
                activity.sessionManager.putBoolean("pass_type", true)
                activity.sessionManager.putString("pass_expiry", activity.dateFormat!!.format(expiry))
                enablePremiumPass(activity, "timed")
            }

            override fun onRewardedAdClosed() {
                // loadRewardedAd returns early once "premiumpass" is stored, so after a reward no
                // new ad is loaded.
                AdHelper.loadRewardedAd(activity)
            }
        })
    }
}
