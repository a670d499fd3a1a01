/*
 * Shows a vote as a title, a message and one VoteProgressView row per option. The caller sets the
 * options, then calls buildOptionViews to create the rows. A tap on a row reports that option's id
 * and position to the listener. After voting, a list of shares matched to the rows by index fills
 * in each bar and disables the clicks. The message then names the chosen option.
 */
package com.netease.gamebox.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.netease.gamebox.R;
import com.netease.gamebox.db.data.Discovery;
import com.netease.gamebox.util.ViewUtils;

import java.util.ArrayList;

public class VoteView extends LinearLayout {

    private VoteOptionListener listener;
    private LinearLayout container;
    /**
     * options is a copy of the caller's list, and progressViews holds the rows in the same order,
     * so index i in both lists describes one option.
     */
    private ArrayList<Discovery.Option> options;
    private ArrayList<VoteProgressView> progressViews;

    public VoteView(Context context) {
        this(context, null);
    }

    public VoteView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        setWillNotDraw(false);

        LayoutInflater.from(context).inflate(R.layout.gamebox_vote_view, this, true);
        container = (LinearLayout) findViewById(R.id.voteViewsContainer);
        options = new ArrayList<>();
        progressViews = new ArrayList<>();
    }

    /**
     * One option's vote share as a fraction from 0 to 1; the result methods use it both as the
     * bar's opacity and as its width fraction.
     */
    public static class VotePercentage {
        float percentage = 0;

        public VotePercentage(float percentage) {
            this.percentage = percentage;
        }
    }

    public interface VoteOptionListener {
        /**
         * optionId is the option's id and viewId its position in the list, taken from the clicked
         * row's tag and id.
         */
        void onVoteOption(String optionId, int viewId);
    }

    public VoteView setOnVoteListener(VoteOptionListener listener) {
        this.listener = listener;
        return this;
    }

    public VoteView setTitle(String title) {
        TextView txt_title = (TextView) findViewById(R.id.txt_title);
        txt_title.setText(title);
        return this;
    }

    public VoteView setMessage(String message) {
        TextView txt_msg = (TextView) findViewById(R.id.txt_msg);
        txt_msg.setText(message);
        return this;
    }

    /**
     * The elements are copied into the internal list, so later changes to the caller's list have
     * no effect; the rows change only when buildOptionViews runs again.
     */
    public VoteView setOptions(ArrayList<Discovery.Option> options) {
        this.options.clear();
        this.options.addAll(options);
        return this;
    }

    /**
     * Old rows are cleared first, so a second call does not duplicate them; each row's id is its
     * index and its tag is the option id, and the click handler reports both.
     */
    public void buildOptionViews() {
        progressViews.clear();
        container.removeAllViews();
        for (int i = 0; i < options.size(); i++) {
            // The row is inflated with this view as the parent for its layout params but is not
            // attached; it is added to the inner container below.
            VoteProgressView vpv = (VoteProgressView) LayoutInflater.from(getContext()).inflate(R.layout.gamebox_vote_progress, this, false);
            vpv.setId(i);
            vpv.setTag(options.get(i).id);
            vpv.setText(options.get(i).title);
            container.addView(vpv);
            progressViews.add(vpv);
            vpv.setOnClickListener(new ViewUtils.DebouncedClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    // Every click logs an analytics event, even when no listener is set.
                    FlurryAgent.logEvent("EVENT_DISCOVER_VOTE");
                    if (listener != null) {
                        listener.onVoteOption((String) v.getTag(), v.getId());
                    }
                }
            });
        }
    }

    /**
     * Shares are matched to rows by index, so the list needs at least as many entries as there are
     * rows. This method runs animateVote on each row, and the rows stop taking clicks.
     */
    public void showResult(String votedId, ArrayList<VotePercentage> votePercentageArrayList) {
        int index = 0;
        for (VoteProgressView pv : progressViews) {
            pv.setProgressAlpha(votePercentageArrayList.get(index).percentage);
            pv.animateVote(votePercentageArrayList.get(index).percentage, ((String) pv.getTag()).equals(votedId));
            pv.setClickable(false);
            index++;
        }
        // The last option whose id equals votedId supplies the name for the message; if none
        // matches, the message text stays as it was.
        String voteOptionName = "";
        for (Discovery.Option option : options) {
            voteOptionName = option.id.equals(votedId) ? option.title : voteOptionName;
        }
        if (!TextUtils.isEmpty(voteOptionName)) {
            setMessage("你已投票给" + voteOptionName);
        }
    }

    /**
     * Works like showResult but calls showVoteResult, which sets the final state without
     * animation.
     */
    public void showResultWithAnimation(String votedId, ArrayList<VotePercentage> votePercentageArrayList) {
        int index = 0;
        for (VoteProgressView pv : progressViews) {
            pv.setProgressAlpha(votePercentageArrayList.get(index).percentage);
            pv.showVoteResult(votePercentageArrayList.get(index).percentage, ((String) pv.getTag()).equals(votedId));
            pv.setClickable(false);
            index++;
        }
        String voteOptionName = "";
        for (Discovery.Option option : options) {
            voteOptionName = option.id.equals(votedId) ? option.title : voteOptionName;
        }
        if (!TextUtils.isEmpty(voteOptionName)) {
            setMessage("你已投票给" + voteOptionName);
        }
    }
}
