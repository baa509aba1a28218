/*
 * Stand-in for Facebook Audience Network (not served by Maven Central). The app only starts it;
 * with no ad server here there is nothing to start.
 */
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
    }
}
