/*
 * Shows one article in a WebView that sits as the header of a comment list, with like and dislike
 * counts, a paged comment list and a comment box with an emotion picker. Startup runs as a chain.
 * onCreate reads the intent extras and starts reading the emotion table, and that load's
 * subscriber calls initViews, which builds the header and the WebView and loads the page. Each
 * finished page load then fetches the discussion, and bindDiscuss fills the counts and the first
 * twenty comments. The patterns and the two static maps built from the table are shared by the
 * comment renderer, which turns codes in comment text into image or GIF spans, and by the sender,
 * which turns bracketed names into characters before posting. Each network and file step runs
 * inside an RxJava Observable bound to the activity lifecycle, and its result is applied to the
 * views in the subscriber.
 */
package com.netease.gamebox.ui;

import rx.Observable;
import rx.Subscriber;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.R;
import com.netease.gamebox.RxTransformers;
import com.netease.gamebox.ToastUtils;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.image.ImageLoaderHelper;
import com.netease.gamebox.db.AccountRecord;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.DownloadRecord;
import com.netease.gamebox.db.PayloadRecord;
import com.netease.gamebox.db.data.Discuss;
import com.netease.gamebox.db.data.TencentShareParams;
import com.netease.gamebox.db.data.WebviewInject;
import com.netease.gamebox.util.ClientInfo;
import com.netease.gamebox.util.CodecUtils;
import com.netease.gamebox.util.DialogHelper;
import com.netease.gamebox.util.FileUtils;
import com.netease.gamebox.util.SoftKeyboardResizer;
import com.netease.gamebox.util.TimeFormatter;
import com.netease.gamebox.util.ViewUtils;
import com.netease.gamebox.gif.GifImage;
import com.netease.gamebox.gif.GifImageSpan;
import com.netease.gamebox.gif.GifTextView;
import com.netease.gamebox.view.EmotionView;
import com.netease.gamebox.view.LoadingDialog;
import com.netease.gamebox.view.ShareDialog;
import com.netease.gamebox.view.WebViewEx;
import com.netease.gamebox.view.XListView;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the XListView listener, so scrolling to the bottom of the list calls onLoadMore. That
 * adds the next twenty comments from the discussion already loaded and makes no new server
 * request.
 */
public class PageActivity extends BaseActivity implements XListView.OnXListViewListener {
    /**
     * url is required, and onCreate finishes the activity when it is empty. type picks the action
     * bar title and the analytics event names, and thumbs and summary feed the share card.
     */
    private String url, discussId, gameId, title, type, thumbs, summary;
    /**
     * Stays null until the emotion table load has ended and initViews has run, which is why
     * onResume, onPause, onDetachedFromWindow and onBackPressed check it first.
     */
    private WebViewEx webView;
    private FrameLayout videoContainer;
    private XListView listView;
    private CommentAdapter adapter;
    /**
     * Set only by a successful loadDiscuss. Comment rows come only from it, so whenever the
     * adapter has rows this field is non-null.
     */
    private Discuss discuss;
    /**
     * barHeaderView is inflated once by showBarHeader; later calls only show or hide it.
     */
    private View headerView, barHeaderView;
    private LinearLayout appraiseLayout, likeLayout, dislikeLayout, postLayout;
    private TextView likeCountView, dislikeCountView, postButton;
    private EditText messageEdit;
    /**
     * Its tag holds the input mode: 0 while the emotion panel is hidden and 1 while it is shown.
     * Each path that closes the panel resets the tag to 0 and puts back the smile icon, so the
     * toggle stays in step.
     */
    private RelativeLayout messageLayout;
    private ImageView emotionToggle;
    private EmotionView emotionView;
    private LoadingDialog commentDialog;
    private TencentShareParams shareParams;
    /**
     * Trimmed text of the input box, kept current by InputWatcher and read by SendCommentListener
     * when posting.
     */
    private String commentText;
    /**
     * Matches one bracketed name of one to four word or CJK characters, such as [ab]. It is used
     * only when sending, to swap names for characters.
     */
    private Pattern emotionPattern;
    /**
     * Matches a # followed by one to three digits, or any emotion character listed in the raw
     * table, and is used when rendering comments. Both patterns stay null if the table fails to
     * load.
     */
    private Pattern emotionCodePattern;
    /**
     * Rendered comment text keyed by comment id. The soft references let the system reclaim
     * entries under memory pressure, after which getView builds them again.
     */
    private HashMap<String, SoftReference<SpannableStringBuilder>> spanCache = new HashMap<>();
    private ApiClient apiClient;
    /**
     * Current login taken from CacheStore in onCreate. Its url field is passed to every API call
     * below.
     */
    private DownloadRecord account;

    /**
     * Static, so it is shared by all instances and refilled, with the same keys overwritten, on
     * each table load. It maps the second field of each table line to the first field.
     */
    private static Map<String, String> emotionCodes = new HashMap<>();
    /**
     * Maps the escaped form (see toUnicodeEscape) of each decoded emotion character to the first
     * field of its table line, which, lowercased, is also the drawable name used in getView.
     */
    private static Map<String, String> emotionEscapes = new HashMap<>();

    @Override
    public int getLayoutId() {
        return R.layout.gamebox_activity_page;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All extras are read before any view is bound. Views wait for the emotion table to load.
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        // Without a page address there is nothing to load, so the activity closes before any other
        // field is set.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        discussId = intent.getStringExtra("discuss_id");
        gameId = intent.getStringExtra("game_id");
        title = intent.getStringExtra("title");
        type = intent.getStringExtra("TYPE");
        thumbs = intent.getStringExtra("thumbs");
        summary = intent.getStringExtra("summary");
        apiClient = new ApiClient(this);

        account = CacheStore.getInstance().getCurrentLogin();
        commentDialog = new LoadingDialog(this);
        commentDialog.setMessage(getResources().getString(R.string.gamebox_commenting));
        // Views are not bound here. The subscriber of this load calls initViews once the table has
        // been read, whether or not reading succeeded.
        loadEmotionPatterns();
    }

    /**
     * updateTitle compares these constant names with the TYPE extra through toString, so a TYPE
     * value must equal one of the names exactly to pick a title.
     */
    public enum PageType {
        daily_news,
        announcements,
        article_strategy,
        article_beauty,
        article_comit,
    }

    /**
     * Reads the raw table, one name=code pair per line, and fills both static maps and one
     * alternation of escaped emotion characters. The patterns are compiled and the views bound on
     * the subscriber side.
     */
    private void loadEmotionPatterns() {
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    // The table is read as GBK text. Each line is trimmed and split on '=', so
                    // every line must contain a separator with a field after it.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(GameBoxApplication.getInstance().getResources().openRawResource(R.raw.emotion_image), "gbk"));
                    String line, patternStr = "";
                    while ((line = reader.readLine()) != null) {
                        String[] items = line.trim().split("=");
                        emotionCodes.put(items[1], items[0]);
                        // Runs after the put above because decodeEmotion looks up the code just
                        // stored to find its character.
                        String emotion = decodeEmotion(items[1]);
                        emotionEscapes.put(toUnicodeEscape(emotion), items[0]);

                        String continued = toUnicodeEscape(emotion);
                        StringBuilder builder = new StringBuilder(patternStr);
                        if (continued.length() > 6) {
                            builder.append("|(" + continued.substring(0, 6) + continued.substring(6) + ")");
                        } else {
                            builder.append("|(" + continued + ")");
                        }
                        patternStr = builder.toString();
                    }
                    reader.close();
                    // The # code alternative comes first, then the table groups, each led by '|',
                    // giving the shape (#\d{1,3})|(...)|(...).
                    subscriber.onNext("(#\\d{1,3})" + patternStr);
                    subscriber.onCompleted();
                } catch (IOException e) {
                    subscriber.onError(e);
                }

            }
        }).compose(this.bindToLifecycle())
                .compose(RxTransformers.<String>schedulersTransformer())
                .subscribe(new RxTransformers.SimpleSubscriber<String>() {
                    @Override
                    protected void handleNext(String patternStr) {
                        // The bracket pattern does not depend on the table, but it is compiled
                        // only here, so it stays null if reading fails.
                        emotionPattern = Pattern.compile("(\\[(\\w|\\p{InCJKUnifiedIdeographs}){1,4}\\]){1}");
                        emotionCodePattern = Pattern.compile(patternStr);
                        // With both patterns ready, the comment box is shown and comments get
                        // emotion spans.
                        initViews(true);
                    }

                    @Override
                    protected void handleError(Throwable e) {
                        // Without the table the comment box stays hidden, and comments render as
                        // plain text because emotionCodePattern remains null.
                        initViews(false);
                    }
                });
    }

    /**
     * Binds the page views and listeners. enableEmotion only decides whether the comment box is
     * shown.
     */
    private void initViews(boolean enableEmotion) {
        updateTitle();
        listView = (XListView) findViewById(R.id.page_listview);
        postLayout = (LinearLayout) findViewById(R.id.page_post_linear);
        postLayout.setVisibility(enableEmotion ? View.VISIBLE : View.GONE);
        messageEdit = (EditText) findViewById(R.id.page_edit_message);
        messageLayout = (RelativeLayout) findViewById(R.id.page_rel_message);
        emotionToggle = (ImageView) findViewById(R.id.page_img_emotion);
        postButton = (TextView) findViewById(R.id.page_txt_post);
        emotionView = (EmotionView) findViewById(R.id.page_emotion);
        videoContainer = (FrameLayout) findViewById(R.id.page_video_view);

        // Pull to refresh is off, and load more drives the paging in onLoadMore.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        messageEdit.setOnTouchListener(new HideKeyboardTouchListener());
        messageEdit.addTextChangedListener(new InputWatcher());
        postButton.setOnClickListener(new SendCommentListener());
        emotionView.setOnEmotionClickListener(new EmotionSelectListener());
        // Starts in keyboard mode, with tag 0 and the emotion panel hidden.
        messageLayout.setTag(0);
        messageLayout.setOnClickListener(new EmoticonToggleListener());
        // initHeader in turn builds the WebView and starts the page load, so the list and adapter
        // exist before any discussion arrives.
        initHeader();
    }

    /**
     * Leaves the current title unchanged when type is null or matches none of the PageType names.
     */
    private void updateTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (PageType.announcements.toString().equals(type)) {
                actionBar.setTitle(R.string.gamebox_announcement);
            } else if (PageType.daily_news.toString().equals(type)) {
                actionBar.setTitle(R.string.gamebox_daily_news);
            } else if (PageType.article_strategy.toString().equals(type)) {
                actionBar.setTitle(R.string.gamebox_article_strategy);
            } else if (PageType.article_beauty.toString().equals(type)) {
                actionBar.setTitle(R.string.gamebox_article_beauty);
            } else if (PageType.article_comit.toString().equals(type)) {
                actionBar.setTitle(R.string.gamebox_article_comit);
            }
        }
    }

    /**
     * The WebView header is added first, and showBarHeader(false) then adds the bar header below
     * it, hidden until there are comments. Both are added before setAdapter.
     */
    private void initHeader() {
        headerView = LayoutInflater.from(this).inflate(R.layout.gamebox_activity_page_webview_header, listView, false);
        listView.addHeaderView(headerView);
        // Touching the list hides the keyboard and closes the emotion panel, but still lets the
        // list scroll.
        listView.setOnTouchListener(new HideKeyboardTouchListener());
        showBarHeader(false);
        adapter = new CommentAdapter();
        listView.setAdapter(adapter);
        appraiseLayout = (LinearLayout) headerView.findViewById(R.id.page_header_appraise);
        likeLayout = (LinearLayout) headerView.findViewById(R.id.page_header_like);
        dislikeLayout = (LinearLayout) headerView.findViewById(R.id.page_header_dislike);
        likeCountView = (TextView) headerView.findViewById(R.id.page_header_like_count);
        dislikeCountView = (TextView) headerView.findViewById(R.id.page_header_dislike_count);
        likeLayout.setOnClickListener(new LikeClickListener());
        dislikeLayout.setOnClickListener(new DislikeClickListener());
        initWebView();
    }

    /**
     * Sets up the WebView and starts the first load with app parameters added to the query string.
     */
    private void initWebView() {
        webView = (WebViewEx) headerView.findViewById(R.id.page_header_webview);
        // Attaches the keyboard resize helper to this activity before the page loads.
        SoftKeyboardResizer.attach(this);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);

        // Only on API 16 and later, the first level that has this setter.
        if (Build.VERSION.SDK_INT > 15) {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        // Mixed content mode exists from Lollipop on; here it lets plain http resources load
        // inside https pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        //拓展User-Agent
        String agent = webView.getSettings().getUserAgentString();
        // Appends a space, 'gamebox/' and the app's versionName to the default agent, giving
        // '<default agent> gamebox/<versionName>'. If the package lookup fails, a fixed
        // placeholder word follows the slash.
        StringBuilder ext = new StringBuilder(agent);
        ext.append(" ");
        ext.append("gamebox/");
        PackageManager manager = getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            ext.append(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            ext.append("unkonwn");
        }

        webView.getSettings().setUserAgentString(ext.toString());
        webView.setWebViewClient(new PageWebViewClient());
        // Passes videoContainer into the WebViewEx chrome client setup.
        webView.initChromeClient(this, videoContainer);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        String loadUrl = url;
        String cp = "unknown";
        try {
            PackageInfo packageInfo = manager.getPackageInfo(getPackageName(), 0);
            cp = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // A page address without a query gets '?' so that the parameters below start one; an
        // address with a query has them appended. For example, page becomes
        // page?&cp=a&cv=<versionName>&ci=<client info>, and page?id=5 becomes
        // page?id=5&cp=a&cv=<versionName>&ci=<client info>.
        if (!url.contains("?")) {
            loadUrl = loadUrl + "?";
        }
        loadUrl = loadUrl + "&cp=a&cv=" + cp + "&ci=" + ClientInfo.getClientInfo(this);
        // Only the loaded address carries the parameters. The url field keeps the bare address
        // that shouldOverrideUrlLoading compares against.
        webView.loadUrl(loadUrl);
    }

    /**
     * Drives the page lifecycle. It shows a spinner while loading, fetches the discussion and
     * injects scripts after each finished load, and hands other links to the system.
     */
    private class PageWebViewClient extends WebViewClient {
        private ArrayList<WebviewInject> injects;

        public PageWebViewClient() {
            // Injection rules come from the cached app config as a JSON array. injects stays null
            // when there is no config or its server field is empty.
            AccountRecord cfg = CacheStore.getInstance().getAppConfig();
            if (cfg != null && !TextUtils.isEmpty(cfg.server)) {
                injects = new Gson().fromJson(cfg.server, new TypeToken<ArrayList<WebviewInject>>() {
                }.getType());
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showLoading(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            showLoading(false);
            // Runs on every finished load, so each one refetches the discussion and rebuilds the
            // comment list. Without a discussion id there is no comment section.
            if (!TextUtils.isEmpty(discussId)) {
                loadDiscuss();
            }
            injectScripts(view, url);
        }

        /**
         * Only the exact starting address stays in the WebView. Any other link goes to an
         * ACTION_VIEW intent in a new task, and returning true stops the WebView from loading it.
         * If no app can handle the link, startActivity throws, the exception is swallowed, and the
         * page stays as it was.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!PageActivity.this.url.equals(url)) {
                try {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(uri);
                    startActivity(intent);
                } catch (Exception e) {
                    //无视
                }
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * Runs the bundled bridge script, then adds a script tag for each server rule whose
         * pattern is found in the current url.
         */
        private void injectScripts(WebView webView, String url) {
            String code = "";
            try {
                PackageManager packageManager = getPackageManager();
                String cv = "unknown";
                try {
                    PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                    cv = packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                }
                InputStream input = getResources().getAssets().open("GameboxJSBridge.js");
                InputStreamReader reader = new InputStreamReader(input);
                BufferedReader br = new BufferedReader(reader);
                String line;
                // Lines are joined with no separator, so the bundled script must not rely on line
                // breaks; a line comment, for instance, would swallow the code after it.
                while ((line = br.readLine()) != null) {
                    code += line;
                }
                br.close();
                // The script is used as a format string: its first two %s placeholders receive the
                // quoted app version and client info, as "<versionName>" and "<client info>".
                code = String.format(code, "\"" + cv + "\"", "\"" + ClientInfo.getClientInfo(PageActivity.this) + "\"");
            } catch (Exception e) {
                // A read or format failure is only logged, and whatever code was built is still
                // run below.
                e.printStackTrace();
            }
            webView.loadUrl("javascript:" + code);
            if (injects != null && injects.size() > 0) {
                for (WebviewInject inject : injects) {
                    // Uses find rather than matches, so a rule applies when its pattern occurs
                    // anywhere in the url.
                    Pattern pattern = Pattern.compile(inject.url_pattern);
                    if (pattern.matcher(url).find()) {
                        String script = "var newscript = document.createElement(\"script\");";
                        // The rule's version is added as a v query parameter on the script src, so
                        // a new version gives a new script address.
                        script += "newscript.src=\"" + inject.js_path + "?v=" + inject.version + "\";";
                        script += "document.body.appendChild(newscript);";
                        webView.loadUrl("javascript:" + script);
                    }
                }
            }
        }
    }

    /**
     * Holds the comments shown so far, a growing prefix of discuss.comments that bindDiscuss and
     * onLoadMore feed in pages of twenty.
     */
    private class CommentAdapter extends BaseAdapter {

        private ArrayList<Discuss.Comment> comments = new ArrayList<>();

        private boolean isCommentListEmpty() {
            return comments == null || comments.size() <= 0;
        }

        /**
         * One emotion found in a comment: its text and offsets, plus either a drawable id or the
         * bytes of a bundled GIF. When neither is set, the match stays as text.
         */
        private class SpanInfo {
            public String text;
            public int resId;
            public byte[] gifBytes;
            public int start;
            public int end;
        }

        public CommentAdapter() {

        }

        /**
         * A null or empty batch changes nothing, including loadingMore. Only a non-empty batch
         * clears that flag here and stops the list's refresh indicator.
         */
        public void addComments(List<Discuss.Comment> comments) {
            if (this.comments != null && comments != null && comments.size() > 0) {
                this.comments.addAll(comments);
                notifyDataSetChanged();
                listView.stopRefresh();
                loadingMore = false;
            }
        }

        public void clear() {
            comments.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return isCommentListEmpty() ? 0 : comments.size();
        }

        @Override
        public Object getItem(int position) {
            return getComment(position);
        }

        public Discuss.Comment getComment(int position) {
            return comments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled view without a holder tag is inflated again.
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.gamebox_discuss_comment, parent, false);
                holder = new ViewHolder();
                holder.avatarView = (ImageView) convertView.findViewById(R.id.avatar);
                holder.nicknameView = (TextView) convertView.findViewById(R.id.nickname);
                holder.contentView = (GifTextView) convertView.findViewById(R.id.comment);
                holder.likeView = convertView.findViewById(R.id.like);
                holder.likeCountView = (TextView) convertView.findViewById(R.id.like_count);
                holder.dateView = (TextView) convertView.findViewById(R.id.date);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Discuss.Comment comment = getComment(position);
            holder.nicknameView.setText(comment.nickname);
            // create_time is in seconds and is multiplied by 1000 to give the milliseconds Date
            // expects; 1500000000 becomes 1500000000000.
            holder.dateView.setText(TimeFormatter.formatRelativeTime(getResources(), new Date(((long) comment.create_time) * 1000)));
            final GifTextView contentText = holder.contentView;
            // Plain text is set first and old GIF spans are cleared, so a recycled row does not
            // show the previous comment's images while new spans are built.
            contentText.setText(comment.content);
            contentText.clearGifSpans();
            if (emotionCodePattern == null) {
                contentText.setText(comment.content);
            } else {
                final Matcher matcher = emotionCodePattern.matcher(comment.content);
                // The view is tagged with this comment's id. The async result below is applied
                // only if the tag still matches, because scrolling may have reused the view for
                // another comment.
                contentText.setTag(comment.id);
                // A cached builder whose soft reference has been cleared counts as missing and is
                // rebuilt.
                SoftReference<SpannableStringBuilder> ssb = spanCache.get(comment.id);
                SpannableStringBuilder sb = null;
                if (ssb != null) {
                    sb = ssb.get();
                }
                if (sb == null) {
                    // Starts as the raw content. The Observable body only finds matches and reads
                    // bytes, and all span editing on this builder happens in handleNext.
                    final SpannableStringBuilder finalBuilder = new SpannableStringBuilder(comment.content);
                    Observable.create(new Observable.OnSubscribe<ArrayList<SpanInfo>>() {
                        @Override
                        public void call(Subscriber<? super ArrayList<SpanInfo>> subscriber) {
                            try {
                                ArrayList<SpanInfo> spans = new ArrayList<SpanInfo>();
                                // Each match is recorded with its raw offsets in comment.content.
                                while (matcher.find()) {
                                    SpanInfo info = new SpanInfo();
                                    info.start = matcher.start();
                                    info.end = matcher.end();
                                    String emotion = matcher.group();
                                    info.text = emotion;
                                    String escaped = toUnicodeEscape(emotion);
                                    // A table character maps to a drawable named by the table's
                                    // first field, lowercased. getIdentifier returns 0 when no
                                    // such drawable exists, and the match then stays as text.
                                    if (emotionEscapes.containsKey(escaped)) {
                                        info.resId = GameBoxApplication.getInstance().getResources().getIdentifier(emotionEscapes.get(escaped).toLowerCase(), "drawable", getPackageName());

                                    } else {
                                        // Other matches are # codes: the digits after # name a GIF
                                        // asset, with one digit padded to two, so #7 loads
                                        // xiyo/07.gif and #123 loads xiyo/123.gif.
                                        String code = emotion.substring(1);
                                        if (code.length() == 1) {
                                            code = "0" + code;
                                        }
                                        String path = "xiyo/" + code + ".gif";
                                        // A missing asset throws IOException, which ends the
                                        // stream with an error; no spans are applied and the
                                        // comment stays as plain text.
                                        info.gifBytes = CodecUtils.readStream(getAssets().open(path));
                                    }
                                    spans.add(info);
                                }
                                subscriber.onNext(spans);
                                subscriber.onCompleted();
                            } catch (IOException e) {
                                subscriber.onError(e);
                            }
                        }
                    }).compose(PageActivity.this.bindToLifecycle())
                            .compose(RxTransformers.<ArrayList<SpanInfo>>schedulersTransformer())
                            .subscribe(new RxTransformers.SimpleSubscriber<ArrayList<SpanInfo>>() {
                                @Override
                                protected void handleNext(ArrayList<SpanInfo> spans) {
                                    // Skips the result when the row now shows a different comment.
                                    if (contentText.getTag().equals(comment.id)) {
                                        for (SpanInfo info : spans) {
                                            SpannableString spannableString = new SpannableString(info.text);
                                            if (info.gifBytes != null) {
                                                GifImage.Callback delegate = new GifImage.Callback() {
                                                    @Override
                                                    public void onInvalidate() {
                                                        contentText.postInvalidate();
                                                    }
                                                };
                                                GifImageSpan gifDrawable = new GifImageSpan(new GifImage(info.gifBytes, delegate));
                                                spannableString.setSpan(gifDrawable, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                contentText.addGifSpan(gifDrawable);
                                                // Each replacement deletes the match and inserts a
                                                // spanned copy of the same text. The length does not
                                                // change, so the offsets of later matches, found on
                                                // the raw content, stay valid.
                                                finalBuilder.delete(info.start, info.end);
                                                finalBuilder.insert(info.start, spannableString);
                                            } else if (info.resId != 0) {
                                                Drawable drawable = GameBoxApplication.getInstance().getResources().getDrawable(info.resId);
                                                if (drawable != null) {
                                                    // Static images are scaled to a square the size of
                                                    // the text, for example 42 by 42 pixels for 42 px
                                                    // text.
                                                    int textSize = (int) contentText.getTextSize();
                                                    drawable.setBounds(0, 0, textSize, textSize);
                                                    spannableString.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                    finalBuilder.delete(info.start, info.end);
                                                    finalBuilder.insert(info.start, spannableString);
                                                }
                                            }
                                        }
                                        contentText.setText(finalBuilder);
                                        // Cached only after all spans are in place, so the next
                                        // bind of this comment skips the matching work.
                                        spanCache.put(comment.id, new SoftReference<SpannableStringBuilder>(finalBuilder));
                                    }
                                }
                            });
                } else {
                    contentText.setText(sb);
                }
            }
            // The per-comment like button shows only when the discussion config enables it.
            if (discuss.config != null && discuss.config.enable_appraise_comment) {
                holder.likeView.setVisibility(View.VISIBLE);
                holder.likeCountView.setText(String.valueOf(comment.appraise_count.like));
                holder.likeView.setSelected("like".equals(comment.my_appraisement));
                final ViewHolder finalHolder = holder;
                holder.likeView.setOnClickListener(new ViewUtils.DebouncedClickListener() {
                    @Override
                    protected void onSafeClick(View v) {
                        // One appraisal per comment: any stored value, like or dislike, blocks
                        // another and shows a toast instead.
                        if (!TextUtils.isEmpty(comment.my_appraisement)) {
                            ToastUtils.showMessageById(R.string.gamebox_already_comment);
                        } else {
                            Map<String, String> map = new HashMap<>(16);
                            map.put("game_id", gameId);
                            if (type.equals(PageType.daily_news.toString())) {
                                FlurryAgent.logEvent("EVENT_GAME_DAILY_NEWS_CONTENT_COMMENT_LIKE", map);
                            } else {
                                FlurryAgent.logEvent("EVENT_GAME_NOTIFICATION_CONTENT_COMMENT_LIKE", map);
                            }
                            appraiseComment(finalHolder, comment, "like");
                        }
                    }
                });
            } else {
                holder.likeView.setVisibility(View.GONE);
            }
            // Loads the avatar as a circle, with the default avatar as placeholder and error
            // image.
            ImageLoaderHelper.loadCircle(PageActivity.this, holder.avatarView, comment.avatar, R.drawable.gamebox_avatar_default, R.drawable.gamebox_avatar_default);
            return convertView;
        }

        public class ViewHolder {
            public ImageView avatarView;
            public TextView nicknameView;
            public GifTextView contentView;
            public View likeView;
            public TextView likeCountView;
            public TextView dateView;
        }
    }

    /**
     * Turns a table code into its character. The code is looked up in emotionCodes, and the stored
     * name is read from index 6 on by Integer.decode, which accepts decimal, 0x or # hex, and
     * leading-zero octal. Character.toChars then builds one or two chars from that code point. A
     * string that is not a key, such as an unknown [name], comes back unchanged.
     */
    private static String decodeEmotion(String emoticon) {
        if (emotionCodes.containsKey(emoticon)) {
            int code = Integer.decode(emotionCodes.get(emoticon).substring(6));
            emoticon = new String(Character.toChars(code));
        }
        return emoticon;
    }

    public static String toUnicodeEscape(String string) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < string.length(); i++) {
            sb.append("\\u" + Integer.toHexString(string.charAt(i)));
        }
        return sb.toString();
    }

    /**
     * Guards onLoadMore against overlapping calls. It is cleared by addComments on a non-empty
     * batch, or by onLoadMore when nothing is left.
     */
    private boolean loadingMore = false;

    /**
     * Index in discuss.comments of the next comment to show. After the last page it can run past
     * the list size, and the next onLoadMore then stops.
     */
    private int loadedCount = 0;

    /**
     * Pull to refresh is disabled in initViews, so this stays empty.
     */
    @Override
    public void onRefresh() {

    }

    /**
     * Adds up to twenty more comments. With 45 comments, bindDiscuss shows 0 to 20 and sets
     * loadedCount to 20. The next call adds 20 to 40, the one after adds 40 to 45 and sets
     * loadedCount to 60, and the call after that finds 60 not below 45 and stops the footer.
     */
    @Override
    public void onLoadMore() {
        if (!loadingMore) {
            loadingMore = true;
            // The end of the next page; it is clamped to the list size below.
            int nextAddCount = loadedCount + 20;
            if (discuss != null && discuss.comments != null && loadedCount < discuss.comments.size()) {
                if (nextAddCount < discuss.comments.size()) {
                    adapter.addComments(discuss.comments.subList(loadedCount, nextAddCount));
                } else {
                    adapter.addComments(discuss.comments.subList(loadedCount, discuss.comments.size()));
                }
                loadedCount = nextAddCount;
            } else {
                loadingMore = false;
                listView.stopRefresh();
                listView.stopLoadMore();
            }
        }
    }

    /**
     * Adds the share action to the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The share action logs an event, builds the share parameters in an Observable, and shows the
     * share dialog when they are ready.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share:
                Map<String, String> map = new HashMap<>();
                map.put("gameId", gameId);
                map.put("feature", type);
                FlurryAgent.logEvent("EVENT_SHARE", map);

                // The parameters are built inside the Observable because the Glide get() below
                // blocks until the image has downloaded.
                Observable.create(new Observable.OnSubscribe<TencentShareParams>() {
                    @Override
                    public void call(Subscriber<? super TencentShareParams> subscriber) {
                        try {
                            TencentShareParams params = new TencentShareParams();
                            params.url = url;
                            params.title = title;
                            params.description = TextUtils.isEmpty(summary) ? "gamebox.example" : summary;
                            // WeChat needs a local file path. A thumbs address is downloaded
                            // through Glide at original size, and Integer.MIN_VALUE is Glide's
                            // original-size value; the cache file's path is used. Without thumbs,
                            // the bundled logo is saved to storage.
                            params.wechat_thumbs = TextUtils.isEmpty(thumbs) ? FileUtils.saveLogoToStorage(R.drawable.gamebox_logo) :
                                    Glide.with(PageActivity.this).load(thumbs)
                                            .downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE).get().getAbsolutePath();
                            // QQ gets the thumbs address itself, or the saved logo path when there
                            // is none.
                            params.qq_thumbs = TextUtils.isEmpty(thumbs) ? FileUtils.saveLogoToStorage(R.drawable.gamebox_logo) : thumbs;
                            // Only errors are reported, as a toast; cancel and completion do
                            // nothing.
                            params.listener = new IUiListener() {
                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public void onError(UiError error) {
                                    ToastUtils.showMessage(error.errorMessage);
                                }

                                @Override
                                public void onComplete(Object o) {

                                }
                            };
                            subscriber.onNext(params);
                            subscriber.onCompleted();
                        } catch (ExecutionException e) {
                            // A failed or interrupted download ends the stream with an error, and
                            // no dialog appears.
                            subscriber.onError(e);
                        } catch (InterruptedException e) {
                            subscriber.onError(e);
                        }
                    }
                })
                        .compose(PageActivity.this.bindToLifecycle())
                        .compose(RxTransformers.<TencentShareParams>schedulersTransformer())
                        .subscribe(new RxTransformers.SimpleSubscriber<TencentShareParams>() {
                            @Override
                            protected void handleNext(TencentShareParams params) {
                                if (params != null) {
                                    PageActivity.this.shareParams = params;
                                    ShareDialog dialog = new ShareDialog(PageActivity.this, PageActivity.this.shareParams);
                                    dialog.setListener(new ShareDialog.ShareItemListener() {
                                        @Override
                                        public void onShareItemSelected(int positin) {
                                            Map<String, String> map = new HashMap<>();
                                            map.put("gameId", gameId);
                                            map.put("feature", type);
                                            // Each of positions 0 to 3 logs its own share event
                                            // with the game id and type; other positions log
                                            // nothing.
                                            switch (positin) {
                                                case 0:
                                                    FlurryAgent.logEvent("EVENT_SHARE_WECHAT", map);
                                                    break;
                                                case 1:
                                                    FlurryAgent.logEvent("EVENT_SHARE_MOMENTS", map);
                                                    break;
                                                case 2:
                                                    FlurryAgent.logEvent("EVENT_SHARE_QQ", map);
                                                    break;
                                                case 3:
                                                    FlurryAgent.logEvent("EVENT_SHARE_QZONE", map);
                                                    break;
                                            }
                                        }
                                    });
                                    dialog.show();
                                }
                            }
                        });
                break;
        }
        // The base class still handles every item after the share case.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the discussion for discussId with the config tag and the login's url, then stores it
     * and rebinds the header and list. A null result leaves the previous discussion in place.
     */
    private void loadDiscuss() {
        Observable.create(new Observable.OnSubscribe<Discuss>() {
            @Override
            public void call(Subscriber<? super Discuss> subscriber) {
                try {
                    PayloadRecord payload = new ConfigLoader(GameBoxApplication.getInstance()).loadConfig();
                    Discuss discuss = apiClient.getDiscussInfo(payload.tag, account.url, discussId);
                    subscriber.onNext(discuss);
                    subscriber.onCompleted();
                } catch (ApiClient.ApiException e) {
                    subscriber.onError(e);
                }
            }
        }).compose(this.bindToLifecycle())
                .compose(RxTransformers.<Discuss>schedulersTransformer())
                .subscribe(new RxTransformers.SimpleSubscriber<Discuss>() {

                    @Override
                    protected void handleNext(Discuss discuss) {
                        onDiscussLoaded(discuss);
                    }

                    protected void onDiscussLoaded(Discuss discuss) {
                        if (discuss != null) {
                            PageActivity.this.discuss = discuss;
                            bindDiscuss();
                        }
                    }
                });
    }

    /**
     * Rebuilds the list from scratch by clearing it, resetting loadedCount and adding the first
     * page. With 20 or fewer comments all are added at once and load more is stopped. With 21 or
     * more the first 20 go in and loadedCount becomes 20.
     */
    private void bindDiscuss() {
        if (discuss != null) {
            // Row visibility follows the article flag here, and bindAppraise may still hide the
            // row when the counts are missing.
            boolean comment_enabled = discuss.config != null && discuss.config.enable_appraise_atricle;
            appraiseLayout.setVisibility(comment_enabled ? View.VISIBLE : View.GONE);
            bindAppraise();

            if (discuss.comments != null && discuss.comments.size() > 0) {
                showBarHeader(true);
                adapter.clear();
                loadedCount = 0;
                if (discuss.comments.size() > 20) {
                    adapter.addComments(discuss.comments.subList(loadedCount, loadedCount + 20));
                    loadedCount += 20;
                } else {
                    adapter.addComments(discuss.comments);
                    listView.stopLoadMore();
                    loadedCount = discuss.comments.size();
                }
            } else {
                showBarHeader(false);
            }
        }
    }

    /**
     * The selected state marks the user's own vote, and the numbers come from appraise_count.
     * Without counts the whole row is hidden.
     */
    private void bindAppraise() {
        if (discuss == null || discuss.appraise_count == null) {
            appraiseLayout.setVisibility(View.GONE);
        } else {
            appraiseLayout.setVisibility(discuss.config != null && discuss.config.enable_appraise_atricle ? View.VISIBLE : View.GONE);
            likeLayout.setSelected("like".equals(discuss.my_appraisement));
            dislikeLayout.setSelected("dislike".equals(discuss.my_appraisement));
            likeCountView.setText(String.valueOf(discuss.appraise_count.like));
            dislikeCountView.setText(String.valueOf(discuss.appraise_count.dislike));
        }
    }

    /**
     * Inflates and adds the bar header on the first call only. Later calls just toggle its
     * visibility.
     */
    private void showBarHeader(boolean show) {
        if (barHeaderView == null) {
            barHeaderView = LayoutInflater.from(this).inflate(R.layout.gamebox_activity_page_bar_header, listView, false);
            listView.addHeaderView(barHeaderView);
        }
        barHeaderView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Forwards resume and pause to the WebView so the page follows the activity. The null check
     * covers the time before the emotion table load ends.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    /**
     * Destroys the WebView when the activity's window detaches, after which the view must not be
     * used.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (webView != null) {
            webView.destroy();
        }
    }

    /**
     * Empties the span cache and drops the map when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (spanCache != null) {
            SoftReference<SpannableStringBuilder> ssb;
            SpannableStringBuilder sampb;
            for (String key : spanCache.keySet()) {
                ssb = spanCache.get(key);
                if (ssb != null) {
                    sampb = ssb.get();
                }
            }
            spanCache.clear();
            spanCache = null;
        }
    }

    /**
     * Back closes things in order: the keyboard when the window's input mode is the visible state,
     * then the emotion panel, then web history, and only then the activity.
     */
    @Override
    public void onBackPressed() {
        if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {
            ViewUtils.hideKeyboard(this);
        } else if (emotionView != null && emotionView.getVisibility() == View.VISIBLE) {
            messageLayout.setTag(0);
            emotionToggle.setImageDrawable(getResources().getDrawable(R.drawable.gamebox_smile));
            emotionView.setVisibility(View.GONE);
        } else if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    /**
     * On finger up, hides the keyboard and any open emotion panel. Returning false lets the
     * touched view still handle the event, so the list scrolls and the edit box takes focus.
     */
    private class HideKeyboardTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null && getActivity().getCurrentFocus() != null) {
                    inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                if (emotionView.getVisibility() == View.VISIBLE) {
                    emotionView.setVisibility(View.GONE);
                    messageLayout.setTag(0);
                    emotionToggle.setImageDrawable(getResources().getDrawable(R.drawable.gamebox_smile));
                }
            }
            return false;
        }
    }

    /**
     * Only afterTextChanged does work; it keeps commentText and the post button in step with the
     * box.
     */
    private class InputWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Posting needs 3 to 140 characters after trimming. '  ab ' trims to 2 characters and
            // leaves the button disabled, while 'abc' enables it.
            commentText = messageEdit.getEditableText().toString().trim();
            postButton.setEnabled(commentText.length() >= 3 && commentText.length() <= 140);
        }
    }

    /**
     * One vote per article: any stored appraisal blocks another. A new like logs an event whose
     * name depends on whether type is daily_news.
     */
    private class LikeClickListener extends ViewUtils.DebouncedClickListener {
        @Override
        protected void onSafeClick(View v) {
            if (!TextUtils.isEmpty(discuss.my_appraisement)) {
                ToastUtils.showMessageById(R.string.gamebox_already_comment);
            } else {
                Map<String, String> map = new HashMap<>(16);
                map.put("game_id", gameId);
                if (type.equals(PageType.daily_news.toString())) {
                    FlurryAgent.logEvent("EVENT_GAME_DAILY_NEWS_CONTENT_LIKE", map);
                } else {
                    FlurryAgent.logEvent("EVENT_GAME_NOTIFICATION_CONTENT_LIKE", map);
                }
                appraise("like");
            }
        }
    }

    /**
     * Same guard as the like button, but it sends the dislike with no analytics event.
     */
    private class DislikeClickListener extends ViewUtils.DebouncedClickListener {
        @Override
        protected void onSafeClick(View v) {
            if (!TextUtils.isEmpty(discuss.my_appraisement)) {
                ToastUtils.showMessageById(R.string.gamebox_already_comment);
            } else {
                appraise("dislike");
            }
        }
    }

    /**
     * Sends an article vote. On success it records the vote locally, adds one to the matching
     * count and rebinds the header without refetching. API errors show their message text.
     */
    private void appraise(final String appraisal) {
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    PayloadRecord payload = new ConfigLoader(GameBoxApplication.getInstance()).loadConfig();
                    String message = apiClient.appraiseArticle(payload.tag, account.url, discussId, appraisal);
                    subscriber.onNext(message);
                    subscriber.onCompleted();
                } catch (ApiClient.ApiException e) {
                    subscriber.onError(e);
                }
            }
        }).compose(this.bindToLifecycle())
                .compose(RxTransformers.<String>schedulersTransformer())
                .subscribe(new RxTransformers.SimpleSubscriber<String>() {
                    @Override
                    protected void handleNext(String s) {
                        onAppraised(s);
                    }

                    protected void handleError(Throwable e) {
                        if (e instanceof ApiClient.ApiException) {
                            ToastUtils.showMessage(((ApiClient.ApiException) e).getMessageText());
                        }
                    }

                    protected void onAppraised(String message) {
                        ToastUtils.showMessage(message);
                        discuss.my_appraisement = appraisal;
                        if ("like".equals(appraisal)) {
                            discuss.appraise_count.like++;
                        } else if ("dislike".equals(appraisal)) {
                            discuss.appraise_count.dislike++;
                        }
                        bindAppraise();
                    }
                });
    }

    /**
     * Sends a vote for one comment. On success it stores the vote on the comment and raises its
     * count; a like also refreshes the list so the row shows the new count and selected state.
     */
    private void appraiseComment(final CommentAdapter.ViewHolder holder, final Discuss.Comment comment, final String appraisal) {
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    PayloadRecord payload = new ConfigLoader(GameBoxApplication.getInstance()).loadConfig();
                    String message = apiClient.appraiseComment(payload.tag, account.url, discussId, comment.id, appraisal);
                    subscriber.onNext(message);
                    subscriber.onCompleted();
                } catch (ApiClient.ApiException e) {
                    subscriber.onError(e);
                }
            }
        }).compose(this.<String>bindToLifecycle())
                .compose(RxTransformers.<String>schedulersTransformer())
                .subscribe(new RxTransformers.SimpleSubscriber<String>() {
                    @Override
                    protected void handleNext(String s) {
                        onAppraised(s);
                    }

                    protected void onAppraised(String message) {
                        ToastUtils.showMessage(message);
                        comment.my_appraisement = appraisal;
                        if ("like".equals(appraisal)) {
                            comment.appraise_count.like++;
                            adapter.notifyDataSetChanged();
                        } else if ("dislike".equals(appraisal)) {
                            comment.appraise_count.dislike++;
                        }
                    }
                });
    }

    /**
     * Logs an event, converts emotion names, and posts the comment. On success it resets the input
     * and reloads the discussion so the new comment appears.
     */
    private class SendCommentListener extends ViewUtils.DebouncedClickListener {

        @Override
        protected void onSafeClick(View v) {
            Map<String, String> map = new HashMap<>(16);
            map.put("game_id", gameId);
            if (type.equals(PageType.daily_news.toString())) {
                FlurryAgent.logEvent("EVENT_GAME_DAILY_NEWS_CONTENT_COMMENT", map);
            } else {
                FlurryAgent.logEvent("EVENT_GAME_NOTIFICATION_CONTENT_COMMENT", map);
            }
            Observable.create(new Observable.OnSubscribe<String>() {
                @Override
                public void call(Subscriber<? super String> subscriber) {
                    try {
                        PayloadRecord payload = new ConfigLoader(getActivity()).loadConfig();
                        // Bracketed names are swapped for their characters through decodeEmotion,
                        // and names not in the table stay as typed. With no bracket pattern, the
                        // text is sent unchanged.
                        String content = commentText;
                        if (emotionPattern != null) {
                            Matcher matcher = emotionPattern.matcher(commentText);
                            StringBuffer sb = new StringBuffer();
                            while (matcher.find()) {
                                matcher.appendReplacement(sb, decodeEmotion(matcher.group()));
                            }
                            matcher.appendTail(sb);
                            content = sb.toString();
                        }
                        String message = new ApiClient(PageActivity.this).commentArticle(payload.tag, account.url, discussId, content);
                        subscriber.onNext(message);
                        subscriber.onCompleted();
                    } catch (ApiClient.ApiException e) {
                        subscriber.onError(e);
                    }
                }
            }).compose(PageActivity.this.bindToLifecycle())
                    .compose(RxTransformers.<String>schedulersTransformer())
                    .subscribe(new RxTransformers.SimpleSubscriber<String>() {
                        @Override
                        protected void handleNext(String s) {
                            onCommentPosted(s);
                        }

                        // The progress dialog appears when the subscription starts, before the
                        // request runs, and both the success and error paths dismiss it.
                        @Override
                        protected void handleStart() {
                            commentDialog.show();
                        }

                        protected void onCommentPosted(String message) {
                            commentDialog.dismiss();
                            ToastUtils.showMessage(message);
                            ViewUtils.hideKeyboard(getActivity());
                            messageLayout.setTag(0);
                            emotionToggle.setImageDrawable(getResources().getDrawable(R.drawable.gamebox_smile));
                            emotionView.setVisibility(View.GONE);
                            messageEdit.setText("");
                            postButton.setEnabled(false);
                            // loadDiscuss rebuilds the list from the first page, including the new
                            // comment.
                            loadDiscuss();
                        }

                        // Only API errors get a confirm dialog, and none is shown while the
                        // activity is finishing.
                        @Override
                        protected void handleError(Throwable e) {
                            commentDialog.dismiss();
                            if (e instanceof ApiClient.ApiException) {
                                if (!isFinishing()) {
                                    DialogHelper.showConfirm(getActivity(), ((ApiClient.ApiException) e).getMessageText(), "确定", null, null);
                                }
                            }
                        }
                    });
        }

    }

    /**
     * A non-empty code is inserted at the cursor. An empty code acts as the delete key and is sent
     * to the edit box as a key-down. A null code does nothing.
     */
    private class EmotionSelectListener implements EmotionView.OnEmotionClickListener {
        @Override
        public void onEmotionClick(String emcode) {
            if (!TextUtils.isEmpty(emcode)) {
                int start = messageEdit.getSelectionStart();
                Editable editable = messageEdit.getText();
                editable.insert(start, emcode);
            } else if (emcode != null) {
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                messageEdit.onKeyDown(KeyEvent.KEYCODE_DEL, keyEvent);
            }

        }
    }

    /**
     * Switches between the keyboard and the emotion panel, using the tag on messageLayout as the
     * current mode.
     */
    private class EmoticonToggleListener extends ViewUtils.DebouncedClickListener {
        @Override
        protected void onSafeClick(View v) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            // Tag 0: hides the keyboard now and shows the panel 200 ms later. The runnable checks
            // that the activity is still alive because it runs after the delay.
            if (messageLayout.getTag().equals(0)) {
                if (inputMethodManager != null && getActivity().getCurrentFocus() != null) {
                    inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                Runnable delay = new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            emotionView.setVisibility(View.VISIBLE);
                            messageLayout.setTag(1);
                            emotionToggle.setImageDrawable(getResources().getDrawable(R.drawable.gamebox_keyboard));
                            // Focus returns to the edit box so that picked emotions are inserted
                            // at its cursor.
                            messageEdit.requestFocus();
                        }
                    }
                };

                messageLayout.postDelayed(delay, 200);
            } else {
                // Tag 1: hides the panel, brings the keyboard back for the edit box, and returns
                // to tag 0 with the smile icon.
                emotionView.setVisibility(View.GONE);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(messageEdit, 0);
                }
                messageLayout.setTag(0);
                emotionToggle.setImageDrawable(getResources().getDrawable(R.drawable.gamebox_smile));
            }
        }
    }

}
