package com.netease.gamebox.ui;

import android.content.DialogInterface;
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
import com.netease.gamebox.util.DialogHelper;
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
 * Lists the roles shared to the current user for one game, grouped by target role. A long press
 * offers deletion.
 */
public class RoleShareToMeActivity extends BaseActivity implements XListViewListener{
	
	private AccountStore dbHelper;
	RoleBorrowHistoryDao user;
	LoginPresenter settings;
	String gameId;
	Game gameInfo;
	
	ArrayList<ShareRole> shareList;
	ArrayList<ShareToMeItem> itemList;
	
	XListView listView;
	TextView footerText;
	ShareToMeAdapter adapter;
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
		// Without a game id, nothing can be loaded or forwarded, so the screen closes.
		gameId = i.getStringExtra("game_id");
		if(TextUtils.isEmpty(gameId)){
			finish();
			return;
		}
		dbHelper = new AccountStore(this);
		user = dbHelper.getCurrentUser();
		settings = new LoginPresenter(this);
		
		setContentView(R.layout.gamebox_role_share_to_me);
		
		loadingDialog = new LoadingDialog(this);
		
		adapter = new ShareToMeAdapter(this);
		listView = (XListView) findViewById(R.id.role_list);
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		// There is no paging: onLoadMore is empty and refresh reloads everything.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Header and footer positions yield no ShareToMeItem. Returning false leaves those
				// presses unhandled.
				Object item = parent.getAdapter().getItem(position);
				if(item == null || !(item instanceof ShareToMeItem)) return false;
				// flurry
				Map<String, String> params = new HashMap<String, String>();
				params.put("game_id", gameId);
				FlurryAgent.logEvent("PV_ROLE_ASSIGN_TO_ME_DELETE", params);
				// Final so the dialog callback can use it. Only share_id reaches the delete task.
				final ShareRole share = ((ShareToMeItem)item).shareRole;
				String[] items = new String[]{"删除"};
				DialogHelper.showItems(getActivity(), items, new DialogInterface.OnClickListener() {
					// The dialog has a single entry, so any choice deletes.
					public void onClick(DialogInterface dialog, int which) {
						new DeleteShareTask(RoleShareToMeActivity.this, share.share_id).execute();
					}
				});
				// Returning true consumes the long press.
				return true;
			}
		});
		
		View header = LayoutInflater.from(this).inflate(R.layout.gamebox_role_share_to_me_header, listView, false);
		ImageView avatar = (ImageView) header.findViewById(R.id.avatar);
		// The avatar is only requested when a URL exists.
		if(!TextUtils.isEmpty(user.avatarUrl)){
			f_2.a().a(user.avatarUrl, avatar, new e_2()
		  .c(true).a(new com.e.a.b.c.b(Integer.MAX_VALUE)).a());
		}
		TextView nickname = (TextView) header.findViewById(R.id.nickname);
		// An empty nickname hides its view.
		if(user.nickname != null && !TextUtils.isEmpty(user.nickname)){
			nickname.setText(user.nickname);
		} else {
			nickname.setVisibility(View.GONE);
		}
		TextView displayname = (TextView) header.findViewById(R.id.displayname);
		displayname.setText(user.displayName);
		ImageView gameIcon = (ImageView) header.findViewById(R.id.game_icon);
		GameCache cache = dbHelper.getGameCache();
		if(cache != null){
			ArrayList<Game> gameList = new Gson().fromJson(cache.gamesJson, new TypeToken<ArrayList<Game>>(){}.getType());
			if(gameList != null){
				for(Game g : gameList){
					if(gameId.equals(g.id)){
						// gameInfo stays null when there is no cache or no matching game.
						gameInfo = g;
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
				Intent intro = new Intent(RoleShareToMeActivity.this, WebLinksActivity.class);
				intro.putExtra("title", "详细介绍");
				intro.putExtra("url", "https://api.example/static/html/roleshare/g18/desc_android.html");
				startActivity(intro);
			}
		});
		
		// Unlike the share-by-me screen, no text is set here.
		this.footerText = (TextView) footer.findViewById(R.id.des);
		listView.addFooterView(footer);
		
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
				FlurryAgent.logEvent("PV_ROLE_ASSIGN_TO_ME_RECORD", params);
				Intent used = new Intent(RoleShareToMeActivity.this, RoleUsedRecordActivity.class);
				// RoleUsedRecordActivity receives the same game id.
				used.putExtra("game_id", gameId);
				startActivity(used);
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
	
	
	final void loadRecords(){
		// Each call starts a new task, including every refresh.
		new LoadShareToMeTask(this).execute();
	}
	
	
	// the first item of each target role starts a new group
	final void buildItems(){
		if(itemList == null){
			itemList = new ArrayList<ShareToMeItem>();
		}
		itemList.clear();
		// The list is cleared first, so a null result shows as empty.
		if(shareList == null) return;
		Map<String, ArrayList<ShareToMeItem>> map = new HashMap<String, ArrayList<ShareToMeItem>>();
		for(ShareRole share : shareList){
			ShareToMeItem item = new ShareToMeItem(this);
			item.shareRole = share;
			// Groups by target host id plus role id, so the same role id on different hosts stays
			// apart.
			String host_id = share.config.share_target.role.host_id + share.config.share_target.role.role_id;
			ArrayList<ShareToMeItem> group = map.get(host_id);
			if(group == null) {
				group = new ArrayList<ShareToMeItem>();
				map.put(host_id, group);
				item.groupHead = true;
			}
			group.add(item);
		}
		// Groups follow HashMap order. Within a group, items keep their shareList order.
		for(Map.Entry<String, ArrayList<ShareToMeItem>> i : map.entrySet()){
			itemList.addAll(i.getValue());
		}
	}
	
}
