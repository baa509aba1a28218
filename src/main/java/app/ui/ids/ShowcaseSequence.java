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
public class ShowcaseSequence {
    private static final String PREFS = "showcase_sequences";

    private final Activity activity;
    private final String sequenceId;
    private final List<ShowcaseView> items = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ShowcaseConfig config = new ShowcaseConfig();
    private int next;

    public ShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public void addSequenceItem(ShowcaseView item) {
        items.add(item);
    }

    /** Adds an item that highlights target with the content and dismiss texts. */
    public void addSequenceItem(View target, String content, String dismiss) {
        addSequenceItem(new ShowcaseView.Builder(activity).setTarget(target).setContentText(content).setDismissText(dismiss).build());
    }

    /** Starts the sequence, unless it has been finished before. */
    public void start() {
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
        final ShowcaseView item = items.get(next++);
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
