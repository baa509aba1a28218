/*
 * Runs the advanced boost screen: a volume dial, a booster dial, a five-band equalizer, media
 * transport buttons, a song title and a remove-ads button. onCreateView binds the views, takes the
 * volume, boost and equalizer controllers from the host MainActivity, and attaches the listeners.
 * On/off choices and band levels are stored in SessionManager under keys such as "volume_state",
 * "booster_state", "eq_state" and "equ_1" to "equ_5". The mediacontrol helper functions receive
 * this fragment as their argument. On every onResume and every unhide, syncPreferences runs before
 * refreshStates, and the media session is connected only when transportControls is still null.
 */
package evbetra.app.speakerlouder90.boost

import android.content.ComponentName
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar

import evbetra.app.speakerlouder90.MainActivity
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.activitycontrol.PremiumHelper.showPremiumPopup
import evbetra.app.speakerlouder90.mediacontrol.BoostController
import evbetra.app.speakerlouder90.mediacontrol.EqualizerEffects
import evbetra.app.speakerlouder90.mediacontrol.VolumeController
import evbetra.app.speakerlouder90.mediacontrol.EqualizerUiKt.applySeekBarRange
import evbetra.app.speakerlouder90.mediacontrol.connectMediaController
import evbetra.app.speakerlouder90.mediacontrol.EqualizerUiKt.setEqualizerState
import evbetra.app.speakerlouder90.mediacontrol.EqualizerUiKt.toggleEqState
import evbetra.app.speakerlouder90.mediacontrol.updateBoost
import evbetra.app.speakerlouder90.mediacontrol.updateBoostLabel
import evbetra.app.speakerlouder90.mediacontrol.updateBoostService
import evbetra.app.speakerlouder90.mediacontrol.updateBoostState
import evbetra.app.speakerlouder90.mediacontrol.EqualizerUiKt.updateEqText
import evbetra.app.speakerlouder90.mediacontrol.EqualizerUiKt.updateSeekBars
import evbetra.app.speakerlouder90.mediacontrol.updateState
import evbetra.app.speakerlouder90.mediacontrol.updateVol
import evbetra.app.speakerlouder90.mediacontrol.updateVolLabel
import evbetra.app.speakerlouder90.mediacontrol.updateVolumeState
import evbetra.app.speakerlouder90.ui.AnalogController
import evbetra.app.speakerlouder90.utils.AnalyticsHelper
import evbetra.app.speakerlouder90.utils.SessionManager
import evbetra.app.speakerlouder90.utils.CommonFunc.countClick

/**
 * Both dials report to onBoostChanged through this listener. initControllers registers them with
 * ids 1 (volume) and 2 (booster), and those ids come back as `who`.
 */
class AdvanceBoostFragment : Fragment(), AnalogController.OnBoostChangedListener {

    /**
     * All view fields stay null until bindViews runs, and findViewById leaves a field null if the
     * layout lacks that id. That is why each use goes through a safe call.
     */
    var volumeDial: AnalogController? = null
        private set
    var boosterDial: AnalogController? = null
        private set

    var volumeDialIcon: ImageView? = null
        private set
    var boosterDialIcon: ImageView? = null
        private set

    var volumeLabel: TextView? = null
        private set
    var boosterLabel: TextView? = null
        private set

    private var playPauseIcon: ImageView? = null
    private var backwardIcon: ImageView? = null
    private var forwardIcon: ImageView? = null

    var boostIcon: ImageView? = null
        private set
    var muteIcon: ImageView? = null
        private set

    private var volumeOffLabel: TextView? = null
    private var boosterOffLabel: TextView? = null

    var volumeOnLabel: TextView? = null
        private set

    private var boosterOnLabel: TextView? = null

    var removeAdsButton: Button? = null
        private set

    var eqStateIcon: ImageView? = null
        private set

    var eqBand1Label: TextView? = null
        private set
    var eqBand2Label: TextView? = null
        private set
    var eqBand3Label: TextView? = null
        private set
    var eqBand4Label: TextView? = null
        private set
    var eqBand5Label: TextView? = null
        private set

    private var eqOffLabel: TextView? = null
    private var eqOnLabel: TextView? = null

    var eqSeekBar1: VerticalSeekBar? = null
        private set
    var eqSeekBar2: VerticalSeekBar? = null
        private set
    var eqSeekBar3: VerticalSeekBar? = null
        private set
    var eqSeekBar4: VerticalSeekBar? = null
        private set
    var eqSeekBar5: VerticalSeekBar? = null
        private set

    /**
     * These are assigned in initControllers from the host activity. Reading any of them before
     * onCreateView throws UninitializedPropertyAccessException.
     */
    lateinit var systemBoost: BoostController
    lateinit var  systemVol : VolumeController

    lateinit var sessionManager: SessionManager
    lateinit var setting: EqualizerEffects;

    /**
     * Both stay null until connectMediaController fills them. Each handler checks
     * transportControls for null to decide whether to connect first.
     */
    var mediaController: MediaController? = null
    lateinit var componentsName: ComponentName
    var transportControls: MediaController.TransportControls? = null

    private var songTitleLabel: TextView? = null

    /**
     * This is true only until showHelpOverlay runs, so the overlay sequence is queued at most once
     * per fragment instance.
     */
    private var showTutorial = true

    val logTag = "AdvanceBoostFragment"
    /**
     * The order matters: the views must be bound before initControllers colors the dials and
     * registers their listener, and the listeners are attached last because they use both the
     * views and sessionManager.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view: View = inflater.inflate(R.layout.fragment_advance_boost, container, false)

        bindViews(view)

        initControllers()

        setClickListeners()

        return view
    }

    /**
     * Besides filling the view fields, this logs an "onCreate" analytics event each time the view
     * is created.
     */
    private fun bindViews(view: View) {
        AnalyticsHelper.logAnalyticsEvent(
            context,
            logTag,
            "onCreate",
            "1"
        )

        volumeDial = view.findViewById(R.id.analog_volume)
        boosterDial = view.findViewById(R.id.analog_booster)

        volumeDialIcon = view.findViewById(R.id.iv_analogue_volume)
        boosterDialIcon = view.findViewById(R.id.iv_analogue_booster)

        volumeLabel = view.findViewById(R.id.tv_volume)
        boosterLabel = view.findViewById(R.id.tv_booster)

        muteIcon = view.findViewById(R.id.iv_mute_state)
        boostIcon = view.findViewById(R.id.iv_boost_state)

        volumeOffLabel = view.findViewById(R.id.tv_volume_off)
        volumeOnLabel = view.findViewById(R.id.tv_volume_on)

        boosterOffLabel = view.findViewById(R.id.tv_booster_off)
        boosterOnLabel = view.findViewById(R.id.tv_booster_on)

        playPauseIcon = view.findViewById(R.id.iv_play_pause)
        backwardIcon = view.findViewById(R.id.iv_bwd)
        forwardIcon = view.findViewById(R.id.iv_fwd)
        songTitleLabel = view.findViewById(R.id.tv_song_title)
        // A TextView with marquee ellipsizing scrolls only while selected, so the title is
        // selected once here.
        songTitleLabel?.setSelected(true)

        removeAdsButton = view.findViewById(R.id.btn_removeAds)

        eqStateIcon = view.findViewById(R.id.iv_eq_state)

        eqOffLabel = view.findViewById(R.id.tv_eq_off)
        eqOnLabel = view.findViewById(R.id.tv_eq_on)

        eqBand1Label  = view.findViewById(R.id.tv_eq_1)
        eqBand2Label  = view.findViewById(R.id.tv_eq_2)
        eqBand3Label  = view.findViewById(R.id.tv_eq_3)
        eqBand4Label  = view.findViewById(R.id.tv_eq_4)
        eqBand5Label  = view.findViewById(R.id.tv_eq_5)

        eqSeekBar1  = view.findViewById(R.id.seekBar1)
        eqSeekBar2  = view.findViewById(R.id.seekBar2)
        eqSeekBar3  = view.findViewById(R.id.seekBar3)
        eqSeekBar4  = view.findViewById(R.id.seekBar4)
        eqSeekBar5  = view.findViewById(R.id.seekBar5)
    }

    private fun initControllers() {

        // The !! throws if the fragment is detached, but onCreateView runs while it is attached.
        sessionManager = SessionManager.getInstance(context!!, "app_session")

        // Each cast throws ClassCastException if the fragment is hosted by any activity other than
        // MainActivity.
        setting = (activity as MainActivity).settings

        systemVol = (activity as MainActivity).systemVolume

        systemBoost = (activity as MainActivity).systemBoost

        // getColor(int, Theme) exists only from API 23, so older devices take the single-argument
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            volumeDial?.setSelectedColor(resources.getColor(R.color.theme_blue, context?.getTheme()))
            boosterDial?.setSelectedColor(resources.getColor(R.color.pink, context?.getTheme()))
        } else {
            volumeDial?.setSelectedColor(resources.getColor(R.color.theme_blue))
            boosterDial?.setSelectedColor(resources.getColor(R.color.pink))
        }

        // The second argument is the id that onBoostChanged receives as `who`.
        volumeDial?.setBoostListener(this, 1)
        boosterDial?.setBoostListener(this, 2)
    }

    /**
     * Redraws the equalizer views through four helpers in a fixed order, then the play icon. It
     * reads stored state and does not write it.
     */
    private fun refreshStates() {

        toggleEqState(this)

        updateEqText(this)

        applySeekBarRange(this)

        updateSeekBars(this)

        updatePlayIcon();
    }

    /**
     * AudioManager.isMusicActive reports whether any music stream is playing on the device, not
     * only the connected session, so the icon can differ from the session state.
     */
    private fun updatePlayIcon() {
        if (systemVol.audioManager.isMusicActive()) {
            playPauseIcon?.setImageResource(R.drawable.pause_on)
        } else {
            playPauseIcon?.setImageResource(R.drawable.play_on)
        }
    }

    /**
     * Does nothing until the controller and the label both exist. When the session has no
     * metadata, the label text is set to null, which clears it.
     */
    private fun updateTitle() {
        if (mediaController != null && songTitleLabel != null) {
            songTitleLabel?.setText(
                if (mediaController?.metadata == null) null else mediaController?.metadata
                    ?.getText(
                        MediaMetadata.METADATA_KEY_TITLE
                    )
            )
        }
    }

    /**
     * Runs before refreshStates in both onResume and onHiddenChanged.
     */
    private fun syncPreferences() {
        updateState(this)
        updateVol(this)
        updateBoost(this)
    }

    /**
     * Queues support icon, then options icon, then, only when the remove-ads button is visible, a
     * rectangle on that button. The final step's dismiss text is "GOT IT" in both branches. Each
     * !! throws if the activity is not a MainActivity or has no showcase.
     */
    private fun showHelpOverlay() {

        (activity as? MainActivity)?.showcase!!.addSequenceItem(
            (activity as? MainActivity)?.supportIcon,
            "Talk to our Customer Support",
            "NEXT"
        );

        if (removeAdsButton != null && removeAdsButton?.visibility == View.VISIBLE) {

            (activity as? MainActivity)?.showcase!!.addSequenceItem(
                (activity as? MainActivity)?.optionsIcon,
                "Open app settings",
                "NEXT"
            );

            val builder = app.ui.ids.ShowcaseView.Builder(activity)

            builder.setTarget(removeAdsButton!!)
            builder.setDismissText("GOT IT")
            builder.setContentText("Unlock the premium feature and remove ads")
            // The rectangle takes the button's current width and height, which are read at the
            // time this method runs.
            builder.setShape(app.ui.ids.RectangleShape(removeAdsButton!!.width, removeAdsButton!!.height))

            (activity as? MainActivity)?.showcase!!.addSequenceItem(builder.build());

        } else {

            (activity as? MainActivity)?.showcase!!.addSequenceItem(
                (activity as? MainActivity)?.optionsIcon,
                "Open app settings",
                "GOT IT"
            );
        }

        (activity as? MainActivity)?.showcase!!.start();
        showTutorial = false;
    }

    /**
     * Each on/off label acts only when the stored state differs from the one it selects, so
     * repeated taps neither count a click nor call the helper again. The flag passed to each
     * helper is the stored state just read, not the state being chosen.
     */
    private fun setClickListeners() {

        volumeOffLabel?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // If volume_state is true, pressing "off" passes true to updateVolumeState.
                if (sessionManager.getBoolean("volume_state") == true) {

                    countClick(
                        context!!,
                        sessionManager,
                        (activity as MainActivity).googleAds
                    )

                    updateVolumeState(
                        this@AdvanceBoostFragment,
                        true
                    )
                }
            }
        })

        volumeOnLabel?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                if (sessionManager.getBoolean("volume_state") == false) {

                    countClick(
                        context!!,
                        sessionManager,
                        (activity as MainActivity).googleAds
                    )

                    updateVolumeState(
                        this@AdvanceBoostFragment,
                        false
                    )
                }
            }
        })

        boosterOffLabel?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // "booster_state" is read with a default of true, so a missing key counts as on.
                if (sessionManager.getBoolean("booster_state", true) == true) {

                    countClick(
                        context!!,
                        sessionManager,
                        (activity as MainActivity).googleAds
                    )

                    updateBoostState(
                        this@AdvanceBoostFragment,
                        true
                    )
                }
            }
        })

        boosterOnLabel?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                if (sessionManager.getBoolean("booster_state", true) == false) {

                    countClick(
                        context!!,
                        sessionManager,
                        (activity as MainActivity).googleAds
                    )

                    // The booster can be switched on only while volume_state is true. Otherwise a
                    // toast is shown, although the click was already counted above.
                    if( sessionManager.getBoolean("volume_state")) {

                        updateBoostState(
                            this@AdvanceBoostFragment,
                            false
                        )
                    } else {
                        Toast.makeText(
                            activity,
                            R.string.volume_off_error,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        })

        eqOffLabel?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                if (sessionManager.getBoolean("eq_state") == true) {

                    countClick(
                        context!!,
                        sessionManager,
                        (activity as MainActivity).googleAds
                    )

                    setEqualizerState(
                        this@AdvanceBoostFragment,
                        true
                    )
                }
            }
        })

        eqOnLabel?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                if (sessionManager.getBoolean("eq_state") == false) {

                    countClick(
                        context!!,
                        sessionManager,
                        (activity as MainActivity).googleAds
                    )

                    setEqualizerState(
                        this@AdvanceBoostFragment,
                        false
                    )
                }
            }
        })

        // When no session is connected, this connects first. The checks that follow use whatever
        // transportControls holds afterwards, and if it is still null, no command is sent.
        playPauseIcon?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                countClick(
                    context!!,
                    sessionManager,
                    (activity as MainActivity).googleAds
                )

                if (transportControls == null) {
                    connectMediaController(this@AdvanceBoostFragment) { updateTitle() }
                }

                // Pause is sent only for STATE_PLAYING. Any other state, or no playback state at
                // all, sends play.
                if (mediaController != null && mediaController?.playbackState != null
                    && mediaController?.playbackState?.state == PlaybackState.STATE_PLAYING
                ) {
                    if (transportControls != null) {
                        transportControls?.pause()
                    }
                } else {
                    if (transportControls != null) transportControls?.play()
                }
            }
        })

        forwardIcon?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {

                countClick(
                    context!!,
                    sessionManager,
                    (activity as MainActivity).googleAds
                )

                if (transportControls == null) connectMediaController(this@AdvanceBoostFragment) { updateTitle() }
                if (transportControls != null) transportControls?.skipToNext()
            }
        })

        backwardIcon?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {

                countClick(
                    context!!,
                    sessionManager,
                    (activity as MainActivity).googleAds
                )

                if (transportControls == null) connectMediaController(this@AdvanceBoostFragment) { updateTitle() }
                if (transportControls != null) transportControls?.skipToPrevious()
            }
        })

        // Unlike the other buttons, this does not go through countClick.
        removeAdsButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                showPremiumPopup(activity as MainActivity)
            }
        })

        // One listener serves all five bands and tells them apart by reference identity.
        eqSeekBar1?.setOnSeekBarChangeListener(seekBarListener);
        eqSeekBar2?.setOnSeekBarChangeListener(seekBarListener);
        eqSeekBar3?.setOnSeekBarChangeListener(seekBarListener);
        eqSeekBar4?.setOnSeekBarChangeListener(seekBarListener);
        eqSeekBar5?.setOnSeekBarChangeListener(seekBarListener);
    }

    /**
     * Property initializers run during construction, before onCreateView, so this is set by the
     * time setClickListeners attaches it.
     */
    private val  seekBarListener: SeekBar.OnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener{

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            // Dragging a band while the equalizer is off first switches it on through the label's
            // click path, which also counts a click.
            if (fromUser && sessionManager.getBoolean("eq_state") == false) {
                eqOnLabel?.performClick()
            }

            when {
                seekBar === eqSeekBar1 -> {
                    // The stored value is the band minimum plus the bar position. For example,
                    // with a minimum of -1500 and progress 1200, "equ_1" gets -300.
                    if (fromUser) sessionManager.putInt("equ_1", setting.getMinBandLevel() + progress)
                }
                seekBar === eqSeekBar2 -> {
                    if (fromUser) sessionManager.putInt("equ_2", setting.getMinBandLevel() + progress)
                }
                seekBar === eqSeekBar3 -> {
                    if (fromUser) sessionManager.putInt("equ_3", setting.getMinBandLevel() + progress)
                }
                seekBar === eqSeekBar4 -> {
                    if (fromUser) sessionManager.putInt("equ_4", setting.getMinBandLevel() + progress)
                }
                seekBar === eqSeekBar5 -> {
                    if (fromUser) sessionManager.putInt("equ_5", setting.getMinBandLevel() + progress)
                }
            }

            // Changes made by code (fromUser false) write nothing to the session, but still reach
            // this analytics event and updateBoostService.
            AnalyticsHelper.logAnalyticsEvent(
                activity,
                logTag,
                "boost_progress",
                progress.toString())

            updateBoostService(this@AdvanceBoostFragment, true)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
        }

        // Counts one click per drag gesture, not per progress step.
        override fun onStopTrackingTouch(seekBar: SeekBar) {
            countClick(
                context!!,
                sessionManager,
                (activity as MainActivity).googleAds
            )
        }
    }

    // Keeps the song title and the play/pause icon in sync with the active media session
    val mediaCallback: MediaController.Callback = object : MediaController.Callback() {
        // The title is re-read from mediaController rather than taken from the metadata passed in.
        override fun onMetadataChanged(metadata: MediaMetadata?) {
            super.onMetadataChanged(metadata)
            updateTitle()
        }

        override fun onPlaybackStateChanged(state: PlaybackState?) {
            super.onPlaybackStateChanged(state)
            // Only STATE_PAUSED and STATE_PLAYING change the icon. Any other state, or null,
            // leaves it as it is.
            if (state != null && state.state == PlaybackState.STATE_PAUSED) {
                playPauseIcon?.setImageResource(R.drawable.play_on)
            } else if (state != null && state.state == PlaybackState.STATE_PLAYING) {
                playPauseIcon?.setImageResource(R.drawable.pause_on)
            }
        }
    }

    /**
     * show and hide on a FragmentTransaction do not call onResume, so stored state is reapplied
     * here when the fragment becomes visible again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (!hidden) {
            syncPreferences();

            refreshStates();
        }
    }

    override fun onResume() {
        super.onResume()

        // With "premiumpass" set, both the activity banner and the remove-ads button are hidden.
        // Otherwise both are shown.
        if (sessionManager.getBoolean("premiumpass", false) == true) {

            if (activity is MainActivity) {
                (activity as MainActivity).adView?.visibility = View.GONE
            }

            removeAdsButton?.visibility = View.GONE
        } else {

            if (activity is MainActivity) {
                (activity as MainActivity).adView?.visibility = View.VISIBLE
            }

            removeAdsButton?.visibility = View.VISIBLE
        }

        // This runs after the visibility above is set, because showHelpOverlay branches on whether
        // the remove-ads button is visible.
        if (showTutorial) {
            showHelpOverlay();
        }

        syncPreferences();

        refreshStates();

        if (transportControls == null) {
            connectMediaController(this@AdvanceBoostFragment) { updateTitle() }
        }
    }

    /**
     * `who` is the id given in setBoostListener: 1 means the volume dial and 2 means the booster
     * dial. Any other value is ignored.
     */
    override fun onBoostChanged(current: Int, who: Int) {
        if (who == 1) {

            if (sessionManager.getBoolean("volume_state") == false) {
                // Moving the volume dial while volume is off switches it on first through the
                // label's click path.
                volumeOnLabel?.performClick();
            }

            updateVolLabel(this, current)

            // The level passed is one less than the dial value, so a dial value of 8 sets volume
            // level 7.
            systemVol.setVolumeLevel(current - 1)

            AnalyticsHelper.logAnalyticsEvent(
                activity,
                logTag,
                "volume_progress",
                current.toString()
            )
        } else if (who == 2) {

            // Volume is switched on before the booster because the booster-on handler shows an
            // error instead when volume_state is false.
            if (sessionManager.getBoolean("volume_state") == false) {
                volumeOnLabel?.performClick();
            }

            if (sessionManager.getBoolean("booster_state", true) == false) {
                boosterOnLabel?.performClick();
            }

            // toInt throws NumberFormatException if the stored string is not an integer. For
            // example, "100" gives a maxBoost of 50.
            val maxBoost =
                sessionManager.getString("maximumBoost2").toInt() / 2

            updateBoostLabel(this, current)

            // The dial is held at half of the configured maximum plus one
            if (current > maxBoost) {
                // With a maxBoost of 50 and a dial value of 60, the dial and label move to 51 and
                // the boost is set to 50, the same one-step offset as the else branch. setBoost is
                // called only if the current boost differs from maxBoost.
                boosterDial?.setProgress(maxBoost + 1)

                updateBoostLabel(this, maxBoost + 1)

                if ((systemBoost.getBoost() != maxBoost)) systemBoost.setBoost(
                    maxBoost
                )
            } else {
                // A dial value of 30 sets a boost of 29.
                systemBoost.setBoost(current - 1)
            }

            // Logs the dial progress after any clamping above, not the raw `current`.
            AnalyticsHelper.logAnalyticsEvent(
                activity,
                logTag,
                "boost_progress",
                boosterDial?.getProgress()
                    .toString()
            )

            // This call omits the second argument, unlike the equalizer seek bar path, which
            // passes true.
            updateBoostService(this)
        }
    }
}
