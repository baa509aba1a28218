package evbetra.app.speakerlouder90.utils

import android.content.Context
import android.util.Log

/**
 * Records what the user does, one line per event: the screen, the event and its value.
 */
object AnalyticsHelper {
    @JvmStatic
    fun logAnalyticsEvent(context: Context?, screen: String, event: String, value: String) {
        Log.i("Analytics", "${context?.packageName} : $screen : $event : $value")
    }
}
