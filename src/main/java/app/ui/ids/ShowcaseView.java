/*
 * A full-window overlay added to the activity's decor view that dims everything except a rectangle
 * around the target, and places the content box beside that rectangle. The Builder fills the
 * fields before show runs; show binds the texts and the dismiss click, then attaches the view.
 * Each layout pass recomputes the rectangle and the box position, and onDraw paints the dim around
 * it. Dismissing removes the view and runs the callback given to show, which is how
 * ShowcaseSequence moves to its next item.
 */
package app.ui.ids;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * One showcase item: a dim overlay over the activity that leaves the target's rectangle clear and
 * shows the content text with a dismiss text (layout showcase_content).
 */
public class ShowcaseView extends FrameLayout {
    /**
     * Semi-transparent black (alpha 200 of 255), painted only outside hole.
     */
    private final Paint dim = new Paint();
    /**
     * The clear rectangle, in this view's own coordinates.
     */
    private final Rect hole = new Rect();
    private View target;
    private String contentText;
    private String dismissText;
    private RectangleShape shape;
    private Runnable onDismiss;

    ShowcaseView(Activity activity) {
        super(activity);
        // FrameLayout skips onDraw by default, so without this the dim would never be painted.
        setWillNotDraw(false);
        // A clickable view consumes touches, so taps on the dim do not reach the views underneath.
        setClickable(true);
        dim.setColor(Color.argb(200, 0, 0, 0));
        LayoutInflater.from(activity).inflate(ShowcaseIds.showcase_content, this, true);
    }

    void show(Activity activity, Runnable onDismiss) {
        // Kept so that dismiss can report back to whoever showed this item.
        this.onDismiss = onDismiss;
        ((TextView) findViewById(ViewIds.tv_content)).setText(contentText);
        TextView dismiss = findViewById(ViewIds.tv_dismiss);
        dismiss.setText(dismissText);
        dismiss.setOnClickListener(v -> dismiss());
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void dismiss() {
        // The removal is skipped when the view is not attached.
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        if (onDismiss != null) {
            onDismiss.run();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Reset on every layout. With no target the hole stays empty at 0,0,0,0, and onDraw's
        // second strip then covers the whole overlay.
        hole.setEmpty();
        if (target != null) {
            int[] at = new int[2];
            int[] own = new int[2];
            // Both window positions are read so that the offset is in overlay coordinates even if
            // the overlay does not start at the window origin.
            target.getLocationInWindow(at);
            getLocationInWindow(own);
            // No shape, or a side of 0 or less, takes the target's size: a 300x0 shape over a
            // 200x80 target gives a 300x80 hole.
            int width = shape != null && shape.getWidth() > 0 ? shape.getWidth() : target.getWidth();
            int height = shape != null && shape.getHeight() > 0 ? shape.getHeight() : target.getHeight();
            // The hole is centred on the target's centre whatever its size: a target at window x
            // 100, 200 wide, under an overlay at x 0 gives centerX 200, so a 300-wide hole spans
            // 50 to 350.
            int centerX = at[0] - own[0] + target.getWidth() / 2;
            int centerY = at[1] - own[1] + target.getHeight() / 2;
            hole.set(centerX - width / 2, centerY - height / 2, centerX + width / 2, centerY + height / 2);
        }
        // The texts go below a target in the upper half of the screen, above one in the lower half.
        View box = findViewById(ViewIds.content_box);
        // Either way the box stays inside the overlay, so its dismiss text can be tapped.
        int y = hole.centerY() < getHeight() / 2 ? hole.bottom : hole.top - box.getHeight();
        // With an overlay 1000 high and a box 300 high, y 800 becomes 700; a box taller than the
        // overlay is pinned at 0.
        box.setY(Math.max(0, Math.min(y, getHeight() - box.getHeight())));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Strips above and below span the full width; the side strips span only the hole's height,
        // so no area is dimmed twice.
        canvas.drawRect(0, 0, width, hole.top, dim);
        canvas.drawRect(0, hole.bottom, width, height, dim);
        canvas.drawRect(0, hole.top, hole.left, hole.bottom, dim);
        canvas.drawRect(hole.right, hole.top, width, hole.bottom, dim);
    }

    /**
     * Builder of a showcase item.
     */
    public static class Builder {
        /**
         * Every setter writes into this one instance and build returns it, so each Builder yields
         * a single item.
         */
        private final ShowcaseView view;

        public Builder(Activity activity) {
            view = new ShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setDismissText(String dismissText) {
            view.dismissText = dismissText;
            return this;
        }

        public Builder setContentText(String contentText) {
            view.contentText = contentText;
            return this;
        }

        public Builder setShape(RectangleShape shape) {
            view.shape = shape;
            return this;
        }

        public ShowcaseView build() {
            return view;
        }
    }
}
