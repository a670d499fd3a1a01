package com.netease.gamebox.ui;

import a.e_2;
import a.f_2;
import a.o;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.R;
import com.netease.gamebox.api.ApiException;
import com.netease.gamebox.api.HistoryDetailResult;
import com.netease.gamebox.api.HistoryIpItem;
import com.netease.gamebox.api.SessionProvider;
import com.netease.gamebox.db.DbManager;
import com.netease.gamebox.db.Session;
import com.netease.gamebox.view.LoadingDialog;
import com.netease.gamebox.view.XListView;
import com.netease.gamebox.view.XListViewListener;
import com.netease.gamebox.widget.DialogBuilder;
import com.netease.gamebox.widget.DialogCallback;
import com.netease.gamebox.widget.DialogHelper;
import com.netease.gamebox.widget.ViewClickListener;

import java.util.ArrayList;

/**
 * Shows one login-history entry for the current account, with its IP list paged by cursor, and
 * lets the user report the login as abnormal.
 */
public class HistoryDetailActivity extends BaseActivity implements XListViewListener {

	com.netease.gamebox.db.Account account;
	String historyId;
	String devices;
	String cursor;
	String game ;
	
	com.netease.gamebox.api.ApiClient service;

	XListView listView;
	View progressBar;

	TextView opButton;

	ArrayList<HistoryIpItem> items = new ArrayList<HistoryIpItem>();
	HistoryDetailAdapter adapter;

	LoadingDialog progressDialog;

	private int flag = 0;
	@Override
	public int getLayoutId() {
		return R.layout.gamebox_history_detail;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		Intent  intent = getIntent();
		// Without an intent there are no extras to read, so the activity closes before touching
		// any views.
		if(intent == null){
			finish();
			return ;
		}
		
		account = DbManager.getInstance().getCurrentAccount();
		historyId = intent.getStringExtra("id");
		devices =  intent.getStringExtra("dev");
		game =  intent.getStringExtra("game");
		// The flag defaults to 0 when the extra is absent, so the report button stays visible.
		flag = intent.getIntExtra("flag",0);
		
		
		TextView nicknameView = (TextView)findViewById(R.id.gamebox_history_detail_nickname);
		TextView usernameView = (TextView)findViewById(R.id.gamebox_history_detail_username);
		TextView deviceView = (TextView)findViewById(R.id.gamebox_history_detail_devices);
		TextView gameView = (TextView)findViewById(R.id.gamebox_history_detail_game);
		
		nicknameView.setText(account.nickname);
		usernameView.setText("("+account.username+")");
		deviceView.setText(devices);
		gameView.setText(game);
		
		
		opButton = (TextView)findViewById(R.id.gamebox_history_detail_op);
		opButton.setOnClickListener(new ViewClickListener() {
			
			@Override
			protected void onClicked(View v) {
				final String message = String.format(getString(R.string.gamebox_login_history_option), account.username,devices,game);
				
				
				DialogHelper.show(new DialogBuilder(HistoryDetailActivity.this)
				.setMessage(message)
			    .setNegativeText("取消")
			    .setPositiveText("确定").setCallback(new DialogCallback(){
					@Override
					public void onButtonClick(android.app.AlertDialog dialog, int whichButton, String userData) {
						// Only button value 1 sends the report; any other button just closes the
						// dialog.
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
		// Load-more stays off until a page comes back with a non-empty cursor.
		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(false);

		progressBar = findViewById(R.id.gamebox_history_progressbar);

		progressDialog = new LoadingDialog(this);
		service = new com.netease.gamebox.api.ApiClient(this);

		// The first call runs with a null cursor, which requests the first page.
		loadHistory();

	}
	
	
	@Override
	public void onBackPressed() {
		// The caller gets RESULT_OK only after a report succeeded here; otherwise it gets 0
		// (RESULT_CANCELED).
		setResult(resultCode);
		super.onBackPressed();
	}

	/**
	 * Pull-to-refresh is disabled, so there is nothing to do here.
	 */
	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		loadHistory();

	}

	/**
	 * Fetches the page after the current cursor and appends it, so repeated load-more calls grow
	 * the list.
	 */
	private void loadHistory() {
		e_2.a(new f_2<HistoryDetailResult>() {

			@Override
			public void a(o<? super HistoryDetailResult> o) {
				try {
					Session con = new SessionProvider(HistoryDetailActivity.this).getSession();
					HistoryDetailResult detail = service.getHistoryDetail(con.token,
							account.userId,historyId, cursor);
					o.a(detail);
					o.b();
				} catch (ApiException e) {
					o.a(e);
				}

			}
		}).a(bindToLifecycle()).a(a.a.b.a_2.a()).b(a.h.a_2.b()).b(new o<HistoryDetailResult>() {

			@Override
			public void b() {

			}

			@Override
			public void a(Throwable e) {
				progressBar.setVisibility(View.GONE);
				// Only API errors show a message; any other failure just hides the progress bar.
				if (e instanceof ApiException) {
					DialogHelper.showMessage(HistoryDetailActivity.this,
							((ApiException) e).getErrorMessage(), "确定",
							null, null);
				}
			}

			@Override
			public void a(HistoryDetailResult result) {
				progressBar.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				// An empty or null next cursor marks the last page and turns load-more off below.
				cursor = result.nextCursor;

				items.addAll(result.items);

				adapter.notifyDataSetChanged();

				if (TextUtils.isEmpty(cursor)) {
					listView.setPullLoadEnable(false);
				} else {
					listView.setPullLoadEnable(true);
				}

			}
		});
	}

	
	
	int resultCode = 0;
	
	final void reportAbnormal(){
		
		e_2.a(new f_2<Boolean>(){

			@Override
			public void a(o<? super Boolean> o) {
				try {
					Session session = new SessionProvider(GameBoxApplication.getInstance()).getSession();
					boolean result =  service.reportAbnormal(session.token, account.userId,historyId);
					o.a(result);
					o.b();
				} catch (ApiException e) {
					o.a(e);
				}
				
			}}).a(bindToLifecycle()).a(a.a.b.a_2.a()).b(a.h.a_2.b()).b(new o<Boolean>(){

				@Override
				public void j_() {
					// The loading dialog is dismissed in both the error and result callbacks.
					progressDialog.setLoadingText("操作中……");
					progressDialog.show();
				}

				@Override
				public void b() {
					 
				}

				@Override
				public void a(Throwable e) {
					progressDialog.dismiss();
					if(e instanceof ApiException){
						DialogHelper.show(new DialogBuilder(HistoryDetailActivity.this).setMessage(((ApiException)e).getErrorMessage())
						.setPositiveText("确定"));
					}
				}

				@Override
				public void a(Boolean result) {
					progressDialog.dismiss();
					
					opButton.setVisibility(View.GONE);
					findViewById(R.id.gamebox_history_detail_abnormal).setVisibility(View.VISIBLE);
					// Read by onBackPressed so the caller learns that a report was made.
					resultCode = Activity.RESULT_OK;
				}});
	}

}
