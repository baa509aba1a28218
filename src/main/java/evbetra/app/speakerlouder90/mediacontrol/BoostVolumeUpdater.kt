/*
 * Keeps the boost and volume dials, labels and on/off icons of an AdvanceBoostFragment in step
 * with systemBoost, systemVol and the flags in sessionManager, and passes boost changes to the
 * background service. updateState reads the saved flags and calls updateVolumeState and
 * updateBoostState. The boost path then redraws the dial through updateBoost and updateBoostLabel
 * and ends in updateBoostService.
 */
@file:Suppress("DEPRECATION")
@file:JvmName("BoostVolumeUpdater")

package evbetra.app.speakerlouder90.mediacontrol

import evbetra.app.speakerlouder90.MainActivity
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.activitycontrol.ServiceHelper
import evbetra.app.speakerlouder90.boost.AdvanceBoostFragment
import evbetra.app.speakerlouder90.utils.AnalyticsHelper

fun updateBoost(fragment: AdvanceBoostFragment): Unit = with(fragment) {

    // The dial is one step ahead of the stored level, so a boost of 0 shows as progress 1, which
    // updateBoostLabel turns into a reading of 0.
    boosterDial?.progress = systemBoost.boost + 1
    updateBoostLabel(this, boosterDial?.progress ?: 0)
}


fun updateBoostLabel(fragment: AdvanceBoostFragment, progress: Int): Unit = with(fragment) {
    // The needle angle and the percentage both come from progress: at 1 the angle is -144.2 and
    // the label reads 0; at 50 the angle is 140 and the label reads 100 - 2 = 98.
    boosterDialIcon?.rotation = -150 + (progress * 5.8f)
    val boosterVal = "${resources.getString(R.string.analogue_boost)} ${
        (((progress.toFloat() / 50) * 100).toInt() - 2)
    }"
    boosterLabel?.text = boosterVal
}

fun updateBoostService(fragment: AdvanceBoostFragment, isCurrentUpdate: Boolean = false): Unit = with(fragment) {
    if (ServiceHelper.isServiceRunning(activity as MainActivity)) {
        AnalyticsHelper.logAnalyticsEvent(
            context,
            logTag,
            "updateBoostService",
            "sendMessage"
        )
        // Binds only when no messenger is held yet, and the message below is still sent in the
        // same call.
        if ((activity as MainActivity).messenger == null)
            ServiceHelper.bindService(activity as MainActivity)
        // isCurrentUpdate selects message code 3; otherwise code 2 is sent and the notification is
        // refreshed as well.
        if (isCurrentUpdate) {
            ServiceHelper.sendMessage(activity as MainActivity, 3, 0, 0)

        } else {
            ServiceHelper.sendMessage(activity as MainActivity, 2, 0, 0)
            (activity as? MainActivity)?.let(ServiceHelper::updateNotification)
        }
    } else {
        AnalyticsHelper.logAnalyticsEvent(
            context,
            logTag,
            "updateBoostService",
            "UpdateService ${setting.isBoosted} || ${setting.isEqualizerActive}"
        )
        // The flag is true while the boost is on or the equalizer is active.
        ServiceHelper.updateService(
            activity as MainActivity,
            setting.isBoosted || setting.isEqualizerActive
        )
    }

}

fun updateBoostState(fragment: AdvanceBoostFragment, isOffline: Boolean): Unit = with(fragment) {

    // isOffline is the inverse of the saved flag: true shows button_off and stores booster_state
    // as false.
    if (isOffline) {
        boostIcon?.setImageResource(R.drawable.button_off)
        sessionManager.putBoolean("booster_state",false)
    } else {
        boostIcon?.setImageResource(R.drawable.button_on)
        sessionManager.putBoolean("booster_state",true)
    }

    // Re-applies the current level through setBoost before the dial is redrawn and the service is
    // told.
    systemBoost.setBoost(systemBoost.boost)
    updateBoost(this)
    AnalyticsHelper.logAnalyticsEvent(
            context,
            logTag,
            "updateBoostState",
           ""
    )
    updateBoostService(this)
}

fun updateState(fragment: AdvanceBoostFragment): Unit = with(fragment) {
    if (sessionManager.getBoolean("volume_state")) {
        updateVolumeState(this, false)
    } else {
        updateVolumeState(this, true)
    }
    // A booster_state that was never saved counts as on, so the first run turns the boost on.
    if (sessionManager.getBoolean("booster_state",true)) {
        updateBoostState(this, false)
    } else {
        updateBoostState(this, true)
    }

}

fun updateVol(fragment: AdvanceBoostFragment): Unit = with(fragment) {
    volumeDial?.progress = systemVol.volumeLevel + 1
    updateVolLabel(this, volumeDial?.progress ?: 0)
}

fun updateVolLabel(fragment: AdvanceBoostFragment, progress: Int): Unit = with(fragment) {
    volumeDialIcon?.rotation = (-150 + (progress * 5.8f))
    val volVal = "${resources.getString(R.string.analogue_volume)} ${
        (((progress.toFloat() / 50) * 100).toInt() - 2)
    }"
    volumeLabel?.text = volVal
}

fun updateVolumeState(fragment: AdvanceBoostFragment, isOffline: Boolean): Unit = with(fragment) {
    if (isOffline) {
        muteIcon?.setImageResource(R.drawable.button_off)
        sessionManager.putBoolean("volume_state",false)
    } else {
        muteIcon?.setImageResource(R.drawable.button_on)
        sessionManager.putBoolean("volume_state",true)
    }
    // Mutes exactly when the state is off, so a saved volume_state of true means the volume is not
    // muted.
    systemVol.setMuted(isOffline)
}
