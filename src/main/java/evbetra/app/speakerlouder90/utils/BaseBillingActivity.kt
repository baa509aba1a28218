/*
 * On every start, builds a billing client, connects and queries owned in-app purchases; on success
 * it stores lifetime-pass ownership and calls setLoading(false), while a failed setup or query
 * calls setLoading(true). Subclasses override setLoading and logError to react. onDestroy ends the
 * client created last.
 */
package evbetra.app.speakerlouder90.utils

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import evbetra.app.speakerlouder90.activitycontrol.PremiumHelper

/**
 * Checks the store's purchases when the activity starts, stores whether the lifetime pass is
 * owned under "premiumpass", and then calls setLoading: with false when the store answered, with
 * true when it could not be asked.
 */
open class BaseBillingActivity : AppCompatActivity() {
    private var billingClient: BillingClient? = null

    open fun logError(msg: String, e: Throwable?) {
        Log.e(javaClass.simpleName, msg, e)
    }

    fun log(msg: String) {
        Log.d(javaClass.simpleName, msg)
    }

    open fun setLoading(methodCallOffline: Boolean) {
        log("setLoading : methodCallOffline = $methodCallOffline")
    }

    override fun onStart() {
        super.onStart()
        // Runs on each start, so premium state is refreshed whenever the activity returns; each
        // run creates a new client and the field keeps only the latest.
        checkPurchases()
    }

    private fun checkPurchases() {
        // The listener does nothing, since purchases are only read here.
        val client = BillingClient.newBuilder(this).enablePendingPurchases().setListener { _, _ -> }.build()
        billingClient = client
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    logError("billing setup : ${result.responseCode} ${result.debugMessage}", null)
                    setLoading(true)
                    return
                }
                client.queryPurchasesAsync(BillingClient.SkuType.INAPP) { queryResult, purchases ->
                    if (queryResult.responseCode != BillingClient.BillingResponseCode.OK) {
                        setLoading(true)
                    } else {
                        storePremium(purchases)
                        setLoading(false)
                    }
                }
            }

            // A disconnect is only logged; the next onStart connects again.
            override fun onBillingServiceDisconnected() {
                log("billing disconnected")
            }
        })
    }

    private fun storePremium(purchases: List<Purchase>) {
        // Pending purchases do not count as owned.
        val owned = purchases.any {
            it.purchaseState == Purchase.PurchaseState.PURCHASED && PremiumHelper.LIFETIME_PASS in it.skus
        }
        val sessionManager = SessionManager.getInstance(this)
        // A running timed pass is left to CommonFunc.checkPremiumExpiry.
        if (owned || !sessionManager.getBoolean("pass_type")) {
            sessionManager.putBoolean("premiumpass", owned)
        }
    }

    override fun onDestroy() {
        billingClient?.endConnection()
        super.onDestroy()
    }
}
