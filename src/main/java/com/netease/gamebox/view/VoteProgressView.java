/*
 * Shows one vote option as a row whose bar grows to the option's share of the row width, with the
 * option name and its percentage text on top of the bar. The constructor inflates the row layout
 * and sets the initial name, percentage and bar duration from XML attributes. A result is revealed
 * in one of two ways: animateVote fades the placeholder views and grows the bar over time, while
 * showVoteResult sets the final state at once. Both then compute, for each text view, how many
 * pixels lie beyond the bar's end. When the name would run into the percentage text, both move the
 * name so it ends to the left of that text.
 */
package com.netease.gamebox.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.netease.gamebox.R;

import java.text.NumberFormat;

/**
 * 展示投票结果的控件
 */
public class VoteProgressView extends FrameLayout {

    /**
     * title and percentage hold only the initial XML values; later text updates go straight to the
     * text views.
     */
    private String title, percentage;
    private VoteContentTextView nameView;
    private VoteContentTextView percentageView;
    private View progressView, normalView, normalView1;
    private View votedView;
    /**
     * Length in milliseconds of the bar growth in animateVote, read from the XML duration
     * attribute; with the default of 0 the bar jumps straight to its final width.
     */
    private int animationDuration = 0;

    public VoteProgressView(Context context) {
        this(context, null);
    }

    public VoteProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoteProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context, attrs);
    }

    /**
     * Inflates the layout into this view and applies the title and percentage from XML attributes.
     * Attributes are read by fixed index, so the indices must follow the order of
     * R.styleable.VoteProgressView: 0 duration, 1 percentage, 2 title.
     */
    private void initViews(Context context, AttributeSet attrs) {
        // A ViewGroup skips its own onDraw by default; clearing the will-not-draw flag lets
        // drawing on this view run.
        setWillNotDraw(false);

        // The inflated children are attached directly under this FrameLayout, so the findViewById
        // calls below search that layout.
        LayoutInflater.from(context).inflate(R.layout.gamebox_vote_progress_view, this, true);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VoteProgressView);
        title = a.getString(2);
        percentage = a.getString(1);
        animationDuration = a.getInteger(0, 0);
        a.recycle();

        nameView = (VoteContentTextView) findViewById(R.id.voteNameView);
        percentageView = (VoteContentTextView) findViewById(R.id.votePercentageView);
        normalView = findViewById(R.id.normal);
        normalView1 = findViewById(R.id.normal1);
        votedView = findViewById(R.id.voted);
        progressView = findViewById(R.id.progress);

        nameView.setText(title);
        percentageView.setText(percentage);
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
    }

    public void setText(String text) {
        nameView.setText(text);
    }

    /**
     * Changes only the bar's opacity; VoteView passes the option's share here, so a 0.3 share
     * draws the bar at 30% opacity.
     */
    public void setProgressAlpha(float ratio) {

        progressView.setAlpha(ratio);
    }

    /**
     * percentService is the final share as a fraction of the row width, e.g. 0.25 for a quarter;
     * isVoted marks the row the user chose.
     */
    public void animateVote(final float percentService, boolean isVoted) {

        nameView.setVoted(isVoted);
        percentageView.setVoted(isVoted);
        percentageView.setVisibility(VISIBLE);
        // Bold text marks the row the user voted for.
        if (isVoted) {
            percentageView.getPaint().setFakeBoldText(true);
            nameView.getPaint().setFakeBoldText(true);
        }
        // The placeholder fades out over 600 ms and is removed from layout only when the fade
        // ends, so it keeps its place while fading.
        normalView.animate()
                .alpha(0)
                .setDuration(600)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        normalView.setVisibility(GONE);
                    }
                });
        // normalView1 stays only on the voted row; on every other row it fades out and is removed
        // in the same way.
        if (!isVoted) {
            normalView1.animate()
                    .alpha(0)
                    .setDuration(600)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            normalView1.setVisibility(GONE);
                        }
                    });
        }

        // The voted overlay fades in over 1000 ms, and its visibility is set to VISIBLE once the
        // fade ends.
        votedView.animate()
                .alpha(1)
                .setDuration(1000)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        votedView.setVisibility(VISIBLE);
                    }
                });

        // The animator runs from 0 to the final fraction; on each frame the bar width becomes that
        // fraction of the row's current width.
        ValueAnimator animator = ValueAnimator.ofFloat(0, percentService);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(animationDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                final Rect parentRect = new Rect();
                getGlobalVisibleRect(parentRect);

                final Rect nameViewRect = new Rect();
                final Rect percentageRect = new Rect();

                float progressMaxWidth = getWidth();
                // Example: a 400 px wide row at an animated value of 0.25 gives a 100 px bar.
                final int p = (int) (progressMaxWidth * (float) animation.getAnimatedValue());

                ViewGroup.LayoutParams layoutParams = progressView.getLayoutParams();
                layoutParams.width = p;
                progressView.setLayoutParams(layoutParams);

                // The text shows the final share from the first frame rather than the animated
                // value; with one minimum fraction digit, 0.256 formats as 25.6% in an English
                // locale.
                NumberFormat percentInstance = NumberFormat.getPercentInstance();
                percentInstance.setMinimumFractionDigits(1);
                String sp = percentInstance.format(percentService);
                percentageView.setText(sp);
                percentageView.getGlobalVisibleRect(percentageRect);

                // The bar ends on screen at parentRect.left + p. Once that reaches the percentage
                // text's left edge, the text gets the width that lies right of the bar end: left
                // 0, p 300 and text 280–340 give 40. Otherwise Integer.MAX_VALUE marks text the
                // bar does not reach.
                if (parentRect.left + p >= percentageRect.left) {
                    int noCoverWidth = percentageRect.right - p - parentRect.left;
                    percentageView.setNoCoverWidth(noCoverWidth);
                } else {
                    percentageView.setNoCoverWidth(Integer.MAX_VALUE);
                }

                // The name's position is read after the next layout pass, so its rectangle
                // reflects the changes above; each frame registers one listener, which removes
                // itself after running once.
                nameView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        nameView.getGlobalVisibleRect(nameViewRect);
                        percentageView.getGlobalVisibleRect(percentageRect);
                        int rightMargin = 0;
                        // When the name runs into the percentage text, it is right-aligned with a
                        // margin that ends it one padding width left of that text: parent right
                        // 400, text left 340 and padding 10 give a margin of 70.
                        if (nameViewRect.right >= percentageRect.left) {
                            rightMargin = getResources().getDimensionPixelSize(R.dimen.gamebox_padding_10) + parentRect.right - percentageRect.left;
                            FrameLayout.LayoutParams layoutParams = (LayoutParams) nameView.getLayoutParams();
                            layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                            layoutParams.rightMargin = rightMargin;
                            nameView.setLayoutParams(layoutParams);
                            nameView.requestLayout();
                        }
                        // The uncovered width is the distance from the bar end to the name's right
                        // edge. That edge is the name's current edge, or the parent's right edge
                        // minus the margin once the name has been moved; a negative result means
                        // fully covered and is clamped to 0.
                        int noCoverWidth = rightMargin == 0 ? nameViewRect.right - (parentRect.left + p) : parentRect.right - rightMargin - parentRect.left - p;
                        noCoverWidth = noCoverWidth < 0 ? 0 : noCoverWidth;
                        nameView.setNoCoverWidth(noCoverWidth);

                        // removeGlobalOnLayoutListener is the name available before API 16, and
                        // removeOnGlobalLayoutListener exists from API 16 on.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            nameView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            nameView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });
            }
        });
        animator.start();
    }

    /**
     * Applies the same final state as animateVote with no animation: the placeholders are hidden
     * or shown at once, the overlay is fully opaque, and the bar gets its final width in one step.
     */
    public void showVoteResult(final float percentService, boolean isVoted) {
        nameView.setVoted(isVoted);
        percentageView.setVoted(isVoted);
        percentageView.setVisibility(VISIBLE);

        final NumberFormat percentInstance = NumberFormat.getPercentInstance();
        percentInstance.setMinimumFractionDigits(1);
        String sp = percentInstance.format(percentService);
        percentageView.setText(sp);
        if (isVoted) {
            percentageView.getPaint().setFakeBoldText(true);
            nameView.getPaint().setFakeBoldText(true);
        }
        normalView.setVisibility(GONE);
        normalView1.setVisibility(isVoted ? VISIBLE : GONE);

        votedView.setAlpha(1);
        votedView.setVisibility(VISIBLE);

        // The geometry work is deferred by 10 ms because global visible rectangles only hold
        // meaningful values once the view has been laid out on screen.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                final Rect parentRect = new Rect();
                getGlobalVisibleRect(parentRect);
                // Here the row width comes from the visible rectangle: 0.4 of a 500 px wide
                // visible row gives a 200 px bar.
                int p = (int) ((parentRect.right - parentRect.left) * percentService);
                ViewGroup.LayoutParams layoutParams = progressView.getLayoutParams();
                layoutParams.width = p;
                progressView.setLayoutParams(layoutParams);
                final Rect nameViewRect = new Rect();
                nameView.getGlobalVisibleRect(nameViewRect);
                final Rect percentageRect = new Rect();
                percentageView.getGlobalVisibleRect(percentageRect);

                // The coverage rules match animateVote but are computed once. The name rectangle
                // is read before any margin change, so the moved-name case uses the parent's right
                // edge minus the margin.
                if (parentRect.left + p >= percentageRect.left) {
                    int noCoverWidth = percentageRect.right - p - parentRect.left;
                    percentageView.setNoCoverWidth(noCoverWidth);
                } else {
                    percentageView.setNoCoverWidth(Integer.MAX_VALUE);
                }

                int rightMargin = 0;
                if (nameViewRect.right >= percentageRect.left) {
                    rightMargin = getResources().getDimensionPixelSize(R.dimen.gamebox_padding_10) + parentRect.right - percentageRect.left;
                    FrameLayout.LayoutParams layoutParams1 = (LayoutParams) nameView.getLayoutParams();
                    layoutParams1.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                    layoutParams1.rightMargin = rightMargin;
                    nameView.setLayoutParams(layoutParams1);
                    nameView.requestLayout();
                }

                int noCoverWidth = rightMargin == 0 ? nameViewRect.right - (parentRect.left + p) : parentRect.right - rightMargin - parentRect.left - p;
                noCoverWidth = noCoverWidth < 0 ? 0 : noCoverWidth;
                nameView.setNoCoverWidth(noCoverWidth);
            }
        }, 10);
    }
}
