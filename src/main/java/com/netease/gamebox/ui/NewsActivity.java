/*
 * Shows a game's news as tabs over a ViewPager, one tab and one page for each visible hotspot
 * item. onCreate reads game_id from the intent and finishes without it, then uses the cached
 * hotspot when it is fresher than the config's refresh interval, or else lets NewsTask fetch and
 * store a new one; either path ends in collectItems and buildTabs. Tabs and pages are linked by
 * position: buttons get ids 1000 plus their index, and checking a tab and selecting a page each
 * move the other. Pages fetch their content only when load() is called.
 */
package com.netease.gamebox.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.netease.gamebox.R;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.db.AccountRecord;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.DownloadRecord;
import com.netease.gamebox.db.PayloadRecord;
import com.netease.gamebox.db.data.Announcements;
import com.netease.gamebox.db.data.DailyNews;
import com.netease.gamebox.db.data.AppConfig;
import com.netease.gamebox.db.data.Hotspot;
import com.netease.gamebox.db.data.Hotspot.Item;
import com.netease.gamebox.view.RemindRadioButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends BaseActivity implements
		OnPageChangeListener, OnCheckedChangeListener {
	
	private RadioGroup radioGroup;
	
	private NewsPagerAdapter pagerAdapter;

	ViewPager pager;

	CacheStore dataStore;
	
	DownloadRecord userAccount;
	
	String gameId;
	
	Hotspot hotspot;
	
	/**
	 * Items shown as tabs, in hotspot order; an index into this list is both the tab index and the
	 * page position.
	 */
	ArrayList<Item> visibleItems = new ArrayList<Item>();

	/**
	 * Null, empty and unlisted features all return false.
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
	 * Type 2 items are kept as they are, type 1 only when the key names a FeatureKey, and other
	 * types are dropped; e.g. type 1 daily_news, type 1 robot and type 2 x give daily_news and x.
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
		// Checking button 1000 above fires onCheckedChanged for the first tab while the pager is
		// still at position 0, so its reminder is cleared and logged before the pages exist.
		pagerAdapter.notifyDataSetChanged();
	}
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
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
		// Keeping up to five pages on each side alive stops nearby loaded pages from being
		// destroyed and fetched again.
		pager.setOffscreenPageLimit(5);
		pagerAdapter = new NewsPagerAdapter(this);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);
		dataStore = CacheStore.getInstance();
		userAccount = dataStore.getCurrentLogin();
		String hotspotJson = dataStore.getHomepageMain(gameId);
		if (!TextUtils.isEmpty(hotspotJson)) {
			hotspot = new Gson().fromJson(hotspotJson, Hotspot.class);
		}
		AccountRecord cachedData = dataStore.getAppConfig();
		AppConfig appConfig = cachedData == null ? null : new Gson().fromJson(cachedData.token, AppConfig.class);
		// The cache is used only with a config present, items present and an age in seconds below
		// refresh_interval; e.g. save_time 1000, now 1300 and an interval of 600 gives 300 < 600,
		// so no fetch.
		long current = new Date().getTime() / 1000;
		if (appConfig != null && hotspot != null && hotspot.items != null && current - hotspot.save_time < appConfig.refresh_interval) {
			collectItems();
			if (visibleItems.size() > 0) {
				buildTabs();
			}
		} else {
			new NewsTask(this).execute();
		}
	}
	
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// Ids 1000 + position match those given in buildTabs.
		RadioButton button = (RadioButton) radioGroup.findViewById(1000 + position);
		button.setChecked(true);
		Item selected = visibleItems.get(position);
		// Finds the page holding the selected item by reference and loads it once; a page not yet
		// created is loaded by instantiateItem instead.
		for (int i = 0; i < pager.getChildCount(); i++) {
			NewsPageFragment fragment = (NewsPageFragment) pager.getChildAt(i);
			if (fragment.item == selected && !fragment.isLoaded()) {
				fragment.load();
			}
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int position) {

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		RemindRadioButton button = (RemindRadioButton) radioGroup.findViewById(checkedId);
		// The child index equals the page position because buildTabs adds buttons in list order.
		int index = group.indexOfChild(button);
		if (pager.getCurrentItem() != index) {
			pager.setCurrentItem(index, true);
		}
		Item item = visibleItems.get(index);
		// Only the first hotspot item with the same key is updated, and the hotspot is stored only
		// when a reminder was actually cleared.
		for (Item ref : hotspot.items) {
			if (item.key.equals(ref.key)) {
				if (ref.remind) {
					ref.remind = false;
					button.setRemind(false);
					dataStore.saveHomepageMain(gameId, new Gson().toJson(hotspot));
				}
				break;
			}
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("game_id", gameId);
		String key = item.key;
		// A specific event is logged for known keys, then a general detail event with the feature
		// key for every tab.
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

	/**
	 * The native features this screen shows as tabs; other type 1 keys are left out.
	 */
	enum FeatureKey {
		daily_news,
		announcements,
	}

	/**
	 * One page per visible item. A native feature lists its entries, which open PageActivity; a
	 * web feature shows the page its key leads to. Nothing is fetched until load() is called.
	 */
	static class NewsPageFragment extends FrameLayout {
		private final NewsActivity activity;
		private final Item item;
		/**
		 * Set before the fetch starts so a repeated selection does not start a second one;
		 * PageTask resets it on failure.
		 */
		private boolean loaded = false;

		NewsPageFragment(NewsActivity activity, Item item) {
			super(activity);
			this.activity = activity;
			this.item = item;
		}

		boolean isLoaded() {
			return loaded;
		}

		void load() {
			loaded = true;
			new PageTask(this).execute();
		}

		/**
		 * Fetches the page content: a list of entries for a native feature, a URL for a web one.
		 */
		private static class PageTask extends AsyncTask<Void, Void, Object> {
			private final NewsPageFragment page;

			PageTask(NewsPageFragment page) {
				this.page = page;
			}

			@Override
			protected Object doInBackground(Void... params) {
				try {
					PayloadRecord payload = new ConfigLoader(page.activity.getAppContext()).loadConfig();
					ApiClient apiClient = new ApiClient(page.activity.getAppContext());
					String token = page.activity.userAccount.url;
					// daily_news flattens its groups into one list in order, announcements returns
					// the API result as is, and any other key returns a URL string; onPostExecute
					// chooses the view by the runtime type of the result.
					if (FeatureKey.daily_news.toString().equals(page.item.key)) {
						ArrayList<DailyNews.DailyNewsGroup.Item> items = new ArrayList<DailyNews.DailyNewsGroup.Item>();
						DailyNews news = apiClient.getDailyNews(payload.tag, token, page.activity.gameId, null);
						if (news != null && news.data != null) {
							for (DailyNews.DailyNewsGroup group : news.data) {
								items.addAll(group.items);
							}
						}
						return items;
					} else if (FeatureKey.announcements.toString().equals(page.item.key)) {
						return apiClient.getAnnouncements(payload.tag, token, page.activity.gameId);
					} else {
						return apiClient.getHotspotOutgoingUrl(payload.tag, token, page.activity.gameId, page.item.key);
					}
				} catch (ApiClient.ApiException e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				if (result == null) {
					// A failed fetch may be tried again when the page is selected next time.
					page.loaded = false;
				} else if (result instanceof String) {
					WebView webView = new WebView(page.getContext());
					page.addView(webView);
					webView.loadUrl((String) result);
				} else {
					page.showList((ArrayList<?>) result);
				}
			}
		}

		/**
		 * Titles come from announcements or daily news items by type; a click opens PageActivity
		 * with the title, url and discuss_id, plus summary for an announcement or thumbs for a
		 * daily news item.
		 */
		private void showList(final ArrayList<?> entries) {
			ArrayList<String> titles = new ArrayList<String>();
			for (Object entry : entries) {
				titles.add(entry instanceof Announcements ? ((Announcements) entry).title : ((DailyNews.DailyNewsGroup.Item) entry).title);
			}
			ListView listView = new ListView(getContext());
			listView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, titles));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Object entry = entries.get(position);
					Intent intent = new Intent(activity, PageActivity.class);
					intent.putExtra("game_id", activity.gameId);
					if (entry instanceof Announcements) {
						Announcements announcement = (Announcements) entry;
						intent.putExtra("title", announcement.title);
						intent.putExtra("url", announcement.content_url);
						intent.putExtra("discuss_id", announcement.discuss_id);
						intent.putExtra("summary", announcement.summary);
						intent.putExtra("TYPE", PageActivity.PageType.announcements.toString());
					} else {
						DailyNews.DailyNewsGroup.Item news = (DailyNews.DailyNewsGroup.Item) entry;
						intent.putExtra("title", news.title);
						intent.putExtra("url", news.content_url);
						intent.putExtra("discuss_id", news.discuss_id);
						intent.putExtra("thumbs", news.image);
						intent.putExtra("TYPE", PageActivity.PageType.daily_news.toString());
					}
					activity.startActivity(intent);
				}
			});
			addView(listView);
		}
	}

	/**
	 * One NewsPageFragment per visible item, in tab order. The page shown first is loaded at once,
	 * the others when they are selected.
	 */
	static class NewsPagerAdapter extends PagerAdapter {
		private final NewsActivity activity;

		NewsPagerAdapter(NewsActivity activity) {
			this.activity = activity;
		}

		@Override
		public int getCount() {
			// Read live from visibleItems, which buildTabs fills before calling
			// notifyDataSetChanged.
			return activity.visibleItems.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			NewsPageFragment page = new NewsPageFragment(activity, activity.visibleItems.get(position));
			container.addView(page);
			// Only the page at the current position loads at once; the rest load when
			// onPageSelected reaches them.
			if (position == activity.pager.getCurrentItem()) {
				page.load();
			}
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// A removed page is discarded; one created again later starts unloaded and fetches
			// anew.
			container.removeView((View) object);
		}
	}

	/**
	 * Fetches the game's hotspot, stores it with its save time, then builds the tabs.
	 */
	static class NewsTask extends AsyncTask<Void, Void, String> {
		private final NewsActivity activity;

		NewsTask(NewsActivity activity) {
			this.activity = activity;
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				PayloadRecord payload = new ConfigLoader(activity.getAppContext()).loadConfig();
				JSONObject json = new JSONObject(new ApiClient(activity.getAppContext()).getHotspotMain(payload.tag, activity.userAccount.url, activity.gameId));
				// save_time in seconds is what onCreate compares with refresh_interval next time.
				json.put("save_time", new Date().getTime() / 1000);
				activity.dataStore.saveHomepageMain(activity.gameId, json.toString());
				return json.toString();
			} catch (ApiClient.ApiException e) {
				return null;
			} catch (JSONException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String json) {
			// Nothing is built on failure or while finishing, nor when the hotspot has no items or
			// none of them is visible.
			if (json != null && !activity.isFinishing()) {
				activity.hotspot = new Gson().fromJson(json, Hotspot.class);
				if (activity.hotspot.items != null) {
					activity.collectItems();
					if (activity.visibleItems.size() > 0) {
						activity.buildTabs();
					}
				}
			}
		}
	}
}
