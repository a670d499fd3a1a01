package com.netease.gamebox.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.netease.gamebox.R;
import com.netease.gamebox.db.AccountDatabase;
import com.netease.gamebox.db.CachedData;
import com.netease.gamebox.db.UserAccount;
import com.netease.gamebox.db.data.AppConfig;
import com.netease.gamebox.db.data.Hotspot;
import com.netease.gamebox.db.data.Hotspot.Item;
import com.netease.gamebox.view.RemindRadioButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows a game's hotspot items as tabs over a pager. Tab and page at the same position belong to
 * the same item.
 */
public class NewsActivity extends BaseActivity implements
		OnPageChangeListener, OnCheckedChangeListener {
	
	private RadioGroup radioGroup;
	
	private NewsPagerAdapter pagerAdapter;

	ViewPager pager;

	AccountDatabase dataStore;
	
	UserAccount userAccount;
	
	String gameId;
	
	Hotspot hotspot;
	
	ArrayList<Item> visibleItems = new ArrayList<Item>();

	/**
	 * True only for a non-empty name equal to one of the FeatureKey constant names.
	 */
	private boolean isKnownFeature(String feature) {
		if (!TextUtils.isEmpty(feature)) {
			FeatureKey[] allKeys = FeatureKey.values();
			for (FeatureKey item : allKeys) {
				if (item.toString().equals(feature))
					return true;
			}
		}
		return false;
	}

	/**
	 * Type 2 items are always shown. Type 1 items are shown only for a known feature key, and
	 * other types are dropped. Items are appended to the list, which is never cleared.
	 */
	final void collectItems() {
		for (Item item : hotspot.items) {
			if (item.type == 2) {
				visibleItems.add(item);
			} else if (item.type == 1) {
				if (isKnownFeature(item.key)) {
					visibleItems.add(item);
				}
			}
		}
	}
	
	// 单选按钮的 id 从 1000 起，与页面位置一一对应
	final void buildTabs() {
		LayoutInflater inflater = LayoutInflater
				.from(this);
		// Three items get ids 1000, 1001 and 1002, so id minus 1000 is the page position.
		int i = 1000;
		for (Item item : visibleItems) {
			RemindRadioButton button = (RemindRadioButton) inflater.inflate(
					R.layout.gamebox_radiobutton, radioGroup, false);
			button.setText(item.name);
			button.setId(i);
			button.setRemind(item.remind);
			radioGroup.addView(button);
			++i;
		}
		((RadioButton) radioGroup.findViewById(1000)).setChecked(true);
		pagerAdapter.notifyDataSetChanged();
	}
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Without a game id there is nothing to show, so the screen closes.
		if (intent == null) {
			finish();
			return;
		}
		gameId = intent.getStringExtra("game_id");
		if (TextUtils.isEmpty(gameId)) {
			finish();
			return;
		}
		setContentView(R.layout.gamebox_news);
		radioGroup = (RadioGroup) findViewById(R.id.news_radio);
		radioGroup.setOnCheckedChangeListener(this);
		pager = (ViewPager) findViewById(R.id.gamebox_news_viewpager);
		// Keeps up to five pages on each side of the current one alive.
		pager.setOffscreenPageLimit(5);
		pagerAdapter = new NewsPagerAdapter(this);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);
		dataStore = new AccountDatabase(getAppContext());
		userAccount = dataStore.getCurrentAccount();
		String hotspotJson = dataStore.getHotspotJson(gameId);
		if (!TextUtils.isEmpty(hotspotJson)) {
			hotspot = new Gson().fromJson(hotspotJson, Hotspot.class);
		}
		CachedData cachedData = dataStore.getCachedData();
		AppConfig appConfig = new Gson().fromJson(cachedData.appConfigJson, AppConfig.class);
		long current = new Date().getTime() / 1000;
		// A cached hotspot younger than refresh_interval seconds is used directly. Saved at 1000,
		// now 1300, interval 600: 300 < 600, so the cache is used. Otherwise NewsTask fetches it.
		if (hotspot != null && current - hotspot.save_time < appConfig.refresh_interval) {
			collectItems();
			buildTabs();
		} else {
			new NewsTask(this).execute();
		}
	}
	
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		RadioButton button = (RadioButton) radioGroup.findViewById(1000 + position);
		button.setChecked(true);
		NewsPageFragment fragment = (NewsPageFragment) pager.getChildAt(position);
		if (!fragment.isLoaded()) {
			fragment.load();
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int position) {

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		RemindRadioButton button = (RemindRadioButton) radioGroup.findViewById(checkedId);
		int index = group.indexOfChild(button);
		// The page moves only when it differs from the tab. onPageSelected checks the tab again,
		// and re-checking an already checked button fires no change, which ends the loop.
		if (pager.getCurrentItem() != index) {
			pager.setCurrentItem(index, true);
		}
		Item item = visibleItems.get(index);
		// Only the first hotspot item with the same key is updated. It is saved only when its
		// reminder was actually set.
		for (Item ref : hotspot.items) {
			if (item.key.equals(ref.key)) {
				if (ref.remind) {
					ref.remind = false;
					button.setRemind(false);
					dataStore.saveHotspotJson(gameId, new Gson().toJson(hotspot));
				}
				break;
			}
		}
		// Known keys get their own event. Every tab also logs the generic detail event with its
		// feature_key.
		Map<String, String> params = new HashMap<String, String>();
		params.put("game_id", gameId);
		String key = item.key;
		if (key.equals(FeatureKey.daily_news.toString())) {
			FlurryAgent.logEvent("PV_GAME_DAILY_NEWS", params);
		} else if (key.equals(FeatureKey.announcements.toString())) {
			FlurryAgent.logEvent("PV_GAME_NOTIFICATION", params);
		} else if (key.equals("robot")) {
			FlurryAgent.logEvent("PV_GAME_FAIRY", params);
		}
		params.put("feature_key", key);
		FlurryAgent.logEvent("PV_GAME_INFO_DETAIL", params);
	}
}
