/*
 * Settings screen that saves user preferences and restores purchases. onCreate binds the views,
 * reads the shared SessionManager store "app_session" to show the current maximum boost and
 * soft-boost state, and then wires click handlers whose dialogs write the user's choices back into
 * the same keys. Restoring a purchase starts two billing paths at once: a Play Billing client that
 * looks up the lifetime pass price, and a BillingHelper whose inventory callback sets the
 * "premiumpass" flag. Banner ads load only while that flag is unset, and the Intercom unread badge
 * is kept current by a listener added in onResume and removed in onPause.
 */
package evbetra.app.speakerlouder90

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.facebook.ads.AudienceNetworkAds
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds

import evbetra.app.speakerlouder90.billing.BillingHelper
import evbetra.app.speakerlouder90.billing.BillingResult
import evbetra.app.speakerlouder90.billing.Inventory
import evbetra.app.speakerlouder90.utils.AnalyticsHelper
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.InterstitialAdManager
import evbetra.app.speakerlouder90.utils.SessionManager

import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UnreadConversationCountListener

/**
 * Every view field stays null until bindViews runs in onCreate, which is why handlers reach the
 * views through safe calls.
 */
class SettingActivity : AppCompatActivity() {
    private var notificationLayout: RelativeLayout? = null
    private var softBoostLayout: RelativeLayout? = null
    private var maxBoostLayout: RelativeLayout? = null
    private var contactSupportLayout: RelativeLayout? = null
    private var restorePurchaseLayout: RelativeLayout? = null
    private var softBoostSwitch: Switch? = null
    private var maxVolumeText: TextView? = null
    private var messageCountText: TextView? = null
    private var backButton: ImageView? = null
    private var adView: AdView? = null
    /**
     * Assigned in onCreate before setupListeners, because loadAds and every click handler read or
     * write preferences through it.
     */
    private lateinit var sessionManager: SessionManager
    private lateinit var googleAds: InterstitialAdManager

    private var billingReady: Boolean = false

    /**
     * Set by setupBilling and nulled in onDestroy; inventoryListener and onActivityResult check it
     * for null before using it.
     */
    private var iapHelper: BillingHelper? = null
    private var billingClient: BillingClient? = null
    /**
     * Holds the last price seen in the SKU lookup, with commas turned into dots before it is saved
     * under "passPrice".
     */
    private var passPrice: String? = null
    private val logTag: String = "SettingActivity"

    /**
     * Each call builds a new BillingClient and a new BillingHelper and runs both setups in
     * parallel. The client only fetches the lifetime pass price. The helper drives the actual
     * restore through inventoryListener.
     */
    private fun setupBilling() {
        // The purchase-updates listener is empty, so this client is used only to query product
        // details, not to complete purchases.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases()
            .setListener { _, _ -> }.build()
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: com.android.billingclient.api.BillingResult) {
                logError("" + billingResult.toString())
                // The SKU lookup is only sent once the connection reports OK. Any other code is
                // logged and nothing more happens on this path.
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    logError("onBillingSetupFinished() response: " + billingResult.responseCode)
                    val list = java.util.ArrayList<String>()
                    list.add("com.smoothmobile.loudvolumeboost.lifetimepass")
                    val p = SkuDetailsParams.newBuilder()
                    p.setSkusList(list)
                    p.setType("inapp")
                    // The connection callback can run after onDestroy, so the client is checked
                    // again before the lookup is sent.
                    if (billingClient != null) {
                        billingClient!!.querySkuDetailsAsync(p.build(), object : SkuDetailsResponseListener {
                            override fun onSkuDetailsResponse(skuRequest: com.android.billingclient.api.BillingResult, list: MutableList<SkuDetails>?) {
                                if (skuRequest.responseCode == BillingResponseCode.OK) {
                                    // process returned SkuDetails.
                                    if (list != null) for (skuDetails: SkuDetails in list) {
                                        logError("Sku_Detail " + skuDetails.price)
                                        skuDetails.sku

                                        passPrice = skuDetails.price
                                        // Commas are replaced to give a dot decimal separator. For
                                        // example, "1,99 €" becomes "1.99 €", while "$1.99" is
                                        // left unchanged.
                                        if (passPrice != null && passPrice!!.contains(",")){
                                            passPrice = passPrice!!.replace(",", ".")
                                        }

                                        // A null price is saved as an empty string, so the key
                                        // always holds a string after a successful lookup.
                                        sessionManager.putString("passPrice",passPrice?:"")
                                    }
                                }
                            }
                        })
                    }
                } else {
                    logError("onBillingSetupFinished() error code: " + billingResult.responseCode)
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })

        // create helper object
        val strPublicKey = "YOUR_PLAY_LICENSE_PUBLIC_KEY"

        iapHelper = BillingHelper(this, strPublicKey)

        if (iapHelper != null)
            iapHelper!!.startSetup(object : BillingHelper.OnSetupFinishedListener {
                override fun onSetupFinished(result: BillingResult) {
                    // On failure the toast appears only when the helper reports that Google
                    // sign-in is off. Other failures are only logged.
                    if (!result.isSuccess) {
                        logError("In-app Billing setup failed: $result")

                        if (iapHelper != null && !iapHelper!!.googleSignInEnabled) {
                            Toast.makeText(
                                applicationContext, "Doesn't have google account sign-in?",
                                Toast.LENGTH_SHORT
                            ).show()

                        }
                    }

                    if (result.isSuccess) {
                        logError("In-app Billing is set up OK")

                        if (iapHelper == null) return

                        try {

                            billingReady = true
                            // Inventory is queried only when sign-in is enabled and no inventory
                            // has been loaded yet. A second tap after a successful load therefore
                            // does not query again or show the result toasts.
                            if (iapHelper != null && iapHelper!!.googleSignInEnabled && !iapHelper!!.isInventoryLoaded)
                                iapHelper?.queryInventory(inventoryListener)
                        } catch (e: BillingHelper.BillingException) {
                            e.printStackTrace()
                        }
                    }
                }
            })
    }

    private fun bindViews() {

        adView = findViewById(R.id.adView)
        notificationLayout = findViewById(R.id.rl_notification)
        restorePurchaseLayout = findViewById(R.id.rl_restore_purchase)
        softBoostLayout = findViewById(R.id.rl_soft_boost)
        maxBoostLayout = findViewById(R.id.rl_max_boost)
        maxVolumeText = findViewById(R.id.tv_max_volume)
        softBoostSwitch = findViewById(R.id.switch_soft_boost)
        contactSupportLayout = findViewById(R.id.rl_contact_support)
        messageCountText = findViewById(R.id.tv_msg_count)
        backButton = findViewById(R.id.iv_back)
    }

    /**
     * Logs through Log.e under this screen's tag and passes on Log.e's return value. The optional
     * exception adds a stack trace to the entry.
     */
    private fun logError(s: String, e: Exception? = null): Int {
         return Log.e(logTag,s,e)
    }

    /**
     * INVISIBLE rather than GONE keeps the badge's space in the layout, so the row does not shift
     * when the count drops to zero.
     */
    private fun setBadgeVisibility(unreadConversationCount: Int, messageCountText: TextView) {
        messageCountText.visibility = if(unreadConversationCount == 0) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Needs bindViews and the sessionManager/googleAds setup to have run first. Listeners attached
     * to views that are still null would be skipped without any error.
     */
    private fun setupListeners() {

        loadAds()

        backButton?.setOnClickListener {

            CommonFunc.countClick(this,sessionManager,googleAds)
            AnalyticsHelper.logAnalyticsEvent(applicationContext,logTag,"iv_back","")
            onBackPressed()
        }


        // This is the single place where the "shape" preference is saved. Both a direct toggle and
        // the row click below end up here.
        softBoostSwitch?.setOnCheckedChangeListener { buttonView, isChecked ->
            sessionManager.putBoolean("shape", isChecked)
            AnalyticsHelper.logAnalyticsEvent(applicationContext,logTag,"switch_soft_boost",isChecked.toString())
        }

        softBoostLayout?.setOnClickListener {

            CommonFunc.countClick(this,sessionManager,googleAds)

            // Flipping the switch in code fires the checked-change listener above, and that
            // listener saves the new value. A null switch counts as unchecked.
            softBoostSwitch?.setChecked(!(softBoostSwitch?.isChecked ?: false))
            AnalyticsHelper.logAnalyticsEvent(applicationContext,logTag,"rl_soft_boost",softBoostSwitch?.isChecked.toString())

        }

        notificationLayout?.setOnClickListener {

            CommonFunc.countClick(this,sessionManager,googleAds)

            // The stored string is the index of the chosen item ("0" = during active mode, "1" =
            // always) and is used directly as the preselected radio button.
            val value: Int = sessionManager.getString("notification").toInt()
            val builder = AlertDialog.Builder(this@SettingActivity)
            builder.setTitle(resources.getString(R.string.notification_bar))

            val values = arrayOf("during active mode", "always")

            builder.setSingleChoiceItems(values, value,
                DialogInterface.OnClickListener { di, which ->
                    AnalyticsHelper.logAnalyticsEvent(applicationContext,logTag,"notification",which.toString())
                    // The index is saved as a string to match how it is read back with getString
                    // and toInt.
                    sessionManager.putString("notification", which.toString())
                    di.dismiss()
                }).setNegativeButton(
                getString(android.R.string.cancel),
                DialogInterface.OnClickListener { _, _ -> }
            )

            val dialog = builder.create()
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }

        maxBoostLayout?.setOnClickListener {

            CommonFunc.countClick(this,sessionManager,googleAds)

            // Converts the stored percentage into a list index. For example, "50" gives 50 / 10 −
            // 1 = 4, which preselects "50%".
            val value: Int = sessionManager.getString("maximumBoost2").toInt() / 10 - 1

            val builder = AlertDialog.Builder(this@SettingActivity)
            builder.setTitle(resources.getString(R.string.maximum_allowed_boost))
            val values = arrayOf("10%", "20%", "30%", "40%", "50%", "60%", "70%", "80%", "90%", "100%")

            builder.setSingleChoiceItems(values, value,
                DialogInterface.OnClickListener { di, which ->
                    val boostProgress:Int = sessionManager.getInt("boostVAlue")
                    // Only "100%" is longer than three characters, so this branch keeps three
                    // digits and the other branch keeps two. "100%" gives "100" and "30%" gives
                    // "30".
                    if (values[which].length > 3) {
                        val maxBoost = values[which].substring(0, 3)
                        sessionManager.putString(
                            "maximumBoost2",
                            maxBoost
                        )
                        // The boost level is limited to half the chosen maximum. Choosing "30%"
                        // with boostVAlue 20 lowers it to 15. With boostVAlue 10 it is left alone.
                        if (maxBoost.toInt() / 2 < boostProgress) {
                            sessionManager.putInt(
                                "boostVAlue",
                                maxBoost.toInt() / 2
                            )
                        }
                    }
                    else {
                        val maxBoost = values[which].substring(0, 2)
                        sessionManager.putString(
                            "maximumBoost2",
                            maxBoost
                        )
                        if (maxBoost.toInt() / 2 < boostProgress) {
                            sessionManager.putInt(
                                "boostVAlue",
                                maxBoost.toInt() / 2
                            )
                        }
                    }
                    di.dismiss()
                    // The label is rebuilt from the saved value, so it shows exactly what was
                    // stored, for example "30 %".
                    val finalString = sessionManager.getString("maximumBoost2") + " %"
                    maxVolumeText?.setText(finalString)
                }).setNegativeButton(
                getString(android.R.string.cancel),
                DialogInterface.OnClickListener { _, _ -> }
            )

            val dialog = builder.create()
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
            // Added after show(), but it still runs on any later dismiss. It logs the stored
            // maximum, which is the old value if the user cancelled.
            dialog.setOnDismissListener {
                AnalyticsHelper.logAnalyticsEvent(applicationContext,logTag,"maxium_boost",sessionManager.getString("maximumBoost2"))
            }
        }

        restorePurchaseLayout?.setOnClickListener {

            CommonFunc.countClick(this,sessionManager,googleAds)

            // A restore starts a full billing setup each time it is tapped. Results come back
            // later through inventoryListener.
            setupBilling()
        }

        // Opens Intercom's messenger directly; unlike the other rows, this tap is not passed to
        // countClick.
        contactSupportLayout?.setOnClickListener { Intercom.client().displayMessenger() }
    }

    private fun loadAds() {
        // Premium users never see the banner. Otherwise the banner is shown before loading and
        // hidden with GONE if the load fails, so a failed ad leaves no empty space.
        if (!sessionManager.getBoolean("premiumpass")) {
            adView?.visibility = View.VISIBLE
            adView?.loadAd(AdRequest.Builder().build())
            adView?.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    logError("Ads--- $adError")
                    adView?.visibility = View.GONE
                    super.onAdFailedToLoad(adError)
                }
            })
        }
    }



    /**
     * super is called only when the helper exists and reports that it did not handle the result.
     * Other cases fall through to the log line.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Pass on the activity result to the helper for handling
        if (iapHelper != null && !iapHelper!!.handleActivityResult(
                requestCode,
                resultCode,
                data
            )
        ) {
            // not handled by the helper, so pass it on
            super.onActivityResult(requestCode, resultCode, data)
        } else {
            logError("onActivityResult handled by IAPUtil.")
        }
    }

    private var inventoryListener: BillingHelper.OnInventoryListener =
        object : BillingHelper.OnInventoryListener {
            override fun onInventoryResult(result: BillingResult, inventory: Inventory) {
                // Returns early once onDestroy has cleared the helper, so a late callback does not
                // show toasts on a finished screen.
                if (iapHelper == null) return

                if (result.isFailure)
                    logError("History $result")
                else {
                    // Every purchase whose SKU equals the lifetime pass ID sets "premiumpass" to
                    // true. Purchases of any other SKU are ignored.
                    for (i in 0 until inventory.purchases.size) {
                        val p = inventory.purchases[i]
                        val productId: String = p.sku

                        if (productId == "com.smoothmobile.loudvolumeboost.lifetimepass"
                        ) {
                            AnalyticsHelper.logAnalyticsEvent(applicationContext,logTag,"restoredPurchased","purchased restored")
                            Toast.makeText(
                                this@SettingActivity, "purchased" + " restored",
                                Toast.LENGTH_SHORT
                            ).show()
                            sessionManager.putBoolean("premiumpass", true)

                        }
                    }
                    // The "none found" toast appears only for an empty list. A list that holds
                    // only other SKUs shows no toast at all.
                    if (inventory.purchases.size == 0) {
                        AnalyticsHelper.logAnalyticsEvent(applicationContext,logTag,"restoredPurchased","No previous purchases found.")
                        Toast.makeText(
                            this@SettingActivity, "No previous purchases found.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }

    override fun onBackPressed() {
        // Sends back the intent that started this screen, with "on_back" set to true. setResult
        // comes before super so the caller receives it when the activity finishes.
        val intent: Intent = intent
        intent.putExtra("on_back", true)
        setResult(RESULT_OK, intent)
        super.onBackPressed()
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        // Both ad SDKs are initialized before the session, interstitial manager and banner are
        // used below.
        MobileAds.initialize(this) {}
        AudienceNetworkAds.initialize(this)

        sessionManager = SessionManager.getInstance(this, "app_session")
        googleAds = InterstitialAdManager.COMPANION.getInstance(this, sessionManager)

        // Requests an interstitial as the screen opens, using the shared manager built from the
        // same session.
        googleAds.showInterstitialAd(false, false)

        bindViews()

        setupListeners()

        // The saved maximum is shown with a space before the percent sign, matching the dialog
        // handler's format.
        val finalString = sessionManager.getString("maximumBoost2") + " %"
        maxVolumeText?.text = finalString
        if (softBoostSwitch != null)
            // When no value has been saved yet, soft boost defaults to on. This assignment fires
            // the checked-change listener, which then saves the value.
            softBoostSwitch?.isChecked = sessionManager.getBoolean("shape", true)

        // A one-time read for the first frame. Later changes arrive through unreadCountListener
        // once onResume has registered it.
        val conversationCount: Int = Intercom.client().getUnreadConversationCount()
        messageCountText?.setText(conversationCount.toString())

        setBadgeVisibility(conversationCount,messageCountText!!)

    }

    /**
     * dispose may throw, so both exception types are caught. The helper is nulled even after a
     * failure so late callbacks see null and stop.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (iapHelper != null) {
            try {
                iapHelper?.dispose()
            } catch (e: BillingHelper.BillingException) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
        iapHelper = null
    }

    override fun onPause() {
        super.onPause()
        // Paired with the add in onResume, so badge updates arrive only while the screen is in the
        // foreground.
        Intercom.client().removeUnreadConversationCountListener(unreadCountListener)
    }

    /**
     * Refreshes both the badge's visibility and its number each time Intercom reports a new unread
     * count.
     */
    private val unreadCountListener = object : UnreadConversationCountListener {
        override fun onCountUpdate(unreadConversationCount: Int) {

            setBadgeVisibility(unreadConversationCount,messageCountText!!)
            if (messageCountText != null) messageCountText!!.text =
                unreadConversationCount.toString()
        }
    }

    override fun onResume() {
        super.onResume()
        Intercom.client().addUnreadConversationCountListener(unreadCountListener)
        // Called on every resume so Intercom can act on a push message that opened the app.
        Intercom.client().handlePushMessage()
    }

    override fun onStart() {
        super.onStart()
    }
}
