/*
 * Combines an outer arc view, a rotating inner dial and a numeric label into one animated score
 * gauge. setScore passes the float score to the outer arc, which runs its own fill animation, then
 * starts two animators with the same duration and interpolator: one rotates the inner dial, the
 * other counts the label up from zero. When the rotation ends the listener registered through
 * setListener is called, with no null check, so it must be set before setScore.
 */
package com.netease.gamebox.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.gamebox.R;

public class SecurityGradeView extends RelativeLayout {
	private SecurityOuterView outerView;
	private SecurityInnerView innerView;
	private AccelerateDecelerateInterpolator interpolator;
	SecurityLevelView.OnAnimationFinishListener listener;
	TextView gradeText;

	public SecurityGradeView(Context context) {
		super(context);
		initViews(context);
	}

	public SecurityGradeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public SecurityGradeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void startAnimation(int score) {
		// rotates the inner dial 3.6 degrees per score point while counting the score up
		ObjectAnimator innerAnimator = ObjectAnimator.ofFloat(innerView, "rotation",
				0, 3.6f * score);
		innerAnimator.setInterpolator(interpolator);
		// 34 ms per score point, the same rate SecurityOuterView uses: score 80 gives 2720 ms and
		// a 288-degree turn, and 100 gives one full 360-degree turn.
		innerAnimator.setDuration(score * 17 * 2);
		innerAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				listener.onAnimationFinish();
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});

		// Sharing duration and interpolator with the rotation keeps the label's number in step
		// with the dial's angle.
		ValueAnimator textAnimator = ValueAnimator.ofInt(0, score);
		textAnimator.setInterpolator(interpolator);
		textAnimator.setDuration(score * 17 * 2);
		textAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				gradeText.setText(String.valueOf(((Integer) animation.getAnimatedValue()).intValue()));
			}
		});

		innerAnimator.start();
		textAnimator.start();
	}

	private void initViews(Context context) {
		// attachToRoot true adds the inflated children to this layout, so the three ids are found
		// under this view.
		LayoutInflater.from(context).inflate(R.layout.gamebox_security_grade_view, this, true);
		outerView = (SecurityOuterView) findViewById(R.id.outerView);
		innerView = (SecurityInnerView) findViewById(R.id.innerView);
		gradeText = (TextView) findViewById(R.id.txt_grade);
		interpolator = new AccelerateDecelerateInterpolator();
	}

	public void setListener(SecurityLevelView.OnAnimationFinishListener listener) {
		this.listener = listener;
	}

	public void setScore(float score) {
		outerView.setScore(score);
		// The float reaches the outer arc unchanged but is truncated for the dial and label: 72.9
		// draws a 72.9-point arc while the label stops at 72.
		startAnimation((int) score);
	}
}
