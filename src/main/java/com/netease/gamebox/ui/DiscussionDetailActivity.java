/*
 * Shows one discussion: a cover image, a danmaku barrage and a paged comment list, with an input
 * box for posting new comments. onCreate reads the intent extras, wires the barrage manager,
 * adapter and input listeners, then requests the first page. Comment pages are fetched on the io
 * scheduler and delivered on the main thread, chained by the server-supplied cursor, and the
 * list's load-more callback fetches further pages under the loading flag. A posted comment is sent
 * to the barrage, prepended to the list and reported back through the activity result. Like clicks
 * on rows go through appraiseComment, which updates the comment object in place.
 */
package com.netease.gamebox.ui;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.R;
import com.netease.gamebox.ToastUtils;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.PayloadRecord;
import com.netease.gamebox.db.data.Discuss;
import com.netease.gamebox.gif.GifTextView;
import com.netease.gamebox.image.ImageLoaderHelper;
import com.netease.gamebox.util.ViewUtils;
import com.netease.gamebox.view.BarrageManager;
import com.netease.gamebox.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import master.flame.danmaku.ui.widget.DanmakuView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pull-to-refresh is turned off in onCreate, so among the XListView callbacks only onLoadMore does
 * work.
 */
public class DiscussionDetailActivity extends BaseActivity3 implements XListView.OnXListViewListener {

    private ApiClient discussApi;
    private XListView listView;
    private CommentAdapter commentAdapter;
    private ImageView coverImage;

    private String imageUrl;
    private String discussionId;
    private String discussionTitle;

    private EditText inputEdit;
    private TextView postButton;

    /**
     * Paging token from the server; null asks for the first page, and it is replaced by the cursor
     * of each accepted page.
     */
    private String cursor;
    /**
     * Set by onLoadMore and cleared on both success and error, so a failed fetch does not block
     * later ones; the first load from onCreate does not set it.
     */
    private boolean loading = false;

    private DanmakuView danmakuView;
    private BarrageManager danmakuHelper;

    @Override
    public int getLayoutId() {
        return R.layout.gamebox_activity_discussion_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        coverImage = (ImageView) findViewById(R.id.img);
        danmakuView = (DanmakuView) findViewById(R.id.danmaku_view);

        listView = (XListView) findViewById(R.id.listview);
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(true);

        // Without an intent or a discussion id onCreate stops here, leaving danmakuHelper,
        // discussApi, the adapter and the input listeners unset; the lifecycle methods null-check
        // danmakuHelper for this reason.
        if (null != getIntent()) {
            imageUrl = getIntent().getStringExtra("image_url");
            discussionId = getIntent().getStringExtra("discussion_id");
            discussionTitle = getIntent().getStringExtra("discussion_title");
        } else {
            return;
        }
        if (null == discussionId) {
            return;
        }

        if (!TextUtils.isEmpty(discussionTitle) && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(discussionTitle);
        }

        ImageLoaderHelper.loadWithPlaceholder(this, coverImage,
                imageUrl, R.drawable.game_default_netease,
                R.drawable.game_default_netease);

        // clear history cursors
        CacheStore.getInstance().clearBarrageCursors();
        // The barrage manager is bound to this discussion id and draws into the danmaku view set
        // on the next line.
        danmakuHelper = new BarrageManager(this, discussionId);
        danmakuHelper.setDanmakuView(danmakuView);

        // A null cursor makes the first loadComments call request the first page.
        cursor = null;

        discussApi = new ApiClient(this);

        commentAdapter = new CommentAdapter();
        listView.setAdapter(commentAdapter);

        listView.setXListViewListener(this);

        // The fetch is asynchronous, so the input views below are wired before any response
        // reaches the main thread.
        loadComments();

        inputEdit = (EditText) findViewById(R.id.edt);
        postButton = (TextView) findViewById(R.id.txt_post);

        inputEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = inputEdit.getEditableText().toString().trim();
                // The post button is enabled only for 3 to 140 characters after trimming; for
                // example "  ab  " trims to 2 characters and disables it, while the text actually
                // posted is the untrimmed content.
                postButton.setEnabled(str.length() >= 3 && str.length() <= 140);
            }
        });
        inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A non-null event carrying the Enter key code is reported as handled, so the
                // editor skips its default Enter handling; editor actions that arrive without an
                // event return false.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false;
            }
        });
        postButton.setOnClickListener(new ViewUtils.DebouncedClickListener() {
            @Override
            protected void onSafeClick(View v) {
                // subscribeOn(io) runs the network call off the main thread, and
                // observeOn(mainThread) delivers the result where views may be touched.
                Observable.create(new Observable.OnSubscribe<Discuss.Comment>() {
                    @Override
                    public void call(Subscriber<? super Discuss.Comment> subscriber) {
                        try {
                            // Uses the dev config tag and the current login url from CacheStore,
                            // plus the raw editor text.
                            Discuss.Comment comment = discussApi.postComment(
                                    CacheStore.getInstance().getDevConfig().tag,
                                    CacheStore.getInstance().getCurrentLogin().url,
                                    discussionId, inputEdit.getEditableText().toString());
                            subscriber.onNext(comment);
                            subscriber.onCompleted();
                        } catch (ApiClient.ApiException e) {
                            subscriber.onError(e);
                        }
                    }
                }).compose(bindToLifecycle())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Subscriber<Discuss.Comment>() {

                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                // Only ApiException messages are shown; any other error is dropped
                                // without feedback.
                                if (throwable instanceof ApiClient.ApiException) {
                                    ToastUtils.showMessage(((ApiClient.ApiException) throwable).getMessageText());
                                }
                            }

                            @Override
                            public void onNext(Discuss.Comment comment) {
                                FlurryAgent.logEvent("EVENT_DISCOVER_TOPIC_COMMENT");
                                // The new comment is handed straight to the barrage, so it appears
                                // without waiting for a reload.
                                danmakuHelper.postComment(comment, (byte) 1);

                                ArrayList<Discuss.Comment> tmpComments = new ArrayList<>();
                                tmpComments.add(comment);
                                // Prepending puts the user's own comment at the top without
                                // refetching; the paging cursor is left as it was.
                                commentAdapter.prependComments(tmpComments);

                                inputEdit.setText("");
                                ViewUtils.hideKeyboard(DiscussionDetailActivity.this);

                                // The result carries the discussion id so the calling screen can
                                // tell which discussion gained a comment; it is set again after
                                // every successful post.
                                Intent intent = new Intent();
                                intent.putExtra("discussion_id", discussionId);
                                setResult(RESULT_OK, intent);
                            }
                        });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // danmakuHelper is null when onCreate returned early, so the barrage is only resumed,
        // paused or released if it was created.
        if (danmakuHelper != null) {
            danmakuHelper.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (danmakuHelper != null) {
            danmakuHelper.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (danmakuHelper != null) {
            danmakuHelper.release();
        }
    }

    /**
     * Left empty because pull refresh is disabled in onCreate and after every load.
     */
    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {
        // Prevents overlapping fetches, which would send the same cursor twice and append the same
        // page twice.
        if (!loading) {
            loading = true;
            loadComments();
        }
    }

    /**
     * Fetches the page after the current cursor as a raw JSON string and parses it on the main
     * thread in onNext.
     */
    private void loadComments() {

        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    String res = discussApi.getComments(
                            CacheStore.getInstance().getDevConfig().tag,
                            CacheStore.getInstance().getCurrentLogin().url,
                            discussionId, cursor);
                    subscriber.onNext(res);
                    subscriber.onCompleted();
                } catch (ApiClient.ApiException e) {
                    subscriber.onError(e);
                }
            }
        })
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<String>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Resets the loading flag and footer state exactly as onNext does, and
                        // re-enables load more so the user can retry.
                        loading = false;
                        listView.stopRefresh();
                        listView.stopLoadMore();
                        listView.setPullRefreshEnable(false);
                        listView.setPullLoadEnable(true);

                        if (throwable instanceof ApiClient.ApiException) {
                            ToastUtils.showMessage(((ApiClient.ApiException) throwable).getMessageText());
                        }
                    }

                    @Override
                    public void onNext(String response) {
                        loading = false;
                        listView.stopRefresh();
                        listView.stopLoadMore();
                        listView.setPullRefreshEnable(false);
                        listView.setPullLoadEnable(true);

                        // An empty response leaves both the cursor and the list unchanged.
                        if (TextUtils.isEmpty(response)) {
                            return;
                        }
                        Discuss.CommentWrapper commentWrapper = new Gson().fromJson(response, Discuss.CommentWrapper.class);

                        // The end is detected when the server returns the cursor it was sent; for
                        // example, sending "abc" and receiving "abc" shows the no-more-data footer
                        // and discards that reply's comments. A null cursor in the reply is
                        // stored, so the next request goes out with null.
                        if (commentWrapper.cursor != null && commentWrapper.cursor.equals(cursor)) {
                            //已经是最后一页
                            listView.showNoMoreData();
                            return;
                        }
                        cursor = commentWrapper.cursor;

                        // Pages are appended after the existing rows; a null comment list is
                        // ignored by addComments.
                        commentAdapter.addComments(commentWrapper.comments);
                    }
                });
    }

    /**
     * Sends an appraisal for one comment. On success it copies the server's appraisal state into
     * the comment and refreshes the list so the rows show it.
     */
    private void appraiseComment(final CommentAdapter.ViewHolder holder, final Discuss.Comment comment, final String action) {
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    // The tag here comes from a freshly loaded ConfigLoader record, not from
                    // CacheStore's dev config as in the other calls.
                    PayloadRecord payloadRecord = new ConfigLoader(GameBoxApplication.getInstance()).loadConfig();
                    String res = discussApi.appraiseDiscussionComment(payloadRecord.tag,
                            CacheStore.getInstance().getCurrentLogin().url, discussionId, comment.id, action);
                    subscriber.onNext(res);
                    subscriber.onCompleted();
                } catch (ApiClient.ApiException e) {
                    subscriber.onError(e);
                }
            }
        })
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<String>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        if (throwable instanceof ApiClient.ApiException) {
                            ToastUtils.showMessage(((ApiClient.ApiException) throwable).getMessageText());
                        }
                    }

                    @Override
                    public void onNext(String response) {
                        // The response is expected to hold a "msg" string, shown as a toast, and a
                        // "comment" object carrying the updated appraisal state.
                        if (TextUtils.isEmpty(response)) {
                            return;
                        }

                        JSONObject resObj = null;
                        try {
                            resObj = new JSONObject(response);
                            ToastUtils.showMessage(resObj.getString("msg"));
                            Discuss.Comment resComment = new Gson()
                                    .fromJson(resObj.getString("comment"), Discuss.Comment.class);
                            // Both fields are assigned only after both parses succeed, so a
                            // JSONException leaves the comment as it was, though the message toast
                            // may already have appeared.
                            comment.my_appraisement = resComment.my_appraisement;
                            comment.appraise_count = resComment.appraise_count;
                            // For "like" the list is redrawn so the count and selected state
                            // update; for "dislike" the copied dislike count is raised by one
                            // locally and no redraw is requested here.
                            if ("like".equals(action)) {
                                commentAdapter.notifyDataSetChanged();
                            } else if ("dislike".equals(action)) {
                                comment.appraise_count.dislike++;
                            }
                        } catch (JSONException e) {
                        }
                    }
                });
    }

    /**
     * Chooses a label by age: 90 seconds ago gives "刚刚", 45 minutes ago gives (2,700,000 / 60,000)
     * = 45 and "45分钟前", earlier on the same calendar day gives "今天 HH:mm", earlier this year gives
     * "MM-dd HH:mm", and any other year gives the full date. A time in the future yields a
     * negative difference and so "刚刚".
     */
    private String formatTime(Date time) {
        // The formatters and the Date getters use the device's default time zone, so the same-day
        // and same-year checks follow local time.
        SimpleDateFormat mouthSdf = new SimpleDateFormat("MM-dd HH:mm");
        SimpleDateFormat yearSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        SimpleDateFormat daySdf = new SimpleDateFormat("HH:mm");

        Date now = new Date();
        if (now.getTime() - time.getTime() <= 2 * 60 * 1000) {
            //2分钟内
            return "刚刚";
        } else if (now.getTime() - time.getTime() <= 60 * 60 * 1000) {
            //1小时内
            return ((now.getTime() - time.getTime()) / (60 * 1000)) + "分钟前";
        } else if (time.getDate() == now.getDate()
                && time.getYear() == now.getYear() && time.getMonth() == now.getMonth()) {
            //当天
            return "今天 " + daySdf.format(time);
        }
        //今年
        if (time.getYear() == now.getYear()) {
            return mouthSdf.format(time);
        }
        //不同年
        return yearSdf.format(time);
    }


    /**
     * Holds comments in display order: loaded pages are appended at the end and newly posted
     * comments are inserted at the front.
     */
    private class CommentAdapter extends BaseAdapter {

        private ArrayList<Discuss.Comment> comments = new ArrayList<>();

        private boolean hasNoComments() {
            return comments == null || comments.size() <= 0;
        }

        public void addComments(ArrayList<Discuss.Comment> newComments) {
            if (newComments != null) {
                comments.addAll(newComments);
                notifyDataSetChanged();
            }
        }

        public void prependComments(ArrayList<Discuss.Comment> newComments) {
            if (newComments != null) {
                comments.addAll(0, newComments);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            // The list is created with the adapter and never reassigned, so the count is simply
            // its size, 0 when empty.
            return hasNoComments() ? 0 : comments.size();
        }

        @Override
        public Object getItem(int position) {
            return getComment(position);
        }

        public Discuss.Comment getComment(int index) {
            return comments.get(index);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the list has no stable ids to track rows by.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            // A recycled view is reused only if it carries a ViewHolder tag; otherwise a fresh row
            // is inflated and its views are looked up once.
            if (convertView != null && convertView.getTag() != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(getActivityContext()).inflate(R.layout.gamebox_discuss_comment, parent, false);
                holder = new ViewHolder();
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
                holder.content = (GifTextView) convertView.findViewById(R.id.comment);
                holder.likeButton = convertView.findViewById(R.id.like);
                holder.dateView = (TextView) convertView.findViewById(R.id.date);
                holder.likeCount = (TextView) convertView.findViewById(R.id.like_count);
                convertView.setTag(holder);
            }

            final Discuss.Comment comment = getComment(position);
            // create_time is in seconds and Date expects milliseconds; multiplying by 1000L forces
            // long arithmetic, so 120 seconds becomes 120,000 ms without int overflow.
            holder.dateView.setText(formatTime(new Date(comment.create_time * 1000L)));
            holder.nickname.setText(comment.nickname);
            holder.content.setText(comment.content);

            holder.likeButton.setVisibility(View.VISIBLE);
            holder.likeCount.setText(String.valueOf(comment.appraise_count.like));
            // The like button appears selected only when the current user's appraisal is "like".
            holder.likeButton.setSelected("like".equals(comment.my_appraisement));
            // A new listener is set on every bind because rows are recycled, so the click always
            // acts on the comment now shown in this row.
            holder.likeButton.setOnClickListener(new ViewUtils.DebouncedClickListener() {
                              @Override
                              protected void onSafeClick(View v) {
                                  // Any non-empty appraisal blocks another one and shows a toast
                                  // instead of calling the server.
                                  if (!TextUtils.isEmpty(comment.my_appraisement)) {
                                      ToastUtils.showMessage("您已经评价，请不要重复操作");
                                  } else {
                                      appraiseComment(holder, comment, "like");
                                  }
                              }
                          });
            ImageLoaderHelper.loadCircle(DiscussionDetailActivity.this, holder.avatar,
                    comment.avatar, R.drawable.gamebox_avatar_default,
                    R.drawable.gamebox_avatar_default);
            return convertView;
        }

        /**
         * Caches the row's child views in the row's tag so getView does not look them up again on
         * reuse.
         */
        public class ViewHolder {
            public ImageView avatar;
            public TextView nickname;
            public TextView dateView;
            public GifTextView content;
            public View likeButton;
            public TextView likeCount;
        }
    }
}
