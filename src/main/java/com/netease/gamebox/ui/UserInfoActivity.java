/*
 * Shows and edits the current user's profile: the nickname comes from currentUser.title, the
 * account text from icon, and the avatar from subtitle. A new avatar is chosen in
 * RecommendAvatarActivity, and a new nickname is typed into an edit dialog. Each change sets
 * pageName and then runs UserInfoSubmitTask, both inherited with currentUser from the base class.
 * The onUserInfoChanged hook broadcasts the update, logs pageName as an analytics event, redraws
 * the views and copies the new title and subtitle into the matching related-account record.
 */
package com.netease.gamebox.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.netease.gamebox.R;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.DownloadRecord;
import com.netease.gamebox.image.ImageLoaderHelper;
import com.netease.gamebox.util.DialogHelper;
import com.netease.gamebox.util.ViewUtils;

import java.util.ArrayList;

public class UserInfoActivity extends BaseActivity2 {
    @Override
    public int getLayoutId() {
        return R.layout.gamebox_user_info;
    }

    /**
     * This stays -1 until onCreate reads the dimension, so it must be set before refreshViews
     * runs.
     */
    private int avatarSize = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        avatarSize = getResources().getDimensionPixelSize(R.dimen.gamebox_user_info_avatar_size);
        apiClient = new ApiClient(this);

        avatarView = (ImageView) findViewById(R.id.gamebox_user_info_avatar);
        nicknameView = (TextView) findViewById(R.id.gamebox_user_info_nickname);
        accountView = (TextView) findViewById(R.id.gamebox_user_info_account);

        findViewById(R.id.gamebox_user_info_avatar_layout).setOnClickListener(new ViewUtils.DebouncedClickListener() {
            @Override
            protected void onSafeClick(View v) {
                Intent intent = new Intent(UserInfoActivity.this, RecommendAvatarActivity.class);
                // This request code is the one onActivityResult matches to reload the avatar.
                startActivityForResult(intent, 1001);

            }
        });
        findViewById(R.id.gamebox_user_info_nickname_layout).setOnClickListener(new ViewUtils.DebouncedClickListener() {
            @Override
            protected void onSafeClick(View v) {
                DialogHelper.showFromBuilder(new DialogHelper.DialogBuilder(UserInfoActivity.this)
                        .setTitle("修改昵称").setMessage("昵称为2-6个中文字符或4-12个英文字符").setPositiveText("确定").setNegativeText("取消")
                        .setShowEdit(true).setDismissOnClick(false)
                        .setCallback(new DialogHelper.Callback(currentUser.title) {
                            @Override
                            public void onResult(AlertDialog dialog, int btnWhich, String text) {
                                // A positive click with empty text leaves the dialog open. A
                                // positive click with text closes it and submits the new nickname,
                                // and a negative click (0) only closes it.
                                if (btnWhich == 1 && !TextUtils.isEmpty(text)) {
                                    dialog.dismiss();
                                    // pageName is set before the submit so that the event logged
                                    // in onUserInfoChanged names which edit was made.
                                    pageName = "PV_USERINFO_NICKNAME";
                                    new UserInfoSubmitTask(text, null).execute();
                                } else if (btnWhich == 0) {
                                    dialog.dismiss();
                                }
                            }
                        }));
            }
        });
        refreshViews();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1001:
                if (resultCode == RESULT_OK) {
                    // currentUser is reloaded from CacheStore because the picker returns only a
                    // result code, and the stored login holds the new avatar URL.
                    currentUser = CacheStore.getInstance().getCurrentLogin();
                    if (!TextUtils.isEmpty(currentUser.subtitle)) {
                        ImageLoaderHelper.loadRounded(this, avatarView, currentUser.subtitle, Integer.MAX_VALUE);
                    } else {
                        avatarView.setImageResource(R.drawable.gamebox_avatar_default);
                    }
                }
                break;
        }
    }

    @Override
    protected void handleIntent(Intent intent) {
        // A non-empty "avatar" extra submits that URL as the new avatar; if the extra is null or
        // empty, nothing happens.
        if (intent != null) {
            String newAvatarUrl = intent.getStringExtra("avatar");
            if (!TextUtils.isEmpty(newAvatarUrl)) {
                pageName = "PV_USERINFO_AVATAR";
                new UserInfoSubmitTask(null, newAvatarUrl).execute();
            }
        }
    }

    @Override
    protected void onUserInfoChanged() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.netease.gamebox.ACTION_UPDATE_USER_INFO"));
        FlurryAgent.logEvent(pageName);
        refreshViews();
        ArrayList<DownloadRecord> records = CacheStore.getInstance().getRelatedAccounts();
        // Only the first related account whose type equals the current user's is updated, and the
        // whole list is then saved. If no record matches, nothing is written.
        for (DownloadRecord record : records) {
            if (record.type.equals(currentUser.type)) {
                record.title = currentUser.title;
                record.subtitle = currentUser.subtitle;
                CacheStore.getInstance().saveRelatedAccounts(records);
                break;
            }
        }

    }

    private ImageView avatarView;
    private TextView nicknameView;
    private TextView accountView;
    /**
     * Holds the analytics event name for the edit in progress; it is set just before each submit.
     */
    private String pageName;

    private void refreshViews() {
        nicknameView.setText(currentUser.title);
        accountView.setText(currentUser.icon);
        if (!TextUtils.isEmpty(currentUser.subtitle)) {
            // Half the avatar size is passed as loadRounded's last argument; for example, a
            // 96-pixel size gives 48.
            ImageLoaderHelper.loadRounded(this, avatarView, currentUser.subtitle, avatarSize / 2);
        } else {
            avatarView.setImageResource(R.drawable.gamebox_avatar_default);
        }
    }
}
