/*
 * Handles the service's messages: message 2 reloads settings from the shared session manager and
 * reapplies the boost through EqualizerEffects, and message 3 restores the saved band levels and
 * applies them again. Both first record an analytics event. All state comes from
 * SpeakerBoostService.Companion, so its session manager and settings must be set before either
 * message arrives.
 */
package evbetra.app.speakerlouder90.service;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import evbetra.app.speakerlouder90.mediacontrol.EqualizerEffects;
import evbetra.app.speakerlouder90.utils.AnalyticsHelper;

public final class SpeakerBoostHandler extends Handler {

    @Override
    public void handleMessage(Message m) {
        // The tag includes hashCode so log lines from separate handler instances can be told
        // apart.
        Log.e("SpeakerBoostService " + hashCode(), "Message: " + m.what);
        switch (m.what) {
            case 2: {
                AnalyticsHelper.logAnalyticsEvent(
                        SpeakerBoostService.Companion.getSessionManager().getContext(),
                        "SpeakerBoostService",
                        "Message",
                        "2"
                );
                SpeakerBoostService.Companion.getSettings().loadSettings(
                        SpeakerBoostService.Companion.getSessionManager()
                );
                EqualizerEffects.applyBoostWithDefaults(
                        SpeakerBoostService.Companion.getSettings(),
                        false,
                        1,
                        null
                );
                break;
            }
            case 3: {
                AnalyticsHelper.logAnalyticsEvent(
                        SpeakerBoostService.Companion.getSessionManager().getContext(),
                        "SpeakerBoostService",
                        "Message",
                        "3"
                );
                // The levels are read back into the settings first, so the apply call below sends
                // the restored values.
                SpeakerBoostService.Companion.getSettings().restoreBandLevels(
                        SpeakerBoostService.Companion.getSessionManager()
                );
                SpeakerBoostService.Companion.getSettings().applyBandLevels();
                break;
            }
            default:
                // Any other code goes to Handler's default, which does nothing in a plain
                // subclass.
                super.handleMessage(m);
                break;
        }
    }
}
