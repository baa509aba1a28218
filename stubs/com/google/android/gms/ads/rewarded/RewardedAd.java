/*
 * Stand-in for Google Mobile Ads (not served by Maven Central): a rewarded ad. No ad server can be
 * reached here, so a load fails as on a device offline and the ad never shows or rewards.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public class RewardedAd {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public RewardedAd(Context context, String adUnitId) {
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        handler.post(() -> callback.onRewardedAdFailedToLoad(LoadAdError.offline()));
    }

    public boolean isLoaded() {
        return false;
    }

    /** Only a loaded ad shows, and none loads here. */
    public void show(Activity activity, RewardedAdCallback callback) {
    }
}
