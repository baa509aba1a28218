package evbetra.app.speakerlouder90.mediacontrol;

import android.media.AudioManager;

import evbetra.app.speakerlouder90.utils.CommonFunc;
import evbetra.app.speakerlouder90.utils.SessionManager;

/**
 * Singleton class: talks to {@link AudioManager} for volume and mute control.
 *
 * Volume is stored as a level (0–50) in SessionManager and scaled to the
 * device's stream maximum before being sent to AudioManager.
 */
public final class VolumeController {

    /**
     * Only the arguments of the first call are kept; later calls return the same instance and
     * ignore the arguments they pass.
     */
    private static VolumeController instance;

    private final AudioManager audioManager;
    private final SessionManager sessionManager;

    private VolumeController(AudioManager audioManager, SessionManager sessionManager) {
        this.audioManager   = audioManager;
        this.sessionManager = sessionManager;
    }

    public static VolumeController getOrCreate(AudioManager am,
                                               SessionManager sessionManager) {
        if (instance == null) {
            instance = new VolumeController(am, sessionManager);
        }
        return instance;
    }

    public AudioManager getAudioManager() { return audioManager; }

    // ------------------------------------------------------------------
    // Volume API (level 0–50)
    // ------------------------------------------------------------------

    /** Mute or unmute the media stream. */
    public void setMuted(boolean muted) {
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, muted);
    }

    /**
     * Save the new volume level and apply it to AudioManager.
     * SessionManager stores the level;
     * AudioManager receives the corresponding raw stream value.
     */
    public void setVolumeLevel(int newValue) {
        // The unscaled level is stored first, so getVolumeLevel returns it exactly, even though
        // the raw stream value below is rounded down.
        sessionManager.putInt("vol_level", newValue);
        int max    = getMaxVolume();
        int rawVol = toRawVolume(newValue, max);
        // Flags 0 asks AudioManager to show no volume UI and play no sound.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, rawVol, 0);
    }

    /**
     * Return the volume level (0–50).
     * If the flag is set, it is cleared and the current device volume
     * is read and converted to a level.
     */
    public int getVolumeLevel() {
        if (CommonFunc.getReadDeviceVolume()) {
            CommonFunc.setReadDeviceVolume(false);
            // Rounded both ways, so a round trip keeps the step: raw 7 of max 15 gives 23.3 -> 23,
            // and 23 gives back 6.9 -> 7. It is stored, so later readers get the device level too.
            int level = Math.round(getCurrentVolume() * 50f / getMaxVolume());
            sessionManager.putInt("vol_level", level);
            return level;
        }
        return sessionManager.getInt("vol_level", 0);
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    /**
     * Convert a level (0–50) to a raw stream volume integer.
     * Level 0 or below maps to raw 0 (complete silence) and 50 maps to
     * {@code maxVolume}.
     * Any positive level that would round to 0 is bumped to 1 so the
     * stream never goes silent unless the level is 0.
     */
    private int toRawVolume(int percentage, int maxVolume) {
        if (percentage <= 0) return 0;
        // Rounded to the nearest step. With max 15, level 20 gives 300 / 50 = 6.
        return Math.max(1, Math.round(maxVolume * percentage / 50f));
    }

    private int getMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    private int getCurrentVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
}
