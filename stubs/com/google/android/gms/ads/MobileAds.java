/*
 * Stand-in for Google Mobile Ads (not served by Maven Central): start-up of the ad services.
 * There is nothing to start here; the listener hears at once that start-up is over.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete();
    }
}
