/*
 * Holds billing data in two maps, purchases keyed by token and SKU details keyed by product id, so
 * adding an entry with an existing key replaces the older one.
 */
package evbetra.app.speakerlouder90.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    Map<String, SkuDetails> skuDetails = new HashMap<>();
    Map<String, Purchase> purchases = new HashMap<>();

   Inventory() {
    }

    void addPurchase(Purchase p) {
        purchases.put(p.getToken(), p);
    }

    void addSkuDetails(SkuDetails d) {
        skuDetails.put(d.getProductId(), d);
    }


    /**
     * Scans every purchase linearly and returns an empty list when none matches.
     */
    List<String> getTokensForProduct(String id) {
        List<String> result = new ArrayList<>();
        for (Purchase p : purchases.values()) {
            if (p.getSku().equals(id)) {
                result.add(p.getToken());
            }
        }
        return result;
    }

    public List<Purchase> getPurchases() {
        return new ArrayList<>(purchases.values());
    }
}
