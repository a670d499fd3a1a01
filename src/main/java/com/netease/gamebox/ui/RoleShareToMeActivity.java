/*
 * Lists the shares of one game made to the current user, grouped by the receiving role, with
 * pull-to-refresh and long-press deletion. onCreate needs a non-empty "game_id" extra. It builds a
 * header from the login record and the cached game list, keeping the matching Game in gameInfo,
 * adds an intro footer and starts LoadShareToMeTask. That task fills shareList, buildItems derives
 * itemList with groupHead flags, and ShareToMeAdapter reads itemList directly. A long press offers
 * one delete entry that runs DeleteShareTask; on success it calls loadRecords so the list is
 * fetched again.
 */
package com.netease.gamebox.ui;

import android.content.DialogInterface;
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
import com.netease.gamebox.util.DialogHelper;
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

public class RoleShareToMeActivity extends BaseActivity implements OnXListViewListener{
	
	private CacheStore dbHelper;
	DownloadRecord user;
	LoginPresenter settings;
	String gameId;
	/**
	 * The cached Game whose id matches gameId; it stays null when the config is absent or has no
	 * match.
	 */
	Game gameInfo;
	
	/**
	 * Last successful server result; it is null until the first load, which alone shows the
	 * loading dialog.
	 */
	ArrayList<ShareRole> shareList;
	/**
	 * Adapter rows rebuilt by buildItems, grouped by target role, each group keeping shareList
	 * order.
	 */
	ArrayList<ShareToMeItem> itemList;
	
	XListView listView;
	TextView footerText;
	ShareToMeAdapter adapter;
	/**
	 * Shared by the load and delete tasks, which show and dismiss it.
	 */
	LoadingDialog loadingDialog;
	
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
		
		setContentView(R.layout.gamebox_role_share_to_me);
		
		loadingDialog = new LoadingDialog(this);
		
		adapter = new ShareToMeAdapter(this);
		listView = (XListView) findViewById(R.id.role_list);
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		// Positions include the header, so the item comes from the wrapping adapter. Header and
		// footer rows yield no ShareToMeItem and return false, leaving the press unhandled.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = parent.getAdapter().getItem(position);
				if(item == null || !(item instanceof ShareToMeItem)) return false;
				// flurry
				Map<String, String> params = new HashMap<String, String>();
				params.put("game_id", gameId);
				FlurryAgent.logEvent("PV_ROLE_ASSIGN_TO_ME_DELETE", params);
				// Declared final so the dialog callback can read its share_id after this listener
				// returns.
				final ShareRole share = ((ShareToMeItem)item).shareRole;
				String[] items = new String[]{"删除"};
				// The dialog lists one entry, so any selection starts the delete and which is not
				// checked.
				DialogHelper.showItems(getActivity(), items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new DeleteShareTask(RoleShareToMeActivity.this, share.share_id).execute();
					}
				});
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
		
		View header = LayoutInflater.from(this).inflate(R.layout.gamebox_role_share_to_me_header, listView, false);
		ImageView avatar = (ImageView) header.findViewById(R.id.avatar);
		// The login record's subtitle is loaded as an image URL, cached on disk and drawn fully
		// rounded.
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
		displayname.setText(user.icon);
		ImageView gameIcon = (ImageView) header.findViewById(R.id.game_icon);
		// The app config record's secret field holds a JSON array of Game. The first entry whose
		// id equals gameId is stored in gameInfo and its icon is loaded.
		AccountRecord cache = dbHelper.getAppConfig();
		if(cache != null){
			ArrayList<Game> gameList = new Gson().fromJson(cache.secret, new TypeToken<ArrayList<Game>>(){}.getType());
			if(gameList != null){
				for(Game g : gameList){
					if(gameId.equals(g.id)){
						gameInfo = g;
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
				Intent intro = new Intent(RoleShareToMeActivity.this, WebLinksActivity.class);
				intro.putExtra("title", "详细介绍");
				intro.putExtra("url", "https://api.example/static/html/roleshare/g18/desc_android.html");
				startActivity(intro);
			}
		});
		
		// Unlike the by-me screen, no text is set here, so the layout's own text stays until the
		// first load finishes.
		this.footerText = (TextView) footer.findViewById(R.id.des);
		listView.addFooterView(footer);
		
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
				FlurryAgent.logEvent("PV_ROLE_ASSIGN_TO_ME_RECORD", params);
				Intent used = new Intent(RoleShareToMeActivity.this, RoleRentRecordActivity.class);
				// RoleRentRecordActivity receives the same game id.
				used.putExtra("game_id", gameId);
				startActivity(used);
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
		// Each pull starts a new load; onPostExecute ends the indicator with stopRefresh.
		loadRecords();
	}
	
	
	@Override
	public void onLoadMore() {
		
	}
	
	
	final void loadRecords(){
		// A fresh task per call, since an AsyncTask instance can be executed only once; also used
		// by DeleteShareTask after a delete.
		new LoadShareToMeTask(this).execute();
	}
	
	
	// the first item of each target role starts a new group
	final void buildItems(){
		if(itemList == null){
			itemList = new ArrayList<ShareToMeItem>();
		}
		itemList.clear();
		// itemList is cleared first, so a null shareList leaves no stale rows.
		if(shareList == null) return;
		Map<String, ArrayList<ShareToMeItem>> map = new HashMap<String, ArrayList<ShareToMeItem>>();
		for(ShareRole share : shareList){
			ShareToMeItem item = new ShareToMeItem(this);
			item.shareRole = share;
			// String.valueOf accepts whatever type host_id has and turns it into text for the key.
			String targetHost = String.valueOf(share.config.share_target.role.host_id);
			// The key is the host's length, a colon, the host and the role id. The length keeps
			// splits apart: host 1 role 23 gives "1:123", while host 12 role 3 gives "2:123".
			String host_id = targetHost.length() + ":" + targetHost + share.config.share_target.role.role_id;
			ArrayList<ShareToMeItem> group = map.get(host_id);
			if(group == null) {
				group = new ArrayList<ShareToMeItem>();
				map.put(host_id, group);
				// Only the first share seen for a key heads the group, so each group title appears
				// once.
				item.groupHead = true;
			}
			group.add(item);
		}
		// Groups follow HashMap order, not server order; within a group the head stays first.
		for(Map.Entry<String, ArrayList<ShareToMeItem>> i : map.entrySet()){
			itemList.addAll(i.getValue());
		}
	}
	
	
	/**
	 * One row of the list: a share, and whether it opens its target role's group.
	 */
	static class ShareToMeItem {
		ShareRole shareRole;
		boolean groupHead;
		
		ShareToMeItem(RoleShareToMeActivity activity) {
		}
	}
	
	
	static class ShareToMeAdapter extends BaseAdapter {
		private RoleShareToMeActivity activity;
		/**
		 * Shared by all rows to format expiry times; expire_time is in seconds and is multiplied
		 * by 1000.
		 */
		private SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm");
		
		ShareToMeAdapter(RoleShareToMeActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public int getCount() {
			return activity.itemList == null ? 0 : activity.itemList.size();
		}
		
		@Override
		public ShareToMeItem getItem(int position) {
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
			ShareToMeItem item = getItem(position);
			ShareRole share = item.shareRole;
			// Visibility is set on every bind because a recycled view may come from a head row or
			// from a plain row.
			TextView group = (TextView) convertView.findViewById(R.id.group_title);
			// The receiving role heads each group once.
			if(item.groupHead){
				group.setVisibility(View.VISIBLE);
				// The group title names the receiving role and its host.
				group.setText(share.config.share_target.role.role_info.nickname + "  " + share.config.share_target.role.role_info.host_name);
			} else {
				group.setVisibility(View.GONE);
			}
			TextView nickname = (TextView) convertView.findViewById(R.id.role_nickname);
			// Each row describes the lending owner's role, its nickname and grade.
			nickname.setText(share.owner_info.role_info.nickname + "  " + share.owner_info.role_info.grade);
			TextView target = (TextView) convertView.findViewById(R.id.role_target);
			// The owner's host name fills the "from" text.
			target.setText(activity.getString(R.string.gamebox_sharerole_from, share.owner_info.role_info.host_name));
			TextView expire = (TextView) convertView.findViewById(R.id.role_expire);
			expire.setText(activity.getString(R.string.gamebox_sharerole_expire, timeFormat.format(new Date(share.config.expire_time*1000L))));
			return convertView;
		}
	}
	
	
	/**
	 * Loads every share of the game lent to the current user and rebuilds the grouped list.
	 */
	static class LoadShareToMeTask extends AsyncTask<Void, Void, ArrayList<ShareRole>> {
		private RoleShareToMeActivity activity;
		private String errorMessage;
		
		LoadShareToMeTask(RoleShareToMeActivity activity) {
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
				return new ApiClient(GameBoxApplication.getInstance()).getShareToMe(deviceId, activity.user.url, activity.gameId);
			} catch (ApiClient.ApiException e) {
				// An ApiException becomes a null result, and its message is kept for the toast.
				errorMessage = e.getMessageText();
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(ArrayList<ShareRole> result) {
			// Results arriving after the screen starts finishing are dropped so its views and
			// dialog are not touched.
			if(activity.isFinishing()) return;
			// Both indicators end before the error check, so a failure leaves neither showing.
			activity.loadingDialog.dismiss();
			activity.listView.stopRefresh();
			if(result == null){
				ToastUtils.showMessage(errorMessage);
				return;
			}
			activity.shareList = result;
			activity.buildItems();
			activity.adapter.notifyDataSetChanged();
			// An empty result shows the no-record footer; otherwise the tips text is shown.
			activity.footerText.setText(result.isEmpty() ? R.string.gamebox_sharerole_tome_norecord : R.string.gamebox_sharerole_tome_tips);
		}
	}
	
	
	/**
	 * Deletes one share lent to the current user, then reloads the list.
	 */
	static class DeleteShareTask extends AsyncTask<Void, Void, Boolean> {
		private RoleShareToMeActivity activity;
		private String shareId;
		private String errorMessage;
		
		DeleteShareTask(RoleShareToMeActivity activity, String shareId) {
			this.activity = activity;
			this.shareId = shareId;
		}
		
		@Override
		protected void onPreExecute() {
			// Shown on every delete, unlike the load task, so the screen is covered until the
			// server answers.
			activity.loadingDialog.show();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				String deviceId = new ConfigLoader(GameBoxApplication.getInstance()).loadConfig().tag;
				// Sends the device tag, the login record's url and the chosen share_id; the call's
				// Boolean is returned as the result.
				return new ApiClient(GameBoxApplication.getInstance()).deleteShare(deviceId, activity.user.url, shareId);
			} catch (ApiClient.ApiException e) {
				errorMessage = e.getMessageText();
				// An ApiException becomes false, and its message is kept for the toast.
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			if(activity.isFinishing()) return;
			activity.loadingDialog.dismiss();
			// On failure the stored message is shown and the list is not reloaded, so the row
			// stays.
			if(!success){
				ToastUtils.showMessage(errorMessage);
				return;
			}
			// Reloads from the server rather than removing the row locally. If an earlier load
			// succeeded, shareList is non-null and the reload shows no dialog.
			activity.loadRecords();
		}
	}
	
}
