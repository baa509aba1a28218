/*
 * A button that follows a drag within its parent's bounds and clicks only when lifted near where
 * it went down. ACTION_DOWN records the raw touch point and the offset to the view; ACTION_MOVE
 * uses the offset, ACTION_UP the recorded point.
 */
package evbetra.app.speakerlouder90.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Floating button that a drag moves inside its parent and a tap clicks.
 */
public class MovableFAB extends AppCompatButton {
    /** Moves shorter than this, in pixels, still count as a tap. */
    private static final float CLICK_DRAG_TOLERANCE = 10f;

    private float downRawX;
    private float downRawY;
    private float offsetX;
    private float offsetY;

    public MovableFAB(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                // Offset in screen coordinates keeps the finger's grip on the button: view at x 50
                // touched at raw x 80 gives offset -30, so a finger at 200 puts the view at 170.
                offsetX = getX() - downRawX;
                offsetY = getY() - downRawY;
                return true;
            case MotionEvent.ACTION_MOVE:
                View parent = (View) getParent();
                // Clamped to the parent: a parent 400 wide and a button 100 wide keep x between 0
                // and 300.
                setX(Math.max(0f, Math.min(event.getRawX() + offsetX, parent.getWidth() - getWidth())));
                setY(Math.max(0f, Math.min(event.getRawY() + offsetY, parent.getHeight() - getHeight())));
                return true;
            case MotionEvent.ACTION_UP:
                // Only the end points are compared, so a drag that returns within 10 pixels of its
                // start on both axes still clicks.
                if (Math.abs(event.getRawX() - downRawX) < CLICK_DRAG_TOLERANCE
                        && Math.abs(event.getRawY() - downRawY) < CLICK_DRAG_TOLERANCE) {
                    return performClick();
                }
                return true;
            default:
                // Other actions, such as a cancel, go to the button's default handling.
                return super.onTouchEvent(event);
        }
    }
}
