/*
 * Runs the main screen of a volume booster. It binds views, starts the ad SDKs and builds the
 * audio, equalizer, volume and boost controllers over the shared SessionManager preferences. Both
 * boost fragments go into one container, and the stored "is_basic" flag picks which one shows. The
 * activity is its own ServiceConnection: onResume asks ServiceHelper to bind while no Messenger is
 * held, the callbacks store or clear it, and onDestroy unbinds. Volume keys are taken over to move
 * the music stream and resync both fragments, and backEnabled carries a settings result into
 * onStart's interstitial decision.
 */
package evbetra.app.speakerlouder90

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.AudioManager
import android.media.session.MediaSessionManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Messenger
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import com.facebook.ads.AudienceNetworkAds
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.firebase.iid.FirebaseInstanceId
import evbetra.app.speakerlouder90.activitycontrol.AdHelper
import evbetra.app.speakerlouder90.activitycontrol.PremiumHelper
import evbetra.app.speakerlouder90.activitycontrol.ServiceHelper
import evbetra.app.speakerlouder90.billing.BillingHelper
import evbetra.app.speakerlouder90.boost.AdvanceBoostFragment
import evbetra.app.speakerlouder90.boost.SimpleBoostFragment
import evbetra.app.speakerlouder90.mediacontrol.BoostController
import evbetra.app.speakerlouder90.mediacontrol.updateVol
import evbetra.app.speakerlouder90.mediacontrol.EqualizerEffects
import evbetra.app.speakerlouder90.mediacontrol.VolumeController
import evbetra.app.speakerlouder90.utils.AnalyticsHelper
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.InterstitialAdManager
import evbetra.app.speakerlouder90.utils.SessionManager
import app.ui.ids.RectangleShape
import app.ui.ids.ShowcaseConfig
import app.ui.ids.ShowcaseSequence
import app.ui.ids.ShowcaseView
import io.intercom.android.sdk.Intercom
import java.text.SimpleDateFormat
import java.util.Locale

class MainActivity : AppCompatActivity(), ServiceConnection {
    /**
     * Non-null only while the service connection is up; onResume reads null as a reason to bind
     * again, and onDestroy reads non-null as a reason to unbind.
     */
    var messenger: Messenger? = null
    private lateinit var audioManager: AudioManager
    lateinit var mediaSessionManager: MediaSessionManager
    lateinit var sessionManager: SessionManager
    lateinit var settings: EqualizerEffects
    lateinit var systemVolume: VolumeController
    lateinit var systemBoost: BoostController
    var adView: AdView? = null
        private set
    private var styleButton: Button? = null
    var supportIcon: ImageView? = null
        private set
    var optionsIcon: ImageView? = null
        private set
    var billingClient: com.android.billingclient.api.BillingClient? = null
    var iapUtil: BillingHelper? = null
    var pendingFlag = false
    var rewardedAd: com.google.android.gms.ads.rewarded.RewardedAd? = null
    var pendingLabel: String? = null
    var versionCode = 0
        private set
    var dateFormat: SimpleDateFormat? = null
        private set
    var showcase: ShowcaseSequence? = null
        private set
    lateinit var googleAds: InterstitialAdManager
    var basicFragment = SimpleBoostFragment()
        private set
    var advancedFragment = AdvanceBoostFragment()
        private set
    val tag = "MainActivity"
    /**
     * Starts true, so the first onStart requests no interstitial; onStart clears it every time,
     * and only an OK activity result can set it again.
     */
    private var backEnabled = true

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_main)
        logMessage("onCreate")
        AnalyticsHelper.logAnalyticsEvent(this, tag, "onCreate", "1")

        // Views are bound before setupShowcase, because the showcase step targets styleButton and
        // reads its size.
        bindViews()
        MobileAds.initialize(this) { }
        AudienceNetworkAds.initialize(this)

        // Must run before initPreferences and the fragment transaction, which both read
        // sessionManager; reading that lateinit before it is assigned here would throw.
        initServices()
        initPreferences()
        loadVersionCode()
        setupShowcase()

        // Both fragments live in the same container and are switched by show/hide, so each keeps
        // its state. With "is_basic" unset, the advanced one is shown. After a recreation the
        // restored ones are used, not added again.
        (supportFragmentManager.findFragmentByTag(SimpleBoostFragment::class.java.name) as? SimpleBoostFragment)?.let { basicFragment = it }
        (supportFragmentManager.findFragmentByTag(AdvanceBoostFragment::class.java.name) as? AdvanceBoostFragment)?.let { advancedFragment = it }
        supportFragmentManager.beginTransaction().apply {
            if (!basicFragment.isAdded) add(R.id.frame, basicFragment, basicFragment.javaClass.name)
            if (!advancedFragment.isAdded) add(R.id.frame, advancedFragment, advancedFragment.javaClass.name)

            if (sessionManager.getBoolean("is_basic", false)) {
                styleButton?.text = resources.getString(R.string.advance)
                show(basicFragment)
                hide(advancedFragment)
            } else {
                styleButton?.text = resources.getString(R.string.basic)
                show(advancedFragment)
                hide(basicFragment)
            }

            commit()
        }
        m.a.a.a.b(this)
        AdHelper.loadRewardedAd(this)
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        logMessage("connected")
        this.messenger = Messenger(binder)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        logMessage("disconnected")
        this.messenger = null
    }

    /**
     * Resets "volume_state", "count" and "eq_state" on every creation, but fills "maximumBoost2"
     * and "notification" only when the stored string is empty. So a saved "maximumBoost2" of "150"
     * stays, while an empty one becomes "100".
     */
    private fun initPreferences() {
        sessionManager.putBoolean("volume_state", true)
        sessionManager.putInt("count", 0)

        if (sessionManager.getString("maximumBoost2") == "") {
            sessionManager.putString("maximumBoost2", "100")
        }
        if (sessionManager.getString("notification") == "") {
            sessionManager.putString("notification", "1")
        }
        if (sessionManager.getBoolean("premiumpass")) {
            PremiumHelper.enablePremiumPass(this, "1")
        }

        CommonFunc.setDialogShowing(true)
        sessionManager.putBoolean("eq_state", true)
    }

    /**
     * From Android P the 64-bit longVersionCode is read and narrowed to Int; older versions read
     * the versionCode field.
     */
    private fun loadVersionCode() {
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        versionCode =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode.toInt() else packageInfo.versionCode
    }

    private fun bindViews() {
        adView = findViewById(R.id.adView)
        styleButton = findViewById(R.id.bt_app_style)
        supportIcon = findViewById(R.id.iv_contact_support)
        optionsIcon = findViewById(R.id.iv_options)
    }

    /**
     * Builds a one-step sequence that points at the style button with a 200 ms delay; styleButton
     * must already be bound, or the !! reads throw.
     */
    private fun setupShowcase() {
        showcase = ShowcaseSequence(this, "SHOWCASE_ID_22").apply {
            setConfig(ShowcaseConfig().apply {
                setDelay(200L)
            })
            addSequenceItem(ShowcaseView.Builder(this@MainActivity).apply {
                setTarget(styleButton)
                setDismissText("NEXT")
                setContentText("Switch between Basic and Advance version")
                setShape(RectangleShape(styleButton!!.width, styleButton!!.height))
            }.build())
        }
    }

    private fun initServices() {
        // While this activity is in front, the hardware volume keys steer the music stream rather
        // than the ringer.
        volumeControlStream = AudioManager.STREAM_MUSIC
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        mediaSessionManager =
            getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager

        sessionManager = SessionManager.getInstance(this)
        googleAds = InterstitialAdManager.COMPANION.getInstance(this, sessionManager)
        googleAds.showInterstitialAd(false, true)
        googleAds.showInterstitialAd6(false, true, null)

        // The equalizer effects are created before the boost controller, which is obtained with
        // them.
        settings = EqualizerEffects.factory.getInstance()
        settings.initEffects(true)
        systemVolume = VolumeController.getOrCreate(audioManager, sessionManager)
        systemBoost = BoostController.factory.obtain(settings, sessionManager)

        CommonFunc.setReadDeviceVolume(true)
        dateFormat = SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US)
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { }
    }


    /**
     * Logs at error level for every message, with an optional exception, and returns Log.e's count
     * of bytes written.
     */
    fun logMessage(s: String? = null, e1: Exception? = null): Int {
        return Log.e(tag, s, e1)
    }

    /**
     * Picks the direction from whichever fragment is hidden. If the basic one is hidden, it is
     * shown, "is_basic" is stored as true and the button is labelled with the other style. If
     * neither fragment is hidden, nothing is committed. Each actual switch also requests an
     * interstitial.
     */
    fun changeAppStyle(view: View) {
        val transaction = supportFragmentManager.beginTransaction()

        if (basicFragment.isHidden) {
            googleAds.showInterstitialAd(false, false)
            sessionManager.putBoolean("is_basic", true)
            styleButton?.text = resources.getString(R.string.advance)
            transaction.show(basicFragment)
            transaction.hide(advancedFragment)
        } else if (advancedFragment.isHidden) {
            googleAds.showInterstitialAd(false, false)
            sessionManager.putBoolean("is_basic", false)
            styleButton?.text = resources.getString(R.string.basic)
            transaction.hide(basicFragment)
            transaction.show(advancedFragment)
        } else {
            return
        }
        transaction.commit()
    }

    fun closeTip(view: View) {
        findViewById<ScrollView>(R.id.tipScrollView).visibility = View.GONE
    }

    fun fabContactSupport(view: View) {
        Intercom.client().displayConversationsList()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // The result is compared with false, so a null iapUtil also counts as handled and the
        // super call is skipped.
        if (iapUtil?.handleActivityResult(requestCode, resultCode, intent) != false) {
            logMessage("onActivityResult handled by IAPUtil.")
        } else {
            super.onActivityResult(requestCode, resultCode, intent)
        }
        // The request code is not checked, so any OK result carrying "on_back" sets backEnabled.
        // A missing extra counts as true.
        if (resultCode == RESULT_OK && intent != null) {
            backEnabled = intent.getBooleanExtra("on_back", true)
        }
    }

    override fun onDestroy() {
        sessionManager.putInt("count", 0)
        // A connection to the service ends with the screen; the service runs on, and onResume
        // binds again.
        if (messenger != null) unbindService(this)
        super.onDestroy()
        // Failures of both caught types while disposing billing are only printed, so teardown goes
        // on, and the field is cleared in every case.
        if (iapUtil != null) {
            try {
                iapUtil?.dispose()
            } catch (e: BillingHelper.BillingException) {
                e.printStackTrace()
            } catch (e2: IllegalArgumentException) {
                e2.printStackTrace()
            }
        }
        iapUtil = null
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // All keys but the volume keys go to the default handler.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // When the stored "volume_state" is false, the advanced fragment's volume-on label is
            // clicked first, so its own handler runs before the level moves.
            if (!sessionManager.getBoolean("volume_state")) {
                advancedFragment.volumeOnLabel?.performClick()
            }
            // The last argument is the flags value: the system volume panel appears only while the
            // basic fragment is not enabled.
            audioManager.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_RAISE, if (basicFragment.isEnabled) 0 else AudioManager.FLAG_SHOW_UI
            )
        } else if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyDown(keyCode, event)
        } else {
            if (!sessionManager.getBoolean("volume_state")) {
                advancedFragment.volumeOnLabel?.performClick()
            }
            audioManager.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_LOWER,
                if (basicFragment.isEnabled) 0 else AudioManager.FLAG_SHOW_UI
            )
        }
        // Both volume keys end here: the device volume is marked to be read again and both
        // fragments resync. Returning true consumes the event, so the system does not also move
        // the volume.
        CommonFunc.setReadDeviceVolume(true)
        basicFragment.syncVolumeFromSystem()
        updateVol(advancedFragment)
        return true
    }

    /**
     * Holders of a "pass_type" pass get an expiry check instead of a rewarded-ad load.
     */
    override fun onResume() {
        super.onResume()
        PremiumHelper.setupBilling(this)
        AdHelper.updateAd(this)

        if (sessionManager.getBoolean("pass_type")) {
            CommonFunc.checkPremiumExpiry(sessionManager)
        } else {
            AdHelper.loadRewardedAd(this)
        }

        // If the service is running, it is bound only when no Messenger is held, then sent message
        // code 2 and asked to refresh its notification. Otherwise ServiceHelper updates the
        // service with the equalizer's current boost state.
        if (ServiceHelper.isServiceRunning(this)) {
            AnalyticsHelper.logAnalyticsEvent(this, tag, "onResume", "sendMessage")
            if (messenger == null) {
                ServiceHelper.bindService(this)
            }
            ServiceHelper.sendMessage(this, 2, 0, 0)
            ServiceHelper.updateNotification(this)
        } else {
            AnalyticsHelper.logAnalyticsEvent(
                this,
                tag,
                "onResume",
                "UpdateService ${settings.isBoosted()}"
            )
            ServiceHelper.updateService(this, settings.isBoosted())
        }
    }


    /**
     * Reads backEnabled as it was last set: false means no OK activity result has re-enabled it
     * since the last start, so an interstitial is requested. The flag is then cleared for the next
     * cycle.
     */
    override fun onStart() {
        super.onStart()
        if (!backEnabled) {
            googleAds.showInterstitialAd(false, false)
        }
        backEnabled = false
        // The contact dialog shows once per install; the flag is stored before the dialog opens,
        // so a crash inside it does not bring it back.
        if (!sessionManager.getBoolean("support_dialog")) {
            sessionManager.putBoolean("support_dialog", true)
            CommonFunc.showContactDialog(this)
        }
    }

    /**
     * Started for a result, so SettingActivity can send back the "on_back" extra that
     * onActivityResult copies into backEnabled.
     */
    fun optionsClick(view: View) {
        startActivityForResult(Intent(this, SettingActivity::class.java), 11)
    }
}
