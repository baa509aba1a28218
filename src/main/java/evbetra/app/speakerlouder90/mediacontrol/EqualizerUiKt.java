package evbetra.app.speakerlouder90.mediacontrol;

import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;

import evbetra.app.speakerlouder90.R;
import evbetra.app.speakerlouder90.boost.AdvanceBoostFragment;
import evbetra.app.speakerlouder90.utils.AnalyticsHelper;
import evbetra.app.speakerlouder90.utils.SessionManager;

import kotlin.collections.IndexedValue;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Binds the equalizer seek bars and labels of AdvanceBoostFragment to the shared band settings.
 */
public final class EqualizerUiKt {
    /**
     * Seek bars start at 0, so each gets the width of the band level range as its maximum.
     */
    public static final void applySeekBarRange(AdvanceBoostFragment $this$eqRange) {
        Intrinsics.checkNotNullParameter($this$eqRange, "$this$eqRange");
        // Example: min -1500 and max 1500 millibels give a range of 3000, so progress runs from 0
        // to 3000.
        int range = $this$eqRange.getSetting().getMaxBandLevel() - $this$eqRange.getSetting().getMinBandLevel();
        SeekBar eqSeekBar1 = $this$eqRange.getEqSeekBar1();
        // Each view may be null and is then skipped, here and in the methods below.
        if (eqSeekBar1 != null) {
            eqSeekBar1.setMax(range);
        }
        SeekBar eqSeekBar2 = $this$eqRange.getEqSeekBar2();
        if (eqSeekBar2 != null) {
            eqSeekBar2.setMax(range);
        }
        SeekBar eqSeekBar3 = $this$eqRange.getEqSeekBar3();
        if (eqSeekBar3 != null) {
            eqSeekBar3.setMax(range);
        }
        SeekBar eqSeekBar4 = $this$eqRange.getEqSeekBar4();
        if (eqSeekBar4 != null) {
            eqSeekBar4.setMax(range);
        }
        SeekBar eqSeekBar5 = $this$eqRange.getEqSeekBar5();
        if (eqSeekBar5 != null) {
            eqSeekBar5.setMax(range);
        }
    }

    /**
     * true means switching the equalizer off, which also puts all five bands back to the stored
     * defaults.
     */
    public static final void setEqualizerState(AdvanceBoostFragment $this$eqState, boolean off) {
        Intrinsics.checkNotNullParameter($this$eqState, "$this$eqState");
        if (off) {
            ImageView eqStateIcon = $this$eqState.getEqStateIcon();
            if (eqStateIcon != null) {
                eqStateIcon.setImageResource(R.drawable.button_off);
            }
            $this$eqState.getSessionManager().putBoolean("eq_state", false);
            // Reset the stored band levels to the device defaults
            int default1 = SessionManager.getIntWithDefaults($this$eqState.getSessionManager(), "default_eq_1", 0, 2, null);
            int default2 = SessionManager.getIntWithDefaults($this$eqState.getSessionManager(), "default_eq_2", 0, 2, null);
            int default3 = SessionManager.getIntWithDefaults($this$eqState.getSessionManager(), "default_eq_3", 0, 2, null);
            int default4 = SessionManager.getIntWithDefaults($this$eqState.getSessionManager(), "default_eq_4", 0, 2, null);
            int default5 = SessionManager.getIntWithDefaults($this$eqState.getSessionManager(), "default_eq_5", 0, 2, null);
            // The equ_N values must be written before updateSeekBars, because it reloads band
            // levels from these keys.
            $this$eqState.getSessionManager().putInt("equ_1", default1);
            $this$eqState.getSessionManager().putInt("equ_2", default2);
            $this$eqState.getSessionManager().putInt("equ_3", default3);
            $this$eqState.getSessionManager().putInt("equ_4", default4);
            $this$eqState.getSessionManager().putInt("equ_5", default5);
            // This runs only after all five levels are stored, so the seek bars show the defaults.
            updateSeekBars($this$eqState);
            AnalyticsHelper.logAnalyticsEvent($this$eqState.getContext(), $this$eqState.getLogTag(), "eqState", "");
            BoostVolumeUpdater.updateBoostService($this$eqState, true);
            return;
        }
        // The on branch changes only the icon and the flag; band levels and the boost service are
        // left as they are.
        ImageView eqStateIcon2 = $this$eqState.getEqStateIcon();
        if (eqStateIcon2 != null) {
            eqStateIcon2.setImageResource(R.drawable.button_on);
        }
        $this$eqState.getSessionManager().putBoolean("eq_state", true);
    }

    /**
     * Positions each seek bar at level minus min, so the lowest level maps to progress 0.
     */
    public static final void updateSeekBars(AdvanceBoostFragment $this$updateEQSeekBar) {
        Intrinsics.checkNotNullParameter($this$updateEQSeekBar, "$this$updateEQSeekBar");
        // This reloads bandLevels from storage first, so stale in-memory levels are never shown.
        $this$updateEQSeekBar.getSetting().restoreBandLevels($this$updateEQSeekBar.getSessionManager());
        VerticalSeekBar eqSeekBar1 = $this$updateEQSeekBar.getEqSeekBar1();
        if (eqSeekBar1 != null) {
            // Example: level 300 with min -1500 gives progress 1800.
            eqSeekBar1.setProgress($this$updateEQSeekBar.getSetting().getBandLevels()[0] - $this$updateEQSeekBar.getSetting().getMinBandLevel());
        }
        VerticalSeekBar eqSeekBar2 = $this$updateEQSeekBar.getEqSeekBar2();
        if (eqSeekBar2 != null) {
            eqSeekBar2.setProgress($this$updateEQSeekBar.getSetting().getBandLevels()[1] - $this$updateEQSeekBar.getSetting().getMinBandLevel());
        }
        VerticalSeekBar eqSeekBar3 = $this$updateEQSeekBar.getEqSeekBar3();
        if (eqSeekBar3 != null) {
            eqSeekBar3.setProgress($this$updateEQSeekBar.getSetting().getBandLevels()[2] - $this$updateEQSeekBar.getSetting().getMinBandLevel());
        }
        VerticalSeekBar eqSeekBar4 = $this$updateEQSeekBar.getEqSeekBar4();
        if (eqSeekBar4 != null) {
            eqSeekBar4.setProgress($this$updateEQSeekBar.getSetting().getBandLevels()[3] - $this$updateEQSeekBar.getSetting().getMinBandLevel());
        }
        VerticalSeekBar eqSeekBar5 = $this$updateEQSeekBar.getEqSeekBar5();
        if (eqSeekBar5 != null) {
            eqSeekBar5.setProgress($this$updateEQSeekBar.getSetting().getBandLevels()[4] - $this$updateEQSeekBar.getSetting().getMinBandLevel());
        }
    }

    /**
     * If the stored eq_state is true, the on branch runs; if it is false, the off branch runs and
     * resets the bands.
     */
    public static final void toggleEqState(AdvanceBoostFragment $this$updateEqState) {
        Intrinsics.checkNotNullParameter($this$updateEqState, "$this$updateEqState");
        if (SessionManager.getBooleanWithDefaults($this$updateEqState.getSessionManager(), "eq_state", false, 2, null)) {
            setEqualizerState($this$updateEqState, false);
        } else {
            setEqualizerState($this$updateEqState, true);
        }
    }

    public static final void updateEqText(AdvanceBoostFragment $this$updateEqText) {
        Intrinsics.checkNotNullParameter($this$updateEqText, "$this$updateEqText");
        // If there is no equalizer or reading the frequencies fails, the list is empty and every
        // label is left unchanged.
        if (!$this$updateEqText.getSetting().getBandFrequencies().isEmpty()) {
            for (IndexedValue it : CollectionsKt.withIndex($this$updateEqText.getSetting().getBandFrequencies())) {
                if (it.getIndex() == 0) {
                    TextView eqBand1Label = $this$updateEqText.getEqBand1Label();
                    if (eqBand1Label != null) {
                        eqBand1Label.setText((CharSequence) it.getValue());
                    }
                }
                if (it.getIndex() == 1) {
                    TextView eqBand2Label = $this$updateEqText.getEqBand2Label();
                    if (eqBand2Label != null) {
                        eqBand2Label.setText((CharSequence) it.getValue());
                    }
                }
                if (it.getIndex() == 2) {
                    TextView eqBand3Label = $this$updateEqText.getEqBand3Label();
                    if (eqBand3Label != null) {
                        eqBand3Label.setText((CharSequence) it.getValue());
                    }
                }
                if (it.getIndex() == 3) {
                    TextView eqBand4Label = $this$updateEqText.getEqBand4Label();
                    if (eqBand4Label != null) {
                        eqBand4Label.setText((CharSequence) it.getValue());
                    }
                }
                if (it.getIndex() == 4) {
                    TextView eqBand5Label = $this$updateEqText.getEqBand5Label();
                    if (eqBand5Label != null) {
                        eqBand5Label.setText((CharSequence) it.getValue());
                    }
                }
            }
        }
    }
}
