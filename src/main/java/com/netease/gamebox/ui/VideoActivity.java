/*
 * Plays one video, named by the intent extras "url", "cover" and "title", in a VideoView with a
 * play/pause button, a seek bar and time labels. Once the player is prepared it records the
 * duration and video size, then plays at once on Wi-Fi or pauses and asks the user through a
 * dialog. A sensor listener switches the requested orientation and calls setLandscape or
 * setPortrait to resize the video and show or hide the controls and bars. The play button's tag is
 * the play state, read by the click handler and by ProgressTicker, which reposts itself on the
 * shared handler only while playing. Network listening is registered in onResume and removed in
 * onPause.
 */
package com.netease.gamebox.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.NetworkStateListener;
import com.netease.gamebox.R;
import com.netease.gamebox.image.ImageLoaderHelper;
import com.netease.gamebox.receiver.NetworkConnectChangedReceiver;
import com.netease.gamebox.util.DialogHelper;
import com.netease.gamebox.util.ViewUtils.DebouncedClickListener;

import java.util.Locale;

public class VideoActivity extends BaseToolbarActivity {

    private String videoUrl;
    private String coverUrl;
    private String title;
    private ProgressTicker progressTicker;
    private OrientationEventListener orientationListener;
    /**
     * Short and long display sides, kept apart from the current rotation so the layout maths gives
     * the same boxes whichever way the screen was held when measured.
     */
    private int screenShortSide;
    private int screenLongSide;
    /**
     * Zero until the player is prepared; the resize methods skip resizing while either is zero.
     */
    int videoWidth;
    int videoHeight;
    /**
     * Length in milliseconds, zero until prepared, so a drag before then seeks to 0 and the ticker
     * leaves the bar alone.
     */
    int duration;
    VideoView videoView;
    ImageView playButton;
    TextView currentTimeView;
    TextView durationView;
    AppCompatSeekBar progressBar;
    private LinearLayout controlsLayout;
    private ImageView coverView;
    AlertDialog networkDialog;
    private NetworkConnectChangedReceiver networkReceiver;

    /**
     * Shared with ProgressTicker; set to null in onDestroy, which makes a pending tick return
     * without reposting.
     */
    Handler handler = new Handler();

    @Override
    public int getLayoutResId() {
        return R.layout.gamebox_activity_video;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setNavigationIcon(R.drawable.gamebox_video_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (getIntent() != null) {
            videoUrl = getIntent().getStringExtra("url");
            coverUrl = getIntent().getStringExtra("cover");
            title = getIntent().getStringExtra("title");
            if (!TextUtils.isEmpty(title)) {
                getActionBarHelper().setTitle(title);
            }
            // With no URL the views are never looked up and no listeners are made, so the
            // lifecycle methods below must allow for null fields.
            if (TextUtils.isEmpty(videoUrl)) {
                return;
            }
            // Turned off again in onPrepared.
            setHomeUpEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.gamebox_color_black));
            }
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenShortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
            screenLongSide = Math.max(metrics.widthPixels, metrics.heightPixels);

            orientationListener =
                    new OrientationEventListener(VideoActivity.this, SensorManager.SENSOR_DELAY_NORMAL) {
                        @Override
                        public void onOrientationChanged(int orientation) {
                            // The listener reports ORIENTATION_UNKNOWN when the device lies flat,
                            // and that reading is ignored.
                            if (ORIENTATION_UNKNOWN == orientation) {
                                return;
                            }
                            // Acts only when the new reading falls in the other family (portrait
                            // versus landscape) from the one last requested, so tilting between
                            // portrait and reverse portrait does not redo the layout.
                            int last = getRequestedOrientation();
                            int current = orientationFromAngle(orientation);
                            switch (current) {
                            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                                if (last != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                                        && last != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                                    setRequestedOrientation(current);
                                    setLandscape();
                                }
                                break;
                            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                                if (last != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                                        && last != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                                    setRequestedOrientation(current);
                                    setPortrait();
                                }
                                break;
                            default:
                                break;
                            }
                        }
                    };
            controlsLayout = (LinearLayout) findViewById(R.id.video_controll);
            videoView = (VideoView) findViewById(R.id.video);
            playButton = (ImageView) findViewById(R.id.img_play);
            currentTimeView = (TextView) findViewById(R.id.txt_cur);
            durationView = (TextView) findViewById(R.id.txt_duration);
            progressBar = (AppCompatSeekBar) findViewById(R.id.progress);
            coverView = (ImageView) findViewById(R.id.cover);
            //设置播放按钮状态
            playButton.setTag(0);
            // 设置播放/停止点击事件
            playButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    // The tag is 0 while paused and 1 while playing; play() and pause() keep it in
                    // step, and any other value does nothing.
                    switch ((Integer) playButton.getTag()) {
                    case 0:
                        play();
                        break;
                    case 1:
                        pause();
                        break;
                    default:
                        break;
                    }
                }
            });
            // The bar uses a 0..10000 scale, which the seek listener and ProgressTicker both map
            // onto the duration.
            progressBar.setMax(10000);
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress set by the ticker also fires this callback; only user drags seek.
                    if (!fromUser) {
                        return;
                    }
                    // The long cast keeps duration * progress from overflowing int for videos over
                    // about 214,748 ms; e.g. progress 2500 of a 200,000 ms video seeks to 50,000
                    // ms.
                    int i = (int) ((long) duration * progress / 10000);
                    videoView.seekTo(i);
                }
            });
            progressTicker = new ProgressTicker(this);
            // 获取视频资源
            Uri uri = Uri.parse(videoUrl);
            videoView.setVideoURI(uri);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Reads the length and size here because they are only known once the player
                    // is prepared; the size feeds the resize methods.
                    setHomeUpEnabled(false);
                    duration = mp.getDuration();
                    durationView.setText(formatTime(duration, true));
                    videoWidth = mp.getVideoWidth();
                    videoHeight = mp.getVideoHeight();
                    // 判断网络
                    if (!isWifiConnected()) {
                        // Off Wi-Fi, playback waits for the user; the dialog is built once and
                        // reshown on later calls, and only choice 1 starts playing.
                        pause();
                        if (networkDialog == null) {
                            networkDialog = DialogHelper.showTitledDialog(VideoActivity.this,
                                    getResources().getString(R.string.gamebox_alert),
                                    getResources().getString(R.string.gamebox_network_playvideo),
                                    getResources().getString(R.string.gamebox_continue),
                                    getResources().getString(R.string.gamebox_cancel),
                                    new DialogHelper.Callback() {
                                        @Override
                                        public void onResult(AlertDialog dialog, int which, String text) {
                                            if (which == 1) {
                                                play();
                                            }
                                        }
                                    }, true);
                        } else {
                            networkDialog.show();
                        }
                    } else {
                        play();
                    }
                }
            });
            // 设置播放完成事件
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()

            {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Resets to the start and pauses, which sets the tag to 0 so the ticker stops
                    // reposting.
                    progressBar.setProgress(0);
                    videoView.seekTo(0);
                    pause();
                }
            });
            // The cover stays visible over the video until play() hides it.
            ImageLoaderHelper.loadWithPlaceholder(this, coverView, coverUrl, R.drawable.gamebox_default_main_bg, R.drawable.gamebox_default_main_bg);
        }
    }

    /**
     * Each call makes and registers a new receiver, paired with the unregister in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (orientationListener != null) {
            orientationListener.enable();
        }
        networkReceiver = new NetworkConnectChangedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(networkReceiver, filter);
        GameBoxApplication.getInstance().setNetworkStateListener(new NetworkStateListener() {
            @Override
            public void onNetworkStateChanged(int type) {
                // videoView is null when onCreate returned early for a missing URL.
                if (videoView == null) {
                    return;
                }
                switch (type) {
                // Type 1 pauses and prompts the same way as onPrepared does off Wi-Fi.
                case 1:
                    pause();
                    if (networkDialog == null) {
                        networkDialog = DialogHelper.showTitledDialog(VideoActivity.this,
                                getResources().getString(R.string.gamebox_alert),
                                getResources().getString(R.string.gamebox_network_playvideo),
                                getResources().getString(R.string.gamebox_continue),
                                getResources().getString(R.string.gamebox_cancel),
                                new DialogHelper.Callback() {
                                    @Override
                                    public void onResult(AlertDialog dialog, int which, String text) {
                                        if (which == 1) {
                                            play();
                                        }
                                    }
                                }, true);
                    } else {
                        networkDialog.show();
                    }
                    break;
                // Type 5 resumes only if the active network really is Wi-Fi, and closes any open
                // prompt.
                case 5:
                    if (isWifiConnected()) {
                        play();
                        if (networkDialog != null && networkDialog.isShowing()) {
                            networkDialog.dismiss();
                        }
                    }
                    break;
                default:
                    break;
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (orientationListener != null) {
            orientationListener.disable();
        }
        // networkReceiver is set by every onResume, so this undoes both registrations made there.
        if (networkReceiver != null) {
            GameBoxApplication.getInstance().removeNetworkStateListener();
            unregisterReceiver(networkReceiver);
        }
    }

    @Override
    public void onBackPressed() {
        int requestedOrientation = getRequestedOrientation();
        // In a landscape orientation, Back returns to portrait and restores the layout instead of
        // leaving the activity.
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setLandscape();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping queued ticks and nulling the handler keeps ProgressTicker from touching views
        // after destroy.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    final void play() {
        playButton.setImageResource(R.drawable.gamebox_icon_video_pause);
        // The tag must be 1 before the ticker runs, or run() would not repost itself and the time
        // and bar would freeze.
        playButton.setTag(1);
        videoView.start();
        // Runs one tick at once; it then repeats every 500 ms through the handler.
        progressTicker.run();
        coverView.setVisibility(View.GONE);
    }

    /**
     * Only flips the icon and tag; a pending tick still runs once and then stops reposting.
     */
    final void pause() {
        playButton.setImageResource(R.drawable.gamebox_icon_video_play);
        playButton.setTag(0);
        videoView.pause();
    }

    /**
     * True only when the active network is of Wi-Fi type; no active network, mobile data or any
     * other type gives false.
     */
    final boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
        return false;
    }

    /**
     * Formats milliseconds as minutes and seconds with no hour field, e.g. 3,700,000 ms gives
     * "61:40".
     */
    private String formatTime(long time, boolean round) {
        if (round) {
            // Rounding up suits the total length: 61,001 ms becomes 62,000 and shows "01:02",
            // while the unrounded current time shows "01:01".
            time += 999;
        }
        int totalSeconds = (int) (time / 1000);
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60;
        return String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
    }

    /**
     * Maps a sensor angle in degrees to an orientation in 90-degree sectors centred on 0, 90, 180
     * and 270: e.g. 45 gives portrait, 46 and 90 reverse landscape, 180 reverse portrait, 270
     * landscape.
     */
    private int orientationFromAngle(int angle) {
        //方向感应器默认竖着, angle == 0
        int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if ((angle >= 0 && angle <= 45) || angle > 315) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (angle > 45 && angle <= 135) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else if (angle > 135 && angle <= 225) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        } else if (angle > 225 && angle <= 315) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        return orientation;
    }

    /**
     * Called when the device turns to a portrait orientation and on Back from landscape: clears
     * fullscreen, shows the toolbar and controls, and sizes the video into a box one short side
     * wide.
     */
    final void setLandscape() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            hideSystemUi();
        }
        // Clears FLAG_FULLSCREEN, which setPortrait sets on older releases.
        getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActionBarHelper().show();
        controlsLayout.setVisibility(View.VISIBLE);
        if (videoWidth > 0 && videoHeight > 0) {
            int width = screenShortSide;
            int height = screenLongSide * videoWidth / screenShortSide;
            Point size = computeLayoutSize(videoWidth, videoHeight,
                    width, height, 0.15F);
            videoView.setLayoutParams(new FrameLayout.LayoutParams(size.x, size.y, Gravity.CENTER));
        }
    }

    /**
     * Clears every system UI flag, so the status and navigation bars show again.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * Called when the device turns to a landscape orientation: hides the toolbar and controls and
     * fills the screen keeping the aspect ratio.
     */
    final void setPortrait() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            hideSystemUiCompat();
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        getActionBarHelper().hide();
        controlsLayout.setVisibility(View.INVISIBLE);
        if (videoWidth != 0 && videoHeight != 0) {
            //全屏, 保存比例
            int orientation = getRequestedOrientation();
            int width = screenShortSide;
            int height = screenLongSide * videoWidth / screenShortSide;
            // The listener requests the new orientation before calling this method, so here the
            // box is normally the full landscape screen; e.g. a 640x480 video on a 1080x1920
            // display fits into 1920x1080 as 1440x1080.
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                width = screenLongSide;
                height = screenShortSide;
            }
            Point size = computeLayoutSize(videoWidth, videoHeight,
                    width, height, 0.15F);
            videoView.setLayoutParams(new FrameLayout.LayoutParams(size.x, size.y, Gravity.CENTER));
        }
    }

    /**
     * From KitKat uses sticky immersive mode; on Jelly Bean sets both the window flag and the view
     * flag for fullscreen.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void hideSystemUiCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setImmersiveUi();
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setImmersiveUi() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Scales w1 x h1 to fit inside w2 x h2 keeping its aspect ratio, with integer maths; w1 and h1
     * must be non-zero, which the callers check.
     */
    private Point fitSize(int w1, int h1, int w2, int h2) {
        //保存比例显示视频
        Point result = new Point();
        // Checks whether filling the box width would overflow its height; e.g. 1920x1080 into
        // 1080x1920 gives 1080 * 1080 / 1920 = 607, which fits, so the result is 1080x607.
        if (w2 * h1 / w1 > h2) {
            result.x = h2 * w1 / h1;
            result.y = h2;
        } else {
            result.x = w2;
            result.y = w2 * h1 / w1;
        }
        return result;
    }

    /**
     * Returns the box side s2 when the fitted side s1 is within the fraction of it, otherwise
     * keeps s1; with 0.15, 1000 against 1080 (ratio 0.93) snaps to 1080 but 607 against 1080 stays
     * 607.
     */
    private int snapDimension(int s1, int s2, float fraction) {
        return Math.min(s1, s2) * 1.0 / Math.max(s1, s2) > 1.0f - fraction ? s2 : s1;
    }

    /**
     * Fits the video into the box, then lets each side snap to the box edge when it is already
     * close, so near matches fill the screen and other ratios keep bars.
     */
    private Point computeLayoutSize(int w1, int h1, int w2, int h2, float fraction) {
        Point result = fitSize(w1, h1, w2, h2);
        return new Point(snapDimension(result.x, w2, fraction), snapDimension(result.y, h2, fraction));
    }

    /**
     * Shows the played time and moves the seek bar, every 500 ms while the play button says
     * playing. play() starts it; it stops once the video is paused or the activity is destroyed.
     */
    static class ProgressTicker implements Runnable {
        /**
         * Reads the activity's package-private fields directly; it keeps the activity alive for as
         * long as a tick stays queued.
         */
        private final VideoActivity activity;

        ProgressTicker(VideoActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            Handler handler = activity.handler;
            if (handler == null) {
                return;
            }
            // Drops any queued tick first, so calling play() while a tick is pending does not
            // start a second chain.
            handler.removeCallbacks(this);
            int position = activity.videoView.getCurrentPosition();
            activity.currentTimeView.setText(activity.formatTime(position, false));
            // The same 0..10000 scale as the seek listener.
            if (activity.duration > 0) {
                activity.progressBar.setProgress((int) ((long) position * 10000 / activity.duration));
            }
            // Buffer percentage 0..100 times 100 puts it on the same 0..10000 scale.
            activity.progressBar.setSecondaryProgress(activity.videoView.getBufferPercentage() * 100);
            // Reposts only while the tag says playing; pause(), completion and the network prompt
            // all end the chain this way.
            if ((Integer) activity.playButton.getTag() == 1) {
                handler.postDelayed(this, 500);
            }
        }
    }

}
