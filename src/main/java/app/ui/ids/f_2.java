package app.ui.ids;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A showcase sequence: its items are shown one after the other, each after the configured delay,
 * the next when the previous is dismissed. A sequence id that has been shown to its end is not
 * shown again.
 */
public class f_2 {
    private static final String PREFS = "showcase_sequences";

    private final Activity activity;
    private final String sequenceId;
    private final List<g_2> items = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private k_2 config = new k_2();
    private int next;

    public f_2(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    public void f(k_2 config) {
        this.config = config;
    }

    public void d(g_2 item) {
        items.add(item);
    }

    /** Adds an item that highlights target with the content and dismiss texts. */
    public void b(View target, String content, String dismiss) {
        d(new g_2.d_2(activity).f(target).b(content).c(dismiss).a());
    }

    /** Starts the sequence, unless it has been finished before. */
    public void j() {
        if (prefs().getBoolean(sequenceId, false)) {
            return;
        }
        showNext();
    }

    private void showNext() {
        if (next >= items.size()) {
            prefs().edit().putBoolean(sequenceId, true).apply();
            return;
        }
        final g_2 item = items.get(next++);
        handler.postDelayed(() -> {
            if (!activity.isFinishing()) {
                item.show(activity, this::showNext);
            }
        }, config.getDelay());
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
