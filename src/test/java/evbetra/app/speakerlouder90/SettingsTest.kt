/*
 * Drives the settings screen the way a user reaches it, through the main screen's options icon,
 * and checks what each row writes to the "app_session" preferences and what it shows. openSettings
 * captures the activity that MainActivity starts for a result, builds SettingActivity from that
 * intent, and idles the main looper. chooseInDialog then picks an item in the latest AlertDialog.
 */
package evbetra.app.speakerlouder90

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.Switch
import android.widget.TextView
import evbetra.app.speakerlouder90.TestSupport.idle
import evbetra.app.speakerlouder90.TestSupport.prefs
import io.intercom.android.sdk.Intercom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Robolectric gives each test a fresh application and fresh preferences but keeps static
     * fields, so the app's singletons are cleared before every test.
     */
    @Before
    fun reset() = TestSupport.resetSingletons()

    /** Opens the settings the way the user does: the options icon on the main screen. */
    private fun openSettings(): SettingActivity {
        val main = TestSupport.startMain().get()
        main.findViewById<View>(R.id.iv_options).performClick()
        // The options icon must launch settings for a result with request code 11. The captured
        // intent is reused so that SettingActivity gets exactly what MainActivity sent.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(11, started.requestCode)
        val settings = Robolectric.buildActivity(SettingActivity::class.java, started.intent).setup().get()
        idle()
        return settings
    }

    private fun chooseInDialog(index: Int) {
        // Idling after the click lets the dialog's dismissal and any posted work run before the
        // test asserts.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)
        idle()
    }

    @Test
    fun softBoostRowTogglesStoredShape() {
        val settings = openSettings()
        assertTrue(settings.findViewById<Switch>(R.id.switch_soft_boost).isChecked)
        settings.findViewById<View>(R.id.rl_soft_boost).performClick()
        // The default is true, so this passes only if the click actually stored false under
        // "shape".
        assertFalse(prefs.getBoolean("shape", true))
        assertFalse(settings.findViewById<Switch>(R.id.switch_soft_boost).isChecked)
    }

    @Test
    fun notificationDialogStoresChoice() {
        val settings = openSettings()
        settings.findViewById<View>(R.id.rl_notification).performClick()
        chooseInDialog(0)
        // Item 0 is stored as the string "0", not as an int.
        assertEquals("0", prefs.getString("notification", ""))
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun maximumBoostDialogStoresShowsAndClampsBoost() {
        // The stored boost of 40 is above the maximum chosen below. Item 3 is expected to store
        // "40", lower "boostVAlue" to 20 and show "40 %". Item 9 then shows "100 %" while the
        // boost stays at 20, so raising the maximum does not raise the boost back.
        prefs.edit().putInt("boostVAlue", 40).putInt("warnedLastVersion", 1).commit()
        val settings = openSettings()
        assertEquals("100 %", settings.findViewById<TextView>(R.id.tv_max_volume).text)
        settings.findViewById<View>(R.id.rl_max_boost).performClick()
        chooseInDialog(3)
        assertEquals("40", prefs.getString("maximumBoost2", ""))
        assertEquals(20, prefs.getInt("boostVAlue", -1))
        assertEquals("40 %", settings.findViewById<TextView>(R.id.tv_max_volume).text)
        settings.findViewById<View>(R.id.rl_max_boost).performClick()
        chooseInDialog(9)
        assertEquals("100 %", settings.findViewById<TextView>(R.id.tv_max_volume).text)
        assertEquals(20, prefs.getInt("boostVAlue", -1))
    }

    @Test
    fun restorePurchaseWithoutStoreFindsNothing() {
        val settings = openSettings()
        settings.findViewById<View>(R.id.rl_restore_purchase).performClick()
        idle()
        // With no billing store in the test, restoring ends in this toast and the premium flag
        // stays false.
        assertEquals("Doesn't have google account sign-in?", ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.getBoolean("premiumpass", false))
    }

    @Test
    fun supportBadgeContactAndBack() {
        val settings = openSettings()
        // The layout draws its own header: the theme gives no action bar above it.
        assertNull(settings.supportActionBar)
        // Intercom's client here reports no unread conversations, so the badge is expected to be
        // hidden. The contact row only records "messenger" as the opened screen.
        assertEquals(View.INVISIBLE, settings.findViewById<View>(R.id.tv_msg_count).visibility)
        settings.findViewById<View>(R.id.rl_contact_support).performClick()
        assertEquals("messenger", Intercom.client().openedScreen)
        settings.findViewById<View>(R.id.iv_back).performClick()
        // Back must finish settings with RESULT_OK and an "on_back" extra set to true for the
        // caller.
        assertTrue(settings.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        assertTrue(shadowOf(settings).resultIntent.getBooleanExtra("on_back", false))
    }
}
