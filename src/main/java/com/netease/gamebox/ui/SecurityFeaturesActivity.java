package com.netease.gamebox.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.c.a.b.e_2;
import com.c.a.b.f_2;
import com.flurry.android.FlurryAgent;
import com.netease.gamebox.R;
import com.netease.gamebox.b.CacheResult;
import com.netease.gamebox.b.SessionHelper;
import com.netease.gamebox.db.AccountDatabase;
import com.netease.gamebox.db.CacheRepository;
import com.netease.gamebox.db.ConfigStore;
import com.netease.gamebox.db.UserAccount;
import com.netease.gamebox.db.data.Feature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the current user's header above a grid of account features; tapping a feature opens an
 * in-app screen or a keyed web page.
 */
public class SecurityFeaturesActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	ArrayList<Feature> features = new ArrayList<Feature>();
	ConfigStore configStore;
	HashMap<String, Integer> iconResIds = new HashMap<String, Integer>();

	UserAccount userInfo;
	FeatureAdapter adapter;
	int columnCount = -1;

	private AccountDatabase accountDatabase;

	SessionHelper statisticsHelper;

	private void loadUserInfo() {
		ImageView avatar = (ImageView) findViewById(R.id.avatar);
		TextView nickname = (TextView) findViewById(R.id.nickname);
		TextView displayname = (TextView) findViewById(R.id.displayname);
		if (!TextUtils.isEmpty(userInfo.avatarUrl))
			f_2.a().a(userInfo.avatarUrl, avatar,
					new e_2().c(true).a(new com.c.a.b.c.b(Integer.MAX_VALUE)).a());

		if (userInfo.nickname != null && !TextUtils.isEmpty(userInfo.nickname)) {
			nickname.setText(userInfo.nickname);
		} else {
			nickname.setVisibility(View.GONE);
		}

		displayname.setText(userInfo.displayName);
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

		accountDatabase = new AccountDatabase(this);

		statisticsHelper = new SessionHelper(this);

		// The rest of this activity reads userInfo without a null check, so a current user must
		// exist before this screen opens.
		userInfo = accountDatabase.getCurrentUser();
		adapter = new FeatureAdapter(this);

		featuresGrid = (GridView) findViewById(R.id.features_grid);
		featuresGrid.setAdapter(adapter);
		featuresGrid.setOnItemClickListener(this);

		// The grid can report -1 for its column count before layout, so 3 is assumed in that case.
		columnCount = featuresGrid.getNumColumns();
		if (columnCount == -1) {
			columnCount = 3;
		}

		loadUserInfo();
		// features stays empty until onResume, so the icon map is filled before any item can be
		// shown.
		fillIconResIds();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position is used as an index into features, so that list must stay in the same order
		// the adapter shows.
		Feature feature = features.get(position);

		Map<String, String> params = new HashMap<String, String>();
		params.put("key", feature.key);
		params.put("name", feature.name);
		FlurryAgent.logEvent("EVENT_ACCOUNT_FEATURE", params);

		// Action 1 picks a native screen by key, and an unknown key shows a toast and opens
		// nothing. Action 2 opens a web page for the key. Any other action does nothing.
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
			// A feature with an empty key is ignored rather than opening a page without one.
			if (!TextUtils.isEmpty(feature.key)) {
				Intent intent = new Intent(this, WebLinkWithKeyActivity.class);
				intent.putExtra("key", feature.key);
				intent.putExtra("title", feature.name);
				startActivity(intent);
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// The list is cached per account; a missing or empty cache entry starts a fresh load,
		// otherwise the cached list replaces features.
		CacheResult cache = CacheRepository.getCache(userInfo.accountId,
				"security_feature");
		if (cache == null || cache.data == null
				|| ((ArrayList<Feature>) cache.data).size() <= 0) {
			new FeatureLoadTask(this).execute();
		} else {
			features = (ArrayList<Feature>) cache.data;
			adapter.notifyDataSetChanged();
		}
	}
}
