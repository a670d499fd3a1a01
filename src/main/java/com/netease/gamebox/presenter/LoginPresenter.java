package com.netease.gamebox.presenter;

import android.app.Activity;
import android.content.Intent;

import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.ShareRecord;
import com.netease.gamebox.ui.LauncherAfterActivity;

/**
 * Login logic shared by the screens of an activity: stores the phone login and leads on to the
 * accounts linked to the phone.
 */
public class LoginPresenter {
    private final Activity activity;

    public LoginPresenter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Stores the phone login under the fields the other screens read: icon is the phone user's
     * id, link the phone session token, extra the number shown, level the login type; name and
     * url keep the ticket from the SMS login, id the account it names.
     */
    public ShareRecord saveMobileLogin(String phone, ApiClient.SmsLoginResult login, ApiClient.Session session) {
        ShareRecord record = new ShareRecord();
        record.id = login.ydAccount;
        record.name = login.ssn;
        record.url = login.token;
        record.icon = session.userId;
        record.level = session.loginType;
        record.extra = phone;
        record.link = session.token;
        CacheStore.getInstance().saveMobileLogin(record);
        return record;
    }

    /**
     * Opens the list of accounts linked to the phone and closes the login screen.
     */
    public void openAccounts() {
        activity.startActivity(new Intent(activity, LauncherAfterActivity.class));
        activity.finish();
    }
}
