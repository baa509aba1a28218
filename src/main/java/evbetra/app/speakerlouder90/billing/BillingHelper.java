package evbetra.app.speakerlouder90.billing;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.SkuDetailsParams;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's billing layer over the Play Billing client: sets the client up and reads the owned
 * in-app purchases into an Inventory. Only purchases whose signature verifies against the app's
 * public key are taken.
 */
public class BillingHelper {

    public static class BillingException extends Exception {
        public BillingException(String message) {
            super(message);
        }
    }

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface OnInventoryListener {
        void onInventoryResult(BillingResult result, Inventory inventory);
    }

    private final Context context;
    private final String base64PublicKey;
    private BillingClient client;
    private boolean inventoryLoaded;

    public BillingHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    /** Whether the device has a Google account that the store can sign in with. */
    public boolean getGoogleSignInEnabled() {
        return AccountManager.get(context).getAccountsByType("com.google").length > 0;
    }

    public boolean isInventoryLoaded() {
        return inventoryLoaded;
    }

    public void startSetup(final OnSetupFinishedListener listener) {
        client = BillingClient.newBuilder(context).enablePendingPurchases()
                .setListener((result, purchases) -> { }).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult result) {
                listener.onSetupFinished(new BillingResult(result.getResponseCode(), result.getDebugMessage()));
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /** Reads the owned in-app purchases and their SKU details; the listener gets the inventory. */
    public void queryInventory(final OnInventoryListener listener) throws BillingException {
        if (client == null || !client.isReady()) {
            throw new BillingException("Billing is not set up.");
        }
        client.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, purchases) -> {
            Inventory inventory = new Inventory();
            List<String> skus = new ArrayList<>();
            for (com.android.billingclient.api.Purchase p : purchases) {
                if (!verifyPurchase(base64PublicKey, p.getOriginalJson(), p.getSignature())) {
                    continue;
                }
                try {
                    Purchase purchase = new Purchase(p.getOriginalJson());
                    inventory.addPurchase(purchase);
                    skus.add(purchase.getSku());
                } catch (JSONException e) {
                    // A purchase the store sent malformed is left out.
                }
            }
            BillingResult billingResult = new BillingResult(result.getResponseCode(), result.getDebugMessage());
            if (skus.isEmpty()) {
                inventoryLoaded = billingResult.isSuccess();
                listener.onInventoryResult(billingResult, inventory);
                return;
            }
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus)
                    .setType(BillingClient.SkuType.INAPP).build();
            client.querySkuDetailsAsync(params, (skuResult, details) -> {
                if (details != null) {
                    for (com.android.billingclient.api.SkuDetails d : details) {
                        try {
                            inventory.addSkuDetails(new SkuDetails(BillingClient.SkuType.INAPP, d.getOriginalJson()));
                        } catch (JSONException e) {
                            // Details that do not parse are left out; the purchase stays.
                        }
                    }
                }
                inventoryLoaded = billingResult.isSuccess();
                listener.onInventoryResult(billingResult, inventory);
            });
        });
    }

    /**
     * Purchases come back through the billing client's listener, not through onActivityResult,
     * so no activity result is handled here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() throws BillingException {
        if (client != null) {
            client.endConnection();
            client = null;
        }
    }

    /** RSA (SHA1withRSA) check of the store's signature with the app's base64 X.509 key. */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
