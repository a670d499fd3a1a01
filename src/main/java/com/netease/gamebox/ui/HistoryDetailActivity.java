/*
 * Shows the detail of one login-history entry: header text from the launching intent and the
 * cached current login, a paged list of IP addresses with locations, and a button to report the
 * login as abnormal. onCreate wires the views and starts loadHistory, which fetches a page on an
 * IO thread and appends it to items on the main thread. The list's load-more callback fetches the
 * next page using the cursor saved from the previous one. reportAbnormal asks the server to revoke
 * the device and, when a result arrives, swaps the button for the abnormal marker and sets
 * resultCode, which onBackPressed hands back to the caller.
 */
package com.netease.gamebox.ui;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.R;
import com.netease.gamebox.api.ApiClient.ApiException;
import com.netease.gamebox.api.ApiClient.LoginRecord;
import com.netease.gamebox.api.ApiClient.LoginRecordPage;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.DownloadRecord;
import com.netease.gamebox.view.LoadingDialog;
import com.netease.gamebox.view.XListView;
import com.netease.gamebox.util.DialogHelper;
import com.netease.gamebox.util.ViewUtils;

import java.util.ArrayList;

public class HistoryDetailActivity extends BaseActivity implements XListView.OnXListViewListener {

	DownloadRecord account;
	String historyId;
	String devices;
	/**
	 * Paging token from the last loaded page; it is null on the first request, and an empty value
	 * turns load-more off.
	 */
	String cursor;
	String game ;
	
	com.netease.gamebox.api.ApiClient service;

	XListView listView;
	View progressBar;

	TextView opButton;

	/**
	 * Rows shown by the adapter; each page is appended with addAll and nothing here clears it, so
	 * the list only grows while the activity lives.
	 */
	ArrayList<LoginRecord> items = new ArrayList<LoginRecord>();
	HistoryDetailAdapter adapter;

	LoadingDialog progressDialog;

	/**
	 * 1 when the caller says this login was already reported; read from the "flag" extra,
	 * defaulting to 0.
	 */
	private int flag = 0;
	@Override
	public int getLayoutId() {
		return R.layout.gamebox_history_detail;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		Intent  intent = getIntent();
		// Without a launching intent there is no entry id to show, so the screen closes at once.
		if(intent == null){
			finish();
			return ;
		}
		
		// The header reads title and icon of the cached current login, so a current login must
		// exist when this screen opens.
		account = CacheStore.getInstance().getCurrentLogin();
		historyId = intent.getStringExtra("id");
		devices =  intent.getStringExtra("dev");
		game =  intent.getStringExtra("game");
		flag = intent.getIntExtra("flag",0);
		
		
		TextView nicknameView = (TextView)findViewById(R.id.gamebox_history_detail_nickname);
		TextView usernameView = (TextView)findViewById(R.id.gamebox_history_detail_username);
		TextView deviceView = (TextView)findViewById(R.id.gamebox_history_detail_devices);
		TextView gameView = (TextView)findViewById(R.id.gamebox_history_detail_game);
		
		nicknameView.setText(account.title);
		usernameView.setText("("+account.icon+")");
		deviceView.setText(devices);
		gameView.setText(game);
		
		
		opButton = (TextView)findViewById(R.id.gamebox_history_detail_op);
		opButton.setOnClickListener(new ViewUtils.DebouncedClickListener() {
			
			@Override
			protected void onSafeClick(View v) {
				// The confirmation text is filled with the account's icon field, the device text
				// and the game name, in the order of the format placeholders.
				final String message = String.format(getString(R.string.gamebox_login_history_option), account.icon,devices,game);
				
				
				DialogHelper.showFromBuilder(new DialogHelper.DialogBuilder(HistoryDetailActivity.this)
				.setMessage(message)
			    .setNegativeText("取消")
			    .setPositiveText("确定").setCallback(new DialogHelper.Callback(){
					@Override
					public void onResult(android.app.AlertDialog dialog, int whichButton, String userData) {
						// Only whichButton 1 triggers the report; any other value does nothing.
						if(whichButton == 1){
							reportAbnormal();
						}
					}}));
			}
		});
		
		// flag 1: the login was already reported as abnormal
		if(flag==1){
			opButton.setVisibility(View.GONE);
			findViewById(R.id.gamebox_history_detail_abnormal).setVisibility(View.VISIBLE);
		}
		

		listView = (XListView) findViewById(R.id.gamebox_history_detail_ip);
		adapter = new HistoryDetailAdapter(this);
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		// Both pull gestures start off; load-more is switched on only after a page arrives with a
		// non-empty cursor.
		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(false);

		progressBar = findViewById(R.id.gamebox_history_progressbar);

		progressDialog = new LoadingDialog(this);
		service = new com.netease.gamebox.api.ApiClient(this);

		// First page request; cursor is still null here.
		loadHistory();

	}
	
	
	@Override
	public void onBackPressed() {
		// Returns 0 unless reportAbnormal delivered a result during this visit, in which case the
		// caller gets Activity.RESULT_OK.
		setResult(resultCode);
		super.onBackPressed();
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		// Reuses loadHistory, which sends the cursor kept from the last page, so the next page is
		// appended to the rows already shown.
		loadHistory();

	}

	private void loadHistory() {
		// The request body runs on an IO thread through subscribeOn and results arrive on the main
		// thread through observeOn; bindToLifecycle ties the subscription to the activity's
		// lifecycle.
		Observable.create(new Observable.OnSubscribe<LoginRecordPage>() {

			@Override
			public void call(Subscriber<? super LoginRecordPage> o) {
				try {
					DownloadRecord con = CacheStore.getInstance().getCurrentLogin();
					// The config tag and the current login's url identify the caller; historyId
					// picks the entry and cursor picks the page.
					LoginRecordPage detail = service.getLoginRecords(new ConfigLoader(HistoryDetailActivity.this).loadConfig().tag,
							con.url, historyId, cursor);
					o.onNext(detail);
					o.onCompleted();
				} catch (ApiException e) {
					// Only ApiException is caught; it reaches onError below, which shows its
					// message text.
					o.onError(e);
				}

			}
		}).compose(this.<LoginRecordPage>bindToLifecycle()).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Subscriber<LoginRecordPage>() {

			@Override
			public void onCompleted() {

			}

			@Override
			public void onError(Throwable e) {
				// The progress bar is hidden on failure too; errors other than ApiException close
				// it without showing a dialog.
				progressBar.setVisibility(View.GONE);
				if (e instanceof ApiException) {
					DialogHelper.showConfirm(HistoryDetailActivity.this,
							((ApiException) e).getMessageText(), "确定",
							null, null);
				}
			}

			@Override
			public void onNext(LoginRecordPage result) {
				progressBar.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				// Stored before load-more can fire again, since onLoadMore reads it for the next
				// request.
				cursor = result.cursor;

				items.addAll(result.records);

				adapter.notifyDataSetChanged();

				// Example: a page with cursor "abc" enables load-more, while a page with a null or
				// empty cursor disables it and ends paging.
				if (TextUtils.isEmpty(cursor)) {
					listView.setPullLoadEnable(false);
				} else {
					listView.setPullLoadEnable(true);
				}

			}
		});
	}

	
	
	/**
	 * Result handed to the caller on back; 0 until a report result arrives, then
	 * Activity.RESULT_OK.
	 */
	int resultCode = 0;
	
	final void reportAbnormal(){
		
		Observable.create(new Observable.OnSubscribe<Boolean>(){

			@Override
			public void call(Subscriber<? super Boolean> o) {
				try {
					DownloadRecord session = CacheStore.getInstance().getCurrentLogin();
					// Revokes the device tied to this history entry for the current login; the
					// returned boolean goes to onNext.
					boolean result =  service.revokeLoginDevice(new ConfigLoader(HistoryDetailActivity.this).loadConfig().tag, session.url, historyId);
					o.onNext(result);
					o.onCompleted();
				} catch (ApiException e) {
					o.onError(e);
				}
				
			}}).compose(this.<Boolean>bindToLifecycle()).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Subscriber<Boolean>(){

				@Override
				public void onStart() {
					// onStart runs at subscribe time, before the IO work begins, so the dialog
					// stays up while the request is in flight.
					progressDialog.setMessage("操作中……");
					progressDialog.show();
				}

				@Override
				public void onCompleted() {
					 
				}

				@Override
				public void onError(Throwable e) {
					progressDialog.dismiss();
					if(e instanceof ApiException){
						DialogHelper.showFromBuilder(new DialogHelper.DialogBuilder(HistoryDetailActivity.this).setMessage(((ApiException)e).getMessageText())
						.setPositiveText("确定"));
					}
				}

				@Override
				public void onNext(Boolean result) {
					// When a result arrives, the dialog closes and the screen switches to the
					// reported state, the same layout as opening with flag 1.
					progressDialog.dismiss();
					
					opButton.setVisibility(View.GONE);
					findViewById(R.id.gamebox_history_detail_abnormal).setVisibility(View.VISIBLE);
					resultCode = Activity.RESULT_OK;
				}});
	}


	/**
	 * One row per IP of this login entry: the address and, when known, where it is.
	 */
	private class HistoryDetailAdapter extends BaseAdapter {
		private Activity activity;

		public HistoryDetailAdapter(Activity activity) {
			this.activity = activity;
		}

		@Override
		public int getCount() {
			// Reads the activity's items list directly, so notifyDataSetChanged after each append
			// is what refreshes the rows.
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, since rows carry no key of their own.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused; both text views are set on every call, so no text from an
			// earlier row stays behind.
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.gamebox_history_detail_ip_item, parent, false);
			}
			TextView ipText = (TextView) convertView.findViewById(R.id.txt_ip);
			TextView locationText = (TextView) convertView.findViewById(R.id.txt_location);
			LoginRecord item = items.get(position);
			ipText.setText(item.ip);
			locationText.setText(item.location);
			return convertView;
		}
	}
}
