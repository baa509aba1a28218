/*
 * Stand-in for an unidentified library that MainActivity calls as m.a.a.a.b(activity) at the end
 * of onCreate. What it does cannot be known, so the stand-in does nothing.
 */
package m.a.a;

import android.app.Activity;

public final class a {
    private a() {
    }

    public static void b(Activity activity) {
    }
}
