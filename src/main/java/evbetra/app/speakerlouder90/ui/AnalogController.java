/*
 * Draws a ring of tick marks for positions 6 to 56 and turns a finger dragged around the centre
 * into a change of that position, clamped to 6–56. Position minus 5, a level from 1 to 51, is
 * reported to a listener. onDraw stores the view centre, and onTouchEvent measures touch angles
 * from it, so touches depend on a frame having been drawn. Every touch event first reports the
 * level, which is capped in mode 2 from values in the session. ACTION_DOWN then records a starting
 * angle step, and each ACTION_MOVE adds the step difference to the position.
 */
package evbetra.app.speakerlouder90.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import evbetra.app.speakerlouder90.R;
import evbetra.app.speakerlouder90.utils.SessionManager;

/**
 * Custom circular dial widget for adjusting the boost level.
 *
 * Draws tick marks (positions 6–56) arranged in a ring and highlights the
 * selected range based on the current dial position.  Supports drag-to-rotate
 * gestures to increase or decrease the level.
 */
public final class AnalogController extends View {

    /**
     * These are set on every draw and read by onTouchEvent, so angles are measured from the centre
     * of the last drawn frame.
     */
    private float centerX;
    private float centerY;

    /**
     * Both hold a step index, not degrees: the angle clockwise from straight down, divided by 5.8
     * and floored. lastAngle is the step of the previous accepted event.
     */
    private float lastAngle;
    private float currentAngle;

    /** Current dial position as a tick index (6 – 56 range). */
    private float progressDegrees = 6f;

    /**
     * One paint is shared by both tick loops. Inactive ticks set its colour each time, and active
     * ticks change it only when a highlight colour is set.
     */
    private Paint outerLinePaint;
    /** ARGB integer used to highlight selected tick marks. */
    private int selectedColor = -1;

    private OnBoostChangedListener boostListener;
    private int boostMode;
    private SessionManager sessionManager;

    public AnalogController(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    // ------------------------------------------------------------------
    // Initialisation
    // ------------------------------------------------------------------

    private void initPaint() {
        outerLinePaint = new Paint();
        outerLinePaint.setStyle(Paint.Style.FILL);
        outerLinePaint.setStrokeWidth(getResources().getDimension(R.dimen._1sdp));
        outerLinePaint.setAntiAlias(true);
        // onTouchEvent reads maximumBoost2 and boostVAlue from this "app_session" store on every
        // event.
        sessionManager = SessionManager.getInstance(getContext(), "app_session");
    }

    /** Logs an error under this class's simple name. */
    private int logError(String message, Exception exception) {
        return Log.e(AnalogController.class.getSimpleName(), message, exception);
    }

    // ------------------------------------------------------------------
    // Public setters
    // ------------------------------------------------------------------

    public void setBoostListener(OnBoostChangedListener listener, int boostMode) {
        boostListener = listener;
        this.boostMode = boostMode;
    }

    public int getProgress() {
        // Positions 6–56 give levels 1–51. The cast truncates, but moves only ever add whole
        // steps.
        return (int) (progressDegrees - 5f);
    }

    public void setProgress(int level) {
        // This is not clamped. setProgress(0) gives position 5, and onDraw then draws every tick
        // as inactive because its active loop starts at 6.
        progressDegrees = level + 5f;
        invalidate();
    }

    public int getSelectedColor() { return selectedColor; }

    public void setSelectedColor(int color) { selectedColor = color; }

    // ------------------------------------------------------------------
    // Drawing
    // ------------------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        centerX = getWidth()  / 2f;
        centerY = getHeight() / 2f;

        // The tick ends reach 1.0833 of this radius, about 0.98 of the half-size, so they stay
        // inside the view.
        int radius  = (int) (0.90625f * Math.min(centerX, centerY));
        // These clamp the position to 6–56 for drawing only. At position 20 the inactive loop
        // covers 20–56 and the active loop covers 6–20, so tick 20 is drawn twice and ends up
        // highlighted.
        float lower = Math.max(6f, progressDegrees);
        float upper = Math.min(progressDegrees, 56f);

        // Draw inactive tick marks
        for (int deg = (int) lower; deg <= 56; deg++) {
            // Position p sits at angle 2π(1 − p/62), so 62 slots fill the circle and p = 0 points
            // straight down. Positions 6–56 run clockwise over the left, top and right, leaving
            // slots 57–61 and 0–5 empty at the bottom.
            float ranges = (float) deg / 62f;
            float startX = centerX + (float) (radius * 0.8333333333333334 * Math.sin(2 * Math.PI * (1.0 - ranges)));
            float startY = centerY + (float) (radius * 0.8333333333333334 * Math.cos(2 * Math.PI * (1.0 - ranges)));
            float endX   = centerX + (float) (radius * 1.0833333333333335 * Math.sin(2 * Math.PI * (1.0 - ranges)));
            float endY   = centerY + (float) (radius * 1.0833333333333335 * Math.cos(2 * Math.PI * (1.0 - ranges)));

            // getColor with a theme needs API 23; older versions use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                outerLinePaint.setColor(getResources().getColor(
                        R.color.un_selected_bg, getContext().getTheme()));
            } else {
                outerLinePaint.setColor(getResources().getColor(R.color.un_selected_bg));
            }
            canvas.drawLine(startX, startY, endX, endY, outerLinePaint);
        }

        // Draw active tick marks
        for (int deg = 6; ((float) deg) <= upper; deg++) {
            float ranges = (float) deg / 62f;
            float startX = centerX + (float) (radius * 0.8333333333333334 * Math.sin(2 * Math.PI * (1.0 - ranges)));
            float startY = centerY + (float) (radius * 0.8333333333333334 * Math.cos(2 * Math.PI * (1.0 - ranges)));
            float endX   = centerX + (float) (radius * 1.0833333333333335 * Math.sin(2 * Math.PI * (1.0 - ranges)));
            float endY   = centerY + (float) (radius * 1.0833333333333335 * Math.cos(2 * Math.PI * (1.0 - ranges)));

            // A value of -1 means no highlight is set. The tick then keeps the colour last set,
            // normally the inactive colour from the loop above.
            if (selectedColor != -1) {
                outerLinePaint.setColor(selectedColor);
            }
            canvas.drawLine(startX, startY, endX, endY, outerLinePaint);
        }
    }

    // ------------------------------------------------------------------
    // Touch handling
    // ------------------------------------------------------------------

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Integer.parseInt throws NumberFormatException if the stored string is not a whole
        // number.
        int maximumBoost = Integer.parseInt(sessionManager.getString("maximumBoost2"));
        int currentBoost = sessionManager.getInt("boostVAlue", 0);

        // Example: a maximumBoost of 20 gives a cap of 11, so in mode 2 a stored boost of 12
        // reports 11.
        boolean boostExceeded = boostMode == 2 && currentBoost > (maximumBoost / 2) + 1;
        if (boostExceeded) {
            int capped = (maximumBoost / 2) + 1;
            logError("CurrentBoost " + currentBoost + " MaxBoost " + capped + " Deg " + progressDegrees, null);
            if (boostListener != null) {
                boostListener.onBoostChanged(capped, boostMode);
            }
        } else if (boostListener != null) {
            // This reports the position before this event's move is applied, so the listener sees
            // each change one event later.
            boostListener.onBoostChanged((int) (progressDegrees - 5f), boostMode);
        }

        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // atan2 runs clockwise on screen because y points down. Subtracting 90 and wrapping
            // sets 0 at straight down, the ticks' origin, and 5.8 is about 360/62, one tick per
            // step.
            lastAngle = (float) (Math.atan2(e.getY() - centerY, e.getX() - centerX) * 180 / Math.PI);
            lastAngle -= 90f;
            if (lastAngle < 0) lastAngle += 360f;
            lastAngle = (float) Math.floor(lastAngle / 5.8f);
            // Returning true on DOWN is what makes the view receive the MOVE and UP events that
            // follow.
            return true;
        } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
            currentAngle = (float) (Math.atan2(e.getY() - centerY, e.getX() - centerX) * 180 / Math.PI);
            currentAngle -= 90f;
            if (currentAngle < 0) currentAngle += 360f;
            currentAngle = (float) Math.floor(currentAngle / 5.8f);
            logError("CurrDeg " + currentAngle, null);

            // Crossing straight down between steps 61 and 0 would look like a jump of 61, so these
            // cases count it as one step forward or back.
            if (currentAngle == 0f && lastAngle == 61f) {
                progressDegrees += 1f;
                if (progressDegrees > 56f) progressDegrees = 56f;
            } else if (currentAngle == 61f && lastAngle == 0f) {
                progressDegrees += -1f;
                if (progressDegrees < 6f) progressDegrees = 6f;
            } else {
                // Jumps of more than 20 steps are dropped without updating lastAngle, so the dial
                // does not move.
                if (lastAngle - currentAngle > 20f || lastAngle - currentAngle < -20f) {
                    return false;
                }
                // Example: moving from step 10 to step 13 raises the position by 3 before
                // clamping.
                progressDegrees += currentAngle - lastAngle;
                if (progressDegrees > 56f) progressDegrees = 56f;
                if (progressDegrees < 6f)  progressDegrees = 6f;
            }
            lastAngle = currentAngle;
            String.valueOf(progressDegrees);
            invalidate();
            return true;
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            return true;
        }
        // Other actions, such as cancel, get View's default handling.
        return super.onTouchEvent(e);
    }

    // ------------------------------------------------------------------
    // Listener interface
    // ------------------------------------------------------------------

    public interface OnBoostChangedListener {
        void onBoostChanged(int boostLevel, int mode);
    }
}
