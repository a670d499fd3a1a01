/*
 * Lists the shares of one game that the current user has made, grouped under each owner host, with
 * pull-to-refresh. onCreate needs a non-empty "game_id" extra. It builds a header from the login
 * record and the cached game list and a footer whose text switches between an empty message and
 * tips, then starts LoadShareByMeTask. The task fills shareList, buildItems turns it into itemList
 * with groupHead flags, and ShareByMeAdapter reads itemList directly. Tapping a row opens
 * RoleShareDetailActivity with the share as JSON, and the action bar text opens
 * RoleRentRecordActivity for the same game.
 */
package com.netease.gamebox.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.R;
import com.netease.gamebox.ToastUtils;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.presenter.LoginPresenter;
import com.netease.gamebox.util.ViewUtils.DebouncedClickListener;
import com.netease.gamebox.db.AccountRecord;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.DownloadRecord;
import com.netease.gamebox.db.data.Game;
import com.netease.gamebox.db.data.ShareRole;
import com.netease.gamebox.view.LoadingDialog;
import com.netease.gamebox.view.XListView;
import com.netease.gamebox.view.XListView.OnXListViewListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RoleShareByMeActivity extends BaseActivity implements OnXListViewListener{
	
	private CacheStore dbHelper;
	DownloadRecord user;
	LoginPresenter settings;
	String gameId;
	
	/**
	 * Last successful server result; it is null until the first load, and onPreExecute checks that
	 * to decide whether to show the loading dialog.
	 */
	ArrayList<ShareRole> shareList;
	/**
	 * Rows for the adapter, rebuilt by buildItems: grouped by owner host, each group keeping
	 * shareList order.
	 */
	ArrayList<ShareByMeItem> itemList;
	
	XListView listView;
	ShareByMeAdapter adapter;

	TextView footerText;
	private LoadingDialog loadingDialog;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		if(i == null){
			finish();
			return;
		}
		gameId = i.getStringExtra("game_id");
		if(TextUtils.isEmpty(gameId)){
			finish();
			return;
		}
		dbHelper = CacheStore.getInstance();
		user = dbHelper.getCurrentLogin();
		settings = new LoginPresenter(this);
		
		setContentView(R.layout.gamebox_role_share_by_me);
		
		loadingDialog = new LoadingDialog(this);
		
		adapter = new ShareByMeAdapter(this);
		listView = (XListView) findViewById(R.id.role_list);
		// The adapter is set before the header and footer are added; refresh is on and load-more
		// is off, and onLoadMore does nothing.
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		View header = LayoutInflater.from(this).inflate(R.layout.gamebox_role_share_to_me_header, listView, false);
		ImageView avatar = (ImageView) header.findViewById(R.id.avatar);
		// The login record's subtitle is loaded as an image URL, cached on disk and drawn fully
		// rounded; when it is empty the view keeps what the layout gave it.
		if(!TextUtils.isEmpty(user.subtitle)){
			ImageLoader.getInstance().displayImage(user.subtitle, avatar, new DisplayImageOptions.Builder()
		  .cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(Integer.MAX_VALUE)).build());
		}
		TextView nickname = (TextView) header.findViewById(R.id.nickname);
		if(user.title != null && !TextUtils.isEmpty(user.title)){
			nickname.setText(user.title);
		} else {
			// With no title the nickname view is hidden, not left blank.
			nickname.setVisibility(View.GONE);
		}
		TextView displayname = (TextView) header.findViewById(R.id.displayname);
		// displayname shows the login record's icon field as text.
		displayname.setText(user.icon);
		ImageView gameIcon = (ImageView) header.findViewById(R.id.game_icon);
		// The app config record's secret field holds a JSON array of Game. The icon of the entry
		// whose id equals gameId is loaded; with no config or no match, the icon stays as
		// inflated.
		AccountRecord cache = dbHelper.getAppConfig();
		if(cache != null){
			ArrayList<Game> gameList = new Gson().fromJson(cache.secret, new TypeToken<ArrayList<Game>>(){}.getType());
			if(gameList != null){
				for(Game g : gameList){
					if(gameId.equals(g.id)){
						ImageLoader.getInstance().displayImage(g.icon_url, gameIcon);
						break;
					}
				}
			}
		}
		listView.addHeaderView(header);
		
		View footer = LayoutInflater.from(this).inflate(R.layout.gamebox_role_share_to_me_footer, listView, false);
		View intro = footer.findViewById(R.id.intro);
		intro.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intro = new Intent(RoleShareByMeActivity.this, WebLinksActivity.class);
				intro.putExtra("title", "详细介绍");
				intro.putExtra("url", "https://api.example/static/html/roleshare/g18/desc_android.html");
				startActivity(intro);
			}
		});
		
		footerText = (TextView) footer.findViewById(R.id.des);
		// The footer starts with the no-record text until the first load replaces it.
		footerText.setText(R.string.gamebox_sharerolebyme_norecord);
		listView.addFooterView(footer);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With a header present, positions are offset, so the item is taken from the
				// list's wrapping adapter and not from itemList by position.
				Object item = parent.getAdapter().getItem(position);
				// Taps on the header or footer yield no ShareByMeItem and are ignored.
				if(item == null || !(item instanceof ShareByMeItem)) return;
				// flurry
				Map<String, String> params = new HashMap<String, String>();
				params.put("game_id", gameId);
				FlurryAgent.logEvent("PV_ROLE_SHARE_BY_ME_DETAIL", params);
				ShareRole share = ((ShareByMeItem)item).shareRole;
				Intent detail = new Intent(RoleShareByMeActivity.this, RoleShareDetailActivity.class);
				// The share is passed as Gson JSON under "detail", which RoleShareDetailActivity
				// parses back into a ShareRole.
				String json = new Gson().toJson(share);
				detail.putExtra("detail", json);
				startActivity(detail);
			}
		});
		
		loadRecords();
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		TextView record = createActionTextView();
		record.setText("记录");
		record.setOnClickListener(new DebouncedClickListener() {
			@Override
			protected void onSafeClick(View v) {
				// flurry
				Map<String, String> params = new HashMap<String, String>();
				params.put("game_id", gameId);
				FlurryAgent.logEvent("PV_ROLE_SHARE_BY_ME_RECORD", params);
				// The record screen receives the same game id under "game_id", which it requires
				// or it closes.
				Intent rentRecord = new Intent(RoleShareByMeActivity.this, RoleRentRecordActivity.class);
				rentRecord.putExtra("game_id", gameId);
				startActivity(rentRecord);
			}
		});
		// One menu item with id 0 carries the text view as its action view and is always shown in
		// the action bar.
		MenuItem menuItem = menu.add(0, 0, 0, null);
		MenuItemCompat.setActionView(menuItem, record);
		MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	
	
	@Override
	public void onRefresh() {
		// Each pull starts a new load task; its onPostExecute calls stopRefresh to end the pull
		// indicator.
		loadRecords();
	}
	
	
	@Override
	public void onLoadMore() {
		
	}
	
	
	private void loadRecords(){
		// Each call creates a fresh task because an AsyncTask instance can be executed only once.
		new LoadShareByMeTask(this).execute();
	}
	
	
	// the first item of each owner host starts a new group
	final void buildItems(){
		if(itemList == null){
			itemList = new ArrayList<ShareByMeItem>();
		}
		itemList.clear();
		// itemList is cleared before the null check, so a null shareList leaves an empty list and
		// no stale rows.
		if(shareList == null) return;
		Map<String, ArrayList<ShareByMeItem>> map = new HashMap<String, ArrayList<ShareByMeItem>>();
		for(ShareRole share : shareList){
			ShareByMeItem item = new ShareByMeItem(this);
			item.shareRole = share;
			// Only the owner host_id is used, so shares of different roles on one host fall into
			// one group; the first share seen for a host gets groupHead.
			String host_id = share.owner_info.host_id;
			ArrayList<ShareByMeItem> group = map.get(host_id);
			if(group == null) {
				group = new ArrayList<ShareByMeItem>();
				map.put(host_id, group);
				item.groupHead = true;
			}
			group.add(item);
		}
		// Groups follow HashMap order, not server order, but within a group shares keep shareList
		// order and the head stays first.
		for(Map.Entry<String, ArrayList<ShareByMeItem>> i : map.entrySet()){
			itemList.addAll(i.getValue());
		}
	}
	
	
	/**
	 * One row of the list: a share, and whether it opens its owner host's group.
	 */
	static class ShareByMeItem {
		ShareRole shareRole;
		boolean groupHead;
		
		ShareByMeItem(RoleShareByMeActivity activity) {
		}
	}
	
	
	static class ShareByMeAdapter extends BaseAdapter {
		private RoleShareByMeActivity activity;
		/**
		 * Shared by all rows to format expiry times; expire_time is in seconds and is multiplied
		 * by 1000 before formatting.
		 */
		private SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm");
		
		ShareByMeAdapter(RoleShareByMeActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public int getCount() {
			return activity.itemList == null ? 0 : activity.itemList.size();
		}
		
		@Override
		public ShareByMeItem getItem(int position) {
			return activity.itemList.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = LayoutInflater.from(activity).inflate(R.layout.gamebox_role_share_item, parent, false);
			}
			ShareByMeItem item = getItem(position);
			ShareRole share = item.shareRole;
			// Visibility is set on every bind because a recycled view may come from a head row or
			// from a plain row.
			TextView group = (TextView) convertView.findViewById(R.id.group_title);
			// The owner host heads each group once.
			if(item.groupHead){
				group.setVisibility(View.VISIBLE);
				group.setText(share.owner_info.role_info.host_name);
			} else {
				group.setVisibility(View.GONE);
			}
			TextView nickname = (TextView) convertView.findViewById(R.id.role_nickname);
			// The owner role's nickname and grade, separated by two spaces.
			nickname.setText(share.owner_info.role_info.nickname + "  " + share.owner_info.role_info.grade);
			TextView target = (TextView) convertView.findViewById(R.id.role_target);
			// Names the role that the share targets.
			target.setText(activity.getString(R.string.gamebox_sharerole_lend_to, share.config.share_target.role.role_info.nickname));
			TextView expire = (TextView) convertView.findViewById(R.id.role_expire);
			expire.setText(activity.getString(R.string.gamebox_sharerole_expire, timeFormat.format(new Date(share.config.expire_time*1000L))));
			return convertView;
		}
	}
	
	
	/**
	 * Loads every share of the game lent by the current user and rebuilds the grouped list.
	 */
	static class LoadShareByMeTask extends AsyncTask<Void, Void, ArrayList<ShareRole>> {
		private RoleShareByMeActivity activity;
		private String errorMessage;
		
		LoadShareByMeTask(RoleShareByMeActivity activity) {
			this.activity = activity;
		}
		
		@Override
		protected void onPreExecute() {
			// The dialog covers only the first load; refreshes show the list header instead.
			if(activity.shareList == null){
				activity.loadingDialog.show();
			}
		}
		
		@Override
		protected ArrayList<ShareRole> doInBackground(Void... params) {
			try {
				// Runs off the main thread with the device tag, the login record's url and the
				// game id.
				String deviceId = new ConfigLoader(GameBoxApplication.getInstance()).loadConfig().tag;
				return new ApiClient(GameBoxApplication.getInstance()).getShareByMe(deviceId, activity.user.url, activity.gameId);
			} catch (ApiClient.ApiException e) {
				// An ApiException becomes a null result, and its message is kept for the toast in
				// onPostExecute.
				errorMessage = e.getMessageText();
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(ArrayList<ShareRole> result) {
			// Results that arrive after the screen starts finishing are dropped so its views and
			// dialog are not touched.
			if(activity.isFinishing()) return;
			// The dialog and the pull indicator are both ended before the error check, so neither
			// stays up after a failure.
			activity.loadingDialog.dismiss();
			activity.listView.stopRefresh();
			if(result == null){
				ToastUtils.showMessage(errorMessage);
				return;
			}
			// A failed load returns above and keeps the previous shareList and rows on screen.
			activity.shareList = result;
			activity.buildItems();
			activity.adapter.notifyDataSetChanged();
			// An empty result restores the no-record footer; otherwise the tips text is shown.
			activity.footerText.setText(result.isEmpty() ? R.string.gamebox_sharerolebyme_norecord : R.string.gamebox_sharerolebyme_tips);
		}
	}
	
}
