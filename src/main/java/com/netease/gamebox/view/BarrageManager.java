/*
 * Plays a looping danmaku overlay of comments for one key. Each comment is drawn as an avatar
 * followed by its text. setDanmakuView starts loading: with no saved cursor the local cache for
 * the key is deleted; otherwise cached comments are read. Then startDanmaku prepares the view and
 * starts two handler loops. WHAT_LOAD ticks every 1.5 s and turns the head of the comments queue
 * into danmakus on an executor. WHAT_LOAD_COMMENT fetches a page via ApiClient. The next fetch is
 * scheduled by drawingFinished, and every fetch before the end is saved to LocalCacheManager with
 * its cursor in CacheStore. When the server repeats the cursor, playback restarts from startTime.
 * pause, resume, clear and release drive the same state.
 */
package com.netease.gamebox.view;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.netease.gamebox.R;
import com.netease.gamebox.RxTransformers;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.database.LocalCacheManager;
import com.netease.gamebox.db.AccountRecord;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.data.AppConfig;
import com.netease.gamebox.db.data.Discuss;
import com.netease.gamebox.util.ViewUtils;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.BaseCacheStuffer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.model.android.SpannedCacheStuffer;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public class BarrageManager {

    private static final int WHAT_LOAD = 0;
    private static final int WHAT_LOAD_COMMENT = 2;

    /**
     * The delay in milliseconds between WHAT_LOAD ticks. Each tick looks at no more than four
     * queued comments.
     */
    private static final int LOAD_INTERVAL = 1500;
    /**
     * Used when the stored app config gives no comments_interval or gives -1.
     */
    private static final int DEFAULT_COMMENT_INTERVAL = 10 * 1000;

    /**
     * Set once a fetch returns the same cursor that was sent. After that, drawingFinished replays
     * from startTime instead of fetching.
     */
    private boolean reachedEnd = false;
    private boolean paused = false;
    /**
     * Guards the end-of-comments handling so that replaying from startTime and stopping the
     * WHAT_LOAD tick happen once until clear resets this field.
     */
    private boolean finished = false;

    private RxAppCompatActivity lifecycleProvider;
    /**
     * savedCursor is the cursor read from CacheStore at load time. A null value selects fresh
     * mode, and a non-null value is restored when a fetched page overlaps the cache.
     */
    private String key, savedCursor;
    private ExecutorService executor;

    /**
     * comments is the queue of fetched comments waiting to be shown. cachedComments holds what
     * LocalCacheManager had for this key at start, and is used to detect pages already seen.
     */
    private ArrayList<Discuss.Comment> comments, cachedComments;

    private long startTime = -1;//弹幕开始播放时间
    private long lastFetchTime = -1;//上次拉取弹幕的时间
    private long fetchInterval = 0;//弹幕更新拉取时间间隔

    /**
     * These are in dp until applyDimensions converts them to pixels in the constructor.
     */
    private int itemWidth = 20;
    private int itemHeight = 20;
    private float textSize = 14;
    private int lineSpacing = 5;
    private int verticalPadding = 5;
    private int cornerRadius = 20;

    /**
     * The paging cursor sent with each fetch. It is null for the first page and reset to null by
     * resetPlayback and clear.
     */
    private String cursor = null;

    /**
     * Holds only the most recent fetch subscription, so release unsubscribes just that one.
     */
    private Subscription disposable;

    private IDanmakuView danmakuView;
    private DanmakuContext danmakuContext;

    private ApiClient dataLoader;

    /**
     * A no-argument Handler binds to the looper of the thread that creates the manager, so both
     * loops and fetch results run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Only the first four queued comments are looked at per tick. Those containing a
                // newline are removed from the queue and never shown. The rest are posted but stay
                // queued until the view callback that matches danmaku.tag against comment ids
                // removes them.
                case WHAT_LOAD: {
                    ArrayList<Discuss.Comment> commentList = new ArrayList<>();
                    ArrayList<ArrayList<Discuss.Comment>> fourLineList = new ArrayList<>();
                    ArrayList<Discuss.Comment> comments4Drop = new ArrayList<>();//含换行符的评论，直接丢弃
                    for (int i = 0; i < 4; i++) {
                        if (i < comments.size()) {
                            Discuss.Comment comment = comments.get(i);

                            if (comment.content.contains("\n")) {
                                comments4Drop.add(comment);
                            } else {
                                commentList.add(comments.get(i));
                            }
                        }
                    }

                    // Only the dropped comments are removed here. The shown ones are removed later
                    // by danmakuShown.
                    comments.removeAll(comments4Drop);

                    // A single batch is passed, so scheduleComments gives it an offset of 0 and
                    // every comment in it starts at the view's current time.
                    fourLineList.add(commentList);

                    scheduleComments(fourLineList);

                    // The tick reschedules itself. Only pause, clear, release or reaching the end
                    // stops it, by removing WHAT_LOAD.
                    handler.sendEmptyMessageDelayed(WHAT_LOAD, LOAD_INTERVAL);
                    break;
                }

                case WHAT_LOAD_COMMENT: {
                    fetchComments();
                    break;
                }
            }
        }
    };

    /**
     * A no-op proxy. The cache stuffer needs one, but no per-danmaku resources are managed here.
     */
    private BaseCacheStuffer.Proxy danmakuListener = new BaseCacheStuffer.Proxy() {
        @Override
        public void prepareDrawing(BaseDanmaku danmaku, boolean fromWorkerThread) {

        }

        @Override
        public void releaseResource(BaseDanmaku danmaku) {

        }
    };

    /**
     * Draws each danmaku over a rounded background, with stroke drawing left empty so the text has
     * no outline. Measuring is left to SpannedCacheStuffer.
     */
    private class CommentDrawer extends SpannedCacheStuffer {
        final Paint paint = new Paint();

        @Override
        public void measure(BaseDanmaku danmaku, TextPaint paint, boolean fromWorkerThread) {
            super.measure(danmaku, paint, fromWorkerThread);
        }

        @Override
        public void drawStroke(BaseDanmaku danmaku, String lineText, Canvas canvas, float left, float top, Paint paint) {

        }

        @Override
        public void drawBackground(BaseDanmaku danmaku, Canvas canvas, float left, float top) {
            paint.setAntiAlias(true);

            // The colours are read from resources on every draw, not cached.
            int colorSelf = lifecycleProvider.getResources().getColor(R.color.gamebox_barrage_self);
            int colorNormal = lifecycleProvider.getResources().getColor(R.color.gamebox_barrage_normal);

            // The self colour is used only when userHash, which addDanmaku sets to comment.user_id,
            // is non-empty and equals the current login's user id.
            paint.setColor(TextUtils.isEmpty(danmaku.userHash) ||
                    !danmaku.userHash.equals(CacheStore.getInstance().getCurrentLogin().type) ? colorNormal : colorSelf);

            // The background is inset by verticalPadding at the top, and at the bottom by
            // verticalPadding minus 6 px. For example, with verticalPadding 10 px and paintHeight 60,
            // it spans top+10 to top+56.
            canvas.drawRoundRect(new RectF(left, verticalPadding + top, left + danmaku.paintWidth, top + danmaku.paintHeight - verticalPadding + 6),
                    cornerRadius, cornerRadius, paint);
        }
    }

    public BarrageManager(RxAppCompatActivity lifecycleProvider, String key) {
        this.lifecycleProvider = lifecycleProvider;
        this.key = key;

        dataLoader = new ApiClient(this.lifecycleProvider);

        // The executor has 4 core threads and up to 100 threads. Because the queue is bounded at
        // 1024, threads beyond the core 4 are created only when the queue is full. Past that,
        // AbortPolicy makes execute throw RejectedExecutionException.
        executor = new ThreadPoolExecutor(4, 100, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(1024),
                new ThreadPoolExecutor.AbortPolicy());

        // This must run only once, because each call converts the current values from dp again.
        applyDimensions(lifecycleProvider);

        initConfig();
    }

    /**
     * Converts the dp defaults to pixels in place. With a density of 2, the 20 dp avatar becomes
     * 40 px and the 5 dp padding becomes 10 px.
     */
    private void applyDimensions(Context context) {
        this.itemWidth = ViewUtils.dpToPx(context, itemWidth);
        this.itemHeight = ViewUtils.dpToPx(context, itemHeight);
        this.textSize = ViewUtils.dpToPx(context, textSize);
        this.lineSpacing = ViewUtils.dpToPx(context, lineSpacing);
        this.verticalPadding = ViewUtils.dpToPx(context, verticalPadding);
        this.cornerRadius = ViewUtils.dpToPx(context, cornerRadius);
    }

    /**
     * The stored config JSON sits in the record's token field. comments_interval is in seconds:
     * for example, 5 gives a fetchInterval of 5000 ms. A value of -1, a missing record or a null
     * parse keeps 10000 ms.
     */
    private void initConfig() {
        //init server config
        fetchInterval = DEFAULT_COMMENT_INTERVAL;
        AccountRecord record = CacheStore.getInstance().getAppConfig();
        if (record != null) {
            AppConfig config = new Gson().fromJson(record.token, AppConfig.class);
            if (config != null && config.comments_interval != -1) {
                fetchInterval = config.comments_interval * 1000L;
            }
        }

        finished = false;

        comments = new ArrayList<>();

        // Danmaku type 1, the type addDanmaku creates, is limited to 5 lines. Types 1 and 5 are
        // set not to overlap.
        HashMap<Integer, Integer> maxLinesPair = new HashMap<>(16);
        maxLinesPair.put(1, 5);

        HashMap<Integer, Boolean> overlappingPair = new HashMap<>(2);
        overlappingPair.put(1, true);
        overlappingPair.put(5, true);

        danmakuContext = DanmakuContext.create();
        danmakuContext.setDanmakuStyle(0, new float[]{})
                .setDuplicateMergingEnabled(false)
                .setScrollSpeedFactor(1.2f)
                .setScaleTextSize(1.2f)
                .setCacheStuffer(new CommentDrawer(), danmakuListener)
                .setMaximumLines(maxLinesPair)
                .preventOverlapping(overlappingPair);
    }

    /**
     * Setting the view is what starts loading. Before this, no loop runs.
     */
    public void setDanmakuView(IDanmakuView danmakuView) {
        this.danmakuView = danmakuView;
        load();
    }

    private void load() {
        savedCursor = loadCursor();

        if (savedCursor == null) {//无cursor,说明是新评论模式
            loadInitialPage();
        } else {
            loadCachedComments();
        }
    }

    /**
     * Deletes the local comment cache for the key off the main thread. Then, whatever the delete
     * returned, it starts with an empty cachedComments, so no fetched page can count as
     * overlapping.
     */
    private void loadInitialPage() {
        //delete local cache first
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                boolean rst = LocalCacheManager.getInstance().deleteComments(key);
                subscriber.onNext(rst);
                subscriber.onCompleted();
            }
        })
                .compose(lifecycleProvider.bindUntilEvent(ActivityEvent.DESTROY))
                .compose(RxTransformers.<Boolean>schedulersTransformer())
                .subscribe(new RxTransformers.SimpleSubscriber<Boolean>() {
                    @Override
                    protected void handleNext(Boolean rst) {
                        cachedComments = new ArrayList<>();
                        startDanmaku();
                    }
                });
    }

    private void loadCachedComments() {
        Observable.create(new Observable.OnSubscribe<ArrayList<Discuss.Comment>>() {
            @Override
            public void call(Subscriber<? super ArrayList<Discuss.Comment>> subscriber) {
                subscriber.onNext(LocalCacheManager.getInstance().getComments(key));
            }
        })
                .compose(lifecycleProvider.bindUntilEvent(ActivityEvent.DESTROY))
                .compose(RxTransformers.<ArrayList<Discuss.Comment>>schedulersTransformer())
                .subscribe(new RxTransformers.SimpleSubscriber<ArrayList<Discuss.Comment>>() {
                    @Override
                    protected void handleNext(ArrayList<Discuss.Comment> cache) {
                        // A null cache is treated as empty, so later overlap checks and clear can
                        // iterate over it.
                        cachedComments = cache == null ? new ArrayList<Discuss.Comment>() : cache;
                        startDanmaku();
                    }
                });
    }

    /**
     * Does nothing while no view is set, and in that case neither loop starts.
     */
    private void startDanmaku() {
        if (danmakuView != null) {
            danmakuView.setCallback(new DrawHandler.Callback() {
                @Override
                public void prepared() {
                    danmakuView.start();
                }

                @Override
                public void updateTimer(DanmakuTimer timer) {

                }

                @Override
                public void danmakuShown(BaseDanmaku danmaku) {
                    Discuss.Comment comment = null;

                    for (Discuss.Comment item : comments) {
                        if (item.id.equals((String) danmaku.tag)) {
                            comment = item;
                            break;
                        }
                    }

                    if (comment != null) {
                        comments.remove(comment);
                    }
                }

                // Keeps fetches at least fetchInterval apart. For example, with an interval of
                // 10000 ms and a last fetch 4000 ms ago, the next fetch is posted in 6000 ms. With
                // no fetch yet, lastFetchTime is -1, so the span is large and the fetch is
                // immediate.
                @Override
                public void drawingFinished() {
                    if (!reachedEnd) {
                        long timespan = System.currentTimeMillis() - lastFetchTime;
                        if (timespan > fetchInterval) {
                            handler.sendEmptyMessage(WHAT_LOAD_COMMENT);
                        } else {
                            handler.sendEmptyMessageDelayed(WHAT_LOAD_COMMENT, fetchInterval - timespan);
                        }
                    } else {//评论拉取完毕
                        //回到弹幕开始播放的时间
                        danmakuView.start(startTime);
                        handler.removeMessages(WHAT_LOAD);
                        finished = true;
                    }
                }
            });

            // The parser yields no danmakus. Everything shown is added live through addDanmaku.
            danmakuView.prepare(new BaseDanmakuParser() {
                @Override
                protected IDanmakus parse() {
                    return new Danmakus();
                }
            }, danmakuContext);

            danmakuView.enableDanmakuDrawingCache(true);

            resetPlayback();
        }
    }

    /**
     * Clears the view, then posts both loops at once, so a tick and a first-page fetch with a null
     * cursor run immediately.
     */
    private void resetPlayback() {
        paused = false;
        cursor = null;
        danmakuView.removeAllDanmakus(false);
        handler.removeMessages(WHAT_LOAD);
        handler.removeMessages(WHAT_LOAD_COMMENT);
        handler.sendEmptyMessage(WHAT_LOAD);
        handler.sendEmptyMessage(WHAT_LOAD_COMMENT);
    }

    /**
     * Expects a view to be set and cachedComments loaded. It resets all paging and timing state,
     * and like fresh mode it deletes the cache before restarting.
     */
    public void clear() {
        handler.removeMessages(WHAT_LOAD);
        handler.removeMessages(WHAT_LOAD_COMMENT);
        danmakuView.removeAllDanmakus(false);
        comments.clear();
        cachedComments.clear();
        savedCursor = null;
        finished = false;
        startTime = -1;
        lastFetchTime = -1;
        paused = false;
        reachedEnd = false;
        cursor = null;
        loadInitialPage();
    }

    /**
     * Only the display tick stops. A WHAT_LOAD_COMMENT already posted can still fetch while
     * paused.
     */
    public void pause() {
        if (danmakuView != null && danmakuView.isPrepared()) {
            handler.removeMessages(WHAT_LOAD);
            danmakuView.pause();
            paused = true;
        }
    }

    /**
     * Acts only after a pause on a prepared view. If the view's clock is still at startTime, it
     * also restarts playback from there.
     */
    public void resume() {
        if (danmakuView != null && danmakuView.isPrepared() && paused) {
            paused = false;
            danmakuView.resume();
            handler.sendEmptyMessage(WHAT_LOAD);

            if (danmakuView.getCurrentTime() == startTime) {
                danmakuView.start(startTime);
            }
        }
    }

    /**
     * Messages are removed before the handler is nulled.
     */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        handler = null;

        if (danmakuView != null) {
            danmakuView.release();
            danmakuView = null;
        }

        if (disposable != null) {
            disposable.unsubscribe();
        }

        executor.shutdown();
    }

    /**
     * The first batch records the view time as startTime, which later replays seek back to. Batch
     * i is placed at the current time plus i × 2000 ms.
     */
    private void scheduleComments(ArrayList<ArrayList<Discuss.Comment>> latest) {
        try {
            int key = 0;

            for (ArrayList<Discuss.Comment> comments : latest) {
                if (startTime == -1L) {
                    startTime = danmakuView.getCurrentTime();
                }

                scheduleCommentsAt(comments, danmakuView.getCurrentTime() + key * 2000L);
                key++;
            }

        } catch (NullPointerException e) {
        }
    }

    private void scheduleCommentsAt(final List<Discuss.Comment> comments, final long startTime) {
        for (int i = 0; i < comments.size(); i++) {
            postCommentAt(comments.get(i), startTime);
        }
    }

    /**
     * Each comment is added on the executor with priority 0.
     */
    private void postCommentAt(final Discuss.Comment comment, final long startTimeNs) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                addDanmaku(comment, startTimeNs, (byte) 0);
            }
        });
    }

    /**
     * Adds a comment right away at the view's current time with the caller's priority. The view is
     * read on the worker thread, so nothing is added once release has cleared it.
     */
    public void postComment(final Discuss.Comment comment, final byte bdMode) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                IDanmakuView view = danmakuView;
                if (view != null) {
                    addDanmaku(comment, view.getCurrentTime(), bdMode);
                }
            }
        });
    }

    public void addDanmaku(Discuss.Comment comment,
                           long currentTime,
                           byte bdMode) {

        // Type 1 must match the type limited and kept from overlapping in initConfig.
        BaseDanmaku danmaku = danmakuContext.mDanmakuFactory.createDanmaku(1, danmakuContext);

        if (danmaku != null) {
            // drawBackground compares this value to the current login to pick the self colour.
            danmaku.userHash = comment.user_id;

            // The avatar radius is half the converted item height, and the drawable is bounded to
            // item width by item height in pixels.
            CircleAvatarDrawable drawable = new CircleAvatarDrawable(lifecycleProvider, comment.avatar, itemHeight / 2);
            drawable.setBounds(0, 0, itemWidth, itemHeight);

            danmaku.text = buildSpannable(drawable, comment.content);
            danmaku.setTag(comment.id);
            danmaku.padding = lineSpacing;
            danmaku.priority = bdMode;
            danmaku.isLive = false;
            danmaku.setTime(currentTime);
            danmaku.textSize = textSize;
            // As an ARGB int, -1 is opaque white, and a shadow colour of 0 is fully transparent.
            danmaku.textColor = -1;
            danmaku.textShadowColor = 0;

            IDanmakuView view = danmakuView;
            if (view != null) {
                view.addDanmaku(danmaku);
            }
        }
    }

    /**
     * The image span covers every character of the original text, so those characters are drawn as
     * the avatar. A space and the trimmed text follow unspanned. For example, " hi" becomes " hi
     * hi", where the first three characters are the avatar. Empty text gets a zero-length span and
     * nothing is appended.
     */
    private SpannableStringBuilder buildSpannable(Drawable drawable, String text) {
        SpannableStringBuilder editable = new SpannableStringBuilder(text);

        DrawableImageSpan imageSpan = new DrawableImageSpan(drawable);
        editable.setSpan(imageSpan, 0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        if (!TextUtils.isEmpty(text)) {
            editable.append(" ");
            editable.append(text.trim());
        }
        return editable;
    }

    /**
     * The request is built from the dev config tag, the current login's url, the key and the
     * current cursor. Errors are dropped, so another fetch happens only if drawingFinished posts
     * one.
     */
    public void fetchComments() {
        disposable = Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    String json = dataLoader.getComments(CacheStore.getInstance().getDevConfig().tag,
                            CacheStore.getInstance().getCurrentLogin().url,
                            key,
                            cursor);

                    subscriber.onNext(json);
                    subscriber.onCompleted();
                } catch (ApiClient.ApiException ex) {
                    subscriber.onError(ex);
                }
            }
        })
                .compose(lifecycleProvider.bindUntilEvent(ActivityEvent.DESTROY))
                .compose(RxTransformers.<String>schedulersTransformer())
                .subscribe(new RxTransformers.SimpleSubscriber<String>() {
                    @Override
                    protected void handleNext(String json) {
                        processComments(json);
                    }

                    @Override
                    protected void handleError(Throwable e) {

                    }

                    protected void processComments(String json) {
                        if (!TextUtils.isEmpty(json)) {
                            Discuss.CommentWrapper wrapper = new Gson().fromJson(json, Discuss.CommentWrapper.class);

                            // The end is detected when the server returns the same cursor that was
                            // sent. A null returned cursor never counts as the end.
                            if (wrapper.cursor != null &&
                                    wrapper.cursor.equals(cursor)) {//拉取到最后一页的cursor，说明评论已拉取完毕

                                reachedEnd = true;

                                if (!finished) {
                                    danmakuView.start(startTime);
                                    handler.removeMessages(WHAT_LOAD);
                                    finished = true;
                                }
                            } else {//还有评论未获取到
                                // A fetch counts for the interval only when it yields a page
                                // before the end.
                                lastFetchTime = System.currentTimeMillis();

                                boolean hasCloneData = false;

                                // Stops at the first fetched comment that equals any cached one,
                                // which means paging has reached comments stored earlier.
                                for (Discuss.Comment comment : wrapper.comments) {
                                    for (Discuss.Comment cache : cachedComments) {
                                        //如果内容一致，就是撞车了
                                        if (comment.equals(cache)) {
                                            hasCloneData = true;//评论在缓存中存在
                                            break;
                                        }
                                    }

                                    if (hasCloneData) {
                                        break;
                                    }
                                }

                                //如果撞车，就合并缓存中的评论
                                if (hasCloneData) {
                                    // On overlap, cached comments missing from the page are
                                    // appended to it. The cursor then jumps back to the locally
                                    // saved one. For example, if the page holds A and B and the
                                    // cache holds B, C and D, the page becomes A, B, C and D.
                                    wrapper.comments.addAll(subtractComments(cachedComments, wrapper.comments));
                                    wrapper.cursor = savedCursor;//恢复为本地保存的游标
                                }

                                cursor = wrapper.cursor;

                                // Only comments not already queued are enqueued, so repeated pages
                                // do not duplicate danmakus.
                                comments.addAll(subtractComments(wrapper.comments, comments));

                                if (hasCloneData) {
                                    // On overlap, only comments absent from the cache are saved.
                                    // The cast holds because subtractComments builds an ArrayList.
                                    saveComments((ArrayList<Discuss.Comment>) subtractComments(wrapper.comments, cachedComments));
                                } else {
                                    saveComments(wrapper.comments);
                                }
                            }
                        }
                    }

                });
    }

    /**
     * Keeps the order of larger and drops every element that equals one in smaller, using the
     * equals and hashCode of Comment through a HashSet.
     */
    private List<Discuss.Comment> subtractComments(List<Discuss.Comment> larger, List<Discuss.Comment> smaller) {
        List<Discuss.Comment> sub = new ArrayList<>();
        Set<Discuss.Comment> subSet = new HashSet<>(smaller);

        for (Discuss.Comment comment : larger) {
            if (!subSet.contains(comment)) {
                sub.add(comment);
            }
        }

        subSet.clear();
        return sub;
    }

    /**
     * The cursor is saved only after the comments are saved, and the value used is the field as it
     * stands when the save completes.
     */
    private void saveComments(final ArrayList<Discuss.Comment> comments) {
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                boolean rst = LocalCacheManager.getInstance().saveComments(key, comments);

                subscriber.onNext(rst);
                subscriber.onCompleted();
            }
        })
                .compose(lifecycleProvider.bindUntilEvent(ActivityEvent.DESTROY))
                .compose(RxTransformers.<Boolean>schedulersTransformer())
                .subscribe(new RxTransformers.SimpleSubscriber<Boolean>() {
                    @Override
                    protected void handleNext(Boolean ok) {
                        saveCursor(cursor);
                    }
                });
    }


    private void saveCursor(String cursor) {
        CacheStore.getInstance().saveBarrageCursor(key, cursor);
    }

    private String loadCursor() {
        return CacheStore.getInstance().getBarrageCursor(key);
    }

    public String getKey() {
        return key;
    }

}
