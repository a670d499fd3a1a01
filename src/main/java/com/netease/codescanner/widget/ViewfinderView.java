/*
 * Draws the overlay above the camera preview: a mask around the frame rectangle (here the whole
 * view), four corner brackets, a scanner-line bitmap that bounces up and down, and circles for
 * candidate result points. addPossibleResultPoint appends points to possibleResults under that
 * list's lock. Each draw swaps the list out, draws it at full size, and keeps it as
 * lastPossibleResults to draw once more, smaller and fainter. While no result bitmap is set,
 * onDraw schedules the next redraw 10 ms later, and this drives the animation.
 */
package com.netease.codescanner.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.netease.codescanner.ResourceIds;
import com.netease.codescanner.common.Logging;

import java.util.ArrayList;
import java.util.List;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial transparency outside
 * it, as well as the laser scanner animation and result points.
 */
public class ViewfinderView extends View {

    private final int defaultMaskColor;
    private final int resultViewColor;
    private final int defaultResultPointColor;
    private final int cornerWidth;
    private final int cornerPadding;
    private final int defaultResultViewColor;
    private final int maskColor;
    private final int resultPointColor;
    private Drawable scannerLineDrawable;
    private Paint paint;
    private Bitmap resultBitmap;
    /**
     * Set on the first onDraw so that scanTop is seeded only once.
     */
    boolean initialized;

    /**
     * Static, so every constructor overwrites it for all instances; it multiplies incoming point
     * coordinates.
     */
    private static float density;
    private int cornerLength;
    /**
     * Points gathered since the last draw; replaced with a fresh list on each draw that finds it
     * non-empty.
     */
    private List<ResultPoint> possibleResults;
    /**
     * Points drawn in the previous pass, drawn again faded; null when there are none.
     */
    private List<ResultPoint> lastPossibleResults;
    private Context context;
    /**
     * Current y of the scanner line; it moves 5 px per frame in the direction of scanDirection,
     * where 1 is down and -1 is up.
     */
    private int scanTop;
    private int scanDirection = 1;
    private Bitmap scannerLineBitmap;
    private int scanBottom;

    // This constructor is used when the class is built from an XML resource.
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultMaskColor = 0x60000000;
        defaultResultViewColor = 0xb0000000;
        defaultResultPointColor = 0xc099cc00;
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
        // 20 dp in pixels, for example 40 px at density 2.
        cornerLength = (int) (20.0f * density);
        TypedArray ta = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.ViewfinderView);

        paint = new Paint();
        maskColor = ta.getColor(ResourceIds.Styleable.ViewfinderView_mask_color, defaultMaskColor);

        resultViewColor = ta.getColor(ResourceIds.Styleable.ViewfinderView_scanner_result_view_color,
                defaultResultViewColor);

        resultPointColor = ta.getColor(ResourceIds.Styleable.ViewfinderView_scanner_result_point_color,
                defaultResultPointColor);
        // The fallback of 10 is already in pixels and is not scaled by density.
        cornerWidth = ta.getDimensionPixelSize(ResourceIds.Styleable.ViewfinderView_scanner_corner_width, 10);
        cornerPadding = ta.getDimensionPixelSize(ResourceIds.Styleable.ViewfinderView_scanner_corner_padding, 0);
        // onDraw casts this to BitmapDrawable, so the attribute must name a bitmap drawable.
        scannerLineDrawable = ta.getDrawable(ResourceIds.Styleable.ViewfinderView_scanner_line);
        possibleResults = new ArrayList<ResultPoint>(5);
        lastPossibleResults = null;
        // All attributes have been read at this point; the TypedArray must not be used after
        // recycling.
        ta.recycle();
    }


    private static final int[] pulseAlphas = {
        0, 64, 128, 192, 255, 192, 128, 64
    };


    /**
     * Draws the new points as 10 px circles and the previous pass's points as 5 px circles. An
     * empty list clears lastPossibleResults, so faded points disappear one frame after new ones
     * stop arriving.
     */
    private void drawResultPoints(Canvas canvas, Rect frame, float scaleX, float scaleY) {
        List<ResultPoint> currentPossible = possibleResults;
        List<ResultPoint> currentLast = lastPossibleResults;
        int frameLeft = frame.left;
        int frameTop = frame.top;
        if (currentPossible.isEmpty()) {
            lastPossibleResults = null;
        } else {
            // Swapping in a fresh list makes points that arrive while drawing go to the next pass
            // instead of this one.
            possibleResults = new ArrayList<ResultPoint>(5);
            lastPossibleResults = currentPossible;
            paint.setAlpha(160);
            paint.setColor(resultPointColor);
            // The lock is needed because addPossibleResultPoint may still hold this list from
            // before the swap.
            synchronized (currentPossible) {
                for (ResultPoint point : currentPossible) {
                    // Points are offset by the frame origin and scaled by the frame-to-canvas
                    // ratio, which is close to 1 when the frame covers the whole canvas.
                    canvas.drawCircle(frameLeft + (int) (point.getX() * scaleX), frameTop + (int) (point.getY() * scaleY),
                        10.0f, paint);
                }
            }
        }
        if (currentLast != null) {
            paint.setAlpha(80);
            paint.setColor(resultPointColor);
            synchronized (currentLast) {
                float radius = 5.0f;
                for (ResultPoint point : currentLast) {
                    canvas.drawCircle(frameLeft + (int) (point.getX() * scaleX), frameTop + (int) (point.getY() * scaleY),
                        radius, paint);
                }
            }
        }
    }

    public void addPossibleResultPoint(ResultPoint point) {
        ResultPoint p = new ResultPoint(point.getX() * density, point.getY() * density);
        Logging.debug("QA: Point:" + p.toString());
        // The local reference makes the lock and the add use the same list, even if onDraw swaps
        // possibleResults in the meantime.
        List<ResultPoint> points = possibleResults;
        synchronized (points) {
            points.add(p);
            int size = points.size();
            // Above 20 points, the oldest size - 10 are removed, keeping the 10 newest: with 21
            // points, 11 are removed.
            if (size > 20) {
                // trim it
                points.subList(0, size - 10).clear();
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        Rect frame = new Rect(0, 0, getWidth(), getHeight());
        // Scaled lazily at the first draw, when the view width is known; scaling is uniform so the
        // width matches the view, for example a 540 px bitmap in a 1080 px view is doubled in both
        // directions.
        if (scannerLineBitmap == null) {
            scannerLineBitmap = ((BitmapDrawable) scannerLineDrawable).getBitmap();
            android.graphics.Matrix matrix = new Matrix();
            float scale = getWidth() / (float) (scannerLineBitmap.getWidth());
            matrix.postScale(scale, scale);
            scannerLineBitmap = Bitmap.createBitmap(scannerLineBitmap, 0, 0, scannerLineBitmap.getWidth(),
                    scannerLineBitmap.getHeight(), matrix, true);
        }

        if (!initialized) {
            initialized = true;
            // The line starts at the top edge of the frame.
            scanTop = frame.top;
            scanBottom = frame.bottom;
        }


        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Float division: 1080 / 1080 gives 1.0, while 1079 / 1080 gives about 0.999.
        float scaleX = frame.width() / (float) width;
        float scaleY = frame.height() / (float) height;

        // Draw the exterior (i.e. outside the framing rect) darkened
        paint.setColor(resultBitmap != null ? resultViewColor : maskColor);
        // Top, left, right and bottom strips surround the frame rectangle; the +1 keeps the side
        // and bottom strips off the frame's bottom row and right column.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        if (resultBitmap != null) {
            // Draw the opaque result bitmap over the scanning rectangle
            paint.setAlpha(255);
            canvas.drawBitmap(resultBitmap, frame.left, frame.top, paint);
        } else {
            // The corner brackets are drawn with the mask color.
            paint.setColor(maskColor);


            // top-left corner
            canvas.drawRect(frame.left + cornerPadding, frame.top + cornerPadding,
                    frame.left + cornerPadding + cornerLength,
                    frame.top + cornerPadding + cornerWidth, paint);

            // The vertical bar starts cornerWidth lower so that it does not draw over the
            // horizontal bar.
            canvas.drawRect(frame.left + cornerPadding, frame.top + cornerPadding + cornerWidth,
                    frame.left + cornerPadding + cornerWidth,
                    frame.top + cornerPadding + cornerLength, paint);


            // top-right corner
            canvas.drawRect(frame.right - cornerLength - cornerPadding, frame.top + cornerPadding,
                    frame.right - cornerPadding, frame.top + cornerPadding + cornerWidth, paint);

            canvas.drawRect(frame.right - cornerPadding - cornerWidth,
                    frame.top + cornerPadding + cornerWidth,
                    frame.right - cornerPadding, frame.top + cornerLength + cornerPadding, paint);

            // bottom-left corner
            canvas.drawRect(frame.left + cornerPadding,
                    frame.bottom - cornerWidth - cornerPadding, frame.left + cornerLength + cornerPadding,
                    frame.bottom - cornerPadding, paint);

            canvas.drawRect(frame.left + cornerPadding,
                    frame.bottom - cornerLength - cornerPadding, frame.left + cornerWidth + cornerPadding,
                    frame.bottom - cornerPadding - cornerWidth, paint);


            // bottom-right corner
            canvas.drawRect(frame.right - cornerLength - cornerPadding,
                    frame.bottom - cornerWidth - cornerPadding, frame.right - cornerPadding,
                    frame.bottom - cornerPadding, paint);

            canvas.drawRect(frame.right - cornerWidth - cornerPadding,
                    frame.bottom - cornerLength - cornerPadding, frame.right - cornerPadding,
                    frame.bottom - cornerPadding - cornerWidth, paint);

            // Move the scanner line and bounce it at the frame edges
            scanTop += scanDirection * 5;
            // It turns once the line's bottom would pass frame.bottom: with bottom 1000 and a 20
            // px line, it turns at scanTop 980 or more; because the step is 5, the line can pass
            // that point by up to 4 px.
            if (scanTop >= frame.bottom - scannerLineBitmap.getHeight()) {
                scanDirection = -1;
            } else if (scanTop <= frame.top) {
                scanDirection = 1;
            }
            // x is 0 because the bitmap was scaled to the full view width.
            float scanLineTop = scanTop + 2.0f;
            canvas.drawBitmap(scannerLineBitmap, 0.0f, scanLineTop, paint);

            // Redraw the frame area after the animation interval
            drawResultPoints(canvas, frame, scaleX, scaleY);
            // The redraw is limited to the frame rectangle; the result-bitmap branch schedules no
            // redraw, so the animation stops there.
            postInvalidateDelayed(10L, frame.left, frame.top,
                    frame.right, frame.bottom);
        }
    }
}
