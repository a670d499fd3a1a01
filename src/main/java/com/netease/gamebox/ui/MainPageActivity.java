/*
 * Shows the home screen for the signed-in account: a user header, a collapsible list of games, and
 * entry points for the selected game. onCreate registers a local broadcast receiver, reads cached
 * config and game data through initState, binds and draws the views, then starts background tasks
 * that fetch config, recommended games and the selected game's hotspot. Those tasks write back
 * into the activity's fields in onPostExecute and then rebuild or redraw. The fields games,
 * currentGame, hotspot, cachedData and appConfig are shared: loadGameList rebuilds the first three
 * from cachedData, and refreshGameView draws from them, so loadGameList must run before
 * refreshGameView whenever the cached data changes.
 */
package com.netease.gamebox.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netease.gamebox.R;
import com.netease.gamebox.analytics.AnalyticsInit;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.util.DialogHelper;
import com.netease.gamebox.db.AccountRecord;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.DownloadRecord;
import com.netease.gamebox.db.PayloadRecord;
import com.netease.gamebox.db.data.AppConfig;
import com.netease.gamebox.db.data.Game;
import com.netease.gamebox.db.data.Hotspot;
import com.netease.gamebox.db.data.RecommendedGame;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainPageActivity extends Activity implements OnClickListener {
	
	private ImageView avatarView;
	
	private TextView nicknameView;

	private TextView emailView;

	private TextView gameNameView;

	private ImageView backgroundView;

	private ListView gameList;
	
	private View messageView;
	
	ImageView expandArrow;

	View pointMessageView;
	
	/**
	 * True until the user dismisses the first-use guide; initState reads it from the "guide"
	 * preference with a default of true, so a fresh install shows the guide.
	 */
	boolean guideShown = false;;

	CacheStore dataStore;
	
	/**
	 * Current login from CacheStore; its type keys the saved game choice and its url is passed to
	 * every API request made by the tasks below.
	 */
	DownloadRecord userAccount;
	AnalyticsInit sessionHelper;
	/**
	 * Stored config record: its token holds the AppConfig JSON and its secret holds the JSON of
	 * the full game list read by loadGameList.
	 */
	AccountRecord cachedData;
	AppConfig appConfig;
	Hotspot hotspot;
	Game currentGame;
	
	ArrayList<Game> games;

	/**
	 * Must run before bindViews and refreshGameView, because both read the fields set here;
	 * appConfig stays null when nothing is cached yet.
	 */
	private void initState() {
		guideShown = getSharedPreferences(getClass().getName(), MODE_PRIVATE).getBoolean("guide", true);
		sessionHelper = new AnalyticsInit();
		dataStore = CacheStore.getInstance();
		userAccount = dataStore.getCurrentLogin();
		cachedData = dataStore.getAppConfig();
		if (cachedData != null) {
			appConfig = new Gson().fromJson(cachedData.token, AppConfig.class);
		}
		loadGameList();
	}
	
	/**
	 * The list's visibility is the only record of the expanded state; onBackPressed and the game
	 * name click both read it back from the view.
	 */
	final void setListExpanded(boolean expand) {
		gameList.setVisibility(expand ? View.VISIBLE : View.GONE);
		expandArrow.setImageResource(expand ? R.drawable.gamebox_game_hide
				: R.drawable.gamebox_game_expand);
	}

	/**
	 * Rebuilds games as the recommended games that also appear in the stored full list, in
	 * recommendation order; recommended ids with no matching game are dropped and the contains
	 * check keeps one entry per game. With no stored list, no recommendations or no matches, games
	 * ends empty and currentGame and hotspot stay null.
	 */
	final void loadGameList() {
		games = new ArrayList<Game>();
		currentGame = null;
		hotspot = null;
		ArrayList<Game> allGames = null;
		if (cachedData != null) {
			allGames = new Gson().fromJson(cachedData.secret,
					new TypeToken<ArrayList<Game>>(){}.getType());
		}
		if (allGames != null && allGames.size() > 0) {
			String recommended = dataStore.getRecommendedGames();
			if (!TextUtils.isEmpty(recommended)) {
				ArrayList<RecommendedGame> recommendedGames = new Gson()
						.fromJson(recommended,
								new TypeToken<ArrayList<RecommendedGame>>() {
								}.getType());
				if (recommendedGames != null && recommendedGames.size() > 0) {
					// With no saved choice for this account type, the loop keeps overwriting
					// currentGame, so the last matched game flagged recommend wins; e.g. A
					// (recommend), B, C (recommend) gives C. With a saved id, only the game with
					// that id is chosen, and none if it is no longer listed.
					String gameId = dataStore.getSelectedGame(userAccount.type);
					for (RecommendedGame recommendedGame : recommendedGames) {
						for (Game game : allGames) {
							if (recommendedGame.id.equals(game.id)) {
								if (!games.contains(game)) {
									games.add(game);
									if (TextUtils.isEmpty(gameId)) {
										if (recommendedGame.recommend) {
											currentGame = game;
										}
									} else {
										if (gameId.equals(game.id))
											currentGame = game;
									}
								}
							}
						}
					}
					// The hotspot is only read from the cache here; fetching is left to
					// HotspotTask.
					if (currentGame != null) {
						String hotspotJson = dataStore
								.getHomepageMain(currentGame.id);
						if (hotspotJson != null) {
							hotspot = new Gson().fromJson(hotspotJson, Hotspot.class);
						}
					}
				}
			}
		}
	}
	
	private void bindViews() {
		avatarView = (ImageView) findViewById(R.id.gamebox_main_avatar);
		nicknameView = (TextView) findViewById(R.id.gamebox_main_nickname);
		emailView = (TextView) findViewById(R.id.gamebox_main_email);
		gameNameView = (TextView) findViewById(R.id.game_name);
		expandArrow = (ImageView) findViewById(R.id.expand_arrow);
		messageView = findViewById(R.id.message);
		pointMessageView = findViewById(R.id.pointMsg);
		backgroundView = (ImageView) findViewById(R.id.gamebox_main_background);
		gameList = (ListView) findViewById(R.id.game_list);
		
		// 首次使用时根据展开箭头的位置摆放引导图和提示
		expandArrow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// The listener reruns on every layout pass while guideShown is true, placing the
				// guide again each time; it is removed only in the guide's click handler.
				if (guideShown) {
					@SuppressWarnings("deprecation")
					final ViewTreeObserver.OnGlobalLayoutListener listener = this;
					int[] location = new int[2];
					expandArrow.getLocationInWindow(location);
					final View view = findViewById(R.id.guide);
					View imgView = view.findViewById(R.id.guide_img);
					View textView = view.findViewById(R.id.guide_tips);
					LinearLayout.LayoutParams params;
					int len;
					int left;
					{
					
						params = (LinearLayout.LayoutParams) imgView.getLayoutParams();
						// The image's right edge lands two and a half arrow widths past the
						// arrow's left edge; e.g. arrow at x=300 and 20px wide gives len 50, and a
						// 120px image gets left = 300 - 120 + 50 = 230.
						len = expandArrow.getWidth() * 5 / 2;
						left = location[0] - imgView.getWidth() + len;
						params.setMargins(left, 10, 0, 0);
						imgView.setLayoutParams(params);
					}
					{

						params = (LinearLayout.LayoutParams) textView.getLayoutParams();
						len = textView.getWidth() / 2;
						// Centres the tip text on the image's left margin, but not closer than
						// 10px to the edge; e.g. left 230 and a 200px text gives 130, while a
						// 500px text gives max(10, -20) = 10.
						left = Math.max(10, left - len);
						params.setMargins(left, 0, 0, 0);
						textView.setLayoutParams(params);
					}
					view.setVisibility(View.VISIBLE);
					view.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// removeOnGlobalLayoutListener exists from API 16; below that the
							// listener stays registered but does nothing once guideShown is false.
							if (Build.VERSION.SDK_INT >= 16)
								expandArrow.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
							guideShown = false;
							getSharedPreferences(MainPageActivity.this.getClass().getName(), MODE_PRIVATE).edit().
								putBoolean("guide", false).commit();
							view.setVisibility(View.GONE);
							setListExpanded(true);
						}
					});
				}
			}
		});

		findViewById(R.id.settings).setOnClickListener(this);
		findViewById(R.id.game_name_layout).setOnClickListener(this);
		findViewById(R.id.gamebox_scan_qrcode).setOnClickListener(this);
		findViewById(R.id.gamebox_security_consume).setOnClickListener(this);
		findViewById(R.id.gamebox_role_share_to_me).setOnClickListener(this);
		findViewById(R.id.gamebox_role_share_by_me).setOnClickListener(this);
		findViewById(R.id.gamebox_news).setOnClickListener(this);
		findViewById(R.id.game_list_layout).setOnClickListener(this);
		messageView.setOnClickListener(this);
		avatarView.setOnClickListener(this);
		// The adapter reads the activity's games field on each call rather than a copy taken here.
		gameList.setAdapter(new BaseAdapter() {
			
			public Game getGame(int position) {
				return games.get(position);
			}

			@Override
			public int getCount() {
				return games == null ? 0 : games.size();
			}

			@Override
			public Object getItem(int position) {
				return getGame(position);
			}

			@Override
			public long getItemId(int position) {
				// All ids are 0; the click listener works from the position instead.
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are plain TextViews styled in code; a recycled convertView keeps its
				// styling and only its text is reset.
				if (convertView == null) {
					TextView textView = new TextView(MainPageActivity.this);
					convertView = textView;
					textView.setBackgroundResource(R.drawable.gamebox_game_selector);
					int padding = getResources().getDimensionPixelSize(R.dimen.gamebox_padding_4);
					textView.setPadding(padding, padding, padding, padding);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.gamebox_font_size_large));
					textView.setTextColor(getResources().getColor(R.color.gamebox_color_white));
					textView.setGravity(Gravity.CENTER);
				}
				((TextView)convertView).setText(getGame(position).name);
				return convertView;
			}
		});
		gameList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A fetch starts when the game has no cached hotspot or the cached one is older
				// than appConfig.refresh_interval seconds; e.g. save_time 1000, now 1700 and an
				// interval of 600 gives 700 > 600, so HotspotTask runs. The choice is then saved,
				// the screen redrawn and the list collapsed.
				currentGame = games.get(position);
				hotspot = null;
				String json = dataStore.getHomepageMain(currentGame.id);
				if (json != null) {
					hotspot = new Gson().fromJson(json, Hotspot.class);
				}
				if (currentGame != null && (hotspot == null || new Date().getTime() / 1000 - hotspot.save_time > appConfig.refresh_interval)) {
					new HotspotTask(MainPageActivity.this, currentGame.id, hotspot == null ? null : hotspot.cursor)
					.execute();
				}
				Map<String, String> params = new HashMap<String, String>();
				params.put("game_id", currentGame.id);
				FlurryAgent.logEvent("PV_CHANGE_GAME", params);
				// Saved per account type, so loadGameList restores this game the next time this
				// type of account is loaded.
				dataStore.saveSelectedGame(userAccount.type, currentGame.id);
				refreshGameView();
				setListExpanded(false);
			}
		});
	}
	
	/**
	 * The banner and user header are redrawn in every case; game-specific entries are hidden with
	 * no current game, otherwise shown according to the game's share_role_enabled and
	 * game_hotspot_enabled flags.
	 */
	final void refreshGameView() {
		refreshBanner();
		refreshUserView();
		if (currentGame == null) {
			findViewById(R.id.game_name_layout).setVisibility(View.GONE);
			findViewById(R.id.linRoleShare).setVisibility(View.GONE);
			findViewById(R.id.gamebox_news).setVisibility(View.GONE);
		} else {
			findViewById(R.id.game_name_layout).setVisibility(View.VISIBLE);
			gameNameView.setText(currentGame.name);
			findViewById(R.id.linRoleShare).setVisibility(currentGame.share_role_enabled ? View.VISIBLE : View.GONE);
			findViewById(R.id.gamebox_news).setVisibility(currentGame.game_hotspot_enabled ? View.VISIBLE : View.GONE);
			refreshNewsRemind();
		}
	}

	/**
	 * Nickname is hidden when empty; the email line shows the icon field and the avatar comes from
	 * the subtitle URL, with a corner radius of Integer.MAX_VALUE so the image is rounded as far
	 * as its size allows.
	 */
	final void refreshUserView() {
		if (userAccount.title == null || TextUtils.isEmpty(userAccount.title)) {
			nicknameView.setVisibility(View.GONE);
		} else {
			nicknameView.setVisibility(View.VISIBLE);
		}
		nicknameView.setText(userAccount.title);
		emailView.setText(userAccount.icon);
		if (TextUtils.isEmpty(userAccount.subtitle)) {
			avatarView.setImageResource(R.drawable.gamebox_avatar_default);
		} else {
			ImageLoader.getInstance().displayImage(userAccount.subtitle, avatarView, new DisplayImageOptions.Builder().cacheOnDisk(true)
					.displayer(new RoundedBitmapDisplayer(Integer.MAX_VALUE)).build());
		}
	}
	
	/**
	 * With no current game the banner keeps whatever image it already shows; an empty URL falls
	 * back to the default game background.
	 */
	private void refreshBanner() {
		if (currentGame != null){
			ImageLoader.getInstance().displayImage(currentGame.home_banner_url,
					backgroundView, new DisplayImageOptions.Builder().showImageForEmptyUri(
					R.drawable.gamebox_default_game_bg).cacheOnDisk(true)
					.build());
		}

	}

	final void refreshNewsRemind() {
		findViewById(R.id.game_news_remind).setVisibility(
				hotspot != null && hotspot.remind ? View.VISIBLE
						: View.GONE);
	}
	
	
	/**
	 * Back first collapses an open game list; otherwise the task moves to the background, leaving
	 * this activity alive.
	 */
	@Override
	public void onBackPressed() {
		if (gameList.getVisibility() == View.VISIBLE) {
			setListExpanded(false);
		} else {
			moveTaskToBack(true);
		}
	}

	/**
	 * The role share and news cases read currentGame.id; refreshGameView hides those entries when
	 * currentGame is null.
	 */
	@Override
	@TargetApi(23)
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.message: {
			pointMessageView.setVisibility(View.GONE);
			FlurryAgent.logEvent("PV_MESSAGE");	
			Intent intent = new Intent(this, MailBoxActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.gamebox_scan_qrcode:
			FlurryAgent.logEvent("PV_QRCODE_SCANNER");
			// On API 23 and later without the camera permission, the scanner is not opened here;
			// the permission is requested with code 101, after a rationale dialog when the system
			// asks for one, and onRequestPermissionsResult opens the scanner if it is granted.
			if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
					DialogHelper.showConfirm(this,
							"允许使用相机，才可以拍照和扫码登录游戏。", "确定", "取消",
							new DialogHelper.Callback() {
								@Override
								public void onResult(AlertDialog dlg,
														   int which, String input) {
									// Only a result of 1 from the dialog requests the permission;
									// any other result leaves the scanner closed.
									if (which == 1) {
										requestPermissions(new String[]{Manifest.permission.CAMERA}, 101);
									}
								}
							});
					return;
				}
				requestPermissions(new String[]{Manifest.permission.CAMERA}, 101);
				return;
			}
			Intent intent = new Intent(this, QrCodeScanActivity.class);//扫描二维码
			startActivity(intent);
			break;
		case R.id.gamebox_security_consume:
			FlurryAgent.logEvent("PV_ACCOUNT_SAFETY_AND_CONSUMPTION");
			Intent intent1 = new Intent(this, SecurityFeaturesActivity.class);
			startActivity(intent1);
			break;
		case R.id.gamebox_role_share_to_me:
		{
			Map<String, String> params = new HashMap<String, String>();
			params.put("game_id", currentGame.id);
			FlurryAgent.logEvent("PV_ROLE_ASSIGN_TO_ME", params);
			Intent intent2 = new Intent(this, RoleShareToMeActivity.class);
			intent2.putExtra("game_id", currentGame.id);
			startActivity(intent2);
			break;
		}
		case R.id.gamebox_role_share_by_me:
		{
			Map<String, String> params = new HashMap<String, String>();
			params.put("game_id", currentGame.id);
			FlurryAgent.logEvent("PV_ROLE_SHARE_BY_ME", params);
			Intent intent3 = new Intent(this, RoleShareByMeActivity.class);
			intent3.putExtra("game_id", currentGame.id);
			startActivity(intent3);
			break;
		}
		case R.id.gamebox_news:
		{
			Map<String, String> params = new HashMap<String, String>();
			params.put("game_id", currentGame.id);
			FlurryAgent.logEvent("PV_GAME_INFO", params);
			Intent intent4 = new Intent(this, NewsActivity.class);
			intent4.putExtra("game_id", currentGame.id);
			startActivity(intent4);
			// Clearing the reminder also stamps save_time with the current seconds and stores the
			// hotspot, so the dot stays off and the refresh interval counted in onItemClick
			// restarts.
			if (hotspot != null && hotspot.remind) {
				hotspot.remind = false;
				hotspot.save_time = new Date().getTime() / 1000;
				dataStore.saveHomepageMain(
						currentGame.id,
						new Gson().toJson(hotspot));
				findViewById(R.id.game_news_remind).setVisibility(
						View.GONE);
			}
			break;
		}
		case R.id.game_name_layout:
			setListExpanded(gameList.getVisibility() != View.VISIBLE);
			break;
		case R.id.settings:
			startActivity(new Intent(this, SettingActivity.class));
			break;
		// An empty title sends the user to fill in their profile first; otherwise the profile
		// screen opens.
		case R.id.gamebox_main_avatar:
			if (userAccount.title == null || TextUtils.isEmpty(userAccount.title)) {
				startActivity(new Intent(this, InitUserInfoActivity.class));
			} else {
				startActivity(new Intent(this, UserInfoActivity.class));
			}
		}
	}
	
	/**
	 * A new-message broadcast shows the message dot; a user info broadcast rereads the current
	 * login and redraws only the header.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.netease.gamebox.ACTION_NEW_MESSAGE".equals(action)) {
				pointMessageView.setVisibility(View.VISIBLE);
			} else if ("com.netease.gamebox.ACTION_UPDATE_USER_INFO".equals(action)) {
				userAccount = dataStore.getCurrentLogin();
				refreshUserView();
			}
		}
	};
	
	/**
	 * Order matters: initState fills the fields that bindViews and refreshGameView read, and the
	 * hotspot is fetched at startup only for a game chosen from cache, whatever the age of its
	 * cached copy.
	 */
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);		
		setContentView(R.layout.gamebox_main_page);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.netease.gamebox.ACTION_NEW_MESSAGE");
		filter.addAction("com.netease.gamebox.ACTION_UPDATE_USER_INFO");
		LocalBroadcastManager.getInstance(MainPageActivity.this).registerReceiver(receiver, filter);
		initState();
		bindViews();
		refreshGameView();
		new AppConfigTask(this).execute();
		new RecommendedGamesTask(MainPageActivity.this).execute();
		new GameListTask(MainPageActivity.this).execute();
		
		if (currentGame != null)
			new HotspotTask(MainPageActivity.this, currentGame.id, hotspot == null ? null
				: hotspot.cursor).execute();
	}
	
	// 生命周期结束时注销广播接收器
	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		LocalBroadcastManager.getInstance(MainPageActivity.this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * The game list is rebuilt only when the login's account type changed or none was held, since
	 * the saved game choice and recommendations depend on the account.
	 */
	@Override
	protected void onNewIntent(Intent intent) {		
		super.onNewIntent(intent);
		DownloadRecord newAccount = dataStore.getCurrentLogin();
		if (userAccount == null || !newAccount.type.equals(userAccount.type)) {
			userAccount = newAccount;
			loadGameList();
			refreshGameView();
			new RecommendedGamesTask(MainPageActivity.this).execute();
		}
	}

	@Override
	@TargetApi(23)
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 101 is the one used by the scanner click; the permission is checked again
		// rather than read from grantResults.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 101:
				if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
					startActivity(new Intent(this, QrCodeScanActivity.class));
				} else {
					Toast.makeText(this, "获取“相机”权限失败，请在系统设置中为乐玩助手开启“相机”权限。", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
		}
	}

	/**
	 * Fetches the app config and stores it; the cached config and game list are read again after.
	 */
	static class AppConfigTask extends AsyncTask<Void, Void, AccountRecord> {
		private final MainPageActivity activity;

		AppConfigTask(MainPageActivity activity) {
			this.activity = activity;
		}

		@Override
		protected AccountRecord doInBackground(Void... params) {
			try {
				// The record is read back from the store after saving, so the activity receives
				// exactly what was stored; an ApiException returns null and the current config is
				// kept.
				PayloadRecord payload = new ConfigLoader(activity.getApplicationContext()).loadConfig();
				ApiClient.AppData data = new ApiClient(activity.getApplicationContext()).getAppData(payload.tag, activity.userAccount.url);
				activity.dataStore.saveAppConfig(data.version, data.appConfig, data.gameData, data.achievementData, data.androidClientVersion, data.webviewInject);
				return activity.dataStore.getAppConfig();
			} catch (ApiClient.ApiException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(AccountRecord record) {
			// Only the config fields are replaced here; the game list is not rebuilt by this task.
			if (record != null) {
				activity.cachedData = record;
				activity.appConfig = new Gson().fromJson(record.token, AppConfig.class);
			}
		}
	}

	/**
	 * Fetches the recommended games and stores them, then rebuilds the game list.
	 */
	static class RecommendedGamesTask extends AsyncTask<Void, Void, Boolean> {
		private final MainPageActivity activity;

		RecommendedGamesTask(MainPageActivity activity) {
			this.activity = activity;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Returns true only when both the fetch and the save finished without an ApiException.
			try {
				PayloadRecord payload = new ConfigLoader(activity.getApplicationContext()).loadConfig();
				activity.dataStore.saveRecommendedGames(new ApiClient(activity.getApplicationContext()).getAppRecommend(payload.tag, activity.userAccount.url));
				return true;
			} catch (ApiClient.ApiException e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean saved) {
			// The list is rebuilt from the new recommendations unless the activity is already
			// finishing.
			if (saved && !activity.isFinishing()) {
				activity.loadGameList();
				activity.refreshGameView();
			}
		}
	}

	/**
	 * Reads the stored game list again (the app config fetch refreshes it) and redraws the game.
	 */
	static class GameListTask extends AsyncTask<Void, Void, AccountRecord> {
		private final MainPageActivity activity;

		GameListTask(MainPageActivity activity) {
			this.activity = activity;
		}

		@Override
		protected AccountRecord doInBackground(Void... params) {
			// Only reads the store; no network request is made.
			return activity.dataStore.getAppConfig();
		}

		@Override
		protected void onPostExecute(AccountRecord record) {
			// A null record leaves the current list untouched.
			if (record != null && !activity.isFinishing()) {
				activity.cachedData = record;
				activity.loadGameList();
				activity.refreshGameView();
			}
		}
	}

	/**
	 * Fetches one game's hotspot and stores it with its save time. The hotspot request takes no
	 * cursor, so the cached one is only kept here.
	 */
	static class HotspotTask extends AsyncTask<Void, Void, String> {
		private final MainPageActivity activity;
		private final String gameId;
		private final String cursor;

		HotspotTask(MainPageActivity activity, String gameId, String cursor) {
			this.activity = activity;
			this.gameId = gameId;
			this.cursor = cursor;
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				// save_time is added in seconds before storing, so the age checks in onItemClick
				// and in NewsActivity have a timestamp to compare against.
				PayloadRecord payload = new ConfigLoader(activity.getApplicationContext()).loadConfig();
				JSONObject json = new JSONObject(new ApiClient(activity.getApplicationContext()).getHotspotMain(payload.tag, activity.userAccount.url, gameId));
				json.put("save_time", new Date().getTime() / 1000);
				activity.dataStore.saveHomepageMain(gameId, json.toString());
				return json.toString();
			} catch (ApiClient.ApiException e) {
				return null;
			} catch (JSONException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String json) {
			// The result is stored for its game in any case, but applied only if that game is
			// still current, since the user may have switched games while the request ran.
			if (json != null && !activity.isFinishing() && activity.currentGame != null && gameId.equals(activity.currentGame.id)) {
				activity.hotspot = new Gson().fromJson(json, Hotspot.class);
				activity.refreshNewsRemind();
			}
		}
	}
}
