/*
 * Owns a LoudnessEnhancer and an Equalizer attached to audio session 0 and mirrors their settings
 * to and from SessionManager. initEffects must run first; until then both effects are null and
 * bandCount is 0, so the apply methods and band loops do nothing. loadSettings and
 * restoreBandLevels pull the boost and band levels from preferences into fields, and applyBoost
 * and applyBandLevels push those fields into the effects. release tears both effects down so that
 * initEffects can build them again. One instance is shared through the static field filled by
 * EffectsFactory.
 */
package evbetra.app.speakerlouder90.mediacontrol;

import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.util.Log;

import evbetra.app.speakerlouder90.utils.SessionManager;

import kotlin.collections.IndexedValue;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class EqualizerEffects {
    /**
     * Gain in the units BoostController.toGain produces; written by BoostController and
     * loadSettings, and read by applyBoost and isBoosted.
     */
    public int boostLevel;
    /**
     * Number of bands the equalizer reports; it stays 0 until initEffects succeeds, which makes
     * every band loop a no-op.
     */
    private short bandCount;
    /**
     * Five slots, matching the five equ_N preference keys; only the first bandCount entries reach
     * the equalizer.
     */
    private int[] bandLevels = {0, 0, 0, 0, 0};
    private Equalizer equalizer;
    private LoudnessEnhancer loudnessEnhancer;
    /**
     * Band level limits from getBandLevelRange, which the UI uses as the seek bar offset and span.
     */
    private short maxBandLevel;
    private short minBandLevel;
    /**
     * Starts true and becomes false once an effect is created; setEffectsEnabled acts only while
     * it is false, and release sets it back to true.
     */
    private boolean released = true;
    private boolean shapeEnabled = true;
    public static final EffectsFactory factory = new EffectsFactory(null);
    private static EqualizerEffects instance;

    private EqualizerEffects() {
    }

    public EqualizerEffects(DefaultConstructorMarker marker) {
        this();
    }

    public final boolean isEqualizerActive() {
        return this.equalizer != null;
    }

    /**
     * Returns the live array, so writes made by callers change what applyBandLevels sends.
     */
    public final int[] getBandLevels() {
        return this.bandLevels;
    }

    public final boolean isBoosted() {
        return this.boostLevel > 0;
    }

    // Stores the equalizer's current band levels both as defaults and as the active levels
    private final void saveDefaultBands(SessionManager sessionManager) {
        // With bandCount 0 the loop writes nothing, so restoreBandLevels tries again on its next
        // call. A null equalizer stores 0 for each band, and bands past the fifth fall into the
        // default branch and are not saved.
        int count = this.bandCount;

        for (int band = 0; band < count; ++band) {
            int b;
            String tag;
            Equalizer eq;
            switch (band) {
                case 0:
                    tag = "default_eq_1";
                    eq = this.equalizer;
                    b = eq != null ? eq.getBandLevel((short) 0) : 0;
                    sessionManager.putInt(tag, b);
                    tag = "equ_1";
                    eq = this.equalizer;
                    b = eq != null ? eq.getBandLevel((short) 0) : 0;
                    sessionManager.putInt(tag, b);
                    break;
                case 1:
                    tag = "default_eq_2";
                    eq = this.equalizer;
                    b = eq != null ? eq.getBandLevel((short) 1) : 0;
                    sessionManager.putInt(tag, b);
                    tag = "equ_2";
                    eq = this.equalizer;
                    b = eq != null ? eq.getBandLevel((short) 1) : 0;
                    sessionManager.putInt(tag, b);
                    break;
                case 2:
                    tag = "default_eq_3";
                    eq = this.equalizer;
                    b = eq != null ? eq.getBandLevel((short) 2) : 0;
                    sessionManager.putInt(tag, b);
                    tag = "equ_3";
                    eq = this.equalizer;
                    b = eq != null ? eq.getBandLevel((short) 2) : 0;
                    sessionManager.putInt(tag, b);
                    break;
                case 3:
                    tag = "default_eq_4";
                    eq = this.equalizer;
                    b = eq != null ? eq.getBandLevel((short) 3) : 0;
                    sessionManager.putInt(tag, b);
                    tag = "equ_4";
                    eq = this.equalizer;
                    b = eq != null ? eq.getBandLevel((short) 3) : 0;
                    sessionManager.putInt(tag, b);
                    break;
                case 4:
                    tag = "default_eq_5";
                    eq = this.equalizer;
                    b = eq != null ? eq.getBandLevel((short) 4) : 0;
                    sessionManager.putInt(tag, b);
                    tag = "equ_5";
                    eq = this.equalizer;
                    b = eq != null ? eq.getBandLevel((short) 4) : 0;
                    sessionManager.putInt(tag, b);
                    break;
                default:
                    break;
            }
        }

    }

    public static EqualizerEffects getInstance() {
        return instance;
    }

    public static void setInstance(EqualizerEffects effects) {
        instance = effects;
    }

    private final int logError(String message, Exception e) {
        // The hash code in the tag tells apart log lines from different instances.
        return Log.e(EqualizerEffects.class.getSimpleName() + " " + this.hashCode(), message, e);
    }

    // Default-argument bridge: bit 2 of the mask leaves the exception out
    static int logErrorWithDefaults(EqualizerEffects effects, String message, Exception e, int mask, Object marker) {
        if ((mask & 2) != 0) {
            e = null;
        }

        return effects.logError(message, e);
    }

    // Default-argument bridge: bit 1 of the mask uses false
    public static void applyBoostWithDefaults(EqualizerEffects effects, boolean full, int mask, Object marker) {
        effects.applyBoost((mask & 1) != 0 ? false : full);
    }

    // Default-argument bridge: bit 1 of the mask uses false
    public static void setEffectsEnabledWithDefaults(EqualizerEffects effects, boolean state, int mask, Object marker) {
        effects.setEffectsEnabled((mask & 1) != 0 ? false : state);
    }

    public final void initEffects(boolean enabled) {
        // Runs only when both effects are null, so if one was created and the other failed, later
        // calls do not retry the failed one. Each effect has its own try block, so one failing
        // leaves the other usable; a failed effect is set back to null.
        if (enabled && this.loudnessEnhancer == null && this.equalizer == null) {
            try {
                logError("Trying LoudnessEnhancer", null);
                this.loudnessEnhancer = new LoudnessEnhancer(0);
                LoudnessEnhancer enhancer = this.loudnessEnhancer;
                if (enhancer != null && !enhancer.getEnabled()) {
                    enhancer.setEnabled(true);
                }

                this.released = false;
                logError("LE set", null);
            } catch (Exception e) {
                logError("LoudnessEnhancer Exception " + e, null);
                this.loudnessEnhancer = null;
            }

            try {
                // The first argument is the equalizer's priority and the second is the audio
                // session, 0 as for the enhancer.
                this.equalizer = new Equalizer(87654325, 0);
                Equalizer eq = this.equalizer;
                if (eq != null && !eq.getEnabled()) {
                    eq.setEnabled(true);
                }

                eq = this.equalizer;
                Intrinsics.checkNotNull(eq);

                // bandCount and the level range are read only here, so they keep their values
                // after release until the next successful init.
                this.bandCount = eq.getNumberOfBands();
                logError("Set up equalizer, have " + this.bandCount + " bands", null);
                eq = this.equalizer;
                Intrinsics.checkNotNull(eq);

                this.minBandLevel = eq.getBandLevelRange()[0];
                eq = this.equalizer;
                Intrinsics.checkNotNull(eq);

                this.maxBandLevel = eq.getBandLevelRange()[1];
                logError("range " + this.minBandLevel + " " + this.maxBandLevel, null);
                this.released = false;
            } catch (Exception e) {
                logError("Eq Exception ", e);
                this.equalizer = null;
            }

        }
    }

    public final void release() {
        // Disabling comes first, while released is still false, because setEffectsEnabled does
        // nothing once released is true.
        this.setEffectsEnabled(false);
        if (this.loudnessEnhancer != null) {
            logError("Destroying le", null);
            LoudnessEnhancer enhancer = this.loudnessEnhancer;
            if (enhancer != null) {
                enhancer.release();
            }

            this.released = true;
            this.loudnessEnhancer = null;
        }

        if (this.equalizer != null) {
            logError("Destroying equalizer", null);
            Equalizer eq = this.equalizer;
            if (eq != null) {
                eq.release();
            }

            this.released = true;
            // Nulling both fields lets a later initEffects build fresh effects.
            this.equalizer = null;
        }

    }

    /**
     * Returns an empty list when the equalizer is null; a RuntimeException part way through
     * returns the labels built so far.
     */
    public final ArrayList<String> getBandFrequencies() {
        ArrayList<String> labels = new ArrayList<>();

        try {
            Equalizer eq = this.equalizer;
            if (eq != null) {
                short count = this.bandCount;

                for (int band = 0; band < count; ++band) {
                    // Center frequency is reported in milliHertz
                    float hz = (float) eq.getCenterFreq((short) band) / 1000.0F;
                    String label = String.valueOf((int) hz);
                    // Example: 60000 mHz gives 60 Hz and the label 60Hz. 14000000 mHz gives 14000
                    // Hz, more than three digits, so 14.0 kHz, which is even, becomes 14KHz. 3600
                    // Hz gives 3.6KHz, and 1000 Hz gives 1.0KHz because 1 % 2 is not 0.
                    if (label.length() > 3) {
                        float khz = hz / 1000.0F;
                        label = khz % 2 == 0.0F ? (int) khz + "KHz" : khz + "KHz";
                    } else {
                        label = (int) hz + "Hz";
                    }

                    labels.add(label);
                }
            }

            return labels;
        } catch (RuntimeException e) {
            logError("setEqualizer Exception", e);
            return labels;
        }
    }

    public final short getMinBandLevel() {
        return this.minBandLevel;
    }

    public final short getMaxBandLevel() {
        return this.maxBandLevel;
    }

    public final void loadSettings(SessionManager pref) {
        Intrinsics.checkNotNullParameter(pref, "pref");
        // boost2 is used only while booster_state is true; otherwise boostLevel becomes 0, which
        // makes isBoosted false and makes applyBoost set a gain of 0.
        this.boostLevel = SessionManager.getBooleanWithDefaults(pref, "booster_state", false, 2, null)
                ? SessionManager.getIntWithDefaults(pref, "boost2", 0, 2, null) : 0;

        this.shapeEnabled = pref.getBoolean("shape", true);
        logError("BoostValue -> " + this.boostLevel + " Shape " + this.shapeEnabled, null);
    }

    public final void restoreBandLevels(SessionManager sessionManager) {
        Intrinsics.checkNotNullParameter(sessionManager, "sessionManager");
        // The device defaults are captured once, while no default_eq_1 is stored. A device default
        // of 0 is a stored value, so the user's levels are not overwritten again.
        if (sessionManager.getInt("default_eq_1", Integer.MIN_VALUE) == Integer.MIN_VALUE) {
            saveDefaultBands(sessionManager);
        }

        // All five slots are filled from equ_N whatever bandCount is; applyBandLevels later skips
        // the ones past bandCount.
        this.bandLevels[0] = SessionManager.getIntWithDefaults(sessionManager, "equ_1", 0, 2, null);
        this.bandLevels[1] = SessionManager.getIntWithDefaults(sessionManager, "equ_2", 0, 2, null);
        this.bandLevels[2] = SessionManager.getIntWithDefaults(sessionManager, "equ_3", 0, 2, null);
        this.bandLevels[3] = SessionManager.getIntWithDefaults(sessionManager, "equ_4", 0, 2, null);
        this.bandLevels[4] = SessionManager.getIntWithDefaults(sessionManager, "equ_5", 0, 2, null);
    }

    /**
     * Turns both effects on, then writes each stored level to its band, narrowing each int to
     * short. Only UnsupportedOperationException is caught, and it turns the equalizer off; other
     * exceptions reach the caller.
     */
    public final void applyBandLevels() {
        try {
            Equalizer eq = this.equalizer;
            if (eq != null && !eq.getEnabled()) {
                eq.setEnabled(true);
            }

            LoudnessEnhancer enhancer = this.loudnessEnhancer;
            if (enhancer != null && !enhancer.getEnabled()) {
                enhancer.setEnabled(true);
            }

            for (IndexedValue<Integer> band : kotlin.collections.ArraysKt.withIndex(this.bandLevels)) {
                if (band.getIndex() < this.bandCount) {
                    eq = this.equalizer;
                    // Bands are written only while the equalizer reports itself enabled.
                    if (eq != null && eq.getEnabled()) {
                        eq = this.equalizer;
                        if (eq != null) {
                            short index = (short) band.getIndex();
                            int level = band.getValue();
                            eq.setBandLevel(index, (short) level);
                        }
                    }
                }
            }
        } catch (UnsupportedOperationException e) {
            logError("setEqualizer Exception", e);
            Equalizer eq = this.equalizer;
            if (eq != null) {
                eq.setEnabled(false);
            }
        }
    }

    public final void applyBoost(boolean full) {
        if (this.loudnessEnhancer != null) {
            StringBuilder builder = new StringBuilder();
            // Example: setBoost(50) stores boostLevel 1500, giving 1500 * 750 / 100 = 11250;
            // boostLevel 30 gives 225; 0 gives 0, so setEnabled receives false.
            int gain = this.boostLevel * 750 / 100;
            StringBuilder message = builder.append("setting loudness boost to Boost value ").append(this.boostLevel).append(' ').append(gain).append(" in state ");
            LoudnessEnhancer enhancer = this.loudnessEnhancer;
            message = message.append(enhancer != null ? Boolean.valueOf(enhancer.getEnabled()) : null).append(" ");
            enhancer = this.loudnessEnhancer;
            logError(message.append(enhancer != null ? Boolean.valueOf(enhancer.hasControl()) : null).toString(), null);

            try {
               LoudnessEnhancer target;
               // With full, the enabled state always follows gain > 0 and turns the enhancer off
               // for gain 0. Otherwise the state is only changed while the enhancer is disabled,
               // so an enhancer that is already enabled stays on even when gain is 0.
               if (full) {
                  target = this.loudnessEnhancer;
                  if (target != null) {
                     target.setEnabled(gain > 0);
                  }
               } else {
                  enhancer = this.loudnessEnhancer;
                  if (enhancer != null && !enhancer.getEnabled()) {
                     target = this.loudnessEnhancer;
                     if (target != null) {
                        target.setEnabled(gain > 0);
                     }
                  }
               }

               Equalizer eq = this.equalizer;
               if (eq != null && !eq.getEnabled()) {
                  eq.setEnabled(true);
               }

               // The target gain is set even when the enhancer was left disabled.
               target = this.loudnessEnhancer;
               if (target != null) {
                  target.setTargetGain(gain);
               }
            } catch (Exception e) {
               logError("setEqualizer Exception", e);
            }

         }
    }

    /**
     * Does nothing after release or before initEffects, since released is true then or the effects
     * are null.
     */
    public final void setEffectsEnabled(boolean state) {
        if (this.loudnessEnhancer != null) {
            if (released == false) {
                logError("loudnessEnhancer state -> " + state, null);
                LoudnessEnhancer enhancer = this.loudnessEnhancer;
                if (enhancer != null) {
                    enhancer.setEnabled(state);
                }
            }
        }
        if (this.equalizer != null) {
            if (released == false) {
                logError("equalizer state -> " + state, null);
                Equalizer eq = this.equalizer;
                if (eq != null) {
                    eq.setEnabled(state);
                }
            }
        }
    }

    public static final class EffectsFactory {
        private EffectsFactory() {
        }

        public EffectsFactory(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Creates the shared instance on the first call. Later calls return it unchanged,
         * including after release, which only nulls the effects inside it.
         */
        public final EqualizerEffects getInstance() {
            if (EqualizerEffects.getInstance() == null) {
                EqualizerEffects.setInstance(new EqualizerEffects(null));
            }

            EqualizerEffects effects = EqualizerEffects.getInstance();
            Intrinsics.checkNotNull(effects);

            return effects;
        }
    }
}
