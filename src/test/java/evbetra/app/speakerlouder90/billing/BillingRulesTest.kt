/*
 * Checks two billing rules. Inventory keeps one purchase per purchase token, and
 * BillingHelper.verifyPurchase accepts only data signed by the private half of the given Base64
 * public key. purchase() builds a Purchase from minimal JSON holding just productId and
 * purchaseToken.
 */
package evbetra.app.speakerlouder90.billing

import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import java.security.Signature

@RunWith(RobolectricTestRunner::class)
class BillingRulesTest {
    private fun purchase(sku: String, token: String) =
        Purchase("{\"productId\":\"$sku\",\"purchaseToken\":\"$token\"}")

    @Test
    fun inventoryKeysPurchasesByToken() {
        val inventory = Inventory()
        // The second "t1" purchase replaces the first, which leaves two purchases: t1 now under
        // "other" and t2 under "pass". So "pass" maps to t2 only, and an unknown product yields an
        // empty list.
        inventory.addPurchase(purchase("pass", "t1"))
        inventory.addPurchase(purchase("other", "t1"))
        inventory.addPurchase(purchase("pass", "t2"))
        assertEquals(2, inventory.purchases.size)
        assertEquals(listOf("t2"), inventory.getTokensForProduct("pass"))
        assertEquals(emptyList<String>(), inventory.getTokensForProduct("none"))
    }

    @Test
    fun onlyPurchasesSignedForTheAppKeyVerify() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
        val data = "{\"productId\":\"pass\",\"purchaseToken\":\"t1\"}"
        val signer = Signature.getInstance("SHA1withRSA")
        signer.initSign(keys.private)
        signer.update(data.toByteArray())
        val signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT)
        // The key is the Base64 of the X.509 encoding from getEncoded, and the signature is
        // SHA1withRSA over the raw JSON. Changing t1 to t2 after signing must make verification
        // fail.
        val key = Base64.encodeToString(keys.public.encoded, Base64.DEFAULT)
        assertTrue(BillingHelper.verifyPurchase(key, data, signature))
        assertFalse(BillingHelper.verifyPurchase(key, data.replace("t1", "t2"), signature))
        // The app ships a placeholder, which verifies nothing.
        assertFalse(BillingHelper.verifyPurchase("YOUR_PLAY_LICENSE_PUBLIC_KEY", data, signature))
    }
}
