/*
 * Shows two Google Mobile Ads interstitials whose ad objects and on-screen flags live in static
 * fields, so every manager and listener sees the same state. showInterstitialAd and
 * showInterstitialAd6 each return early when the stored premiumpass flag is true. Otherwise they
 * create their ad object on first use, then either start a load or show an ad that is already
 * loaded. The listeners show a freshly loaded ad when the call asked for it, and request a new ad
 * after each close so a later call can find one ready. Every show is guarded by both flags, so
 * neither ad is put up while the other's flag is set, and getInstance keeps one manager for as
 * long as its activity lives.
 */
package evbetra.app.speakerlouder90.utils;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class InterstitialAdManager {

    /**
     * Single companion holding getInstance and the accessors for both showing flags.
     */
    public static final Companion COMPANION = new Companion(null);

    /**
     * Set when interstitialAd is shown; cleared when it closes, when it fails to load and at the
     * start of each showInterstitialAd call. Both show paths check it.
     */
    private static boolean interstitialAdShowing = false;

    /**
     * Manager returned by getInstance; replaced once its activity reports isDestroyed.
     */
    private static InterstitialAdManager instance;

    /**
     * Set when interstitialAd6 is shown; cleared in its onAdClosed or through the setters. Both
     * show paths check it.
     */
    private static boolean interstitialAd6Showing;

    /**
     * Built by the first showInterstitialAd with that manager's activity and reused by later
     * calls; getInstance nulls it when it builds a new manager.
     */
    private static InterstitialAd interstitialAd;

    /**
     * Same lifecycle as interstitialAd, but built by showInterstitialAd6.
     */
    private static InterstitialAd interstitialAd6;

    /**
     * Context each ad object is built on; getInstance checks whether it is destroyed.
     */
    private final Activity activity;

    /**
     * Supplies the premiumpass flag and receives the click_count reset.
     */
    private final SessionManager sessionManager;

    public static final class Companion {
        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
        }

        /**
         * The first call's activity and sessionManager are kept while that activity lives; later
         * arguments are ignored. Once it is destroyed, the next call builds a new instance on its
         * own activity, and both ad objects are built anew on it.
         */
        public final InterstitialAdManager getInstance(Activity activity, SessionManager sessionManager) {
            Intrinsics.checkNotNullParameter(activity, "context");
            Intrinsics.checkNotNullParameter(sessionManager, "sessionManager");
            Log.e("GoogleAds", "getInstance : (instance == null) = " + (InterstitialAdManager.instance == null));
            // The old ad objects were built on the destroyed activity, so they are dropped
            // together with the old manager.
            if (InterstitialAdManager.instance == null || InterstitialAdManager.instance.activity.isDestroyed()) {
                InterstitialAdManager.instance = new InterstitialAdManager(activity, sessionManager);
                InterstitialAdManager.interstitialAd = null;
                InterstitialAdManager.interstitialAd6 = null;
            }
            InterstitialAdManager manager = InterstitialAdManager.instance;
            if (manager == null) {
                manager = new InterstitialAdManager(activity, sessionManager);
            }
            return manager;
        }

        public final boolean isInterstitialAdShowing() {
            return InterstitialAdManager.readInterstitialAdShowing();
        }

        public final boolean isInterstitialAd6Showing() {
            return InterstitialAdManager.readInterstitialAd6Showing();
        }

        public final void setInterstitialAdShowing(boolean showing) {
            InterstitialAdManager.writeInterstitialAdShowing(showing);
        }

        public final void setInterstitialAd6Showing(boolean showing) {
            InterstitialAdManager.writeInterstitialAd6Showing(showing);
        }
    }

    /**
     * Listener for interstitialAd6. Each showInterstitialAd6 call attaches a new one, so
     * showAfterLoad, onlyLoad and onClosed here always come from the latest call.
     */
    private final class InterstitialAd6Listener extends AdListener {

        private boolean showAfterLoad;

        private final boolean onlyLoad;

        /**
         * Run when this ad closes, or at once by showInterstitialAd6 when nothing is shown; may be
         * null.
         */
        private final Function0<Unit> onClosed;

        InterstitialAd6Listener(boolean showAfterLoad, boolean onlyLoad, Function0<Unit> onClosed) {
            this.showAfterLoad = showAfterLoad;
            this.onlyLoad = onlyLoad;
            this.onClosed = onClosed;
        }

        @Override
        public void onAdClicked() {
            InterstitialAdManager.accessLogMessage(InterstitialAdManager.this, "interstitialAd6 : onAdClicked");
        }

        @Override
        public void onAdClosed() {
            InterstitialAdManager.accessLogMessage(InterstitialAdManager.this, "interstitialAd6 : onAdClosed");
            // The callback runs while interstitialAd6Showing is still true, so a show call made
            // from inside it will not put either ad on screen.
            Function0<Unit> callback = this.onClosed;
            if (callback != null) {
                callback.invoke();
            }
            // A new request is issued right away so the same ad object can be used on the next
            // call. The request to show after a load is used up, so that load only loads.
            this.showAfterLoad = false;
            InterstitialAd ad = InterstitialAdManager.interstitialAd6;
            if (ad != null) {
                ad.loadAd(new AdRequest.Builder().build());
            }
            InterstitialAdManager.interstitialAd6Showing = false;
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            Intrinsics.checkNotNullParameter(loadAdError, "loadAdError");
            InterstitialAdManager manager = InterstitialAdManager.this;
            StringBuilder builder = new StringBuilder("interstitialAd6 : onAdFailedToLoad : code=");
            builder.append(loadAdError.getCode());
            builder.append(" : message=");
            builder.append(loadAdError.getMessage());
            InterstitialAdManager.accessLogMessage(manager, builder.toString());
        }

        @Override
        public void onAdImpression() {
            InterstitialAdManager.accessLogMessage(InterstitialAdManager.this, "interstitialAd6 : onAdImpression");
        }

        @Override
        public void onAdLeftApplication() {
            InterstitialAdManager.accessLogMessage(InterstitialAdManager.this, "interstitialAd6 : onAdLeftApplication");
        }

        @Override
        public void onAdLoaded() {
            InterstitialAdManager.accessLogMessage(InterstitialAdManager.this, "interstitialAd6 : onAdLoaded : showAfterLoad = " + this.showAfterLoad + " : onlyLoad = " + this.onlyLoad);
            // Shows only when the call asked for a show after loading, did not ask for a load
            // only, and neither flag is set. E.g. showInterstitialAd6(true, false, cb) on an
            // unloaded ad starts a load and runs cb at once; this method then shows the ad when
            // the load completes.
            if (this.showAfterLoad && !this.onlyLoad) {
                if (!InterstitialAdManager.interstitialAdShowing) {
                    if (!InterstitialAdManager.interstitialAd6Showing) {
                        InterstitialAd ad = InterstitialAdManager.interstitialAd6;
                        if (ad != null) {
                            ad.show();
                        }
                        InterstitialAdManager.interstitialAd6Showing = true;
                    }
                }
            }
        }

        @Override
        public void onAdOpened() {
            InterstitialAdManager.accessLogMessage(InterstitialAdManager.this, "interstitialAd6 : onAdOpened");
        }
    }

    /**
     * Listener for interstitialAd. It carries no close callback, and each close writes click_count
     * back to 0 in the session store.
     */
    private final class InterstitialAdListener extends AdListener {

        private boolean showAfterLoad;

        private final boolean onlyLoad;

        InterstitialAdListener(boolean showAfterLoad, boolean onlyLoad) {
            this.showAfterLoad = showAfterLoad;
            this.onlyLoad = onlyLoad;
        }

        @Override
        public void onAdClicked() {
            InterstitialAdManager.accessLogMessage(InterstitialAdManager.this, "interstitialAd : onAdClicked");
        }

        @Override
        public void onAdClosed() {
            InterstitialAdManager.accessLogMessage(InterstitialAdManager.this, "interstitialAd : onAdClosed");
            // Cleared first so other show calls are no longer blocked by this ad.
            InterstitialAdManager.interstitialAdShowing = false;
            // The request to show after a load is used up, so the reload below only loads.
            this.showAfterLoad = false;
            InterstitialAd ad = InterstitialAdManager.interstitialAd;
            if (ad != null) {
                ad.loadAd(new AdRequest.Builder().build());
            }
            SessionManager manager = InterstitialAdManager.readSessionManager(InterstitialAdManager.this);
            manager.putInt("click_count", 0);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            Intrinsics.checkNotNullParameter(loadAdError, "loadAdError");
            InterstitialAdManager manager = InterstitialAdManager.this;
            StringBuilder builder = new StringBuilder("interstitialAd : onAdFailedToLoad : code=");
            builder.append(loadAdError.getCode());
            builder.append(" : message=");
            builder.append(loadAdError.getMessage());
            InterstitialAdManager.accessLogMessage(manager, builder.toString());
            // A failed load clears the flag so neither show path stays blocked by this ad.
            InterstitialAdManager.interstitialAdShowing = false;
        }

        @Override
        public void onAdImpression() {
            InterstitialAdManager.accessLogMessage(InterstitialAdManager.this, "interstitialAd : onAdImpression");
        }

        @Override
        public void onAdLeftApplication() {
            InterstitialAdManager.accessLogMessage(InterstitialAdManager.this, "interstitialAd : onAdLeftApplication");
        }

        @Override
        public void onAdLoaded() {
            InterstitialAdManager.accessLogMessage(InterstitialAdManager.this, "interstitialAd : onAdLoaded : showAfterLoadTemp = " + this.showAfterLoad + " : onlyLoad = " + this.onlyLoad);
            // Same gate as the ad6 listener: the call's showAfterLoad and onlyLoad, then both
            // on-screen flags.
            if (this.showAfterLoad && !this.onlyLoad) {
                if (!InterstitialAdManager.interstitialAdShowing) {
                    if (!InterstitialAdManager.interstitialAd6Showing) {
                        InterstitialAd ad = InterstitialAdManager.interstitialAd;
                        if (ad != null) {
                            ad.show();
                        }
                        InterstitialAdManager.interstitialAdShowing = true;
                    }
                }
            }
        }

        @Override
        public void onAdOpened() {
            InterstitialAdManager.accessLogMessage(InterstitialAdManager.this, "interstitialAd : onAdOpened");
        }
    }

    /**
     * Only stores its arguments; no ad object exists until a show method runs.
     */
    public InterstitialAdManager(Activity activity, SessionManager sessionManager) {
        Intrinsics.checkNotNullParameter(activity, "context");
        Intrinsics.checkNotNullParameter(sessionManager, "sessionManager");
        this.activity = activity;
        this.sessionManager = sessionManager;
    }

    // Static accessors used by the companion and from outside the class.
    public static final InterstitialAdManager readInstance() {
        return instance;
    }

    public static final InterstitialAd readInterstitialAd() {
        return interstitialAd;
    }

    public static final InterstitialAd readInterstitialAd6() {
        return interstitialAd6;
    }

    public static final SessionManager readSessionManager(InterstitialAdManager manager) {
        return manager.sessionManager;
    }

    public static final boolean readInterstitialAdShowing() {
        return interstitialAdShowing;
    }

    public static final boolean readInterstitialAd6Showing() {
        return interstitialAd6Showing;
    }

    /**
     * Returns the int from Log.e, the number of bytes written.
     */
    public static final int accessLogMessage(InterstitialAdManager manager, String message) {
        return manager.logMessage(message);
    }

    public static final void writeInstance(InterstitialAdManager manager) {
        instance = manager;
    }

    public static final void writeInterstitialAdShowing(boolean showing) {
        interstitialAdShowing = showing;
    }

    public static final void writeInterstitialAd6Showing(boolean showing) {
        interstitialAd6Showing = showing;
    }

    // Fills in the arguments whose bits are set in the mask with their defaults.
    public static void showInterstitialAd6WithDefaults(InterstitialAdManager manager, boolean showAfterLoad, boolean onlyLoad, Function0 onClosed, int mask, Object marker) {
        // E.g. mask 5 (bits 1 and 4) calls showInterstitialAd6(false, onlyLoad, null); mask 2
        // replaces onlyLoad with false.
        if ((mask & 1) != 0) {
            showAfterLoad = false;
        }
        manager.showInterstitialAd6(showAfterLoad, (mask & 2) != 0 ? false : onlyLoad, (mask & 4) != 0 ? null : onClosed);
    }

    /**
     * Logs at error level under the GoogleAds tag; every trace in this class goes through here.
     */
    private final int logMessage(String message) {
        return Log.e("GoogleAds", message);
    }

    public final void showInterstitialAd6(boolean showAfterLoad, boolean onlyLoad, Function0<Unit> onClosed) {
        accessLogMessage(this, "interstitialAd6 : showAfterLoad = " + showAfterLoad + " : onlyLoad = " + onlyLoad + " : isInterstitialAdShowing6 = " + interstitialAd6Showing + " : (interstitialAd6 == null) = " + (interstitialAd6 == null));
        // When premiumpass reads true no ad object is touched and onClosed runs at once, so the
        // caller continues as if an ad had closed.
        if (this.sessionManager.getBoolean("premiumpass", true)) {
            if (onClosed != null) {
                onClosed.invoke();
            }
            return;
        }
        // Created once and kept in the static field; later calls reuse it with a listener of their
        // own.
        if (interstitialAd6 == null) {
            InterstitialAd6Listener listener = new InterstitialAd6Listener(showAfterLoad, onlyLoad, onClosed);
            interstitialAd6 = new InterstitialAd(this.activity);
            interstitialAd6.setAdUnitId("YOUR_INTERSTITIAL_AD6_UNIT_ID");
            interstitialAd6.setAdListener(listener);
        } else {
            interstitialAd6.setAdListener(new InterstitialAd6Listener(showAfterLoad, onlyLoad, onClosed));
        }
        accessLogMessage(this, "interstitialAd6 : interstitialAd6.isLoaded = " + interstitialAd6.isLoaded());
        // When isLoaded() is false a new request starts and onClosed runs at once, without waiting for
        // that request.
        if (!interstitialAd6.isLoaded()) {
            interstitialAd6.loadAd(new AdRequest.Builder().build());
            if (onClosed != null) {
                onClosed.invoke();
            }
        } else if (!onlyLoad && !interstitialAd6Showing && !interstitialAdShowing) {
            interstitialAd6.show();
            interstitialAd6Showing = true;
        } else if (onClosed != null) {
            // Nothing is shown (only a load was asked for, or an ad is on screen), so the caller
            // continues at once.
            onClosed.invoke();
        }
    }

    /**
     * Takes no close callback. On an ad that is neither loaded nor loading it only starts a
     * request and returns.
     */
    public final void showInterstitialAd(boolean showAfterLoad, boolean onlyLoad) {
        accessLogMessage(this, "interstitialAd : showAfterLoad = " + showAfterLoad + " : onlyLoad = " + onlyLoad);
        interstitialAdShowing = false;
        // When premiumpass reads true nothing is created, loaded or shown.
        if (this.sessionManager.getBoolean("premiumpass", false)) {
            return;
        }
        InterstitialAdListener listener = new InterstitialAdListener(showAfterLoad, onlyLoad);
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(this.activity);
            interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            interstitialAd.setAdListener(listener);
        }
        // A new request starts only when both isLoaded() and isLoading() are false. If isLoading() alone is true,
        // execution falls through to the showing check, which shows only a loaded ad.
        if (!interstitialAd.isLoaded()) {
            if (!interstitialAd.isLoading()) {
                accessLogMessage(this, "interstitialAd not Loaded and not in Loading");
                interstitialAd.loadAd(new AdRequest.Builder().build());
                interstitialAdShowing = false;
                return;
            }
        }
        // E.g. with a loaded ad and onlyLoad true nothing happens; with onlyLoad false but
        // interstitialAd6Showing true, nothing is shown either.
        if (!onlyLoad && interstitialAd.isLoaded() && !interstitialAdShowing && !interstitialAd6Showing) {
            accessLogMessage(this, "interstitialAd Loaded and show");
            interstitialAd.show();
            interstitialAdShowing = true;
        }
    }
}
