/*
 * Shows the current user's rent history for one game, one list row per owner role. onCreate needs
 * a non-empty "game_id" extra, sets up the list with a footer and starts LoadRentRecordTask. The
 * task fetches the history off the main thread, stores it in history and calls rebuildGroups to
 * fill groups, then notifies RentRecordAdapter, which reads groups directly. rebuildGroups spreads
 * each rental's from/to span over calendar days, so every row prints one line per day with that
 * day's renters.
 */
package com.netease.gamebox.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.R;
import com.netease.gamebox.ToastUtils;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.presenter.LoginPresenter;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.DownloadRecord;
import com.netease.gamebox.db.data.RoleBorrowHistory;
import com.netease.gamebox.db.data.ShareRoleUserInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RoleRentRecordActivity extends BaseActivity {
	
	private CacheStore dbHelper;
	/**
	 * Login record from CacheStore; its url field is sent with the history request.
	 */
	DownloadRecord user;
	LoginPresenter settings;
	String gameId;
	
	/**
	 * Raw result of the last successful load; it is null until then, and rebuildGroups returns
	 * early on null.
	 */
	ArrayList<RoleBorrowHistory> history;
	/**
	 * Rows read by the adapter and rebuilt from history; it is null until the first rebuild, which
	 * the adapter counts as zero rows.
	 */
	ArrayList<RentOwnerGroup> groups;
	
	
	private ListView listView;
	RentRecordAdapter adapter;
	View progressBar;
	
	
	/**
	 * Day key format: rebuildGroups formats midnights with it and the sort comparator parses them
	 * back, so both depend on this one pattern. It is only used on the main thread, from
	 * onPostExecute.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
	
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		// Without an intent or a game id there is nothing to load, so the screen closes before any
		// layout is set.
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
		
		setContentView(R.layout.gamebox_role_rent_record);
		
		listView = (ListView) findViewById(R.id.role_rent_list);
		progressBar = findViewById(R.id.progressbar);
		adapter = new RentRecordAdapter(this);
		// The footer is added before setAdapter, the order that older ListView versions require.
		TextView footer = (TextView) LayoutInflater.from(this).inflate(R.layout.gamebox_lv_footer_tips, listView, false);
		footer.setText(R.string.gamebox_sharerole_record_amount);
		listView.addFooterView(footer);
		listView.setAdapter(adapter);
		
		// Loading runs once per creation; there is no refresh, so the list changes only when this
		// task finishes.
		new LoadRentRecordTask(this).execute();
	}

	
	// groups the history by owner role, then lists the renters of every day of each rental
	final void rebuildGroups(){
		if(history == null) return;
		// Maps an owner key to that owner's rentals, kept in history order.
		final Map<String, ArrayList<RoleBorrowHistory>> step1 = new HashMap<String, ArrayList<RoleBorrowHistory>>();
		for(RoleBorrowHistory h : history){
			// Joining host_id and role_id keeps the same role id on two hosts apart, e.g. host 3
			// role 7 gives the key "3\n7".
			String host_id = h.owner_info.host_id + "\n" + h.owner_info.role_id;
			ArrayList<RoleBorrowHistory> group = step1.get(host_id);
			if(group == null){
				group = new ArrayList<RoleBorrowHistory>();
				step1.put(host_id, group);
			}
			group.add(h);
		}
		// groups is cleared and reused, so the adapter never sees null after the first rebuild;
		// row order follows HashMap iteration, not history order.
		if(groups == null){
			groups = new ArrayList<RentOwnerGroup>();
		}
		groups.clear();
		for(Map.Entry<String, ArrayList<RoleBorrowHistory>> i1 : step1.entrySet()){
			ArrayList<RoleBorrowHistory> lvl1 = i1.getValue();
			if(lvl1 == null || lvl1.size() <= 0) continue;
				
			// Maps a "yyyy.MM.dd" day to the renters active that day for this owner; the raw lists
			// hold ShareRoleUserInfo objects.
			Map<String, ArrayList> dateGroup = new HashMap<String, ArrayList>();
			for(RoleBorrowHistory h : lvl1){
				// Seconds are scaled to milliseconds and cut to local midnight, so a partly used
				// day counts as a whole day.
				long toTime = startOfDay(h.to_time*1000L);
				long fromTime = startOfDay(h.from_time*1000L);
				// Walks back from the end day: startOfDay(t-1) moves from one midnight to the
				// previous day's midnight and stops after the start day. A span from day 1 to day
				// 3 adds three day entries; a to_time earlier than from_time adds none.
				for(long t=toTime;fromTime<=t;t=startOfDay(t-1)){
					String date = dateFormat.format(new Date(t));
					ArrayList g = dateGroup.get(date);
					if(g == null){
						g = new ArrayList();
						dateGroup.put(date, g);
					}
					// Removing before adding keeps a renter once per day, moved to the end; remove
					// finds the earlier entry through ShareRoleUserInfo.equals.
					g.remove(h.renter_info);
					g.add(h.renter_info);
				}
			}
			Set<Map.Entry<String, ArrayList>> list1 = dateGroup.entrySet();
			ArrayList<RentDayGroup> days = new ArrayList<RentDayGroup>();
			for(Map.Entry<String, ArrayList> de : list1){
				RentDayGroup rdg2 = new RentDayGroup(this);
				rdg2.date = de.getKey();
				rdg2.renters = de.getValue();
				days.add(rdg2);
			}
			// newest day first
			Collections.sort(days, new Comparator<RentDayGroup>() {
				public int compare(RentDayGroup lhs, RentDayGroup rhs) {
					return compareByDateDesc(lhs, rhs);
					
				}
				
				// A date that fails to parse sorts as -1, the oldest possible time.
				private long parseTime(String dateStr){
					try {
						return dateFormat.parse(dateStr).getTime();
					} catch (ParseException e) {
					}
					return -1;
				}
				
				public int compareByDateDesc(RentDayGroup lhs, RentDayGroup rhs){
					long left = parseTime(lhs.date);
					long right = parseTime(rhs.date);
					// A smaller time in lhs returns 1 and places lhs after rhs, so later days come
					// first.
					return left < right ? 1 : -1;
				}
				
			});
			RentOwnerGroup rog = new RentOwnerGroup(this);
			// Each list in step1 has at least one rental, all with the same host and role ids, so
			// the first one supplies the owner.
			rog.owner = lvl1.get(0).owner_info;
			rog.days = days;
			groups.add(rog);
		}
	}
	
	@SuppressWarnings("deprecation")
	private long startOfDay(long time){
		Date tmpDate = new Date(time);
		Date date = new Date(tmpDate.getYear(),tmpDate.getMonth(),tmpDate.getDate());
		return date.getTime();
	}
	
	
	/**
	 * One rented role of the current user with the days it was rented, newest first.
	 */
	static class RentOwnerGroup {
		ShareRoleUserInfo owner;
		ArrayList<RentDayGroup> days;
		
		RentOwnerGroup(RoleRentRecordActivity activity) {
		}
	}
	
	
	/**
	 * The renters of one role on one day; date is "yyyy.MM.dd".
	 */
	static class RentDayGroup {
		String date;
		ArrayList renters;
		
		RentDayGroup(RoleRentRecordActivity activity) {
		}
	}
	
	
	static class RentRecordAdapter extends BaseAdapter {
		private RoleRentRecordActivity activity;
		
		RentRecordAdapter(RoleRentRecordActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public int getCount() {
			// groups is null before the first load, so the list starts with no rows.
			return activity.groups == null ? 0 : activity.groups.size();
		}
		
		@Override
		public RentOwnerGroup getItem(int position) {
			return activity.groups.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				// Rows are recycled: a view is inflated only when none is passed in, and both text
				// fields are overwritten below.
				convertView = LayoutInflater.from(activity).inflate(R.layout.gamebox_role_rent_record_item, parent, false);
			}
			RentOwnerGroup group = getItem(position);
			TextView owner = (TextView) convertView.findViewById(R.id.owner);
			owner.setText(group.owner.role_info.nickname + "  " + group.owner.role_info.host_name);
			// One line per day: the date, then every renter of that day.
			StringBuilder lines = new StringBuilder();
			for(RentDayGroup day : group.days){
				if(lines.length() > 0) lines.append("\n");
				lines.append(day.date).append("  ");
				for(int i = 0; i < day.renters.size(); i++){
					ShareRoleUserInfo renter = (ShareRoleUserInfo) day.renters.get(i);
					// Renters after the first are joined with a separator, so a day line reads
					// "<date>  A、B".
					if(i > 0) lines.append("、");
					lines.append(renter.role_info.nickname);
				}
			}
			TextView days = (TextView) convertView.findViewById(R.id.days);
			days.setText(lines.toString());
			return convertView;
		}
	}
	
	
	/**
	 * Loads the rent history of the game, then groups it by role and day.
	 */
	static class LoadRentRecordTask extends AsyncTask<Void, Void, ArrayList<RoleBorrowHistory>> {
		private RoleRentRecordActivity activity;
		private String errorMessage;
		
		LoadRentRecordTask(RoleRentRecordActivity activity) {
			this.activity = activity;
		}
		
		@Override
		protected void onPreExecute() {
			// Shown on the main thread before the request; onPostExecute hides it whatever the
			// outcome, unless the activity is finishing.
			activity.progressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected ArrayList<RoleBorrowHistory> doInBackground(Void... params) {
			try {
				// Runs off the main thread and sends the device tag from ConfigLoader, the login
				// record's url and the game id.
				String deviceId = new ConfigLoader(GameBoxApplication.getInstance()).loadConfig().tag;
				return new ApiClient(GameBoxApplication.getInstance()).getRentRecords(deviceId, activity.user.url, activity.gameId);
			} catch (ApiClient.ApiException e) {
				// An ApiException turns into a null result, and its message is kept for
				// onPostExecute to show as a toast.
				errorMessage = e.getMessageText();
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(ArrayList<RoleBorrowHistory> result) {
			// The task holds the activity directly, so a result that arrives after the screen
			// starts finishing is dropped without touching its views.
			if(activity.isFinishing()) return;
			activity.progressBar.setVisibility(View.GONE);
			if(result == null){
				ToastUtils.showMessage(errorMessage);
				return;
			}
			// history is set before rebuildGroups reads it, and the adapter is notified only once
			// groups is filled.
			activity.history = result;
			activity.rebuildGroups();
			activity.adapter.notifyDataSetChanged();
		}
	}
	
}
