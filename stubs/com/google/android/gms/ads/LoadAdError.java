/*
 * Stand-in for Google Mobile Ads (not served by Maven Central): the error a failed ad load
 * reports. There is no ad server here, so every load ends in one.
 */
package com.google.android.gms.ads;

public class LoadAdError {
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** The error a load gets on a device that cannot reach an ad server. */
    public static LoadAdError offline() {
        return new LoadAdError(ERROR_CODE_NETWORK_ERROR, "Network error: no ad server can be reached.");
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "LoadAdError " + code + ": " + message;
    }
}
