package com.netease.gamebox.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.e.a.b.e_2;
import com.e.a.b.f_2;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netease.gamebox.R;
import com.netease.gamebox.presenter.LoginPresenter;
import com.netease.gamebox.util.SafeClickListener;
import com.netease.gamebox.db.AccountStore;
import com.netease.gamebox.db.GameCache;
import com.netease.gamebox.db.RoleBorrowHistoryDao;
import com.netease.gamebox.db.data.Game;
import com.netease.gamebox.db.data.ShareRole;
import com.netease.gamebox.view.LoadingDialog;
import com.netease.gamebox.view.XListView;
import com.netease.gamebox.view.XListViewListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists the roles the current user shares for one game, grouped by owner host. A pull to refresh
 * reloads the whole list.
 */
public class RoleShareByMeActivity extends BaseActivity implements XListViewListener{
	
	private AccountStore dbHelper;
	RoleBorrowHistoryDao user;
	LoginPresenter settings;
	String gameId;
	
	ArrayList<ShareRole> shareList;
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
		// Without a game id, nothing can be loaded or forwarded, so the screen closes.
		gameId = i.getStringExtra("game_id");
		if(TextUtils.isEmpty(gameId)){
			finish();
			return;
		}
		dbHelper = new AccountStore(this);
		user = dbHelper.getCurrentUser();
		settings = new LoginPresenter(this);
		
		setContentView(R.layout.gamebox_role_share_by_me);
		
		loadingDialog = new LoadingDialog(this);
		
		adapter = new ShareByMeAdapter(this);
		listView = (XListView) findViewById(R.id.role_list);
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		// There is no paging: onLoadMore is empty and every load rebuilds the full list.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		View header = LayoutInflater.from(this).inflate(R.layout.gamebox_role_share_to_me_header, listView, false);
		ImageView avatar = (ImageView) header.findViewById(R.id.avatar);
		// The avatar is only requested when a URL exists. Otherwise the image view keeps its
		// layout default.
		if(!TextUtils.isEmpty(user.avatarUrl)){
			f_2.a().a(user.avatarUrl, avatar, new e_2()
		  .c(true).a(new com.e.a.b.c.b(Integer.MAX_VALUE)).a());
		}
		TextView nickname = (TextView) header.findViewById(R.id.nickname);
		// An empty nickname hides its view instead of showing a blank line.
		if(user.nickname != null && !TextUtils.isEmpty(user.nickname)){
			nickname.setText(user.nickname);
		} else {
			nickname.setVisibility(View.GONE);
		}
		TextView displayname = (TextView) header.findViewById(R.id.displayname);
		displayname.setText(user.displayName);
		ImageView gameIcon = (ImageView) header.findViewById(R.id.game_icon);
		// The game icon comes from the cached game list JSON. With no cache or no matching id, the
		// icon is left unset.
		GameCache cache = dbHelper.getGameCache();
		if(cache != null){
			ArrayList<Game> gameList = new Gson().fromJson(cache.gamesJson, new TypeToken<ArrayList<Game>>(){}.getType());
			if(gameList != null){
				for(Game g : gameList){
					if(gameId.equals(g.id)){
						f_2.a().a(g.icon_url, gameIcon);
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
		// Starts as the no-record text.
		footerText.setText(R.string.gamebox_sharerolebyme_norecord);
		listView.addFooterView(footer);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position counts the header, so the item is read through the list's own
				// adapter. Header and footer positions are not ShareByMeItem and are ignored.
				Object item = parent.getAdapter().getItem(position);
				if(item == null || !(item instanceof ShareByMeItem)) return;
				// flurry
				Map<String, String> params = new HashMap<String, String>();
				params.put("game_id", gameId);
				FlurryAgent.logEvent("PV_ROLE_SHARE_BY_ME_DETAIL", params);
				ShareRole share = ((ShareByMeItem)item).shareRole;
				Intent detail = new Intent(RoleShareByMeActivity.this, RoleShareDetailActivity.class);
				// The share travels as JSON in the "detail" extra. RoleShareDetailActivity parses
				// it back and finishes if it is missing.
				String json = new Gson().toJson(share);
				detail.putExtra("detail", json);
				startActivity(detail);
			}
		});
		
		loadRecords();
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		TextView record = createMenuTextView();
		record.setText("记录");
		record.setOnClickListener(new SafeClickListener() {
			@Override
			protected void onSafeClick(View v) {
				// flurry
				Map<String, String> params = new HashMap<String, String>();
				params.put("game_id", gameId);
				FlurryAgent.logEvent("PV_ROLE_SHARE_BY_ME_RECORD", params);
				Intent rentRecord = new Intent(RoleShareByMeActivity.this, RoleRentRecordActivity.class);
				// RoleRentRecordActivity finishes without this extra.
				rentRecord.putExtra("game_id", gameId);
				startActivity(rentRecord);
			}
		});
		MenuItem menuItem = menu.add(0, 0, 0, null);
		MenuItemCompat.setActionView(menuItem, record);
		MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	
	
	@Override
	public void onRefresh() {
		loadRecords();
	}
	
	
	@Override
	public void onLoadMore() {
		
	}
	
	
	private void loadRecords(){
		// Each call starts a new task, including every refresh.
		new LoadShareByMeTask(this).execute();
	}
	
	
	// the first item of each owner host starts a new group
	final void buildItems(){
		if(itemList == null){
			itemList = new ArrayList<ShareByMeItem>();
		}
		itemList.clear();
		// The list is cleared before this check, so a null result shows as empty rather than as
		// stale items.
		if(shareList == null) return;
		Map<String, ArrayList<ShareByMeItem>> map = new HashMap<String, ArrayList<ShareByMeItem>>();
		for(ShareRole share : shareList){
			ShareByMeItem item = new ShareByMeItem(this);
			item.shareRole = share;
			// Groups by owner host id alone, so different roles on one host share a group.
			String host_id = share.owner_info.host_id;
			ArrayList<ShareByMeItem> group = map.get(host_id);
			if(group == null) {
				group = new ArrayList<ShareByMeItem>();
				map.put(host_id, group);
				item.groupHead = true;
			}
			group.add(item);
		}
		// Groups follow HashMap order. Within a group, items keep their shareList order.
		for(Map.Entry<String, ArrayList<ShareByMeItem>> i : map.entrySet()){
			itemList.addAll(i.getValue());
		}
	}
	
}
