/*
 * Shows a security score as an animated arc, a rotating comet layout and a counting number. After
 * inflation, a repeating alpha animation fades the whole view in and out until setScore is called.
 * setScore stops that fade, builds the gradient paint and starts three animators with the same
 * duration and interpolator, so the arc, the comet and the text move together. onDraw draws the
 * arc only once enableScore is set, using the sweepFraction written by the arc animator. The
 * listener is notified when the comet rotation ends.
 */
package com.netease.gamebox.view;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.gamebox.R;

/**
 * 安全等级评分动画视图
 */
public class SecurityLevelView extends RelativeLayout {

	public SecurityLevelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private OnAnimationFinishListener listener;
	private RelativeLayout cometLayout;
	private TextView levelText;
	private RectF arcBounds;
	private Paint arcPaint;

	// 弧度颜色的起始值
	private int beginColor;
	// 弧度颜色的结束值
	private int endColor;
	// 控件的宽高
	private int width, height;
	/**
	 * Gates arc drawing in onDraw; setScore turns it on in the same call that creates arcPaint.
	 */
	private boolean enableScore = false;

	// 安全等级值
	private int score = 0;
	// 当前进度
	private float sweepFraction = 0;

	/**
	 * Breathing animation started in initView and ended by setScore.
	 */
	private ObjectAnimator alphaAnimator;

	public SecurityLevelView(Context context) {
		this(context, null);
	}

	public SecurityLevelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void initView(Context context) {
		setWillNotDraw(false);
		LayoutInflater.from(context).inflate(R.layout.gamebox_security_level_view, this, true);

		width = getResources().getDimensionPixelSize(R.dimen.gamebox_level_width);
		// Both sizes come from the same dimension resource, so the drawing area is square.
		height = getResources().getDimensionPixelSize(R.dimen.gamebox_level_width);
		cometLayout = (RelativeLayout) findViewById(R.id.rel_comet);

		levelText = (TextView) findViewById(R.id.txt_level);
		Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/BebasNeue.otf");
		levelText.setTypeface(typeface);

		// 设置圆弧参数
		beginColor = getResources().getColor(R.color.gamebox_security_level_color_begin);
		endColor = getResources().getColor(R.color.gamebox_security_level_color_end);
		// 圆弧的绘制区域，四周留出边距
		int paddingX = getResources().getDimensionPixelSize(R.dimen.gamebox_padding_19);
		int paddingY = getResources().getDimensionPixelSize(R.dimen.gamebox_padding_19);
		
		// The arc rectangle is inset by the padding on every side of the width×height area.
		arcBounds = new RectF(paddingX, paddingY, width - paddingX, height - paddingY);

		// 呼吸灯动画
		alphaAnimator = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
		// Fades from 0 to 1 over 2 s and back again, for 100 repeats.
		alphaAnimator.setDuration(2000);
		alphaAnimator.setRepeatMode(ValueAnimator.REVERSE);
		alphaAnimator.setRepeatCount(100);
		alphaAnimator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (enableScore) {
			canvas.save();
			// drawArc measures 0 degrees at three o'clock; rotating 90 degrees about the centre
			// starts the arc at the bottom, and the gradient shader turns with the canvas so its
			// start matches the arc's start.
			canvas.rotate(90, width / 2, height / 2);
			// The sweep is fraction × score × 3.6, so a score of 100 makes a full circle; a score
			// of 50 at fraction 0.5 gives 90 degrees.
			canvas.drawArc(arcBounds, 0, sweepFraction * score * 3.6f, false, arcPaint);
			canvas.restore();
		}
	}

	public void setListener(OnAnimationFinishListener listener) {
		this.listener = listener;
	}

	public void setEnableScore(boolean enableScore) {
		// Only sets the flag; no redraw is requested here.
		this.enableScore = enableScore;
	}

	/**
	 * 开始动画，分数反应在圆弧转动的角度和Comet元素移动的角度
	 */
	public void setScore(int score) {
		setEnableScore(true);
		this.score = score;

		alphaAnimator.end();
		// Makes the view fully opaque once the breathing animation is stopped.
		setAlpha(1);
		cometLayout.setVisibility(VISIBLE);

		int[] colors = {beginColor, endColor};
		// The gradient runs from beginColor at 0 to endColor at score/100 of the circle, so a
		// score of 80 reaches endColor at 288 degrees, exactly where the arc ends.
		float[] positions = { 0, this.score / 100f };

		// 色彩渐变
		SweepGradient sweepGradient = new SweepGradient(width / 2, height / 2, colors, positions);
		arcPaint = new Paint();
		arcPaint.setAntiAlias(true);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(3);
		arcPaint.setShader(sweepGradient);

		ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, this.score);
		// Uses 34 ms per point: a score of 80 runs for 2720 ms, and a score of 0 gives a zero
		// duration.
		valueAnimator.setDuration(2 * 17 * score);
		valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		valueAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				// Only the 0..1 fraction is used, not the animated value; onDraw multiplies it by
				// score.
				sweepFraction = valueAnimator.getAnimatedFraction();
				invalidate();
			}
		});
		valueAnimator.start();
		
		// Turns the comet by the same 3.6 degrees per point as the arc.
		ObjectAnimator animator = ObjectAnimator.ofFloat(cometLayout, "rotation", 0, 3.6f * this.score);
		animator.setDuration(2 * 17 * score);
		animator.setInterpolator(new AccelerateDecelerateInterpolator());
		
		animator.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Fires only when the comet rotation ends, once per setScore call.
				if(listener != null) {
					listener.onAnimationFinish();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		animator.start();

		// 分数动画
		ValueAnimator numAnimator = ValueAnimator.ofInt(0, score);
		numAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		numAnimator.setDuration(2 * 17 * score);
		numAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Shows the current integer as it counts up from 0 to score.
				levelText.setText(String.valueOf((Integer) animation.getAnimatedValue()));
			}
		});
		numAnimator.start();
	}


	public interface OnAnimationFinishListener {
		void onAnimationFinish();
	}

}
