@file:Suppress("DEPRECATION")

package evbetra.app.speakerlouder90.mediacontrol

import evbetra.app.speakerlouder90.MainActivity
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.activitycontrol.ServiceHelper
import evbetra.app.speakerlouder90.boost.AdvanceBoostFragment
import evbetra.app.speakerlouder90.utils.AnalyticsHelper

fun AdvanceBoostFragment.updateBoost() {

    // The dial runs one above the level, so level 0 shows as progress 1.
    boosterDial?.progress = systemBoost.level + 1
    updateBoost(boosterDial?.progress ?: 0)
}


fun AdvanceBoostFragment.updateBoost(progress: Int) {
    // Progress maps to an angle from -150°, 5.8° per step, and to a label of progress*2-2:
    // progress 1 gives -144.2° and 0, progress 50 gives 140° and 98.
    boosterIcon?.rotation = -150 + (progress * 5.8f)
    val boosterVal = "${resources.getString(R.string.analogue_boost)} ${
        (((progress.toFloat() / 50) * 100).toInt() - 2)
    }"
    boosterLabel?.text = boosterVal
}

fun AdvanceBoostFragment.updateBoostService(isCurrenrUpdate: Boolean = false) {
    if (ServiceHelper.isServiceRunning(activity as MainActivity)) {
        AnalyticsHelper.logAnalyticsEvent(
            context,
            logTag,
            "updateBoostService",
            "sendMessage"
        )
        // Binds when no messenger is held yet; the message is still sent straight after.
        if ((activity as MainActivity).messenger == null)
            ServiceHelper.bindService(activity as MainActivity)
        // A current update sends code 3 only; otherwise code 2 is sent and the notification
        // refreshed.
        if (isCurrenrUpdate) {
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
            "UpdateService ${setting.isBoosterOn} || ${setting.isVolumeOn}"
        )
        // The flag is true while either the booster or the volume is on.
        ServiceHelper.updateService(
            activity as MainActivity,
            setting.isBoosterOn || setting.isVolumeOn
        )
    }

}

fun AdvanceBoostFragment.updateBoostState(isOffline: Boolean) {

    // The stored flag is the inverse of isOffline, so true means on.
    if (isOffline) {
        boostIcon?.setImageResource(R.drawable.button_off)
        sessionManager.putBoolean2("booster_state",false)
    } else {
        boostIcon?.setImageResource(R.drawable.button_on)
        sessionManager.putBoolean2("booster_state",true)
    }

    systemBoost.setLevel(systemBoost.level)
    updateBoost()
    AnalyticsHelper.logAnalyticsEvent(
            context,
            logTag,
            "updateBoostState",
           ""
    )
    updateBoostService()
}

fun AdvanceBoostFragment.updateState() {
    if (sessionManager.getBoolean("volume_state")) {
        updateVolumeState(false)
    } else {
        updateVolumeState(true)
    }
    // A missing booster flag counts as on.
    if (sessionManager.getBoolean("booster_state",true)) {
        updateBoostState(false)
    } else {
        updateBoostState(true)
    }

}

fun AdvanceBoostFragment.updateVol() {
    volumeDial?.progress = systemVolume.level + 1
    updateVol(volumeDial?.progress ?: 0)
}

fun AdvanceBoostFragment.updateVol(progress: Int) {
    volumeIcon?.rotation = (-150 + (progress * 5.8f))
    val volVal = "${resources.getString(R.string.analogue_volume)} ${
        (((progress.toFloat() / 50) * 100).toInt() - 2)
    }"
    volumeLabel?.text = volVal
}

fun AdvanceBoostFragment.updateVolumeState(isOffline: Boolean) {
    if (isOffline) {
        muteIcon?.setImageResource(R.drawable.button_off)
        sessionManager.putBoolean2("volume_state",false)
    } else {
        muteIcon?.setImageResource(R.drawable.button_on)
        sessionManager.putBoolean2("volume_state",true)
    }
    systemVolume.setMuted(isOffline)
}
