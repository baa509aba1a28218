/*
 * Stand-in for Google Mobile Ads (not served by Maven Central): told when start-up is over.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete();
}
