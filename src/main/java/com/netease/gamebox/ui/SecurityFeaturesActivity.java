/*
 * Shows the current login's profile header above a grid of account features, and opens the native
 * screen or web page that a tapped feature names. onCreate reads the current login from
 * CacheStore, wires the grid to FeatureAdapter and fills the key-to-icon map. onResume then either
 * flattens the categories cached for the login's type into the features list or starts
 * FeatureLoadTask, which fetches them, caches them and flattens them on the UI thread. The adapter
 * and the click handler both read the features list by position, so the list is replaced whole and
 * notifyDataSetChanged follows each replacement.
 */
package com.netease.gamebox.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.flurry.android.FlurryAgent;
import com.netease.gamebox.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.CacheModels;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.analytics.AnalyticsInit;
import com.netease.gamebox.image.ImageLoaderHelper;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.DownloadRecord;
import com.netease.gamebox.db.MemoryCache;
import com.netease.gamebox.db.PayloadRecord;
import com.netease.gamebox.db.data.Feature;
import com.netease.gamebox.db.data.FeatureCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SecurityFeaturesActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Flat list behind both FeatureAdapter and onItemClick; it is swapped for a new list rather
	 * than edited, and the adapter is notified right after.
	 */
	ArrayList<Feature> features = new ArrayList<Feature>();
	ConfigLoader configStore;
	/**
	 * Feature key to bundled drawable; getView falls back to the server-supplied icon for any key
	 * missing here.
	 */
	HashMap<String, Integer> iconResIds = new HashMap<String, Integer>();

	DownloadRecord userInfo;
	FeatureAdapter adapter;
	int columnCount = -1;

	private CacheStore accountDatabase;

	AnalyticsInit statisticsHelper;

	private void loadUserInfo() {
		ImageView avatar = (ImageView) findViewById(R.id.avatar);
		TextView nickname = (TextView) findViewById(R.id.nickname);
		TextView displayname = (TextView) findViewById(R.id.displayname);
		// The avatar loads only when subtitle is non-empty, otherwise the layout's default image
		// stays; a corner radius of Integer.MAX_VALUE rounds the bitmap as far as it can go.
		if (!TextUtils.isEmpty(userInfo.subtitle))
			ImageLoader.getInstance().displayImage(userInfo.subtitle, avatar,
					new DisplayImageOptions.Builder().cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(Integer.MAX_VALUE)).build());

		// An empty title hides the nickname view instead of leaving a blank line.
		if (userInfo.title != null && !TextUtils.isEmpty(userInfo.title)) {
			nickname.setText(userInfo.title);
		} else {
			nickname.setVisibility(View.GONE);
		}

		// The icon field is shown as the display name with no empty check.
		displayname.setText(userInfo.icon);
	}

	private void fillIconResIds() {
		iconResIds.put("gameConsumeQuery", R.drawable.gamebox_icon_consumption);
		iconResIds.put("loginRecordQuery", R.drawable.gamebox_icon_login_record);
		iconResIds.put("ecardConsumeQuery",
				R.drawable.gamebox_icon_ecard_consumption);
		iconResIds.put("ecardBalanceQuery",
				R.drawable.gamebox_icon_ecard_balance);
		iconResIds.put("passwordSet", R.drawable.gamebox_icon_change_password);
		iconResIds.put("secuEmailSet", R.drawable.gamebox_icon_bind_email);
		iconResIds.put("realNameSet", R.drawable.gamebox_icon_realname);
		iconResIds.put("accountChange", R.drawable.gamebox_icon_changephone);
		iconResIds.put("accountAppeal", R.drawable.gamebox_icon_freeze_reclaim);
		iconResIds.put("safetyCheck", R.drawable.gamebox_icon_safety_check);
		iconResIds.put("ursPasswordSet", R.drawable.gamebox_icon_change_urspassword);
		iconResIds.put("ursAccountAppeal", R.drawable.gamebox_icon_freeze_ursreclaim);
	}

	private GridView featuresGrid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gamebox_activity_features);

		// The current login read here is dereferenced by loadUserInfo, onResume and
		// FeatureLoadTask without null checks, so a login must exist when this screen opens.
		accountDatabase = CacheStore.getInstance();

		statisticsHelper = new AnalyticsInit();

		userInfo = accountDatabase.getCurrentLogin();
		adapter = new FeatureAdapter(this);

		featuresGrid = (GridView) findViewById(R.id.features_grid);
		featuresGrid.setAdapter(adapter);
		featuresGrid.setOnItemClickListener(this);

		// getNumColumns reports -1 when the grid has no concrete column count yet; three columns
		// are assumed then.
		columnCount = featuresGrid.getNumColumns();
		if (columnCount == -1) {
			columnCount = 3;
		}

		loadUserInfo();
		// The icon map is filled during onCreate, before onResume can give the adapter any items,
		// so the first getView already sees every bundled key.
		fillIconResIds();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// getItemId returns the position, so the position indexes the features list directly.
		Feature feature = features.get(position);

		Map<String, String> params = new HashMap<String, String>();
		params.put("key", feature.key);
		params.put("name", feature.name);
		FlurryAgent.logEvent("EVENT_ACCOUNT_FEATURE", params);

		// Action 1 opens a native screen picked by key; an unknown key shows an upgrade prompt and
		// returns before startActivity. Action 2 opens a keyed web page, and any other action
		// value does nothing beyond the analytics event.
		if (feature.action == 1) {
			Intent intent = null;
			if ("gameConsumeQuery".equals(feature.key)) {
				intent = new Intent(this, ConsumeRecordsActivity.class);
			} else if ("loginRecordQuery".equals(feature.key)) {
				intent = new Intent(this, LoginHistoryActivity.class);
			} else if ("ecardConsumeQuery".equals(feature.key)) {
				intent = new Intent(this, EcardConsumeHistoryActivity.class);
			} else if ("ecardBalanceQuery".equals(feature.key)) {
				intent = new Intent(this, EcardBalanceActivity.class);
			} else if ("safetyCheck".equals(feature.key)) {
				intent = new Intent(this, SecurityCheckActivity.class);
			} else {
				Toast.makeText(this, "暂未支持，请升级到最新版本", Toast.LENGTH_SHORT)
						.show();
				return;
			}

			startActivity(intent);
		} else if (feature.action == 2) {
			// A feature with an empty key is ignored, as the web page is looked up by key.
			if (!TextUtils.isEmpty(feature.key)) {
				Intent intent = new Intent(this, WebLinkWithKeyActivity.class);
				intent.putExtra("type", WebLinkWithKeyActivity.LinkType.features.toString());
				intent.putExtra("key", feature.key);
				intent.putExtra("title", feature.name);
				startActivity(intent);
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Categories are cached per login type under the "security_feature" name, the same entry
		// FeatureLoadTask writes.
		CacheModels.CacheEntry cache = MemoryCache.get(userInfo.type,
				"security_feature");
		// A missing entry, a null value or an empty list all count as a miss and trigger a fresh
		// fetch on every resume until a non-empty list is cached.
		if (cache == null || cache.value == null
				|| ((ArrayList<FeatureCategory>) cache.value).size() <= 0) {
			new FeatureLoadTask(this).execute();
		} else {
			features = flattenCategories((ArrayList<FeatureCategory>) cache.value);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The cache holds the categories FeatureFragment shows; this grid lists their items in order.
	 */
	private static ArrayList<Feature> flattenCategories(ArrayList<FeatureCategory> categories) {
		// Items keep category order and then in-category order; a category with null items
		// contributes nothing, and an empty input gives an empty list.
		ArrayList<Feature> list = new ArrayList<Feature>();
		for (FeatureCategory category : categories) {
			if (category.items != null) {
				list.addAll(category.items);
			}
		}
		return list;
	}

	private class FeatureAdapter extends BaseAdapter {
		private Activity activity;

		public FeatureAdapter(Activity activity) {
			this.activity = activity;
		}

		@Override
		public int getCount() {
			return features.size();
		}

		@Override
		public Object getItem(int position) {
			return features.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated once and reused; the child views are looked up again on each call,
			// and the icon is always reset so a recycled row never keeps a previous feature's
			// image.
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.gamebox_feature_item, parent, false);
			}
			ImageView icon = (ImageView) convertView.findViewById(R.id.img);
			TextView name = (TextView) convertView.findViewById(R.id.txt);
			Feature feature = features.get(position);
			name.setText(feature.name);
			// Known keys use the bundled icons; any other feature loads the icon the server sent.
			Integer resId = iconResIds.get(feature.key);
			if (resId != null) {
				icon.setImageResource(resId);
			} else {
				ImageLoaderHelper.load(activity, icon, feature.icon);
			}
			return convertView;
		}
	}

	/**
	 * Fetches the feature categories, caches them per account as FeatureFragment does, and shows
	 * their items.
	 */
	private static class FeatureLoadTask extends AsyncTask<Void, Void, ArrayList<FeatureCategory>> {
		/**
		 * Holds the activity strongly for the task's whole run, using its userInfo in the
		 * background and its features and adapter afterwards.
		 */
		private SecurityFeaturesActivity activity;
		private String errorMessage;

		public FeatureLoadTask(SecurityFeaturesActivity activity) {
			this.activity = activity;
		}

		@Override
		protected ArrayList<FeatureCategory> doInBackground(Void... params) {
			try {
				// The loaded config's tag and the login's url are both passed to the features
				// request; the JSON reply is parsed as a list of categories.
				PayloadRecord payload = new ConfigLoader(GameBoxApplication.getInstance()).loadConfig();
				String json = new ApiClient(GameBoxApplication.getInstance()).getSecurityFeatures(payload.tag,
						activity.userInfo.url);
				return new Gson().fromJson(json, new TypeToken<ArrayList<FeatureCategory>>() {
				}.getType());
			} catch (ApiClient.ApiException e) {
				errorMessage = e.getMessageText();
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<FeatureCategory> categories) {
			// On failure the cache and the grid are left untouched; a toast appears only when the
			// exception carried text.
			if (categories == null) {
				if (!TextUtils.isEmpty(errorMessage)) {
					Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
				}
				return;
			}
			CacheModels.CacheEntry<ArrayList<FeatureCategory>> cache = MemoryCache.get(activity.userInfo.type,
					"security_feature");
			// The first successful load creates and registers the cache entry; later loads
			// overwrite its value in place.
			if (cache == null) {
				cache = new CacheModels.CacheEntry<ArrayList<FeatureCategory>>();
				MemoryCache.putNested(activity.userInfo.type, "security_feature", cache);
			}
			cache.withValue(categories);
			activity.features = flattenCategories(categories);
			activity.adapter.notifyDataSetChanged();
		}
	}
}
