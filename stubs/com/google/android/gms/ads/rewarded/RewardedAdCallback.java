/*
 * Stand-in for Google Mobile Ads (not served by Maven Central): what a shown rewarded ad reports.
 */
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdCallback {
    public void onUserEarnedReward() {
    }

    public void onRewardedAdClosed() {
    }
}
