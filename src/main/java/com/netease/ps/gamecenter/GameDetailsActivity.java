/*
 * Shows one app's details screen from the serializable "app_info" extra: title, summary, icon,
 * screenshots, a description that can expand, an install-or-launch button and a banner video
 * player. onCreate measures the screen, sizes the screenshot area, binds the data and then wires
 * the video views, in that order, because each step reads values the one before it set. Video
 * playback runs as a state machine in VideoHolder.playbackState: INIT, then PREPARING_SURFACE,
 * SURFACE_PREPARED from the surface callback, SURFACE_PREPARED_STARTING_VIDEO, PREPARING_PLAYER
 * after prepareAsync, and PLAYER_READY in onPrepared. onResume drives the machine through
 * advanceState, onPause saves a ResumeState, and a destroyed surface sends it back to INIT.
 * Subclasses can override getActivityClass, onAppInfoBound and onAppInfoChanged.
 */
package com.netease.ps.gamecenter;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.netease.gamebox.R;
import com.netease.ps.util.BackgroundTask;
import com.netease.ps.util.DialogHelper;
import com.netease.ps.util.Logger;
import com.netease.ps.util.PagerHelper;
import com.netease.ps.util.TextLinks;
import com.netease.ps.util.Timers;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressLint("ClickableViewAccessibility")
public class GameDetailsActivity extends ActionBarActivity {
    /**
     * Set once in onCreate and read by almost every method; it is also handed on unchanged to the
     * screenshot and details activities that this screen opens.
     */
    private GameCenterData.AppInfo appInfo;
    /**
     * Only one of the pager and the portrait scroll strip is visible, chosen by appInfo.featured
     * in layoutScreenshots; bindAppInfo fills the one that matches the same flag.
     */
    private ViewPager screenshotPager;
    private LinearLayout screenshotLandscapeContainer;
    private HorizontalScrollView screenshotPortraitScroll;
    private LinearLayout screenshotPortrait;
    /**
     * Filled by measureScreen as the min and max of the display size, so they do not depend on the
     * current orientation; for example, 1080x1920 gives 1080 and 1920 whether portrait or
     * landscape.
     */
    private int screenShortSide;
    private int screenLongSide;
    private DialogHelper dialogHelper;
    /**
     * Computed by layoutScreenshots before bindAppInfo uses them to size the screenshot image
     * loads and item views.
     */
    private int screenshotWidth;
    private int screenshotHeight;
    /**
     * Created on the UI thread in onCreate and used to post the hide-controls task, the progress
     * loop and the player setup that follows the background URL choice.
     */
    private Handler handler;
    /**
     * Shared by the not-installed download button. Both branches end in the same pair of calls,
     * the hook and then openAppLink; the only difference is whether the user must first confirm
     * the network alert.
     */
    private View.OnClickListener downloadClickListener = new TextLinks.ThrottledClickListener() {
        @Override
        protected void onThrottledClick(View v) {
            if (SystemUtils.isWifiConnected(getApplicationContext())) {
                onAppInfoBound(appInfo);
                openAppLink(appInfo);
            } else {
                dialogHelper.showMessageWithCancel(getText(R.string.ntes_ps_gamecenter__download_network_alert), getText(R.string.ntes_ps_gamecenter__download_network_alert_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        onAppInfoBound(appInfo);
                        openAppLink(appInfo);
                    }
                }, getText(R.string.ntes_ps_gamecenter__download_network_alert_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                }, true, null);
            }
        }
    };
    /**
     * Hosts the whole page; its scroll offset hides the video block, and its touch interception is
     * turned off in fullscreen and while seeking.
     */
    private VerticalScrollView scrollView;
    /**
     * Holds every video view reference together with the playback state, so the state machine and
     * its callbacks all share this one object.
     */
    private VideoHolder video = new VideoHolder();

    /**
     * The call order below matters: layoutScreenshots needs screenShortSide from measureScreen,
     * bindAppInfo needs the screenshot sizes, and initVideoViews needs screenShortSide and
     * scrollView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appInfo = (GameCenterData.AppInfo) getIntent().getExtras().getSerializable("app_info");
        // Concatenating with "" turns a null title into the text "null" instead of passing null to
        // setTitle.
        setTitle(appInfo.title + "");
        setContentView(R.layout.ntes_ps_gamecenter__game_details);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.gamebox_actionbar_back));
        handler = new Handler();
        dialogHelper = new DialogHelper(this, R.style.NtesPsGameCenter_DialogTheme);
        screenshotPager = (ViewPager) findViewById(R.id.ntes_ps_gamecenter__screenshot_landscape);
        screenshotLandscapeContainer = (LinearLayout) findViewById(R.id.ntes_ps_gamecenter__screenshot_landscape_container);
        screenshotPortraitScroll = (HorizontalScrollView) findViewById(R.id.ntes_ps_gamecenter__screenshot_portrait_scroll);
        screenshotPortrait = (LinearLayout) findViewById(R.id.ntes_ps_gamecenter__screenshot_portrait);
        screenshotPortraitScroll.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        scrollView = (VerticalScrollView) findViewById(R.id.ntes_ps_gamecenter__scroll);
        // Records this package as visited each time the screen is created.
        new VisitedAppsStore(this).markVisited(appInfo.packageName);
        measureScreen();
        layoutScreenshots();
        bindAppInfo();
        initVideoViews();
    }

    /**
     * Fills the header from appInfo. If the package is installed, the icon comes from the
     * PackageManager; otherwise NameNotFoundException makes it fall back to a Glide load of
     * appInfo.versionName at the detail icon dimensions. It then fills whichever screenshot layout
     * layoutScreenshots made visible and finishes with bindDescription, which also starts
     * ExtraDataTask.
     */
    private void bindAppInfo() {
        ((TextView) findViewById(R.id.ntes_ps_gamecenter__app_name)).setText(Html.fromHtml(appInfo.title));
        ((TextView) findViewById(R.id.ntes_ps_gamecenter__app_info_extra)).setText(Html.fromHtml(appInfo.summary));
        updateInstallButton();
        final Map<String, String> iconUrls = new HashMap<String, String>();
        if (appInfo.description != null && !appInfo.description.equals("")) {
            iconUrls.put(appInfo.versionName, GameCenterRepository.getIconPath(appInfo.description));
        }
        final ImageView imageView = (ImageView) findViewById(R.id.ntes_ps_gamecenter__app_icon);
        PackageManager pm = getPackageManager();
        try {
            imageView.setImageDrawable(pm.getPackageInfo(appInfo.packageName, 0).applicationInfo.loadIcon(pm));
        } catch (PackageManager.NameNotFoundException e) {
            Glide.with(this).load(appInfo.versionName).override(getResources().getDimensionPixelSize(R.dimen.ntes_ps_gamecenter__detail_icon_width), getResources().getDimensionPixelSize(R.dimen.ntes_ps_gamecenter__detail_icon_height)).into(imageView);
        }
        if (appInfo.featured) {
            setupLandscapeScreenshots();
        } else {
            setupPortraitScreenshots();
        }
        bindDescription();
    }

    /**
     * Shows the description text taken from appInfo.downloadUrl, limited to a default line count
     * read from a string resource. A non-numeric resource falls back to 5 lines. The more button
     * toggles between that limit and a 1000-line limit.
     */
    private void bindDescription() {
        final ViewGroup descriptionContainer = (ViewGroup) findViewById(R.id.ntes_ps_gamecenter__app_description_container);
        final TextView description = (TextView) findViewById(R.id.ntes_ps_gamecenter__app_description);
        final TextView moreButton = (TextView) findViewById(R.id.ntes_ps_gamecenter__app_description_more);
        TextLinks.enableLinkMovement(description);
        String maxLinesConfig = getString(R.string.ntes_ps_gamecenter__details_desc_default_lines);
        int maxLines;
        try {
            maxLines = Integer.parseInt(maxLinesConfig);
        } catch (NumberFormatException e) {
            maxLines = 5;
        }
        final int defaultLines = maxLines;
        // Runs after each layout of the container, once the line count is known. It only ever
        // hides the more button, when the text fits within the default lines; it never shows it
        // again.
        descriptionContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                if (description.getLineCount() <= defaultLines) {
                    moreButton.setVisibility(View.GONE);
                }
            }
        });
        description.setText(Html.fromHtml(appInfo.downloadUrl));
        description.setMovementMethod(null);
        description.setMaxLines(defaultLines);

        // expanded starts true, so the first click calls collapse(), which lifts the limit to 1000
        // lines and shows the collapse label; the next click restores defaultLines. Clicks are
        // throttled at 200.
        moreButton.setOnClickListener(new TextLinks.ThrottledClickListener(200) {
            private final int expandedMaxLines = 1000;
            private boolean expanded = true;

            @Override
            protected void onThrottledClick(final View v) {
                if (expanded) {
                    collapse();
                } else {
                    expand();
                }
            }

            private void collapse() {
                description.setMaxLines(expandedMaxLines);
                moreButton.setText(R.string.ntes_ps_gamecenter__app_detail_collapse);
                // Resetting the TextView's own scroll keeps the first line in view after the line
                // limit changes.
                description.scrollTo(0, 0);
                expanded = false;
            }

            private void expand() {
                description.setMaxLines(defaultLines);
                moreButton.setText(R.string.ntes_ps_gamecenter__app_detail_expand);
                description.scrollTo(0, 0);
                expanded = true;
            }
        });

        new ExtraDataTask().execute();
    }

    /**
     * Featured apps get a landscape pager at 16:9; the others get a portrait strip at 9:16 where
     * about 1.7 screenshots fit across. For example, a short side of 1080 with horizontal padding
     * 24 gives 1032 px, so featured gives height (1032*9+8)/16 = 581, while portrait gives width
     * 1032/1.7+0.5 = 607 and height (607*16+4)/9 = 1079. The +8/16 and +4/9 terms round to the
     * nearest integer.
     */
    private void layoutScreenshots() {
        Resources r = getResources();
        int spacingHor = r.getDimensionPixelOffset(R.dimen.ntes_ps_gamecenter__detail_screenshot_padding_horizontal);
        int spacingVer = r.getDimensionPixelOffset(R.dimen.ntes_ps_gamecenter__detail_screenshot_padding_vertical);

        if (appInfo.featured) {
            screenshotPager.setVisibility(View.VISIBLE);
            screenshotPortraitScroll.setVisibility(View.GONE);
            screenshotWidth = screenShortSide - spacingHor * 2;
            screenshotHeight = (screenshotWidth * 9 + 8) / 16;
            screenshotPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenshotHeight + spacingVer * 2));
        } else {
            screenshotPager.setVisibility(View.GONE);
            screenshotPortraitScroll.setVisibility(View.VISIBLE);
            screenshotWidth = (int) ((screenShortSide - (spacingHor * 2)) / 1.7f + 0.5);
            screenshotHeight = (screenshotWidth * 16 + 4) / 9;
            // The portrait strip adds only one vertical spacing to its height, where the pager
            // adds two.
            screenshotPortraitScroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenshotHeight + spacingVer * 1));
        }
    }

    /**
     * When appInfo.visible is set, it first tries the launch URI built from the package name. If
     * nothing handles that URI, or if the app is not visible, it opens the request URL built from
     * sizeText, or from updateTime when sizeText is empty.
     */
    private void openAppLink(final GameCenterData.AppInfo appInfo) {
        if (appInfo.visible) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SystemUtils.buildLaunchUri(appInfo.packageName))));
            } catch (final ActivityNotFoundException e) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(AppListApi.buildRequestUrl(TextUtils.isEmpty(appInfo.sizeText) ? appInfo.updateTime : appInfo.sizeText, this)));
                startActivity(intent);
            }
        } else {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(AppListApi.buildRequestUrl(TextUtils.isEmpty(appInfo.sizeText) ? appInfo.updateTime : appInfo.sizeText, this)));
            startActivity(intent);
        }
    }

    /**
     * Builds one pager page per screenshot, with the image loaded at screenshotWidth by
     * screenLongSide and the page laid out at screenshotWidth by screenshotHeight. It also
     * inflates one indicator per screenshot into the indicator row. It reads child 0 of that row
     * unconditionally, so it relies on there being at least one screenshot.
     */
    private void setupLandscapeScreenshots() {
        screenshotPager.setAdapter(new PagerHelper.SimplePagerAdapter() {
            @Override
            public View createView(final ViewGroup container, final int position) {
                View view = ViewGroup.inflate(GameDetailsActivity.this, R.layout.ntes_ps_gamecenter__app_screenshot_item_landscape, null);
                ImageView screenshotView = (ImageView) view.findViewById(R.id.ntes_ps_gamecenter__app_screenshot);
                String url = appInfo.screenshots.get(position).url;
                Glide.with(GameDetailsActivity.this).load(url).override(screenshotWidth, screenLongSide).into(screenshotView);
                view.setLayoutParams(new FrameLayout.LayoutParams(screenshotWidth, screenshotHeight));
                screenshotView.setOnClickListener(new ScreenshotClickListener(position));
                return view;
            }

            @Override
            public int getCount() {
                return appInfo.screenshots.size();
            }
        });
        final LinearLayout indicators = (LinearLayout) findViewById(R.id.ntes_ps_gamecenter__screenshot_landscape_indicators);
        final LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < appInfo.screenshots.size(); i++) {
            inflater.inflate(R.layout.ntes_ps_gamecenter__app_screenshot_indicator, indicators);
        }
        ((ImageView) indicators.getChildAt(0).findViewById(R.id.ntes_ps_gamecenter__screenshot_landscape_indicator)).setImageResource(R.drawable.ntes_ps_gamecenter__app_screenshot_indicator_on);
        screenshotPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                // Re-marks every indicator on each page change, so exactly the selected index
                // shows the "on" drawable.
                for (int i = 0; i < appInfo.screenshots.size(); i++) {
                    final int backgroundResource;
                    if (i == position) {
                        backgroundResource = R.drawable.ntes_ps_gamecenter__app_screenshot_indicator_on;
                    } else {
                        backgroundResource = R.drawable.ntes_ps_gamecenter__app_screenshot_indicator_off;
                    }
                    ((ImageView) indicators.getChildAt(i).findViewById(R.id.ntes_ps_gamecenter__screenshot_landscape_indicator)).setImageResource(backgroundResource);
                }
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        });
    }

    /**
     * removeAllViews lets it be called again without duplicating items. A separator goes before
     * the first item and after every item, so 3 screenshots give sep, shot, sep, shot, sep, shot,
     * sep: 7 children in all.
     */
    @SuppressLint("InflateParams")
    private void setupPortraitScreenshots() {
        screenshotPortrait.removeAllViews();
        for (int i = 0; i < appInfo.screenshots.size(); i++) {
            if (i == 0) {
                getLayoutInflater().inflate(R.layout.ntes_ps_gamecenter__app_screenshot_portrait_sep, screenshotPortrait);
            }
            GameCenterData.Screenshot screenshot = appInfo.screenshots.get(i);
            FrameLayout frameLayout = (FrameLayout) getLayoutInflater().inflate(R.layout.ntes_ps_gamecenter__app_screenshot_item_portrait, null);
            ImageView imageView = (ImageView) frameLayout.findViewById(R.id.ntes_ps_gamecenter__app_screenshot);
            imageView.setOnClickListener(new ScreenshotClickListener(i));
            String url = screenshot.url;
            Glide.with(this).load(url)
                    .override(screenshotWidth, screenshotHeight)
                    .into(imageView);
            // The size is set on the image view because each item is inflated with no parent and
            // then added to the strip.
            imageView.setLayoutParams(new FrameLayout.LayoutParams(screenshotWidth, screenshotHeight));
            screenshotPortrait.addView(frameLayout);
            getLayoutInflater().inflate(R.layout.ntes_ps_gamecenter__app_screenshot_portrait_sep, screenshotPortrait);
        }
    }

    private void measureScreen() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenShortSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        screenLongSide = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    /**
     * If getPackageInfo succeeds, the app counts as installed and the button launches it through
     * its launch intent, only when that intent resolves. If it throws, the button shows a literal
     * label and uses downloadClickListener. Because onPostResume also calls it, the button updates
     * after the user comes back from installing.
     */
    private void updateInstallButton() {
        PackageManager pm = getPackageManager();
        final TextView button = (TextView) findViewById(R.id.ntes_ps_gamecenter__app_download);
        Resources r = getResources();

        try {
            pm.getPackageInfo(appInfo.packageName, 0);
            // Application has already installed
            button.setText(r.getString(R.string.ntes_ps_gamecenter__app_installed_launch));
            button.setBackgroundResource(R.drawable.ntes_ps_gamecenter__stroke_bg);
            button.setTextColor(Color.parseColor("#fb1b48"));
            button.setOnClickListener(new TextLinks.ThrottledClickListener() {
                @Override
                protected void onThrottledClick(final View v) {
                    final Intent intent = getPackageManager().getLaunchIntentForPackage(appInfo.packageName);
                    if (intent != null && intent.resolveActivity(pm) != null) {
                        startActivity(intent);
                    }
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            button.setBackgroundResource(R.drawable.ntes_ps_gamecenter__stroke_bg);
            button.setTextColor(Color.parseColor("#fb1b48"));
            button.setText("下载");
            button.setOnClickListener(downloadClickListener);
        }
    }

    /**
     * True from onPostResume until onPause; the fullscreen height watcher stops once it goes
     * false.
     */
    private boolean resumed;

    @Override
    protected void onPostResume() {
        super.onPostResume();
        updateInstallButton();
        resumed = true;
    }

    /**
     * CcClickListener opens the other app's details in this class, so a subclass that overrides it
     * opens its own screen type instead.
     */
    protected Class<? extends GameDetailsActivity> getActivityClass() {
        return GameDetailsActivity.class;
    }

    /**
     * Called from downloadClickListener just before openAppLink; it is empty here.
     */
    protected void onAppInfoBound(GameCenterData.AppInfo appInfo) {
    }

    /**
     * Called from resumePlayback each time a paused or new video actually starts; it is empty
     * here.
     */
    protected void onAppInfoChanged(GameCenterData.AppInfo appInfo) {
    }

    /**
     * Up navigation simply finishes this activity instead of navigating to a parent.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Shared by the control-bar button and the overlay button. When the surface is ready but
     * nothing has started, the state is moved straight to starting-video and advanced; every other
     * state goes through togglePlayback.
     */
    View.OnClickListener playPauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.logMessage("current state " + video.playbackState);
            if (video.playbackState == PlaybackState.SURFACE_PREPARED) {
                video.playbackState = PlaybackState.SURFACE_PREPARED_STARTING_VIDEO;
                advanceState();
                setOverlayVisible(false);
            } else {
                scheduleHideControls();
                togglePlayback();
            }
        }
    };

    /**
     * Binds all video views and sizes the inline video area from appInfo.resolution. With no
     * banners, the block is hidden and none of the listeners below are installed. The first
     * banner's enabled flag decides whether playback starts by itself or a preview pager is shown.
     */
    private void initVideoViews() {
        video.videoBlock = (FrameLayout) findViewById(R.id.ntes_ps_gamecenter__video_block_container);
        video.videoContainer = (FrameLayout) findViewById(R.id.ntes_ps_gamecenter__video_container);
        video.videoSurface = (SurfaceView) findViewById(R.id.ntes_ps_gamecenter__video);
        video.videoBackground = findViewById(R.id.ntes_ps_gamecenter__video_background);
        video.previewContainer = findViewById(R.id.ntes_ps_gamecenter__video_pager_container);
        video.previewViewPager = (InterceptableViewPager) findViewById(R.id.ntes_ps_gamecenter__video_pager);
        video.pageIndicator = (CirclePageIndicator) findViewById(R.id.ntes_ps_gamecenter__indicator);
        video.videoControls = findViewById(R.id.ntes_ps_gamecenter__video_control);
        video.playPauseButton = (ImageView) findViewById(R.id.ntes_ps_gamecenter__video_play_pause);
        video.progressBar = (ProgressBar) findViewById(R.id.ntes_ps_gamecenter__video_progress);
        video.progressSeeker = findViewById(R.id.ntes_ps_gamecenter__video_progress_seeker);
        video.fullscreenButton = (ImageView) findViewById(R.id.ntes_ps_gamecenter__video_fullscreen);
        video.previousButton = findViewById(R.id.ntes_ps_gamecenter__video_previous);
        video.nextButton = findViewById(R.id.ntes_ps_gamecenter__video_next);
        video.controlBarPlaceholder = findViewById(R.id.ntes_ps_gamecenter__video_control_bar_placeholder);
        video.timeLeftView = (TextView) findViewById(R.id.ntes_ps_gamecenter__video_time_left);
        video.timeRightView = (TextView) findViewById(R.id.ntes_ps_gamecenter__video_time_right);
        video.blackOverlay = findViewById(R.id.ntes_ps_gamecenter__video_overlay_black);
        video.overlayContainer = (ViewGroup) findViewById(R.id.ntes_ps_gamecenter__video_overlays);
        video.overlayPlayPause = (ImageView) findViewById(R.id.ntes_ps_gamecenter__video_overlay_play_pause);
        video.overlayComingNext = (TextView) findViewById(R.id.ntes_ps_gamecenter__video_overlay_coming_next);
        video.overlayCc = (TextView) findViewById(R.id.ntes_ps_gamecenter__video_overlay_cc);
        video.overlayControlBarMirror = findViewById(R.id.ntes_ps_gamecenter__video_overlay_control_bar_mirror_placeholder);
        video.coverImage = (ImageView) findViewById(R.id.ntes_ps_gamecenter__video_overlay_cover);
        video.playerCallbacks = new PlayerCallbacks();
        // Scales the short side by the video's aspect ratio, with a long product so the
        // multiplication cannot overflow int. For example, 1080 * 720 / 1280 = 607. A resolution
        // width of 0 throws ArithmeticException.
        video.videoAreaHeight = (int) (((long) screenShortSide) * appInfo.resolution.height / appInfo.resolution.width);
        updateVideoLayout();
        if (appInfo.banners.size() == 0) {
            video.videoBlock.setVisibility(View.GONE);
        } else {
            if (appInfo.banners.size() == 1) {
                // A single banner has nothing to page to, so paging is turned off.
                video.previewViewPager.setNoScroll(true);
            }
            scrollView.setOnScrollChangedListener(new VerticalScrollView.ScrollListener() {
                @Override
                public void onScroll(final VerticalScrollView scrollView, final int x, final int y, final int oldX, final int oldY) {
                    // INVISIBLE keeps the block's space in the layout while it is hidden once the
                    // page has scrolled past the video area's height.
                    if (GameDetailsActivity.this.scrollView.getScrollY() >= video.videoAreaHeight) {
                        video.videoBlock.setVisibility(View.INVISIBLE);
                    } else {
                        video.videoBlock.setVisibility(View.VISIBLE);
                    }
                }
            });
            video.videoBackground.setOnClickListener(new TextLinks.ThrottledClickListener(80) {
                @Override
                protected void onThrottledClick(final View v) {
                    toggleControls();
                }
            });
            if (appInfo.banners.get(0).enabled) {
                // Posting defers the click until the pager has been laid out. The click still goes
                // through the network check in PreviewClickListener, and previewAdapter stays null
                // on this path.
                video.previewViewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        new PreviewClickListener(0, appInfo.banners.get(0)).onThrottledClick(null);
                    }
                });
            } else {
                video.previewAdapter = new BannerController(video.previewViewPager, video.pageIndicator, new PagerHelper.SimplePagerAdapter() {
                    @Override
                    public View createView(final ViewGroup container, final int position) {
                        View preview = ViewGroup.inflate(getApplicationContext(), R.layout.ntes_ps_gamecenter__video_preview_item, null);
                        final GameCenterData.Banner banner = appInfo.banners.get(position);
                        preview.setOnClickListener(new PreviewClickListener(position, banner));
                        preview.findViewById(R.id.ntes_ps_gamecenter__video_preview_cc).setOnClickListener(new CcClickListener());
                        ImageView imageView = (ImageView) preview.findViewById(R.id.ntes_ps_gamecenter__preview_image);
                        Glide.with(GameDetailsActivity.this).load(banner.name).override(screenShortSide, video.videoAreaHeight).into(imageView);
                        return preview;
                    }

                    @Override
                    public int getCount() {
                        return appInfo.banners.size();
                    }
                });
            }
            video.playPauseButton.setOnClickListener(playPauseClickListener);
            video.overlayPlayPause.setOnClickListener(playPauseClickListener);
            // The progress bar works in units of 1/10000; ProgressUpdater and onBufferingUpdate
            // both scale to the same maximum.
            video.progressBar.setMax(10000);
            video.progressUpdater = new ProgressUpdater();
            // While the player is ready, each move or up event pauses playback and maps the touch
            // x to a time. For example, width 1000, duration 60000 ms and x 250 give 15000 ms,
            // clamped to [0, duration-1]. Scroll interception is turned off during the drag so the
            // page does not take the gesture. On up, playback resumes and interception is restored
            // from the fullscreen state. It always returns true so it keeps getting the rest of
            // the gesture.
            video.progressSeeker.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    if (isPlayerReady()) {
                        int action = event.getAction() & MotionEvent.ACTION_MASK;
                        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
                            if (video.mediaPlayer.isPlaying()) {
                                video.mediaPlayer.pause();
                            }
                            float x = event.getX();
                            int width = video.progressBar.getWidth();
                            int duration = video.mediaPlayer.getDuration();
                            int position = (int) (x * duration / width);
                            position = Math.max(Math.min(position, duration - 1), 0);
                            video.mediaPlayer.seekTo(position);
                            video.progressUpdater.updateProgress();
                            setOverlayVisible(false);
                            scheduleHideControls();
                            scrollView.setInterceptionEneabled(false);
                        }
                        if (action == MotionEvent.ACTION_UP) {
                            resumePlayback();
                            scheduleHideControls();
                            updateTouchInterception();
                        }
                    }
                    return true;
                }
            });
            video.fullscreenButton.setOnClickListener(new TextLinks.ThrottledClickListener() {
                @Override
                protected void onThrottledClick(final View v) {
                    toggleFullscreen();
                    scheduleHideControls();
                }
            });
            // Returning false lets touches on the overlay area reach the views beneath it.
            video.overlayContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    return false;
                }
            });
            // Hides the controls only while playing or in fullscreen, so a paused inline video
            // keeps its controls on screen.
            video.hideControlsTask = new Runnable() {
                public void run() {
                    if (isPlayerReady() && (video.mediaPlayer.isPlaying() || video.fullscreen)) {
                        video.videoControls.setVisibility(View.GONE);
                    }
                }
            };
            // Throttled at 500; the bounds check ignores presses on the first banner.
            video.previousButton.setOnClickListener(new TextLinks.ThrottledClickListener(500) {
                protected void onThrottledClick(final View v) {
                    int index = video.currentIndex - 1;
                    if (index >= 0 && index < appInfo.banners.size()) {
                        playVideoAt(index);
                    }
                }
            });
            video.nextButton.setOnClickListener(new TextLinks.ThrottledClickListener(500) {
                protected void onThrottledClick(final View v) {
                    int index = video.currentIndex + 1;
                    if (index < appInfo.banners.size()) {
                        playVideoAt(index);
                    }
                }
            });
            video.overlayCc.setOnClickListener(new CcClickListener());
            // Runs only when there are banners, because it touches the video and overlay
            // containers.
            configureLayoutTransitions();
        }
    }

    /**
     * Below API 11 it does nothing. On API 11 to 15 it removes both containers' transitions. From
     * API 16 it keeps the transitions but drops the appear animation of the video container and
     * the disappear animation of the overlay container; the transition objects are changed in
     * place.
     */
    @TargetApi(11)
    private void configureLayoutTransitions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (Build.VERSION.SDK_INT < 16) {
                video.videoContainer.setLayoutTransition(null);
                video.overlayContainer.setLayoutTransition(null);
            } else {
                LayoutTransition transition = video.videoContainer.getLayoutTransition();
                if (transition != null) {
                    transition.setAnimator(LayoutTransition.APPEARING, null);
                    video.videoContainer.setLayoutTransition(transition);
                }
                transition = video.overlayContainer.getLayoutTransition();
                if (transition != null) {
                    transition.setAnimator(LayoutTransition.DISAPPEARING, null);
                }
            }
        }
    }

    /**
     * Moves the machine one step from the current state. INIT registers the surface callback, and
     * surfaceCreated later calls back here with SURFACE_PREPARED. SURFACE_PREPARED continues on
     * its own only when resumeState says the video was playing before the pause; otherwise it
     * waits for a play click. PREPARING_PLAYER and PLAYER_READY are left alone. onResume calls it,
     * so the first resume takes INIT forward.
     */
    private void advanceState() {
        Logger.logMessage("entered state " + video.playbackState);
        if (video.playbackState == PlaybackState.INIT) {
            Logger.logMessage("entered state INIT");
            prepareSurface();
            video.playbackState = PlaybackState.PREPARING_SURFACE;
            Logger.logMessage("entered state PREPARING_SURFACE");
        } else if (video.playbackState == PlaybackState.SURFACE_PREPARED) {
            Logger.logMessage("entered state SURFACE_PREPARED, waiting for further instruction");
            if (video.resumeState != null && video.resumeState.wasPlaying) {
                video.playbackState = PlaybackState.SURFACE_PREPARED_STARTING_VIDEO;
                advanceState();
            }
        } else if (video.playbackState == PlaybackState.SURFACE_PREPARED_STARTING_VIDEO) {
            Logger.logMessage("entered state SURFACE_PREPARED_STARTING_VIDEO");
            startPlayback();
            updateControls();
            // startPlayback only proceeds while the state is still
            // SURFACE_PREPARED_STARTING_VIDEO, so the move to PREPARING_PLAYER has to come after
            // that call, not before it. The player setup is posted to the UI thread and runs later.
            video.playbackState = PlaybackState.PREPARING_PLAYER;
            Logger.logMessage("entered state PREPARING_PLAYER");
        }
    }

    /**
     * resetPlayer always leaves the state at SURFACE_PREPARED, so the branch below moves straight
     * to starting-video for the new banner. Fullscreen is entered again because the new banner's
     * external flag can change the orientation and the layout.
     */
    private void playVideoAt(int index) {
        resetPlayer();
        video.currentVideo = appInfo.banners.get(index);
        video.currentIndex = index;
        if (video.playbackState == PlaybackState.PREPARING_PLAYER || video.playbackState == PlaybackState.PLAYER_READY || video.playbackState == PlaybackState.SURFACE_PREPARED || video.playbackState == PlaybackState.SURFACE_PREPARED_STARTING_VIDEO) {
            video.playbackState = PlaybackState.SURFACE_PREPARED_STARTING_VIDEO;
            advanceState();
        }
        if (video.fullscreen) {
            enterFullscreen();
        }
        setOverlayVisible(false);
        updateControls();
    }

    private boolean isPlayerReady() {
        return video.playbackState == PlaybackState.PLAYER_READY;
    }

    /**
     * Removing the pending task first keeps at most one hide pending, so controls disappear 3500
     * ms after the latest interaction.
     */
    private void scheduleHideControls() {
        handler.removeCallbacks(video.hideControlsTask);
        handler.postDelayed(video.hideControlsTask, video.hideDelayMillis);
    }

    /**
     * Inline, both the preview container and the video container take videoAreaHeight. In
     * fullscreen, an external video uses the short side as its height, since the screen is
     * landscape. Any other video uses the long side and then the height watcher. The fullscreen
     * branches read currentVideo, so they need a current banner.
     */
    private void updateVideoLayout() {
        if (video.fullscreen) {
            if (video.currentVideo.external) {
                video.videoContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, screenShortSide));
            } else {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                    video.videoContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, screenLongSide));
                }
                startHeightWatcher();
            }
        } else {
            video.previewContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, video.videoAreaHeight));
            video.videoContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, video.videoAreaHeight));
        }
    }

    // Keeps the video container as tall as the scroll view while in fullscreen.
    private void startHeightWatcher() {
        // Starts from the long side; the watcher then follows the scroll view's real height, which
        // can differ once system bars hide or show.
        video.videoContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, screenLongSide));
        final int initialHeight = scrollView.getHeight();
        new Timers.RepeatingTask(10, 5 * 60 * 1000) {
            private int lastHeight = 0;

            @Override
            public boolean checkCondition() {
                // Returning true ends the watch as soon as fullscreen ends, the activity is
                // finishing or it is paused.
                if (!video.fullscreen || isFinishing() || !resumed) {
                    return true;
                }
                // lastHeight 0 marks the first check, which seeds it with the height taken when
                // the watch began, so the layout changes only when the height has moved since
                // then.
                if (lastHeight == 0) {
                    lastHeight = initialHeight;
                }
                int height = scrollView.getHeight();
                // The gap between checks grows with elapsed time: a tenth of it, capped at 250.
                // For example, 1000 elapsed gives 100, and 2500 or more gives 250.
                setInterval(Math.min(getElapsedTime() / 10, 250));
                if (height != lastHeight) {
                    lastHeight = height;
                    video.videoContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));
                }
                return false;
            }

            @Override
            public void onConditionMet() {
            }
        };
    }

    /**
     * When leaving fullscreen, exitFullscreen clears the fullscreen flag before updateScaleType
     * and layoutVideoSurface run, so both compute the inline size. Only external videos switched
     * to landscape, so only they restore portrait.
     */
    private void toggleFullscreen() {
        if (video.fullscreen) {
            scrollView.scrollTo(0, 0);
            if (video.currentVideo.external) {
                setLandscape(false);
            }
            exitFullscreen();
            updateScaleType();
            getSupportActionBar().show();
            layoutVideoSurface();
        } else {
            enterFullscreen();
        }
    }

    /**
     * External videos play in landscape and all others in portrait. showFullscreenUi sets the
     * fullscreen flag before layoutVideoSurface and updateScaleType read it. onResume and
     * playVideoAt also call this to reapply fullscreen.
     */
    private void enterFullscreen() {
        if (video.currentVideo.external) {
            setLandscape(true);
        } else {
            setLandscape(false);
        }
        scrollView.scrollTo(0, 0);
        showFullscreenUi();
        getSupportActionBar().hide();
        layoutVideoSurface();
        updateScaleType();
    }

    /**
     * The mirror and the placeholder become INVISIBLE, keeping their space in fullscreen, while
     * exitFullscreen makes them GONE.
     */
    private void showFullscreenUi() {
        video.fullscreen = true;
        scrollView.setVerticalScrollBarEnabled(false);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            setFullscreenSystemUi();
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        video.overlayControlBarMirror.setVisibility(View.INVISIBLE);
        video.controlBarPlaceholder.setVisibility(View.INVISIBLE);
        updateVideoLayout();
        updateTouchInterception();
    }

    /**
     * KitKat and later add IMMERSIVE_STICKY so the bars stay hidden after a swipe; API 16 to 18
     * only hide the navigation and status bars.
     */
    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
    private void setFullscreenSystemUi() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) : (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN));
    }

    private void exitFullscreen() {
        video.fullscreen = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            clearFullscreenSystemUi();
        }
        // A value of 0 with FLAG_FULLSCREEN as the mask clears just that flag and leaves the other
        // window flags alone.
        getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        updateVideoLayout();
        video.overlayControlBarMirror.setVisibility(View.GONE);
        video.controlBarPlaceholder.setVisibility(View.GONE);
        updateTouchInterception();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void clearFullscreenSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    private void updateTouchInterception() {
        if (video.fullscreen) {
            scrollView.setInterceptionEneabled(false);
        } else {
            scrollView.setInterceptionEneabled(true);
        }
    }

    /**
     * The callback object is also the player's listener; surfaceCreated moves the state to
     * SURFACE_PREPARED. Before API 11 the holder must be set to push buffers for MediaPlayer
     * output.
     */
    private void prepareSurface() {
        video.surfaceHolder = video.videoSurface.getHolder();
        video.surfaceHolder.addCallback(video.playerCallbacks);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            video.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    /**
     * Detaches and releases any player and shows the black overlay. The overlay covers the surface
     * until ProgressUpdater sees a position above 0. The state always ends at SURFACE_PREPARED, so
     * surfaceDestroyed sets INIT afterwards.
     */
    private void resetPlayer() {
        if (video.mediaPlayer != null) {
            video.mediaPlayer.setDisplay(null);
            video.mediaPlayer.reset();
            video.mediaPlayer.release();
            video.mediaPlayer = null;
            video.blackOverlay.setVisibility(View.VISIBLE);
        }
        video.overlayComingNext.setVisibility(View.INVISIBLE);
        video.timeLeftView.setText("0:00");
        video.timeRightView.setText("0:00");
        video.playbackState = PlaybackState.SURFACE_PREPARED;
        Logger.logMessage("entered state SURFACE_PREPARED");
    }

    /**
     * Runs only once the player is ready and reports a non-zero size. The target box is the short
     * side by videoAreaHeight inline; in fullscreen it is long by short for external videos and
     * short by long for all others. The fitted size, centred, becomes the surface's layout.
     */
    private void layoutVideoSurface() {
        video.videoSurface.setVisibility(View.VISIBLE);
        if (video.playbackState == PlaybackState.PLAYER_READY) {
            int videoWidth = video.mediaPlayer.getVideoWidth();
            int videoHeight = video.mediaPlayer.getVideoHeight();
            if (videoWidth != 0 && videoHeight != 0) {
                video.videoSize = new Point(videoWidth, videoHeight);
                int fullscreenWidth = screenShortSide;
                int fullscreenHeight = video.videoAreaHeight;
                if (video.fullscreen) {
                    if (video.currentVideo.external) {
                        fullscreenWidth = screenLongSide;
                        fullscreenHeight = screenShortSide;
                    } else {
                        fullscreenWidth = screenShortSide;
                        fullscreenHeight = screenLongSide;
                    }
                }
                Point videoSize = fitSizeWithTolerance(videoWidth, videoHeight, fullscreenWidth, fullscreenHeight, video.aspectTolerance);
                video.videoSurface.setLayoutParams(new FrameLayout.LayoutParams(videoSize.x, videoSize.y, Gravity.CENTER));
            }
        }
    }

    /**
     * Fits the video to the full width and falls back to the full height if that is too tall. A
     * 1280x720 video in 1080x607 gives height 607, so 1080x607. A 720x1280 video gives height
     * 1920, which is too tall, so it becomes 607 high and 607*720/1280 = 341 wide. A zero
     * videoWidth divides by zero; callers check for it.
     */
    private Point fitSize(int videoWidth, int videoHeight, int maxWidth, int maxHeight) {
        int width = maxWidth;
        int height = width * videoHeight / videoWidth;
        if (height > maxHeight) {
            height = maxHeight;
            width = height * videoWidth / videoHeight;
        }
        return new Point(width, height);
    }

    private Point fitSizeWithTolerance(int videoWidth, int videoHeight, int maxWidth, int maxHeight, float aspectTolerance) {
        Point noCropSize = fitSize(videoWidth, videoHeight, maxWidth, maxHeight);
        // Each dimension is snapped on its own, so the result can stretch the video slightly off
        // its exact aspect ratio.
        Point result = new Point(pickDimension(noCropSize.x, maxWidth, aspectTolerance), pickDimension(noCropSize.y, maxHeight, aspectTolerance));
        return result;
    }

    // Snaps to the available size when the fitted size is within the tolerance of it.
    private int pickDimension(int videoDimension, int maxDimension, float aspectTolerance) {
        // With tolerance 0.15 the threshold is 0.85. For example, 950 against 1080 is 0.88, so it
        // snaps to 1080, while 341 against 1080 is 0.32, so it keeps 341.
        double ratio = (double) Math.min(videoDimension, maxDimension) / Math.max(videoDimension, maxDimension);
        double expected = 1.0f - aspectTolerance;
        if (ratio > expected) {
            return maxDimension;
        }
        return videoDimension;
    }

    /**
     * If the surface is ready, playback starts at once. Otherwise a repeating task checks for
     * SURFACE_PREPARED and calls this method again when it is seen. On timeout it forces
     * SURFACE_PREPARED and advances, which without a resume state leaves the player waiting for a
     * play click.
     */
    private void startVideoWhenReady() {
        Logger.logMessage("current state: " + video.playbackState);
        if (video.playbackState == PlaybackState.SURFACE_PREPARED) {
            Logger.logMessage("current state: " + video.playbackState);
            video.playbackState = PlaybackState.SURFACE_PREPARED_STARTING_VIDEO;
            advanceState();
        } else {
            new Timers.RepeatingTask(100, 10 * 1000) {
                @Override
                public boolean checkCondition() {
                    Logger.logMessage("checking surface: " + video.playbackState);
                    return video.playbackState == PlaybackState.SURFACE_PREPARED;
                }

                @Override
                public void onConditionMet() {
                    startVideoWhenReady();
                }

                @Override
                public void onTimeout() {
                    video.playbackState = PlaybackState.SURFACE_PREPARED;
                    advanceState();
                }
            };
        }
    }

    /**
     * The high-quality source, banner.imageUrl, needs at least 700 MiB of total memory, a screen
     * area of at least 640*600 = 384000 pixels and API 16; any device missing one of these gets
     * banner.title. For example, 720x1280 = 921600 meets the area rule.
     */
    private String chooseVideoUrl(GameCenterData.Banner banner) {
        if (SystemUtils.readTotalMemory() >= 700 * 1024 * 1024 && screenLongSide * screenShortSide >= 640 * 600 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return banner.imageUrl;
        }
        return banner.title;
    }

    /**
     * Acts only for a current banner while in starting-video. For the last banner with a non-empty
     * link, it preloads the cover image that onCompletion shows. The URL is chosen on a background
     * thread, and the player is built on the UI thread through the handler. A failed setup shows
     * the error dialog and returns the machine to SURFACE_PREPARED.
     */
    private void startPlayback() {
        if (video.currentVideo != null) {
            if (video.playbackState == PlaybackState.SURFACE_PREPARED_STARTING_VIDEO) {
                if (video.currentIndex == appInfo.banners.size() - 1) {
                    if (video.currentVideo.link != null && !video.currentVideo.link.equals("")) {
                        Glide.with(this).load(video.currentVideo.link).asBitmap().override(screenShortSide, video.videoAreaHeight).into(video.coverImage);
                    }
                }
                final GameCenterData.Banner banner = video.currentVideo;
                new BackgroundTask() {
                    @Override
                    public void runInBackground() {
                        final String videoUrl = chooseVideoUrl(banner);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                boolean success = true;
                                // Runs on the UI thread. If another banner became current after this
                                // task was scheduled, the stale request is dropped.
                                if (!banner.imageUrl.equals(video.currentVideo.imageUrl)) {
                                    Logger.logMessage("video url changed: " + banner.imageUrl + " -> " + video.currentVideo.imageUrl);
                                    return;
                                }
                                try {
                                    video.mediaPlayer = new MediaPlayer();
                                    video.mediaPlayer.setOnBufferingUpdateListener(video.playerCallbacks);
                                    video.mediaPlayer.setOnErrorListener(video.playerCallbacks);
                                    video.mediaPlayer.setOnCompletionListener(video.playerCallbacks);
                                    video.mediaPlayer.setOnPreparedListener(video.playerCallbacks);
                                    Logger.logMessage("video source = " + videoUrl);
                                    video.mediaPlayer.setDataSource(videoUrl);
                                    video.mediaPlayer.setDisplay(video.surfaceHolder);
                                    video.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                    video.mediaPlayer.setScreenOnWhilePlaying(true);
                                    // prepareAsync returns at once; onPrepared later moves the
                                    // state to PLAYER_READY and starts playback.
                                    video.mediaPlayer.prepareAsync();
                                } catch (IOException e) {
                                    Logger.logThrowable(e);
                                    success = false;
                                } catch (IllegalArgumentException e) {
                                    Logger.logThrowable(e);
                                    success = false;
                                }
                                if (!success) {
                                    showPlaybackError();
                                    video.playbackState = PlaybackState.SURFACE_PREPARED;
                                    Logger.logMessage("entered state SURFACE_PREPARED");
                                    advanceState();
                                } else {
                                    Logger.logMessage("entered state PREPARING_PLAYER");
                                }
                            }
                        });
                    }
                }.start2();
            }
        }
    }

    /**
     * A tap while the controls are hidden also schedules them to hide again.
     */
    private void toggleControls() {
        if (video.videoControls.getVisibility() == View.VISIBLE) {
            video.videoControls.setVisibility(View.GONE);
        } else {
            showControlsTemporarily();
        }
    }

    private void showControls() {
        video.videoControls.setVisibility(View.VISIBLE);
        updateControls();
    }

    /**
     * Previous shows only after the first banner and next only before the last. The pause icon
     * shows while playing and in every preparing state, so a requested start looks active at once.
     * When the player is not ready, both progress values go back to 0.
     */
    private void updateControls() {
        if (video.currentIndex > 0) {
            video.previousButton.setVisibility(View.VISIBLE);
        } else {
            video.previousButton.setVisibility(View.GONE);
        }
        if (video.currentIndex < appInfo.banners.size() - 1) {
            video.nextButton.setVisibility(View.VISIBLE);
        } else {
            video.nextButton.setVisibility(View.GONE);
        }
        if ((isPlayerReady() && video.mediaPlayer.isPlaying()) || video.playbackState == PlaybackState.PREPARING_SURFACE || video.playbackState == PlaybackState.SURFACE_PREPARED_STARTING_VIDEO || video.playbackState == PlaybackState.PREPARING_PLAYER) {
            video.playPauseButton.setImageResource(R.drawable.ntes_ps_gamecenter__pause);
        } else {
            video.playPauseButton.setImageResource(R.drawable.ntes_ps_gamecenter__play);
        }
        if (video.fullscreen) {
            video.fullscreenButton.setImageResource(R.drawable.ntes_ps_gamecenter__fullscreen_exit);
        } else {
            video.fullscreenButton.setImageResource(R.drawable.ntes_ps_gamecenter__fullscreen);
        }
        if (!isPlayerReady()) {
            video.progressBar.setSecondaryProgress(0);
            video.progressBar.setProgress(0);
        }
    }

    private void showControlsTemporarily() {
        showControls();
        scheduleHideControls();
    }

    /**
     * When the player is not ready, it advances the machine instead of touching the player. A
     * paused player resumes, and a playing one pauses with the overlay and the controls shown.
     */
    private void togglePlayback() {
        if (!isPlayerReady()) {
            advanceState();
        } else if (!video.mediaPlayer.isPlaying()) {
            resumePlayback();
        } else {
            setOverlayVisible(true);
            video.mediaPlayer.pause();
            showControlsTemporarily();
        }
    }

    /**
     * The saved position is applied only when it belongs to the current banner, and it is then
     * cleared so later resumes do not seek back. Even if the player is already playing, this call
     * still restarts the progress loop and shows the controls.
     */
    private void resumePlayback() {
        if (isPlayerReady()) {
            setOverlayVisible(false);
            if (!video.mediaPlayer.isPlaying()) {
                if (video.resumeState != null && video.resumeState.index == video.currentIndex) {
                    video.mediaPlayer.seekTo(video.resumeState.position);
                    video.resumeState = null;
                }
                video.mediaPlayer.start();
                onAppInfoChanged(appInfo);
            }
            video.progressUpdater.run();
            showControlsTemporarily();
        }
    }

    /**
     * Hiding uses INVISIBLE so the layout does not shift; hiding also removes the cover image, but
     * showing never brings it back (onCompletion does that).
     */
    private void setOverlayVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        video.overlayPlayPause.setVisibility(visibility);
        video.overlayCc.setVisibility(visibility);
        if (!visible) {
            video.coverImage.setVisibility(View.GONE);
        }
    }

    /**
     * Gives the cover image FIT_XY when the snapped video size fills the target box exactly and
     * FIT_CENTER otherwise, so the cover matches how the surface is sized. It needs videoSize,
     * which layoutVideoSurface sets.
     */
    private void updateScaleType() {
        if (video.videoSize != null) {
            int fullscreenWidth = screenShortSide;
            int fullscreenHeight = video.videoAreaHeight;
            if (video.fullscreen) {
                if (video.currentVideo.external) {
                    fullscreenWidth = screenLongSide;
                    fullscreenHeight = screenShortSide;
                } else {
                    fullscreenWidth = screenShortSide;
                    fullscreenHeight = screenLongSide;
                }
            }
            Point videoSize = fitSizeWithTolerance(video.videoSize.x, video.videoSize.y, fullscreenWidth, fullscreenHeight, video.aspectTolerance);
            if (videoSize.x == fullscreenWidth && videoSize.y == fullscreenHeight) {
                video.coverImage.setScaleType(ImageView.ScaleType.FIT_XY);
            } else {
                video.coverImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        }
    }

    private void showPlaybackError() {
        DialogHelper dialog;
        if (video.fullscreen) {
            // In fullscreen, a separate helper with the fullscreen dialog theme is used in place
            // of the shared one.
            dialog = new DialogHelper(this, Integer.valueOf(R.style.NtesPsGameCenter_DialogTheme_FullScreen));
        } else {
            dialog = dialogHelper;
        }
        dialog.showMessage(getString(R.string.ntes_ps_gamecenter__video_playback_error), "返回");
    }

    @Override
    public void onBackPressed() {
        // In fullscreen, back only leaves fullscreen; it does not close the screen.
        if (video.fullscreen) {
            toggleFullscreen();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume this takes INIT to PREPARING_SURFACE; after a pause it lets a saved
        // playing state restart once the surface is back.
        advanceState();
        if (video.fullscreen) {
            enterFullscreen();
        }
    }

    /**
     * Besides requesting the orientation, it raises orientationChanging, which the next
     * onConfigurationChanged clears.
     */
    public void setLandscape(boolean landscape) {
        if (landscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        video.orientationChanging = true;
    }

    /**
     * The only lasting effect is clearing the orientationChanging flag set by setLandscape.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!video.orientationChanging) {
        }
        if (newConfig.orientation == Configuration.ORIENTATION_UNDEFINED) {
        }
        video.orientationChanging = false;
    }

    /**
     * The previous snapshot is cleared first, so a pause while not ready never leaves an old
     * position to be restored. The position is in milliseconds.
     */
    @Override
    protected void onPause() {
        resumed = false;
        video.resumeState = null;
        if (isPlayerReady()) {
            video.resumeState = new ResumeState();
            video.resumeState.index = video.currentIndex;
            video.resumeState.position = video.mediaPlayer.getCurrentPosition();
            video.resumeState.wasPlaying = video.mediaPlayer.isPlaying();
        }
        super.onPause();
    }

    /**
     * Declared in the order the machine normally moves through.
     */
    private enum PlaybackState {
        INIT, PREPARING_SURFACE, SURFACE_PREPARED, SURFACE_PREPARED_STARTING_VIDEO, PREPARING_PLAYER, PLAYER_READY
    }

    private class VideoHolder {
        /**
         * Controls hide this many milliseconds after the last interaction; see
         * scheduleHideControls.
         */
        public final int hideDelayMillis = 3500;
        /**
         * Fraction by which a fitted dimension may fall short of the box and still snap to it; see
         * pickDimension.
         */
        public final float aspectTolerance = 0.15f;
        public FrameLayout videoContainer;
        public View videoBackground;
        public View previewContainer;
        public InterceptableViewPager previewViewPager;
        public CirclePageIndicator pageIndicator;
        public FrameLayout videoBlock;
        public View videoControls;
        public ImageView playPauseButton;
        public ProgressBar progressBar;
        public View progressSeeker;
        public ImageView fullscreenButton;
        public View previousButton;
        public View nextButton;
        public TextView timeLeftView;
        public TextView timeRightView;
        public ViewGroup overlayContainer;
        public ImageView overlayPlayPause;
        public TextView overlayComingNext;
        public TextView overlayCc;
        public View overlayControlBarMirror;
        public View controlBarPlaceholder;
        public View blackOverlay;
        public ImageView coverImage;
        public SurfaceView videoSurface;
        /**
         * True between enterFullscreen and exitFullscreen; the layout, scale, hide-controls and
         * back-press code all branch on it.
         */
        public boolean fullscreen;
        public boolean orientationChanging;
        /**
         * Raw player dimensions recorded by layoutVideoSurface; it stays null until a video has
         * been laid out, which keeps updateScaleType from acting.
         */
        public Point videoSize;
        public MediaPlayer mediaPlayer;
        public SurfaceHolder surfaceHolder;
        public PlayerCallbacks playerCallbacks;
        public BannerController previewAdapter;
        /**
         * The banner now loaded or playing; currentIndex is its position in appInfo.banners and
         * drives the previous, next and auto-advance logic.
         */
        public GameCenterData.Banner currentVideo;
        public int currentIndex;
        public int videoAreaHeight;
        public Runnable hideControlsTask;
        public ProgressUpdater progressUpdater;
        public ResumeState resumeState = null;
        public PlaybackState playbackState = PlaybackState.INIT;
    }

    /**
     * Snapshot taken in onPause: the banner index, the position in milliseconds and whether the
     * player was playing.
     */
    private static final class ResumeState {
        public int index;
        public int position;
        public boolean wasPlaying;
    }

    /**
     * As a Runnable it refreshes the display and, while playing, posts itself again every 300 ms;
     * removing any pending copy first keeps only one loop alive. When the player is not ready it
     * only hides the coming-next text, then refreshes the controls.
     */
    private class ProgressUpdater implements Runnable {
        public void updateProgress() {
            if (!isPlayerReady()) {
                video.overlayComingNext.setVisibility(View.INVISIBLE);
            } else {
                int duration = video.mediaPlayer.getDuration();
                int position = video.mediaPlayer.getCurrentPosition();
                if (duration != 0) {
                    // The long product avoids int overflow on long videos; for example, 30000 of
                    // 60000 ms gives 5000 of 10000.
                    video.progressBar.setProgress((int) ((long) position * 10000 / duration));
                }
                if (position != 0 && video.blackOverlay.getVisibility() != View.GONE) {
                    video.blackOverlay.setVisibility(View.GONE);
                }
                if (video.currentIndex < appInfo.banners.size() - 1) {
                    // The countdown shows only when another banner follows and under 5000 ms
                    // remain; seconds round up, so 4200 ms left gives (4200+999)/1000 = 5.
                    if (duration - position < 5000) {
                        video.overlayComingNext.setVisibility(View.VISIBLE);
                        int remaining = (duration - position + 999) / 1000;
                        String text = String.format(getResources().getString(R.string.ntes_ps_gamecenter__video_coming_up_next), "" + remaining);
                        video.overlayComingNext.setText(text);
                    } else {
                        video.overlayComingNext.setVisibility(View.INVISIBLE);
                    }
                }
                video.timeLeftView.setText(formatTime(position, false));
                video.timeRightView.setText(formatTime(duration, true));
            }
        }

        /**
         * roundUp is used for the duration so it never displays as shorter than it is: 61001 ms
         * becomes 62 s, "01:02", while a position of 61999 ms rounds down to "01:01".
         */
        private String formatTime(final long millis, final boolean roundUp) {
            int seconds = (int) ((millis + (roundUp ? 999 : 0)) / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;
            return String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
        }

        public void run() {
            if (isPlayerReady()) {
                updateProgress();
                if (video.mediaPlayer.isPlaying()) {
                    handler.removeCallbacks(this);
                    handler.postDelayed(this, 300);
                }
            } else {
                video.overlayComingNext.setVisibility(View.INVISIBLE);
            }
            updateControls();
        }
    }

    /**
     * A single instance serves as the player's listener and as the surface holder callback, so
     * surface and player events both feed the same state machine.
     */
    private class PlayerCallbacks implements
            MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener,
            MediaPlayer.OnPreparedListener,
            SurfaceHolder.Callback {
        @Override
        public void onPrepared(final MediaPlayer mediaPlayer) {
            // The state is set first because layoutVideoSurface and resumePlayback both act only
            // when the player is ready.
            video.playbackState = PlaybackState.PLAYER_READY;
            Logger.logMessage("entered state PLAYER_READY");
            layoutVideoSurface();
            resumePlayback();
            showControlsTemporarily();
        }

        @Override
        public void onBufferingUpdate(final MediaPlayer mp, final int percent) {
            Logger.logMessage("setting sec progress " + video.progressBar.getMax() * percent / 100);
            // Converts the buffered percent to the bar's 0 to 10000 scale; 37 percent gives 3700.
            video.progressBar.setSecondaryProgress(video.progressBar.getMax() * percent / 100);
        }

        @Override
        public boolean onError(final MediaPlayer mp, final int what, final int extra) {
            resetPlayer();
            video.playbackState = PlaybackState.SURFACE_PREPARED;
            showPlaybackError();
            updateControls();
            setOverlayVisible(true);
            // Returning true marks the error as handled, so MediaPlayer does not go on to call
            // onCompletion.
            return true;
        }

        @Override
        public void onCompletion(final MediaPlayer mp) {
            // Plays the next banner automatically. After the last one it leaves fullscreen, shows
            // the preloaded cover when a link exists, and brings back the overlay and the
            // controls.
            if (video.currentIndex + 1 < appInfo.banners.size()) {
                playVideoAt(video.currentIndex + 1);
            } else {
                if (video.fullscreen) {
                    toggleFullscreen();
                }
                if (video.currentVideo.link != null && !video.currentVideo.link.equals("")) {
                    video.coverImage.setVisibility(View.VISIBLE);
                }
                setOverlayVisible(true);
                showControls();
            }
        }

        @Override
        public void surfaceCreated(final SurfaceHolder holder) {
            video.playbackState = PlaybackState.SURFACE_PREPARED;
            advanceState();
        }

        @Override
        public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        }

        @Override
        public void surfaceDestroyed(final SurfaceHolder holder) {
            // The player can no longer draw once its surface is gone, so it is released, and INIT
            // makes the next advanceState register for a new surface.
            resetPlayer();
            video.playbackState = PlaybackState.INIT;
        }
    }

    /**
     * Opens the full screenshot viewer at the tapped index, using a custom enter animation with
     * the current screen held in place.
     */
    private class ScreenshotClickListener implements View.OnClickListener {
        private int index;

        public ScreenshotClickListener(final int index) {
            this.index = index;
        }

        @Override
        public void onClick(final View v) {
            Intent intent = new Intent(GameDetailsActivity.this, GameScreenshotActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("screenshot_index", this.index);
            bundle.putSerializable("app_info", appInfo);
            intent.putExtras(bundle);
            startActivity(intent);
            GameDetailsActivity.this.overridePendingTransition(R.anim.ntes_ps_gamecenter__screenshot_in, R.anim.ntes_ps_gamecenter__screenshot_stay);
        }
    }

    /**
     * Starts the given banner's video, throttled at 300, asking first unless the active network is
     * Wi-Fi. A SecurityException from the network query leaves the default true, so the video
     * starts without asking. No active network, or a non-Wi-Fi one, shows the confirmation dialog.
     */
    private class PreviewClickListener extends TextLinks.ThrottledClickListener {
        private int index;
        private GameCenterData.Banner banner;

        public PreviewClickListener(final int index, final GameCenterData.Banner banner) {
            super(300);
            this.index = index;
            this.banner = banner;
        }

        @Override
        protected void onThrottledClick(final View v) {
            Boolean wifiConnected = true;
            try {
                wifiConnected = queryNetworkType();
            } catch (SecurityException e) {
                Logger.logThrowable(e);
            }
            if (wifiConnected != null && wifiConnected) {
                startPreviewVideo();
            } else {
                dialogHelper.showMessageWithCancel(getText(R.string.ntes_ps_gamecenter__video_network_alert), getText(R.string.ntes_ps_gamecenter__video_network_alert_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        startPreviewVideo();
                    }
                }, getText(R.string.ntes_ps_gamecenter__video_network_alert_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                }, true, null);
            }
        }

        /**
         * Returns null when there is no active network, true for Wi-Fi, and false for any other
         * type.
         */
        private Boolean queryNetworkType() {
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo == null) {
                return null;
            }
            return networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }

        /**
         * Replaces the preview with the video container, pauses the banner auto-scroll when a
         * preview adapter exists, and makes this banner current before waiting for the surface.
         */
        private void startPreviewVideo() {
            video.previewContainer.setVisibility(View.GONE);
            video.videoContainer.setVisibility(View.VISIBLE);
            if (video.previewAdapter != null) {
                video.previewAdapter.pauseAutoScroll();
            }
            video.currentVideo = this.banner;
            video.currentIndex = this.index;
            scrollView.scrollTo(0, 0);
            startVideoWhenReady();
            setOverlayVisible(false);
            updateControls();
        }
    }

    /**
     * Looks up the app whose id comes from a string resource and opens it in another details
     * screen of getActivityClass; it does nothing when the app is not found.
     */
    private class CcClickListener extends TextLinks.ThrottledClickListener {
        public CcClickListener() {
            super(300);
        }

        @Override
        protected void onThrottledClick(final View v) {
            GameCenterData.AppInfo cc = GameCenterQuery.findApp(getApplicationContext(), getString(R.string.ntes_ps_gamecenter__app_id_cc));
            if (cc != null) {
                Intent ccActivityIntent = new Intent(GameDetailsActivity.this, getActivityClass());
                ccActivityIntent.putExtra("app_info", cc);
                startActivity(ccActivityIntent);
            }
        }
    }

    /**
     * The helper is built in onPreExecute on the UI thread and used in doInBackground to post the
     * app's category; a failure is only logged, and no result comes back to the screen.
     */
    private class ExtraDataTask extends AsyncTask<Void, Void, Void> {
        AppListApi helper;

        @Override
        protected Void doInBackground(final Void... p) {

            try {
                helper.postRequest(appInfo.category);
            } catch (AppListApi.ApiException e) {
                Logger.logThrowable(e);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            helper = new AppListApi(GameDetailsActivity.this);
        }
    }

}
