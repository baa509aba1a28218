/*
 * Wraps a store response code and message; success means exactly BillingResponseCode.OK, and every
 * other code counts as failure.
 */
package evbetra.app.speakerlouder90.billing;

import com.android.billingclient.api.BillingClient;

/**
 * The outcome of a BillingHelper call: the store's response code and its message.
 */
public class BillingResult {
    private final int responseCode;
    private final String message;

    public BillingResult(int responseCode, String message) {
        this.responseCode = responseCode;
        this.message = message;
    }

    public boolean isSuccess() {
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // Message first, then the code, for logs.
        return "BillingResult: " + message + " (response: " + responseCode + ")";
    }
}
