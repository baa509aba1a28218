/*
 * Keeps one SKU's raw JSON and parses it once in the constructor to extract productId; malformed
 * JSON throws JSONException there, and toString returns the raw text.
 */
package evbetra.app.speakerlouder90.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String productId;
    private final String json;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        json = jsonSkuDetails;
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
