/*
 * Connects an AdvanceBoostFragment to another app's media playback through the platform
 * MediaSessionManager. Active sessions can only be listed for a notification listener that the
 * user has enabled. connectMediaController therefore first checks the secure enabled-listeners
 * setting, and if this package is missing it shows a dialog that opens the listener settings
 * screen. On success it sets the fragment's componentsName, mediaController and transportControls,
 * and registers mediaCallback.
 */
@file:Suppress("DEPRECATION")

package evbetra.app.speakerlouder90.mediacontrol

import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import evbetra.app.speakerlouder90.MainActivity
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.boost.AdvanceBoostFragment
import evbetra.app.speakerlouder90.service.NotificationListener
import evbetra.app.speakerlouder90.utils.CommonFunc

private fun requestNotificationAccess(boostFragment: AdvanceBoostFragment) {
    // Below API 22 no dialog is shown and the call does nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
        CommonFunc.showAlertDialog(
            boostFragment.context!!,
            boostFragment.context?.resources?.getString(R.string.player_permission_msg),
            onAction = {
                boostFragment.activity?.startActivity(
                    Intent(
                        Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS
                    )
                )
            })
    }
}

// Checks whether this app is listed among the enabled notification listeners.
@Suppress("DEPRECATION")
private fun isNotificationListenerEnabled(boostFragment: AdvanceBoostFragment): Boolean {
    val pkgName = boostFragment.context?.packageName
    val flat = Settings.Secure.getString(
        boostFragment.context?.contentResolver,
        "enabled_notification_listeners"
    )
    // The setting holds a colon-separated list of flattened component names, and a null or empty
    // value means no listener is enabled. Only the package is compared, so any listener component
    // of this app counts.
    if (!TextUtils.isEmpty(flat)) {
        for (name in flat.split(":")) {
            val cn = ComponentName.unflattenFromString(name)
            if (cn != null) {
                if (TextUtils.equals(pkgName, cn.packageName)) {
                    return true
                }
            }
        }

    }
    return false
}

// Attaches to the first active media session, or asks for notification access first.
fun connectMediaController(fragment: AdvanceBoostFragment, success: () -> Unit): Unit = with(fragment) {
    val fragmentContext = context
    if (fragmentContext != null) {
        // This is stored on the fragment before the check because getActiveSessions needs this
        // listener component.
        componentsName =
            ComponentName(fragmentContext, NotificationListener::class.java)
        if (isNotificationListenerEnabled(this)) {
            val mediaSessionManager =
                (activity as MainActivity).mediaSessionManager
            val mediaControllerList =
                mediaSessionManager.getActiveSessions(componentsName)
            // With no active session nothing is attached and success is not called; only the first
            // controller in the list is used.
            if (mediaControllerList.isNotEmpty()) {
                mediaController = mediaControllerList[0]
                mediaController?.registerCallback(mediaCallback)
                transportControls = mediaController?.transportControls
                success()


            }

        } else {
            requestNotificationAccess(this)
        }

    }
}
