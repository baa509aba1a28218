/*
 * Wraps one private SharedPreferences file behind typed get and put methods keyed by string. A
 * process-wide instance is created by the first getInstance call, and its context and file name
 * are kept for all later calls, whatever arguments those pass. Reads fall back to the caller's
 * default, or to false, 0 or an empty string in the one-argument forms. Writes go through apply,
 * which updates the in-memory values at once and saves to disk in the background.
 */
package evbetra.app.speakerlouder90.utils;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SessionManager {

    /**
     * Single companion through which getInstance builds and returns the shared instance.
     */
    public static final Companion COMPANION = new Companion(null);

    /**
     * Shared instance; null until the first getInstance call.
     */
    private static SessionManager instance;

    /**
     * Kept only to be handed back by getContext.
     */
    private final Context context;

    /**
     * Backing store for every get and put below.
     */
    private final SharedPreferences preferences;

    public static final class Companion {
        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
        }

        // Uses "app_session" as the file name when bit 2 of the mask is set.
        public static SessionManager getInstanceWithDefaults(Companion companion, Context context, String fileName, int mask, Object marker) {
            return companion.getInstance(context, (mask & 2) != 0 ? "app_session" : fileName);
        }

        public final SessionManager getInstance(Context context, String fileName) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(fileName, "fileName");
            // Only the first call's context and fileName are used; a later call with another file
            // name still gets the first file.
            if (SessionManager.instance == null) {
                SessionManager.instance = new SessionManager(context, fileName);
            }
            SessionManager manager = SessionManager.instance;
            if (manager == null) {
                manager = new SessionManager(context, fileName);
            }
            return manager;
        }
    }

    /**
     * Opens the named preferences file; the platform creates it on the first saved write.
     */
    public SessionManager(Context context, String fileName) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        this.context = context;
        // Only this app can read the file.
        SharedPreferences sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // Fails fast if the platform returns null instead of a preferences object.
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "context.getSharedPrefere…me, Context.MODE_PRIVATE)");
        this.preferences = sharedPreferences;
    }

    public static SessionManager getInstance(Context context) {
        // Mask 2 replaces the null file name with app_session before the non-null check in
        // getInstance runs.
        return Companion.getInstanceWithDefaults(COMPANION, context, null, 2, null);
    }

    public static SessionManager getInstance(Context context, String fileName) {
        return COMPANION.getInstance(context, fileName);
    }

    public static final SessionManager readInstance() {
        return instance;
    }

    public static final void writeInstance(SessionManager manager) {
        instance = manager;
    }

    // Uses false as the default value when bit 2 of the mask is set.
    public static boolean getBooleanWithDefaults(SessionManager manager, String key, boolean defaultValue, int mask, Object marker) {
        return manager.getBoolean(key, (mask & 2) != 0 ? false : defaultValue);
    }

    // Uses 0 as the default value when bit 2 of the mask is set.
    public static int getIntWithDefaults(SessionManager manager, String key, int defaultValue, int mask, Object marker) {
        return manager.getInt(key, (mask & 2) != 0 ? 0 : defaultValue);
    }

    // Uses an empty string as the default value when bit 2 of the mask is set.
    public static String getStringWithDefaults(SessionManager manager, String key, String defaultValue, int mask, Object marker) {
        return manager.getString(key, (mask & 2) != 0 ? "" : defaultValue);
    }

    public final boolean getBoolean(String key, boolean defaultValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        return this.preferences.getBoolean(key, defaultValue);
    }

    /**
     * Passes mask 2, so a missing key reads as false.
     */
    public final boolean getBoolean(String key) {
        return getBooleanWithDefaults(this, key, false, 2, null);
    }

    /**
     * Passes mask 2, so a missing key reads as 0.
     */
    public final int getInt(String key) {
        return getIntWithDefaults(this, key, 0, 2, null);
    }

    /**
     * The null default is replaced with an empty string by mask 2 before it reaches getString's
     * non-null check.
     */
    public final String getString(String key) {
        return getStringWithDefaults(this, key, null, 2, null);
    }

    public final Context getContext() {
        return this.context;
    }

    public final int getInt(String key, int defaultValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        return this.preferences.getInt(key, defaultValue);
    }

    public final String getString(String key, String defaultValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(defaultValue, "defaultValue");
        String string = this.preferences.getString(key, defaultValue);
        // A null from the store becomes an empty string, so callers always receive a non-null
        // value.
        return string == null ? "" : string;
    }

    public final void putBoolean(String key, boolean value) {
        Intrinsics.checkNotNullParameter(key, "key");
        // apply returns without waiting for the disk write; a read right after still sees the new
        // value.
        this.preferences.edit().putBoolean(key, value).apply();
    }

    // Without a value the flag is set on.
    public final void putBoolean(String key) {
        putBoolean(key, true);
    }

    public final void putInt(String key, int value) {
        Intrinsics.checkNotNullParameter(key, "key");
        this.preferences.edit().putInt(key, value).apply();
    }

    public final void putString(String key, String value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        this.preferences.edit().putString(key, value).apply();
    }
}
