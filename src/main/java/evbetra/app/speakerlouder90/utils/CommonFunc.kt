package evbetra.app.speakerlouder90.utils

import android.app.Activity
import android.content.Context
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import evbetra.app.speakerlouder90.R
import io.intercom.android.sdk.Intercom
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Helpers shared by the screens: click counting for interstitials, the timed premium pass, and
 * the app's dialogs.
 */
object CommonFunc {
    /** An interstitial is asked for on every this many counted clicks. */
    private const val CLICKS_PER_INTERSTITIAL = 5

    /** The expiry of a timed pass is stored in MainActivity's dateFormat. */
    private const val PASS_DATE_PATTERN = "MM/dd/yyyy HH:mm:ss"

    /** While set, the next VolumeController.getVolumeLevel reads the device volume. */
    private var readDeviceVolume = false

    private var dialogShowing = false

    @JvmStatic
    fun setReadDeviceVolume(enabled: Boolean) {
        readDeviceVolume = enabled
    }

    @JvmStatic
    fun getReadDeviceVolume(): Boolean = readDeviceVolume

    @JvmStatic
    fun setDialogShowing(showing: Boolean) {
        dialogShowing = showing
    }

    /**
     * Counts a click in "click_count"; every CLICKS_PER_INTERSTITIAL-th click asks for an
     * interstitial. The count goes back to 0 when an interstitial closes.
     */
    @JvmStatic
    fun countClick(context: Context, sessionManager: SessionManager, googleAds: InterstitialAdManager) {
        val count = sessionManager.getInt("click_count") + 1
        sessionManager.putInt("click_count", count)
        AnalyticsHelper.logAnalyticsEvent(context, "CommonFunc", "countClick", count.toString())
        if (count % CLICKS_PER_INTERSTITIAL == 0) {
            googleAds.showInterstitialAd(true, false)
        }
    }

    /** Takes a timed pass back once its stored expiry ("pass_expiry") has passed. */
    @JvmStatic
    fun checkPremiumExpiry(sessionManager: SessionManager) {
        val expiry = try {
            SimpleDateFormat(PASS_DATE_PATTERN, Locale.US).parse(sessionManager.getString("pass_expiry"))
        } catch (e: ParseException) {
            null
        }
        if (expiry == null || expiry.time <= System.currentTimeMillis()) {
            sessionManager.putBoolean("premiumpass", false)
            sessionManager.putBoolean("pass_type", false)
            sessionManager.putString("pass_expiry", "")
        }
    }

    @JvmStatic
    fun createLoadingDialog(activity: Activity, message: String): AlertDialog {
        val padding = (16 * activity.resources.displayMetrics.density).toInt()
        val content = LinearLayout(activity)
        content.setPadding(padding, padding, padding, padding)
        content.addView(ProgressBar(activity))
        val text = TextView(activity)
        text.text = message
        text.setPadding(padding, 0, 0, 0)
        content.addView(text)
        return AlertDialog.Builder(activity).setView(content).setCancelable(false).create()
    }

    /** A message with OK, which runs onAction, and Cancel. */
    @JvmStatic
    fun showAlertDialog(context: Context, message: String?, onAction: () -> Unit): AlertDialog {
        return AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> onAction() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Offers the support chat. */
    @JvmStatic
    fun showContactDialog(activity: Activity): AlertDialog {
        return AlertDialog.Builder(activity)
            .setTitle(R.string.contact_title)
            .setMessage(R.string.contact_msg)
            .setPositiveButton(R.string.contact_action) { _, _ -> Intercom.client().displayMessenger() }
            .setNegativeButton(R.string.later, null)
            .show()
    }
}
