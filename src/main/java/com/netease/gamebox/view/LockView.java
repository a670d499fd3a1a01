/*
 * Draws a 3x3 grid of dots and turns a finger drag across them into a pattern, reported as a
 * string of cell digits 0 to 8 in drag order. Touch events feed findCell and addCell, which grow
 * the selected list, and onDraw paints the path and dots from that list. On ACTION_UP,
 * finishPattern judges the pattern by mode, calls the LockListener and posts resetRunnable to
 * clear the drawing. Setting mode keeps the first entry in firstPassword and compares the second
 * with it. Verify mode compares with oldPassword and counts failures against errorNumber; setMode
 * and resetInput clear this shared state.
 */
package com.netease.gamebox.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.netease.gamebox.R;
import com.netease.gamebox.db.CacheStore;

import java.util.ArrayList;

/**
 * 3x3 gesture pattern. In setting mode a new pattern is drawn twice and, with savePin, stored in
 * CacheStore; in verify mode each pattern is checked against the old password.
 */
public class LockView extends View {

    /**
     * Chooses how finishPattern judges a finished pattern; changing it through setMode also clears
     * the failure count and the first entry.
     */
    public enum LockMode {
        SETTING_PASSWORD,
        VERIFY_PASSWORD
    }

    /**
     * Receives every outcome of finishPattern and the start and reset of each drawing; each call
     * is skipped while no listener is set.
     */
    public interface LockListener {
        void onErrorLimitReached();

        /**
         * Verify mode only: gets the pattern that did not equal oldPassword, before
         * onErrorLimitReached and onComplete.
         */
        void onVerifyFailed(String newPassString);

        /**
         * Gets the number of dots drawn when it is below passwordMinLength; that entry is then not
         * judged in either mode.
         */
        void onPasswordTooShort(int length);

        /**
         * Called from setMode and setOnCompleteListener whenever setting mode is entered with a
         * listener present.
         */
        void onSettingRestart();

        void onDrawStart();

        /**
         * Setting mode only: the first valid entry, now kept for the confirmation.
         */
        void onFirstInputDone(LockMode mode, String rawString, int[] ints);

        /**
         * In setting mode only after a matching second entry; in verify mode after every pattern
         * long enough, matched or not.
         */
        void onComplete(String rawString, int[] ints);

        /**
         * Sent by resetRunnable once the drawing is cleared, including after a cancelled drag or a
         * drag that took no dot.
         */
        void onDrawReset();

        /**
         * The second entry differed from the first; firstPassword is kept, so the next entry is
         * compared with the same first one.
         */
        void onPasswordMismatch();
    }

    /**
     * STATE_ERROR paints the path and selected dots in errorColor until clearPattern sets the
     * state back.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_ERROR = 1;

    // The drawn pattern stays on screen this long after the finger is lifted.
    private static final long RESET_DELAY = 1000;

    private LockMode mode = LockMode.SETTING_PASSWORD;
    private LockListener listener;

    private boolean show = true;
    private boolean savePin = false;
    /**
     * Once errorCount reaches this, onErrorLimitReached is called, and again on each later
     * failure, since the count keeps rising.
     */
    private int errorNumber = 5;
    /**
     * Reset only by setMode; it rises even while no listener is set.
     */
    private int errorCount = 0;
    /**
     * Fewest dots a pattern must have; the length check runs before any mode logic.
     */
    private int passwordMinLength = 4;
    private String oldPassword;
    // The first of the two entries in setting mode; null while the first entry is awaited.
    private String firstPassword;

    /**
     * Dot centres in view pixels, row by row from 0 at top left to 8 at bottom right; filled in
     * onSizeChanged.
     */
    private float[] centerX = new float[9];
    private float[] centerY = new float[9];
    /**
     * A sixth of a cell; it also sets the stroke widths and the touch area of findCell.
     */
    private float radius;
    /**
     * Cell indices in the order taken; addCell keeps each index unique.
     */
    private ArrayList<Integer> selected = new ArrayList<>();
    /**
     * True from ACTION_DOWN until UP or CANCEL; while set, onDraw extends the path to the finger
     * at moveX, moveY.
     */
    private boolean drawing = false;
    private float moveX;
    private float moveY;
    private int state = STATE_NORMAL;

    private Paint dotPaint;
    private Paint linePaint;
    private int normalColor;
    private int selectedColor;
    private int errorColor;

    /**
     * Runs directly for a dropped drag or is posted after a judgement; ACTION_DOWN and resetInput
     * remove it first, so a late run cannot wipe a newer drawing.
     */
    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            clearPattern();
            if (listener != null) {
                listener.onDrawReset();
            }
        }
    };

    public LockView(Context context) {
        super(context);
        init();
    }

    public LockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        normalColor = getResources().getColor(R.color.gamebox_lock_normal);
        selectedColor = getResources().getColor(R.color.gamebox_lock_selected);
        errorColor = getResources().getColor(R.color.gamebox_color_red);
        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        // Stroke widths are left to onSizeChanged, since they depend on the radius.
        linePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * With show false the pattern is cleared as soon as it is judged; otherwise it stays visible
     * for a moment first.
     */
    public void setShow(boolean show) {
        this.show = show;
    }

    public void setErrorNumber(int errorNumber) {
        // Takes effect from the next failure; errorCount is not reset here.
        this.errorNumber = errorNumber;
    }

    public void setOldPassword(String oldPassword) {
        // Verify mode compares the digit string, such as "0485", with this by equals, so a null
        // value matches no pattern.
        this.oldPassword = oldPassword;
    }

    /**
     * With savePin set, a pattern confirmed in setting mode is stored as the gesture password.
     */
    public void setSavePin(boolean savePin) {
        this.savePin = savePin;
    }

    public void setPasswordMinLength(int passwordMinLength) {
        this.passwordMinLength = passwordMinLength;
    }

    /**
     * A mode switch starts a fresh sequence: no failures counted, no first entry, nothing drawn.
     */
    public void setMode(LockMode mode) {
        this.mode = mode;
        errorCount = 0;
        firstPassword = null;
        clearPattern();
        if (mode == LockMode.SETTING_PASSWORD && listener != null) {
            listener.onSettingRestart();
        }
    }

    public void setOnCompleteListener(LockListener listener) {
        this.listener = listener;
        // A listener set in setting mode gets onSettingRestart at once.
        if (mode == LockMode.SETTING_PASSWORD && listener != null) {
            listener.onSettingRestart();
        }
    }

    /**
     * Drops the first entry of setting mode, so the next pattern starts the setting again.
     */
    public void resetInput() {
        firstPassword = null;
        // Stops a clear that is still pending from running after this reset.
        removeCallbacks(resetRunnable);
        clearPattern();
    }

    /**
     * Touches only the drawing and its colour state, never firstPassword or errorCount.
     */
    private void clearPattern() {
        selected.clear();
        drawing = false;
        state = STATE_NORMAL;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int size = Math.min(width, height);
        // Square by width unless the height spec is EXACTLY, then the smaller side is used: width
        // 600 with a non-exact height gives 600x600, an exact 600x400 gives 600x400.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            size = width;
        }
        setMeasuredDimension(width, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Centres a square grid of side min(w, h) split into 3x3 cells; w 600, h 400 gives cell
        // 133.3, left 100, top 0, radius 22.2, and dot 4 at (300, 200).
        float size = Math.min(w, h);
        float cell = size / 3f;
        float left = (w - size) / 2f;
        float top = (h - size) / 2f;
        radius = cell / 6f;
        for (int i = 0; i < 9; i++) {
            // i % 3 is the column and i / 3 the row, the same numbering that fills the pattern
            // string.
            centerX[i] = left + cell * (i % 3) + cell / 2f;
            centerY[i] = top + cell * (i / 3) + cell / 2f;
        }
        linePaint.setStrokeWidth(radius / 3f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int activeColor = state == STATE_ERROR ? errorColor : selectedColor;

        if (selected.size() > 0) {
            linePaint.setColor(activeColor);
            // Joins the dots in selection order; mid-drag the path runs on to the finger.
            Path path = new Path();
            for (int i = 0; i < selected.size(); i++) {
                int index = selected.get(i);
                if (i == 0) {
                    path.moveTo(centerX[index], centerY[index]);
                } else {
                    path.lineTo(centerX[index], centerY[index]);
                }
            }
            if (drawing) {
                path.lineTo(moveX, moveY);
            }
            canvas.drawPath(path, linePaint);
        }

        // Each dot is a ring plus a centre disc; a selected dot has the larger disc, radius / 2.5
        // against radius / 5.
        for (int i = 0; i < 9; i++) {
            boolean on = selected.contains(i);
            dotPaint.setStyle(Paint.Style.STROKE);
            dotPaint.setStrokeWidth(radius / 6f);
            dotPaint.setColor(on ? activeColor : normalColor);
            canvas.drawCircle(centerX[i], centerY[i], radius, dotPaint);
            dotPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerX[i], centerY[i], on ? radius / 2.5f : radius / 5f, dotPaint);
        }
    }

    /**
     * Returns the first dot whose centre lies within 1.5 radii of the point (2.25 is 1.5 squared),
     * else -1; with radius 22.2, a touch up to 33.3 px away counts.
     */
    private int findCell(float x, float y) {
        for (int i = 0; i < 9; i++) {
            float dx = x - centerX[i];
            float dy = y - centerY[i];
            if (dx * dx + dy * dy <= radius * radius * 2.25f) {
                return i;
            }
        }
        return -1;
    }

    private void addCell(int index) {
        // Ignores -1 from findCell and dots already taken, so each dot enters once.
        if (index < 0 || selected.contains(index)) {
            return;
        }
        // A dot passed over between the last one and this one (same row, column or diagonal) is
        // taken too.
        if (selected.size() > 0) {
            int last = selected.get(selected.size() - 1);
            int lastRow = last / 3, lastCol = last % 3;
            int row = index / 3, col = index % 3;
            // A midway dot exists only when both the row sum and the column sum are even: 0 to 8
            // gives middle (1 * 3 + 1) = 4, 0 to 2 gives 1, while 0 to 5 has row sum 1 and takes
            // nothing.
            if ((lastRow + row) % 2 == 0 && (lastCol + col) % 2 == 0) {
                int middle = ((lastRow + row) / 2) * 3 + (lastCol + col) / 2;
                if (!selected.contains(middle)) {
                    selected.add(middle);
                }
            }
        }
        selected.add(index);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view returns false and handles no touches.
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new drag cancels any pending clear and wipes the old pattern before taking the
                // touched dot.
                removeCallbacks(resetRunnable);
                clearPattern();
                drawing = true;
                moveX = x;
                moveY = y;
                addCell(findCell(x, y));
                if (listener != null) {
                    listener.onDrawStart();
                }
                invalidate();
                // Returning true makes the following MOVE and UP events come to this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    moveX = x;
                    moveY = y;
                    addCell(findCell(x, y));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (drawing) {
                    // Only a drag that began here is judged; drawing goes false first, so the
                    // finger segment is no longer drawn.
                    drawing = false;
                    finishPattern();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag is cleared at once without judging, and onDrawReset is sent.
                if (drawing) {
                    resetRunnable.run();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Turns selected into ints and a digit string, so [0, 4, 8, 5] gives "0485", then judges it in
     * three ways: too short, first or confirming entry in setting mode, or comparison with
     * oldPassword in verify mode.
     */
    private void finishPattern() {
        // A drag that took no dot is just cleared.
        if (selected.size() == 0) {
            resetRunnable.run();
            return;
        }
        int[] ints = new int[selected.size()];
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < selected.size(); i++) {
            ints[i] = selected.get(i);
            builder.append(ints[i]);
        }
        String rawString = builder.toString();

        boolean error = false;
        // Checked first, so a short pattern never becomes firstPassword and never counts as a
        // verify failure.
        if (ints.length < passwordMinLength) {
            error = true;
            if (listener != null) {
                listener.onPasswordTooShort(ints.length);
            }
        } else if (mode == LockMode.SETTING_PASSWORD) {
            if (firstPassword == null) {
                // The first entry is kept and shown without error.
                firstPassword = rawString;
                if (listener != null) {
                    listener.onFirstInputDone(mode, rawString, ints);
                }
            } else if (firstPassword.equals(rawString)) {
                if (savePin) {
                    // Saved only after setSavePin(true); the digit string is what is stored.
                    CacheStore.getInstance().saveGesturePassword(rawString);
                }
                if (listener != null) {
                    listener.onComplete(rawString, ints);
                }
            } else {
                error = true;
                if (listener != null) {
                    listener.onPasswordMismatch();
                }
            }
        } else {
            // A failure sends onVerifyFailed, then onErrorLimitReached if the limit is hit, and
            // onComplete follows below in both cases.
            if (!rawString.equals(oldPassword)) {
                error = true;
                errorCount++;
                if (listener != null) {
                    listener.onVerifyFailed(rawString);
                    if (errorCount >= errorNumber) {
                        listener.onErrorLimitReached();
                    }
                }
            }
            if (listener != null) {
                listener.onComplete(rawString, ints);
            }
        }

        // Stays on screen in this state until resetRunnable runs.
        state = error ? STATE_ERROR : STATE_NORMAL;
        invalidate();
        removeCallbacks(resetRunnable);
        // Delay is RESET_DELAY for an error or when show is true; only an accepted pattern with
        // show false is cleared at once, still posted with delay 0.
        postDelayed(resetRunnable, show || error ? RESET_DELAY : 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops a pending clear, so it cannot run after the view is detached.
        removeCallbacks(resetRunnable);
        super.onDetachedFromWindow();
    }
}
