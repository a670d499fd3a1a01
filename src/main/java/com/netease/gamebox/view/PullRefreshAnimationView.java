/*
 * Draws the pull-to-refresh animation. While the user pulls, setAngle rotates two side images by
 * the pull distance. During loading, startLoopAnimation swings those images back and forth while
 * six small icons fly along parabolic paths. initView inflates the layout, collects the six icons
 * in order, builds six curves and fixes the right image's pivot, and the other methods rely on
 * those fields being set. startLoopAnimation triggers startRandomAnimations, which schedules one
 * animateAlongCurve per icon; each resulting ObjectAnimator is kept so resetAnimation can end them
 * and clear the rotations.
 */
package com.netease.gamebox.view;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.netease.gamebox.R;
import com.netease.gamebox.util.ViewUtils;

import java.util.ArrayList;
import java.util.Random;

/**
 * 正在下拉刷新时的动画
 */
public class PullRefreshAnimationView extends FrameLayout {

    /**
     * Order follows the ids added in initView; startRandomAnimations walks it by position and
     * schedules one delayed run per entry.
     */
    private ArrayList<ImageView> icons = new ArrayList<ImageView>(); // 六个小图标
    /**
     * Holds six entries; the random index in startRandomAnimations is drawn from 0 to 5, so the
     * count has to stay at six.
     */
    private ArrayList<CurvePoints> curves = new ArrayList<>();
    /**
     * Every animator started by animateAlongCurve is appended here and ended by cancelAnimators.
     */
    private ArrayList<ObjectAnimator> animators = new ArrayList<>();

    private ImageView leftImage;
    private ImageView rightImage;

    /**
     * Horizontal pivot of the right image in pixels, 20dp converted in initView.
     */
    private int pivotX;
    /**
     * 可以转动的最大角度
     */
    private int maxAngle = 250;
    /**
     * Holds the negated angle from the last setAngle so the next rotation starts where the
     * previous one stopped; resetAnimation returns it to 0.
     */
    private float currentAngle = 0;

    public PullRefreshAnimationView(Context context) {
        super(context);
        initView(context);
    }

    public PullRefreshAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PullRefreshAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // A ViewGroup skips onDraw by default; this lets onDraw run.
        setWillNotDraw(false);
        LayoutInflater.from(context).inflate(R.layout.gamebox_pulltorefresh_view, this);

        icons.add((ImageView) findViewById(R.id.coin));
        icons.add((ImageView) findViewById(R.id.handle));
        icons.add((ImageView) findViewById(R.id.kiss));
        icons.add((ImageView) findViewById(R.id.lock));
        icons.add((ImageView) findViewById(R.id.msg));
        icons.add((ImageView) findViewById(R.id.scan));
        // 生成6条曲线
        initCurves(context);

        leftImage = (ImageView) findViewById(R.id.left);
        rightImage = (ImageView) findViewById(R.id.right);
        pivotX = ViewUtils.dpToPx(context, 20);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }

    /**
     * Angles above maxAngle are clamped, so 300 becomes 250; no lower bound is applied. The left
     * image turns from currentAngle to -angle about the pixel point (0, 5), and the right image
     * ends at +angle about (pivotX, 5), so the two turn in opposite directions. setFillAfter keeps
     * each image at its end angle once its animation finishes.
     */
    public void setAngle(float angle) {
        if (angle > maxAngle) {
            angle = maxAngle;
        }
        leftImage.clearAnimation();
        RotateAnimation leftAnimation = new RotateAnimation(currentAngle, -angle, 0, 5);
        leftAnimation.setFillAfter(true);
        currentAngle = -angle;
        leftImage.startAnimation(leftAnimation);

        rightImage.clearAnimation();
        RotateAnimation rightAnimation = new RotateAnimation(angle, -currentAngle, pivotX, 5);
        rightAnimation.setFillAfter(true);
        rightImage.startAnimation(rightAnimation);
    }

    public void startLoopAnimation() {
        // Both sides swing between 150 and 210 degrees in opposite phase, 500 ms per sweep,
        // reversing for 100 repeats; the left pivots on its top-left corner (0, 0), the right on
        // (pivotX, 0).
        RotateAnimation leftAnimation = new RotateAnimation(150, 210);
        leftAnimation.setDuration(500);
        leftAnimation.setRepeatMode(Animation.REVERSE);
        leftAnimation.setRepeatCount(100);
        leftImage.startAnimation(leftAnimation);

        RotateAnimation rightAnimation = new RotateAnimation(210, 150, pivotX, 0);
        rightAnimation.setDuration(500);
        rightAnimation.setRepeatMode(Animation.REVERSE);
        rightAnimation.setRepeatCount(100);
        rightImage.startAnimation(rightAnimation);

        startRandomAnimations();
    }

    public void resetAnimation() {
        // Ending the animators leaves each icon at its final translation; clearing the view
        // animations drops the fill-after rotations.
        cancelAnimators();
        leftImage.clearAnimation();
        rightImage.clearAnimation();

        // The next setAngle starts its rotation from 0.
        currentAngle = 0;
    }

    /**
     * 初始化6条曲线
     */
    private void initCurves(Context context) {
        // Each curve starts at the icon's own position (0, 0), passes through a control point 47dp
        // above and ends 35dp below, to the left for negative x and to the right for positive x.
        // The x offsets are raw pixels while y uses dp. The second and sixth curves share the same
        // points, so that path is picked 2 times in 6.
        float[] p0 = new float[]{0, 0};
        float[] p1 = new float[]{-50, -ViewUtils.dpToPx(context, 47)};
        float[] p2 = new float[]{-150, ViewUtils.dpToPx(context, 35)};
        curves.add(new CurvePoints(p0, p1, p2));

        p0 = new float[]{0, 0};
        p1 = new float[]{30, -ViewUtils.dpToPx(context, 47)};
        p2 = new float[]{100, ViewUtils.dpToPx(context, 35)};
        curves.add(new CurvePoints(p0, p1, p2));

        p0 = new float[]{0, 0};
        p1 = new float[]{-25, -ViewUtils.dpToPx(context, 47)};
        p2 = new float[]{-70, ViewUtils.dpToPx(context, 35)};
        curves.add(new CurvePoints(p0, p1, p2));

        p0 = new float[]{0, 0};
        p1 = new float[]{26, -ViewUtils.dpToPx(context, 47)};
        p2 = new float[]{90, ViewUtils.dpToPx(context, 35)};
        curves.add(new CurvePoints(p0, p1, p2));

        p0 = new float[]{0, 0};
        p1 = new float[]{-30, -ViewUtils.dpToPx(context, 47)};
        p2 = new float[]{-80, ViewUtils.dpToPx(context, 35)};
        curves.add(new CurvePoints(p0, p1, p2));

        p0 = new float[]{0, 0};
        p1 = new float[]{30, -ViewUtils.dpToPx(context, 47)};
        p2 = new float[]{100, ViewUtils.dpToPx(context, 35)};
        curves.add(new CurvePoints(p0, p1, p2));
    }

    /**
     * 让六个图标依次沿随机选取的曲线执行动画
     */
    public void startRandomAnimations() {
        // 基于六条曲线运动
        for (int i = 0; i < icons.size(); i++) {
            final int index = i;
            // Icon i starts i*200 ms later, so the six icons start at 0, 200, 400, 600, 800 and
            // 1000 ms.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // nextInt(6) yields 0 to 5, matching the six curves; each icon picks again on
                    // every call.
                    int over = new Random().nextInt(6);
                    animateAlongCurve(icons.get(index), curves.get(over).startPoint,
                            curves.get(over).endPoint, curves.get(over).controlPoint);
                }
            }, i * 200);
        }
    }

    public void cancelAnimators() {
        for (ObjectAnimator animator : animators) {
            // end() jumps each animator to its final values instead of stopping it mid-path.
            animator.end();
        }
    }

    class CurvePoints {
        public CurvePoints(float[] startPoint, float[] controlPoint, float[] endPoint) {
            this.startPoint = startPoint;
            this.controlPoint = controlPoint;
            this.endPoint = endPoint;
        }

        float[] startPoint;
        float[] controlPoint;
        float[] endPoint;
    }

    // 动画
    public ObjectAnimator animateAlongCurve(View view, float[] p0, float[] p2, float[] p1) {
        // Samples the parabola through p0, p1 and p2 in 300 keyframes. Keyframe i sits at fraction
        // (i+1)/300 and x = p0x + i*dx/300, so with dx = -150 keyframe 150 is at fraction about
        // 0.503 and x = -75. The values are translations, so the path is relative to where the
        // icon is laid out.
        int segement = 300;
        float step = 1f / segement;
        Keyframe [] keyframesX = new Keyframe[segement];
        float fraction = step;
        for(int i = 0;i < segement ;i++){
            keyframesX[i] = Keyframe.ofFloat(fraction,i * getDeltaX(p0, p2) / segement + p0[0]);
            fraction +=step;
        }
        PropertyValuesHolder x = PropertyValuesHolder.ofKeyframe("translationX", keyframesX);

        Keyframe [] keyframesY = new Keyframe[segement];
        fraction = step;
        for(int i = 0;i < segement ;i++){
            // Uses the same x as the matching X keyframe so that every (x, y) pair lies on the
            // curve.
            float xValue = i * getDeltaX(p0, p2) / segement + p0[0];
            keyframesY[i] = Keyframe.ofFloat(fraction,curveY(p0, p2, p1, xValue));
            fraction +=step;
        }
        PropertyValuesHolder y = PropertyValuesHolder.ofKeyframe("translationY", keyframesY);

        // Each pass takes 1000 ms and restarts 10 more times, giving 11 passes in all.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, y, x).setDuration(1000);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setRepeatCount(10);
        animator.start();

        // Kept so cancelAnimators can end it.
        animators.add(animator);
        return animator;
    }

    private float getDeltaX(float[] p0, float[] p2) {
        // Horizontal span from start to end; it is negative when the curve runs left.
        return (float) (p2[0] - p0[0]);
    }

    // 过三点的抛物线 y = Ax² + Bx + C 在x处的值
    private float curveY(float[] p0, float[] p2, float[] p1, float x) {
        // Solves for A, B and C of the parabola through the three points; the x values of p0, p1
        // and p2 must differ or a denominator becomes zero. With p0=(0,0), p1=(1,1) and p2=(2,0):
        // step1 = -2, step2 = 2, A = -1, B = 2 and C = 0, so y = -x²+2x gives 1 at x=1.
        float step1 = p1[1] * (p0[0] - p2[0]) + ((p2[0] - p1[0]) * p0[1] + (p1[0] - p0[0]) * p2[1]);
        float step2 = p1[0] * p1[0] * (p0[0] - p2[0]) + (p0[0] * p0[0] * (p2[0] - p1[0]) + p2[0] * p2[0] * (p1[0] - p0[0]));
        float A = step1 / step2;
        float B = (p0[1] - p2[1]) / (p0[0] - p2[0]) - (p0[0] + p2[0]) * A;
        float C = p0[1] - p0[0] * p0[0] * A - p0[0] * B;

        return C + (A * x * x + B * x);
    }

}
