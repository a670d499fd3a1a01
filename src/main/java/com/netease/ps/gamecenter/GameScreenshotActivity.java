/*
 * Full-screen pager over one app's screenshots. The AppInfo and the starting index come from the
 * launching intent's extras. A row of indicator dots, one per screenshot, tracks the selected
 * page. Tapping an image or pressing back closes the screen with a custom exit animation.
 */
package com.netease.ps.gamecenter;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.netease.gamebox.R;
import com.netease.ps.gamecenter.GameCenterData.AppInfo;
import com.netease.ps.util.PagerHelper;

public class GameScreenshotActivity extends ActionBarActivity {
	private ViewPager screenshotPager;

	private int shortSide, longSide;
	private int startIndex = 0;
	private AppInfo appInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getIntent().getExtras();
		// Without extras the activity finishes and skips all view setup.
		if (args == null) { finish(); }
		else {
			// getInt yields 0 when the key is absent, so the pager then opens on the first
			// screenshot.
			startIndex = args.getInt("screenshot_index");
			appInfo = (AppInfo) args.getSerializable("app_info");

			setContentView(R.layout.ntes_ps_gamecenter__game_screenshot);

			screenshotPager = (ViewPager) findViewById(R.id.ntes_ps_gamecenter__screenshot_landscape);

			// setupPager must run after measureScreen, because the adapter sizes each image load
			// with shortSide and longSide.
			initWindow();
			measureScreen();
			setupPager();
		}
	}

	private void initWindow() {
		// Requires the theme to provide a support action bar, since the result is used without a
		// null check.
		getSupportActionBar().hide();
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(getResources().getColor(R.color.ntes_ps_gamecenter__primary));
		}
	}

	private void measureScreen() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// These values do not depend on orientation: a display of 1920 by 1080 gives shortSide
		// 1080 and longSide 1920.
		shortSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
		longSide = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
	}

	private void setupPager() {
		screenshotPager.setAdapter(new PagerHelper.SimplePagerAdapter() {
			@Override
			public View createView(ViewGroup container, int position) {
				View pageView = ViewGroup.inflate(GameScreenshotActivity.this, R.layout.ntes_ps_gamecenter__screenshot_item, null);
				ImageView image = (ImageView) pageView.findViewById(R.id.ntes_ps_gamecenter__app_screenshot);

				// Each page shows the screenshot at the same index, so appInfo.screenshots must be
				// non-null and page positions match list indices.
				String url = appInfo.screenshots.get(position).url;
				Glide.with(GameScreenshotActivity.this)
						.load(url)
						.override(shortSide, longSide)
						.into(image);

				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});

				return pageView;
			}

			@Override
			public int getCount() {
				return appInfo.screenshots.size();
			}
		});
		// Called after the adapter is set, because the pager needs its page count before it can
		// select a page.
		screenshotPager.setCurrentItem(startIndex);

		final LinearLayout indicators = (LinearLayout) findViewById(R.id.ntes_ps_gamecenter__screenshot_landscape_indicators);
		LayoutInflater layoutInflater = getLayoutInflater();
		// One indicator is appended per screenshot, so child j of the indicator row belongs to
		// page j; with 3 screenshots the children are 0, 1 and 2.
		for (int i = 0; i < appInfo.screenshots.size(); i++) {
			layoutInflater.inflate(R.layout.ntes_ps_gamecenter__app_screenshot_indicator, indicators);
		}

		// startIndex must be a valid screenshot index, because getChildAt returns null for any
		// other value.
		ImageView image = (ImageView) indicators.getChildAt(startIndex).findViewById(R.id.ntes_ps_gamecenter__screenshot_landscape_indicator);
		image.setImageResource(R.drawable.ntes_ps_gamecenter__app_screenshot_indicator_on);

		screenshotPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {

			}

			@Override
			public void onPageSelected(int i) {
				// Every indicator is reset on each selection: selecting page 1 of 3 sets dots 0
				// and 2 to off and dot 1 to on.
				for (int j = 0; j < appInfo.screenshots.size(); j++) {
					int resId = R.drawable.ntes_ps_gamecenter__app_screenshot_indicator_off;
					if (j == i) { resId = R.drawable.ntes_ps_gamecenter__app_screenshot_indicator_on; }
					ImageView image = (ImageView) indicators.getChildAt(j).findViewById(R.id.ntes_ps_gamecenter__screenshot_landscape_indicator);
					image.setImageResource(resId);
				}
			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The transition is overridden right after super.onBackPressed, so it applies to this
		// activity's finish; image taps use the same path.
		overridePendingTransition(R.anim.ntes_ps_gamecenter__screenshot_stay, R.anim.ntes_ps_gamecenter__screenshot_out);
	}
}
