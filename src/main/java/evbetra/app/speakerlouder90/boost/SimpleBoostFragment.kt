/*
 * Drives a boost SeekBar and a volume SeekBar, pushing their values into BoostController and
 * VolumeController and showing each as a percent of 50. Shared state sits in SessionManager keys
 * such as "booster_state", "volume_state", "maximumBoost2" and "warnedLastVersion", which the
 * listeners, onResume and onHiddenChanged read and write. onCreateView must bind the views before
 * initDependencies, since the listeners and sync methods use the lateinit fields set there. On
 * resume or when shown again, the bars are re-synced from the controllers and four marker views
 * are placed after a 200 ms delay. The stop button opens StopBoostActivity and resets the boost to
 * 0 half a second later.
 */
package evbetra.app.speakerlouder90.boost

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import evbetra.app.speakerlouder90.MainActivity
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.StopBoostActivity
import evbetra.app.speakerlouder90.activitycontrol.PremiumHelper
import evbetra.app.speakerlouder90.activitycontrol.ServiceHelper
import evbetra.app.speakerlouder90.mediacontrol.BoostController
import evbetra.app.speakerlouder90.mediacontrol.EqualizerEffects
import evbetra.app.speakerlouder90.mediacontrol.VolumeController
import evbetra.app.speakerlouder90.utils.AnalyticsHelper
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.SessionManager
import kotlin.math.roundToInt

class SimpleBoostFragment : Fragment() {
    private val logTag: String = "SimpleBoostFragment"
    /**
     * Assigned in initDependencies from MainActivity; reading any lateinit field before
     * onCreateView throws UninitializedPropertyAccessException.
     */
    private lateinit var settings: EqualizerEffects
    private lateinit var sessionManager: SessionManager
    private lateinit var systemVol: VolumeController
    private lateinit var systemBoost: BoostController
    private lateinit var boostBar: SeekBar
    private var volumeBar: SeekBar? = null
    private var mainLayout: ConstraintLayout? = null
    /**
     * Readable from outside but assigned only by bindViews; null when the layout has no
     * R.id.btn_removeAds.
     */
    var removeAdsButton: Button? = null
        private set
    private var stopButton: Button? = null
    private var boostValueText: TextView? = null
    private var volumeValueText: TextView? = null
    private var marker1: View? = null
    private var marker2: View? = null
    private var marker3: View? = null
    private var marker4: View? = null
    /**
     * Set back to true on every onResume.
     */
    var isEnabled: Boolean = true
        private set
    private val boostChangeListener: SeekBar.OnSeekBarChangeListener =
        object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                showAllMarkers()
                updateMarkers(seekBar, progress)
                // The first user drag records "booster_state" once; later drags find it true and
                // skip the write.
                if (fromUser && !sessionManager.getBoolean("booster_state")) {
                    sessionManager.putBoolean("booster_state", true)
                }
                // parseInt throws NumberFormatException if the stored "maximumBoost2" string is
                // not a decimal integer.
                val maxBoost =
                    Integer.parseInt(sessionManager.getString("maximumBoost2"))
                // Boost never goes above half of the stored maximum
                val halfBoost = maxBoost / 2
                // setBoost moves the bar, which re-enters this listener with fromUser false when
                // the value changes; with maximumBoost2 = 80 and progress 45, setBoost(45) then
                // setBoost(40) runs, and the nested call sees 40, which is not above 40, so the
                // recursion stops.
                setBoost(progress)
                if (progress > halfBoost) {
                    setBoost(halfBoost)
                }
                // Reads the bar after any clamp, so the logged value is the capped one.
                AnalyticsHelper.logAnalyticsEvent(
                    activity,
                    logTag,
                    "boost_progress",
                    boostBar.progress.toString()
                )
                if (fromUser) {
                    // With the service running, the messenger is bound on demand before message 2
                    // is sent; otherwise updateService is handed the current isBoosted flag.
                    if (ServiceHelper.isServiceRunning(activity as MainActivity)) {
                        if ((activity as MainActivity).messenger == null) {
                            ServiceHelper.bindService(activity as MainActivity)
                        }
                        ServiceHelper.sendMessage(activity as MainActivity, 2, 0, 0)
                        ServiceHelper.updateNotification(activity as MainActivity)
                    } else {
                        ServiceHelper.updateService(
                            activity as MainActivity,
                            settings.isBoosted
                        )
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            // Counted once per touch release rather than on every progress step.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                CommonFunc.countClick(
                    context!!,
                    sessionManager,
                    (activity as MainActivity).googleAds
                )
            }
        }

    private fun showAllMarkers() {
        marker1?.visibility = View.VISIBLE
        marker2?.visibility = View.VISIBLE
        marker3?.visibility = View.VISIBLE
        marker4?.visibility = View.VISIBLE
    }

    // Each marker is hidden while the progress sits on its position
    private fun updateMarkers(seekBar: SeekBar, progress: Int) {
        // Each marker sits at a fixed step of the usable track, found by integer math; with width
        // 540, thumbOffset 20 and max 50, marker1 is at (540 - 40) * 10 / 50 = 100, so x =
        // seekBar.x + 100 + 10.
        if (progress in 8..10) {
            marker1?.visibility = View.GONE
        } else {
            val position =
                (seekBar.width - 2 * seekBar.thumbOffset) * 10 / seekBar.max
            marker1?.visibility = View.VISIBLE
            marker1?.x = (seekBar.x + position + seekBar.thumbOffset / 2).toFloat()
            marker1?.minimumHeight = seekBar.minimumHeight
        }
        if (progress >= 18 && progress <= 20) {
            marker2?.visibility = View.GONE
        } else {
            val position =
                (seekBar.width - 2 * seekBar.thumbOffset) * 20 / seekBar.max
            marker2?.visibility = View.VISIBLE
            marker2?.x = (seekBar.x + position + seekBar.thumbOffset / 2).toFloat()
            marker2?.minimumHeight = seekBar.minimumHeight
        }
        if (progress in 28..30) {
            marker3?.visibility = View.GONE
        } else {
            val position =
                (seekBar.width - 2 * seekBar.thumbOffset) * 29 / seekBar.max
            marker3?.visibility = View.VISIBLE
            marker3?.x = (seekBar.x + position + seekBar.thumbOffset / 2).toFloat()
            marker3?.minimumHeight = seekBar.minimumHeight
        }
        if (progress >= 38 && progress <= 40) {
            marker4?.visibility = View.GONE
        } else {
            val position =
                (seekBar.width - 2 * seekBar.thumbOffset) * 39 / seekBar.max
            marker4?.visibility = View.VISIBLE
            marker4?.x = (seekBar.x + position + seekBar.thumbOffset / 2).toFloat()
            marker4?.minimumHeight = seekBar.minimumHeight
        }
    }

    /**
     * Also logs the "onCreate" analytics event, once per view creation.
     */
    private fun bindViews(view: View) {
        AnalyticsHelper.logAnalyticsEvent(context, logTag, "onCreate", "1")
        stopButton = view.findViewById<View>(R.id.btn_stop) as Button?
        removeAdsButton = view.findViewById<View>(R.id.btn_removeAds) as Button?
        mainLayout = view.findViewById<View>(R.id.cl_main) as ConstraintLayout?
        marker1 = view.findViewById(R.id.vl)
        marker2 = view.findViewById(R.id.vl2)
        marker3 = view.findViewById(R.id.vl3)
        marker4 = view.findViewById(R.id.vl4)
        // Non-null cast: a layout without R.id.boost throws here, unlike the nullable views above.
        boostBar = view.findViewById<View>(R.id.boost) as SeekBar
        volumeBar = view.findViewById<View>(R.id.vol) as SeekBar?
        boostValueText = view.findViewById<View>(R.id.boost_value) as TextView?
        volumeValueText = view.findViewById<View>(R.id.vol_value) as TextView?
    }

    private fun initDependencies() {
        // context!! throws if the fragment is not attached.
        sessionManager = SessionManager.getInstance(context!!, "app_session")
        settings = (activity as MainActivity).settings
        systemVol = (activity as MainActivity).systemVolume
        systemBoost = (activity as MainActivity).systemBoost
        // incrementProgressBy adds 2 to the current progress; both listeners are attached only
        // after this, so the bumps don't reach the controllers or the session flags.
        volumeBar?.incrementProgressBy(2)
        boostBar.incrementProgressBy(2)
        setupVolumeListener()
        boostBar.setOnSeekBarChangeListener(boostChangeListener)
    }

    /**
     * Reads the controller's boost and writes it back through setBoost, so the bar, controller and
     * label agree.
     */
    private fun syncBoostFromSystem() {
        val currentBoost = systemBoost.boost
        setBoost(currentBoost)
        setBoostLabel(currentBoost)
    }

    private fun setBoostLabel(boostValue: Int) {
        // Progress is taken out of MAX_BOOST_VALUE: 25 shows 50, and 33 gives 66.0, which rounds
        // to 66.
        val percent =
            (boostValue.toFloat() / MAX_BOOST_VALUE * PERCENT_MULTIPLIER).roundToInt()
        boostValueText?.text = percent.toString()
    }

    private fun setVolumeLabel(volumeLevel: Int) {
        val percent =
            (volumeLevel.toFloat() / MAX_BOOST_VALUE * PERCENT_MULTIPLIER).roundToInt()
        volumeValueText?.text = percent.toString()
    }

    private fun setupVolumeListener() {
        volumeBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The first user move unmutes and records "volume_state", so the mute in
                // onHiddenChanged stops applying afterwards.
                if (fromUser && !sessionManager.getBoolean("volume_state")) {
                    systemVol.setMuted(false)
                    sessionManager.putBoolean("volume_state", true)
                }
                // Runs for programmatic changes too, so syncVolumeFromSystem writes the same level
                // back and logs it.
                systemVol.volumeLevel = progress
                setVolumeLabel(progress)
                AnalyticsHelper.logAnalyticsEvent(
                    activity,
                    logTag,
                    "volume_progress",
                    progress.toString()
                )
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                CommonFunc.countClick(
                    context!!,
                    sessionManager,
                    (activity as MainActivity).googleAds
                )
            }
        })
    }

    /**
     * Setting progress fires the volume listener with fromUser false when the value changes.
     */
    fun syncVolumeFromSystem() {
        val level = systemVol.volumeLevel
        volumeBar?.progress = level
        setVolumeLabel(level)
    }

    private fun checkVersionWarning() {
        // A missing key reads as 0, so the reset also runs when nothing has been stored yet.
        val warned = sessionManager.getInt("warnedLastVersion", 0)
        if (warned != (activity as MainActivity).versionCode) {
            resetBoostForNewVersion()
        }
    }

    private fun resetBoostForNewVersion() {
        // Zeroes the in-memory level, the stored "boost2" and the bar; the bar change re-enters
        // the boost listener, which calls setBoost(0).
        settings.boostLevel = 0
        sessionManager.putInt("boost2", 0)
        boostBar.progress = 0
        ServiceHelper.reloadSettings(activity as MainActivity)
        // Storing the current versionCode makes this reset happen once per version.
        sessionManager.putInt("warnedLastVersion", (activity as MainActivity).versionCode)
        logError("Warning")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // bindViews must run before initDependencies, which uses boostBar and volumeBar.
        val view = inflater.inflate(R.layout.fragment_simple_boost, container, false)
        bindViews(view)
        initDependencies()
        logError("onCreate Premium pass status " + sessionManager.getBoolean("premiumpass"))
        removeAdsButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                PremiumHelper.showPremiumPopup(activity as MainActivity)
            }
        })
        // Holds the fragment so the nested class can reach its private fields.
        stopButton?.setOnClickListener(StopClickListener(this))
        return view
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            // The no-argument Handler posts to the calling thread's looper; updateMarkers reads
            // seekBar.width, which is 0 until layout has run.
            Handler().postDelayed({
                showAllMarkers()
                // Marker hiding uses the stored "boostVAlue" key, not the bar's own progress.
                updateMarkers(boostBar, sessionManager.getInt("boostVAlue", 0))
            }, 200)
            syncVolumeFromSystem()
            // Until the user first moves the volume bar, showing the fragment mutes the system
            // volume.
            if (!sessionManager.getBoolean("volume_state")) {
                systemVol.setMuted(true)
            }
            syncBoostFromSystem()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs before syncBoostFromSystem so a version reset is in place before the bar is
        // re-synced.
        checkVersionWarning()
        logError("resume Premium pass status " + sessionManager.getBoolean("premiumpass"))
        // A premium pass hides both the activity's ad view and the remove-ads button; otherwise
        // both are shown.
        if (sessionManager.getBoolean("premiumpass", false)) {
            (activity as? MainActivity)?.let { it.adView?.visibility = View.GONE }
            removeAdsButton?.visibility = View.GONE
        } else {
            (activity as? MainActivity)?.let { it.adView?.visibility = View.VISIBLE }
            removeAdsButton?.visibility = View.VISIBLE
        }
        // The bar is synced from the controller before settings are loaded, so the logged
        // boostLevel comes from storage, not from the bar.
        syncBoostFromSystem()
        settings.loadSettings(sessionManager)
        logError("loaded boost = " + settings.boostLevel)
        syncVolumeFromSystem()
        Handler().postDelayed({
            showAllMarkers()
            updateMarkers(boostBar, sessionManager.getInt("boostVAlue", 0))
        }, 200)
        isEnabled = true
    }

    /**
     * Public so the stop runnable and the boost listener share one path; the bar is set first, so
     * its listener can run before the controller takes the value.
     */
    fun setBoost(boost: Int) {
        boostBar.progress = boost
        systemBoost.boost = boost
        setBoostLabel(boost)
    }

    private fun logError(message: String, throwable: Exception? = null) =
        Log.e(logTag, message, throwable)

    class StopClickListener(private val fragment: SimpleBoostFragment) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            CommonFunc.countClick(
                fragment.context!!,
                fragment.sessionManager,
                (fragment.activity as MainActivity).googleAds
            )
            // The restore runs 500 ms after the click, whether or not StopBoostActivity returns a
            // result for request code 12.
            Handler().postDelayed(RestoreViewsRunnable(this), 500L)
            val intentStopBoost =
                Intent(fragment.activity, StopBoostActivity::class.java)
            fragment.startActivityForResult(intentStopBoost, 12)
        }

        // Shows all markers, zeroes the boost, reloads settings from the session and tells the
        // service the resulting isBoosted state.
        class RestoreViewsRunnable(private val listener: StopClickListener) : Runnable {
            override fun run() {
                val f = listener.fragment
                f.marker1?.visibility = View.VISIBLE
                f.marker2?.visibility = View.VISIBLE
                f.marker3?.visibility = View.VISIBLE
                f.marker4?.visibility = View.VISIBLE
                f.setBoost(0)
                f.settings.loadSettings(f.sessionManager)
                f.logError("SettingsBoostValue " + f.settings.boostLevel)
                AnalyticsHelper.logAnalyticsEvent(f.activity, f.logTag, "btnStop", "")
                ServiceHelper.updateService(
                    f.activity as MainActivity,
                    f.settings.isBoosted
                )
            }
        }
    }

    companion object {
        /**
         * Denominator for both percent labels.
         */
        private const val MAX_BOOST_VALUE = 50
        private const val PERCENT_MULTIPLIER = 100
    }
}
