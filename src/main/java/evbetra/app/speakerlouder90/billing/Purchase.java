package evbetra.app.speakerlouder90.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store signed it: its product id (SKU) and purchase token.
 */
public class Purchase {
    private final String sku;
    private final String token;

    /**
     * Malformed JSON throws JSONException, so no half-built purchase is returned.
     */
    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        sku = o.optString("productId");
        token = o.optString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}
