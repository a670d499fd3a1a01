/*
 * Runs a remote safety check for the current login on an IO thread and presents the result with a
 * timed reveal. onCreate decodes a full-window background, makes the status bar translucent on
 * Lollipop and later, then subscribes to an observable that loads the config and calls
 * getSafetyCheck with the config tag and the login's url. A result reaches the main thread, waits
 * until at least two seconds after startTime, and is handed to levelView.setScore. When that
 * animation finishes, the summary and image fade in, and only then is the list filled through
 * SecurityItemAdapter, whose rows act by the item's action code.
 */
package com.netease.gamebox.ui;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.R;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.DownloadRecord;
import com.netease.gamebox.db.PayloadRecord;
import com.netease.gamebox.view.ListViewForScrollView;
import com.netease.gamebox.view.SecurityLevelView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SecurityCheckActivity extends BaseActivity {
    private TextView summaryText;
    private ImageView resultImage;
    private SecurityLevelView levelView;
    private ListViewForScrollView resultList;
    private Bitmap backgroundBitmap;
    /**
     * Wall-clock milliseconds taken in onCreate before the request starts; the success and error
     * paths both measure elapsed time against it to keep the two-second minimum.
     */
    private long startTime;

    private ApiClient securityChecker;
    private DownloadRecord userConfig;

    private View scrollView;
    /**
     * Assigned only inside the delayed onNext runnable, just before setScore. The animation-finish
     * listener does nothing while this is null, which is what happens on the error path, where
     * setScore(0) runs without a result.
     */
    private ApiClient.SafetyCheckResult checkResult;
    /**
     * Maps item keys from the check result to local screens. It is filled by initIntentMap before
     * the request starts and is read only by action 1 of the row click handler.
     */
    private HashMap<String, Intent> intentMap = new HashMap<>();

    @Override
    public int getLayoutId() {
        return R.layout.gamebox_security_score;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.toolbar_line).setVisibility(View.GONE);
        int color = getResources().getColor(R.color.gamebox_color_white);
        toolbar.setTitleTextColor(color);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.gamebox_actionbar_back_white));

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888; // default
        options.inPurgeable = true;
        options.inInputShareable = true;
        // The background is decoded from the raw resource into a Bitmap the activity keeps, so
        // onDestroy can recycle it.
        InputStream bgStream = getResources().openRawResource(R.drawable.gamebox_security_check_bg);
        try {
            backgroundBitmap = BitmapFactory.decodeStream(bgStream, null, options);
        } finally {
            try {
                bgStream.close();
            } catch (IOException ignored) {
            }
        }
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), backgroundBitmap);


        // The image backs the whole window, and the toolbar gets a transparent background so the
        // image shows behind it.
        getWindow().getDecorView().setBackgroundDrawable(bitmapDrawable);
        ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
        toolbar.setBackgroundDrawable(colorDrawable);

        Window window = getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        // On Lollipop and later the status bar becomes translucent and a transparent spacer of
        // status-bar height is appended to the content frame. Because the spacer is added last,
        // child 0 is still the earlier layout, and setFitsSystemWindows keeps that layout out from
        // under the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The flag is added, and the attributes are written back, only when it is not already
            // set.
            if ((winParams.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) == 0) {
                winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                window.setAttributes(winParams);
            }

            ViewGroup contentMain = (ViewGroup) findViewById(android.R.id.content);
            createStatusBarView(contentMain, getResources().getColor(android.R.color.transparent));
            contentMain.getChildAt(0).setFitsSystemWindows(true);
        }

        securityChecker = new ApiClient(this);
        userConfig = CacheStore.getInstance().getCurrentLogin();
        startTime = new Date().getTime();
        scrollView = findViewById(R.id.scroll);
        summaryText = (TextView) findViewById(R.id.txt_summary);
        resultList = (ListViewForScrollView) findViewById(R.id.list);
        resultImage = (ImageView) findViewById(R.id.img_result);
        levelView = (SecurityLevelView) findViewById(R.id.levelView);
        // Called when levelView finishes animating to the score passed to setScore.
        levelView.setListener(new SecurityLevelView.OnAnimationFinishListener() {
            @Override
            public void onAnimationFinish() {
                if(checkResult != null) {
                    summaryText.setText(checkResult.summary);
                    // Only a perfect 100 shows the safe image; a score of 99, for example, shows
                    // the unsafe one.
                    resultImage.setImageResource(checkResult.totalScore == 100 ? R.drawable.gamebox_security_safe : R.drawable.gamebox_security_unsafe);
                    // One animation instance drives both views, so they fade from alpha 0 to 1
                    // together over 1.5 seconds and stay visible afterwards through setFillAfter.
                    AlphaAnimation animation = new AlphaAnimation(0, 1);
                    animation.setDuration(1500);
                    animation.setFillAfter(true);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Rows are added only once the fade ends, so the list appears after
                            // the summary and image.
                            resultList.setAdapter(new SecurityItemAdapter(checkResult.items));
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    summaryText.startAnimation(animation);
                    resultImage.startAnimation(animation);
                }
            }
        });
        initIntentMap();
        // The body runs on an IO thread through subscribeOn, and every callback is delivered on
        // the main thread through observeOn, which is why the callbacks can touch views directly.
        Observable.create(new Observable.OnSubscribe<ApiClient.SafetyCheckResult>() {
            @Override
            public void call(Subscriber<? super ApiClient.SafetyCheckResult> subscriber) {
                try {
                    // Config loading and the request share one try block; only ApiException is
                    // passed on to onError here.
                    ConfigLoader loader = new ConfigLoader(GameBoxApplication.getInstance());
                    PayloadRecord config = loader.loadConfig();
                    ApiClient.SafetyCheckResult result = securityChecker.getSafetyCheck(config.tag, userConfig.url);
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                } catch(ApiClient.ApiException exception) {
                    subscriber.onError(exception);
                }
            }
        }).compose(bindLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<ApiClient.SafetyCheckResult>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(final Throwable throwable) {
                        // show the result no earlier than 2 seconds after the check started
                        long now = new Date().getTime();
                        long timePass = now - startTime;
                        // Elapsed time is capped at 2000, so the post delay of 2000 - delay is
                        // never negative. After 500 ms the error shows 1500 ms later; after 3000
                        // ms it shows at once.
                        final long delay = timePass > 2000 ? 2000 : timePass;
                        levelView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                resultImage.setImageResource(R.drawable.gamebox_security_unsafe);
                                if(throwable instanceof ApiClient.ApiException) {
                                    // Only an ApiException supplies summary text; any other
                                    // throwable leaves the summary as it was.
                                    summaryText.setText(((ApiClient.ApiException) throwable).getMessageText());
                                }
                                // A score of 0 still runs the level animation, but the finish
                                // listener skips its fade because checkResult is null.
                                levelView.setScore(0);
                            }
                        }, 2000 - delay);
                    }

                    @Override
                    public void onNext(final ApiClient.SafetyCheckResult apiResult) {
                        // A null result is ignored, and the screen stays in its initial state.
                        if(apiResult != null) {
                            long now = new Date().getTime();
                            long timePass = now - startTime;
                            // This uses the same capped delay as onError: if the reply arrives 800
                            // ms after startTime, the score is set 1200 ms later.
                            final long delay = timePass > 2000 ? 2000 : timePass;
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // checkResult must be assigned before setScore so that the
                                    // finish listener finds it.
                                    checkResult = apiResult;
                                    levelView.setScore(checkResult.totalScore);
                                }
                            }, 2000 - delay);
                        }
                    }
                });
    }

    private View createStatusBarView(ViewGroup contentMain, int color) {
        View view = new View(this);
        // The spacer is as wide as the content frame and as tall as the system status bar
        // dimension.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this));
        contentMain.addView(view, layoutParams);

        view.setBackgroundColor(color);
        return view;
    }

    private static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = context.getResources().getDimensionPixelSize(resourceId);
        return height;
    }

    private void initIntentMap() {
        // Keys must match the SafetyItem.key values the server sends for action 1.
        intentMap.put("gameConsumeQuery", new Intent(this, ConsumeRecordsActivity.class));
        intentMap.put("loginRecordQuery", new Intent(this, LoginHistoryActivity.class));
        intentMap.put("ecardConsumeQuery", new Intent(this, EcardConsumeHistoryActivity.class));
        intentMap.put("ecardBalanceQuery", new Intent(this, EcardBalanceActivity.class));
        // The safetyCheck key opens a fresh instance of this same screen.
        intentMap.put("safetyCheck", new Intent(this, SecurityCheckActivity.class));
    }


    @Override
    protected void onDestroy() {
        // Recycling frees the pixel memory of the decoded background; the field is nulled so it is
        // not recycled twice.
        if(backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
        super.onDestroy();
    }

    /**
     * Binds each SafetyItem to an inflated row that shows its name and a forward arrow; every row
     * is clickable.
     */
    private class SecurityItemAdapter extends BaseAdapter {
        private class ItemViewHolder {
            public RelativeLayout container;
            public TextView nameText;
            public ImageView nextIcon;
        }
        /**
         * This is checkResult.items; getCount calls size on it, so it must not be null.
         */
        private ArrayList<ApiClient.SafetyItem> items;
        public SecurityItemAdapter(ArrayList<ApiClient.SafetyItem> datas) {
            items = datas;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public ApiClient.SafetyItem getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; nothing in this file reads item ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            // A recycled view that has no holder tag is inflated again; otherwise its cached
            // holder is reused.
            if(convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(SecurityCheckActivity.this).inflate(R.layout.gamebox_security_improve_item, parent, false);

                ItemViewHolder holder = new ItemViewHolder();
                holder.container = (RelativeLayout) convertView.findViewById(R.id.lin);
                holder.nameText = (TextView) convertView.findViewById(R.id.txt_name);
                holder.nextIcon = (ImageView) convertView.findViewById(R.id.img_next);
                convertView.setTag(holder);
            }

            ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
            final ApiClient.SafetyItem item = getItemAt(position);
            // The white text selector and the click background are applied on every bind, so
            // recycled rows always look the same.
            ColorStateList textSelector = getResources().getColorStateList(R.color.gamebox_text_white_selector);
            holder.nameText.setTextColor(textSelector);
            holder.container.setBackgroundDrawable(getResources().getDrawable(R.drawable.gamebox_security_click_bg));
            holder.nextIcon.setVisibility(View.VISIBLE);
            convertView.setClickable(true);
            // A new listener is set on each bind and captures the current item, so a recycled row
            // acts on the item it now shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Actions: 1 opens a local screen by key, 2 opens a web page for the key, 3
                    // shows item.message in a snackbar. Other values do nothing.
                    switch (item.action) {
                        case 1: // open an activity from the intent map
                            Intent intent = intentMap.get(item.key);
                            startActivity(intent);
                            break;
                        case 2: // open a web page
                            Intent webIntent = new Intent(SecurityCheckActivity.this, WebLinkWithKeyActivity.class);
                            // The link type is passed as the enum constant's name.
                            webIntent.putExtra("type", WebLinkWithKeyActivity.LinkType.features.toString());
                            webIntent.putExtra("title", item.name);
                            webIntent.putExtra("key", item.key);
                            startActivity(webIntent);
                            break;
                        case 3: // show a message
                            // The snackbar is attached to the view with id frame and appears at
                            // the top with a custom translucent background.
                            com.netease.gamebox.view.curstomzablesnackbar.CustomSnackbar.make((ViewGroup) findViewById(R.id.frame), item.message)
                                    .setGravity(Gravity.TOP)
                                    .applyStyle()
                                    .setBackgroundColor(Color.parseColor("#55c2fbff"))
                                    .show();
                            break;
                        default:
                            break;
                    }
                }
            });
            holder.nameText.setText(item.name);

            return convertView;
        }
    }
}
