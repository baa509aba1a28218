/*
 * Keeps the five equalizer seek bars, the band labels and the on/off icon of AdvanceBoostFragment
 * in step with the shared EqualizerEffects from getSetting() and with SessionManager. Seek bars
 * start at 0 and hold each level as its offset from the minimum band level, so applySeekBarRange
 * and updateSeekBars must rely on the same minimum. Each view is looked up through the fragment
 * and skipped when null.
 */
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

public final class EqualizerUiKt {
    /**
     * Example: a range of -1500 to 1500 gives every seek bar a max of 3000; before initEffects
     * both limits are 0, so the max is 0.
     */
    public static final void applySeekBarRange(AdvanceBoostFragment fragment) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        // The short limits are promoted to int before subtracting, so the difference cannot
        // overflow.
        int range = fragment.getSetting().getMaxBandLevel() - fragment.getSetting().getMinBandLevel();
        SeekBar eqSeekBar1 = fragment.getEqSeekBar1();
        if (eqSeekBar1 != null) {
            eqSeekBar1.setMax(range);
        }
        SeekBar eqSeekBar2 = fragment.getEqSeekBar2();
        if (eqSeekBar2 != null) {
            eqSeekBar2.setMax(range);
        }
        SeekBar eqSeekBar3 = fragment.getEqSeekBar3();
        if (eqSeekBar3 != null) {
            eqSeekBar3.setMax(range);
        }
        SeekBar eqSeekBar4 = fragment.getEqSeekBar4();
        if (eqSeekBar4 != null) {
            eqSeekBar4.setMax(range);
        }
        SeekBar eqSeekBar5 = fragment.getEqSeekBar5();
        if (eqSeekBar5 != null) {
            eqSeekBar5.setMax(range);
        }
    }

    public static final void setEqualizerState(AdvanceBoostFragment fragment, boolean off) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        // The off path turns the icon off, clears eq_state, copies default_eq_N into equ_N,
        // redraws the seek bars, logs analytics and notifies the boost service.
        if (off) {
            ImageView eqStateIcon = fragment.getEqStateIcon();
            if (eqStateIcon != null) {
                eqStateIcon.setImageResource(R.drawable.button_off);
            }
            fragment.getSessionManager().putBoolean("eq_state", false);
            // Reset the stored band levels to the device defaults
            int default1 = SessionManager.getIntWithDefaults(fragment.getSessionManager(), "default_eq_1", 0, 2, null);
            int default2 = SessionManager.getIntWithDefaults(fragment.getSessionManager(), "default_eq_2", 0, 2, null);
            int default3 = SessionManager.getIntWithDefaults(fragment.getSessionManager(), "default_eq_3", 0, 2, null);
            int default4 = SessionManager.getIntWithDefaults(fragment.getSessionManager(), "default_eq_4", 0, 2, null);
            int default5 = SessionManager.getIntWithDefaults(fragment.getSessionManager(), "default_eq_5", 0, 2, null);
            fragment.getSessionManager().putInt("equ_1", default1);
            fragment.getSessionManager().putInt("equ_2", default2);
            fragment.getSessionManager().putInt("equ_3", default3);
            fragment.getSessionManager().putInt("equ_4", default4);
            fragment.getSessionManager().putInt("equ_5", default5);
            // updateSeekBars rereads equ_N, so it must come after the five writes above.
            updateSeekBars(fragment);
            AnalyticsHelper.logAnalyticsEvent(fragment.getContext(), fragment.getLogTag(), "eqState", "");
            BoostVolumeUpdater.updateBoostService(fragment, true);
            return;
        }
        // On the on path only the icon and eq_state change; nothing here reapplies band levels or
        // notifies the boost service.
        ImageView eqStateIcon = fragment.getEqStateIcon();
        if (eqStateIcon != null) {
            eqStateIcon.setImageResource(R.drawable.button_on);
        }
        fragment.getSessionManager().putBoolean("eq_state", true);
    }

    public static final void updateSeekBars(AdvanceBoostFragment fragment) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        // Reloading first refreshes bandLevels from equ_N and, on first use, captures the device
        // defaults.
        fragment.getSetting().restoreBandLevels(fragment.getSessionManager());
        VerticalSeekBar eqSeekBar1 = fragment.getEqSeekBar1();
        if (eqSeekBar1 != null) {
            // Example: with a minimum of -1500, a stored level of 300 gives progress 1800.
            eqSeekBar1.setProgress(fragment.getSetting().getBandLevels()[0] - fragment.getSetting().getMinBandLevel());
        }
        VerticalSeekBar eqSeekBar2 = fragment.getEqSeekBar2();
        if (eqSeekBar2 != null) {
            eqSeekBar2.setProgress(fragment.getSetting().getBandLevels()[1] - fragment.getSetting().getMinBandLevel());
        }
        VerticalSeekBar eqSeekBar3 = fragment.getEqSeekBar3();
        if (eqSeekBar3 != null) {
            eqSeekBar3.setProgress(fragment.getSetting().getBandLevels()[2] - fragment.getSetting().getMinBandLevel());
        }
        VerticalSeekBar eqSeekBar4 = fragment.getEqSeekBar4();
        if (eqSeekBar4 != null) {
            eqSeekBar4.setProgress(fragment.getSetting().getBandLevels()[3] - fragment.getSetting().getMinBandLevel());
        }
        VerticalSeekBar eqSeekBar5 = fragment.getEqSeekBar5();
        if (eqSeekBar5 != null) {
            eqSeekBar5.setProgress(fragment.getSetting().getBandLevels()[4] - fragment.getSetting().getMinBandLevel());
        }
    }

    public static final void toggleEqState(AdvanceBoostFragment fragment) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        // With eq_state stored true this passes off as false, which rewrites the on icon and a
        // true state; with false it takes the off path, which resets the levels to the defaults.
        if (SessionManager.getBooleanWithDefaults(fragment.getSessionManager(), "eq_state", false, 2, null)) {
            setEqualizerState(fragment, false);
        } else {
            setEqualizerState(fragment, true);
        }
    }

    public static final void updateEqText(AdvanceBoostFragment fragment) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        // getBandFrequencies builds a new list from the equalizer on each call, once for the empty
        // check and once for the loop.
        if (!fragment.getSetting().getBandFrequencies().isEmpty()) {
            for (IndexedValue<String> band : CollectionsKt.withIndex(fragment.getSetting().getBandFrequencies())) {
                // Only indexes 0 to 4 have labels; extra bands are ignored, and with fewer bands
                // the remaining labels keep their old text.
                if (band.getIndex() == 0) {
                    TextView eqBand1Label = fragment.getEqBand1Label();
                    if (eqBand1Label != null) {
                        eqBand1Label.setText(band.getValue());
                    }
                }
                if (band.getIndex() == 1) {
                    TextView eqBand2Label = fragment.getEqBand2Label();
                    if (eqBand2Label != null) {
                        eqBand2Label.setText(band.getValue());
                    }
                }
                if (band.getIndex() == 2) {
                    TextView eqBand3Label = fragment.getEqBand3Label();
                    if (eqBand3Label != null) {
                        eqBand3Label.setText(band.getValue());
                    }
                }
                if (band.getIndex() == 3) {
                    TextView eqBand4Label = fragment.getEqBand4Label();
                    if (eqBand4Label != null) {
                        eqBand4Label.setText(band.getValue());
                    }
                }
                if (band.getIndex() == 4) {
                    TextView eqBand5Label = fragment.getEqBand5Label();
                    if (eqBand5Label != null) {
                        eqBand5Label.setText(band.getValue());
                    }
                }
            }
        }
    }
}
