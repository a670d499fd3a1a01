/*
 * Draws a round avatar framed by two ring outlines, with a green and a red dot that circle the
 * outer ring without stopping. initViews builds every drawable and the touch listener, and
 * layoutDrawables centres them all inside a square of viewSize pixels. onDraw moves both dots by
 * the time passed since the previous frame, then calls invalidate, so the view keeps redrawing.
 * The touch listener and onDraw share the pressed flag: while a finger is down inside the view,
 * the view is scaled up and the dots orbit four times faster. setAvatarBitmap swaps the centre
 * image and falls back to the bundled default on null.
 */
package com.netease.gamebox.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.netease.gamebox.R;
import com.netease.gamebox.util.ViewUtils;

/**
 * A custom View which provides a user account avatar.
 *
 */
public class AvatarView extends View {

    /**
     * Side of the square that every drawable is centred in. It is read from a dimension resource,
     * not from the measured width or height.
     */
    private int viewSize;
    /**
     * Half the outer ring's size. Each dot is offset this far from the centre, so it rides on the
     * outer ring.
     */
    private int orbitRadius;
    public AvatarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * The new image shows on the next frame, since onDraw redraws continuously. Bounds use the
     * same centring formula as layoutDrawables: viewSize 100 and avatarSize 60 give (20, 20, 80,
     * 80).
     */
    public void setAvatarBitmap(Bitmap avatarBitmap) {
        if (avatarBitmap == null) {
            // defaultAvatar already got its bounds in layoutDrawables, so nothing needs laying out
            // again here.
            avatarDrawable = defaultAvatar;
        } else {
            avatarDrawable = new BitmapDrawable(avatarBitmap);
            int avatarSize = getResources().getDimensionPixelSize(
                    R.dimen.gamebox_mainpage_avatar_size);
            avatarDrawable.setBounds((viewSize - avatarSize) / 2, (viewSize - avatarSize) / 2,
                    (viewSize + avatarSize) / 2, (viewSize + avatarSize) / 2);
        }
    }

    private void initViews() {
        viewSize = getResources().getDimensionPixelSize(R.dimen.gamebox_mainpage_avatarview_size);

        innerCircle = new GradientDrawable();
        innerCircle.setShape(GradientDrawable.OVAL);
        innerCircle.setColor(Color.TRANSPARENT);
        // A 2 px stroke over a transparent fill, so only the ring outline shows on top of the
        // avatar.
        innerCircle.setStroke(2, getResources().getColor(R.color.gamebox_divider));
        
        outerCircle = new GradientDrawable();
        outerCircle.setShape(GradientDrawable.OVAL);
        outerCircle.setColor(Color.TRANSPARENT);
        outerCircle.setStroke(2, getResources().getColor(R.color.gamebox_divider));

       
        
        greenDot = new GradientDrawable();
        greenDot.setShape(GradientDrawable.OVAL);
        greenDot.setColor(getResources().getColor(R.color.gamebox_color_green));
        
        redDot = new GradientDrawable();
        redDot.setShape(GradientDrawable.OVAL);
        redDot.setColor(getResources().getColor(R.color.gamebox_color_red));

        defaultAvatar = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),
                R.drawable.gamebox_avatar_default));

        avatarDrawable = defaultAvatar;

        // Must run after every drawable above exists, because layoutDrawables sets bounds on all
        // of them, avatarDrawable included.
        layoutDrawables();

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch outside the view's rectangle, even in the middle of a drag, restores
                // normal size and the slow orbit.
                if (event.getX() < 0 || event.getX() > getWidth() || event.getY() < 0 || event.getY() > getHeight()) {

                    setScaleX(1f);
                    setScaleY(1f);
                    pressed = false;

                } else {

                    if (event.getAction() == MotionEvent.ACTION_DOWN
                            || event.getAction() == MotionEvent.ACTION_MOVE) {

                        setScaleX(1.2f);
                        setScaleY(1.2f);
                        pressed = true;

                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL
                            || event.getAction() == MotionEvent.ACTION_UP) {

                        setScaleX(1f);
                        setScaleY(1f);
                        pressed = false;
                    }
                }
                // Returning false leaves the event unconsumed, so the view's own handling and
                // other listeners still receive it.
                return false;
            }
        } );
    }

    private void layoutDrawables() {
        int innerCircleSize = getResources().getDimensionPixelSize(R.dimen.gamebox_mainpage_avatar_circle_inner);
        innerCircle.setBounds((viewSize - innerCircleSize) / 2, (viewSize - innerCircleSize) / 2,
                (viewSize + innerCircleSize) / 2, (viewSize + innerCircleSize) / 2);

        int outerCircleSize = getResources().getDimensionPixelSize(R.dimen.gamebox_mainpage_avatar_circle_outer);
        orbitRadius = outerCircleSize / 2 ;
        outerCircle.setBounds((viewSize - outerCircleSize) / 2, (viewSize - outerCircleSize) / 2,
                (viewSize + outerCircleSize) / 2, (viewSize + outerCircleSize) / 2);

        // Both dots are centred like the rings; onDraw then translates them out onto the orbit.
        int greenDotSize = ViewUtils.dpToPx(getContext(), 6.0F);
        greenDot.setBounds((viewSize - greenDotSize) / 2, (viewSize - greenDotSize) / 2,
                (viewSize + greenDotSize) / 2, (viewSize + greenDotSize) / 2);

        int redDotSize = ViewUtils.dpToPx(getContext(), 8.0F);
        redDot.setBounds((viewSize - redDotSize) / 2, (viewSize - redDotSize) / 2,
                (viewSize + redDotSize) / 2, (viewSize + redDotSize) / 2);


        int avatarSize = getResources().getDimensionPixelSize(R.dimen.gamebox_mainpage_avatar_size);
        defaultAvatar.setBounds((viewSize - avatarSize) / 2, (viewSize - avatarSize) / 2,
                (viewSize + avatarSize) / 2, (viewSize + avatarSize) / 2);
        avatarDrawable.setBounds((viewSize - avatarSize) / 2, (viewSize - avatarSize) / 2,
                (viewSize + avatarSize) / 2, (viewSize + avatarSize) / 2);    
    }
    
    private GradientDrawable innerCircle;
    private GradientDrawable outerCircle;
    private GradientDrawable greenDot;
    private GradientDrawable redDot;

    private Drawable defaultAvatar;
    private Drawable avatarDrawable;
    
    /**
     * -1 marks that no frame has been drawn yet, so the first frame measures zero elapsed time.
     */
    private long lastDrawTime = -1;
    private boolean pressed = false;
    private float redAngle = 0f;
    private float greenAngle = 0f;
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (lastDrawTime == -1) {
            lastDrawTime = getDrawingTime();
        }

        canvas.save();
        
        // draw user avatar
        avatarDrawable.draw(canvas);
        
        // draw inner circle
        innerCircle.draw(canvas);
        
        // draw outer circle
        outerCircle.draw(canvas);

        // update dot positions
        long timeCost = getDrawingTime() - lastDrawTime;
        lastDrawTime = getDrawingTime();

        // one revolution every 18 seconds, four times as fast while pressed
        greenAngle += ((float) timeCost / 1000f * 0.055555556F) * -Math.PI * 2 * (pressed ? 4 : 1);
        // With y growing downward, angle 0 puts the dot straight below the centre. The negative
        // increment then moves it left and up, which is clockwise on screen. After 1000 ms
        // unpressed, the green angle changes by about -0.349 rad (2π/18).
        int greenDotX = (int) (orbitRadius * Math.sin(greenAngle));
        int greenDotY = (int) (orbitRadius * Math.cos(greenAngle));
        canvas.save();
        canvas.translate(greenDotX, greenDotY);
        greenDot.draw(canvas);
        canvas.restore();
        
        // one revolution every 15 seconds, four times as fast while pressed
        redAngle += ((float) timeCost / 1000f * 0.06666667F) * -Math.PI * 2 * (pressed ? 4 : 1);
        int redDotY = (int) (orbitRadius * Math.cos(redAngle));
        int redDotX = (int) (orbitRadius * Math.sin(redAngle));
        canvas.save();
        canvas.translate(redDotX, redDotY);
        redDot.draw(canvas);
        canvas.restore();

        // Balances the save made before the avatar was drawn, after each dot's own save and
        // restore pair.
        canvas.restore();

        // and finally repaint the view
        invalidate();
    }
}
