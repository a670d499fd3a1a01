package com.netease.gamebox;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.DownloadRecord;
import com.netease.gamebox.db.MemoryCache;
import com.netease.gamebox.db.PayloadRecord;
import com.netease.gamebox.db.ShareRecord;
import com.netease.gamebox.presenter.LoginPresenter;
import com.netease.gamebox.server.Servers;
import com.netease.gamebox.util.CodecUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func2;
import rx.plugins.RxJavaHooks;

/**
 * Shared test support: a fresh install against a fresh server, and logins made through the app's
 * own ApiClient calls and stored the way its screens store them.
 */
public final class TestApp {
    private TestApp() {
    }

    static {
        // Each test gets a new app, as after a restart: Rx work subscribed by an earlier test's app
        // (an io call still running) delivers nothing into a later test's app and screens.
        RxJavaHooks.setOnObservableStart(new Func2<Observable, Observable.OnSubscribe, Observable.OnSubscribe>() {
            public Observable.OnSubscribe call(Observable observable, final Observable.OnSubscribe source) {
                final GameBoxApplication app = GameBoxApplication.getInstance();
                return new Observable.OnSubscribe<Object>() {
                    public void call(final Subscriber<Object> child) {
                        source.call(new Subscriber<Object>(child) {
                            public void onNext(Object t) { if (app == GameBoxApplication.getInstance()) child.onNext(t); }
                            public void onError(Throwable e) { if (app == GameBoxApplication.getInstance()) child.onError(e); }
                            public void onCompleted() { if (app == GameBoxApplication.getInstance()) child.onCompleted(); }
                        });
                    }
                };
            }
        });
    }

    /** Server back to its seed state; the app as on its first run (device record included). */
    public static void reset() {
        Servers.start();
        Servers.reset();
        CacheStore.getInstance().clearAllEntries();
        CacheStore.getInstance().clearAll();
        MemoryCache.clear();
    }

    /** SMS login of this number, stored as MobileLoginActivity's LoginTask stores it. */
    public static void loginPhone(String mobile) {
        try {
            PayloadRecord config = new ConfigLoader(GameBoxApplication.getInstance()).loadConfig();
            ApiClient client = new ApiClient(GameBoxApplication.getInstance());
            client.sendSmsCode(config.label, config.payload, mobile);
            ApiClient.SmsLoginResult login = client.smsLogin(config.label, config.payload, mobile, Servers.smsCode(mobile));
            ApiClient.Session session = client.exchangeToken(config.tag, login.ssn, login.token);
            new LoginPresenter(null).saveMobileLogin(mobile, login, session);
        } catch (ApiClient.ApiException e) {
            throw new AssertionError("phone login failed: " + e.getMessageText(), e);
        }
    }

    /**
     * loginPhone, then the linked account with the seed password, stored as BindUrsActivity and
     * LauncherAfterActivity store it (login store, then session/verify and the current login).
     */
    public static DownloadRecord loginAccount(String mobile, String account) {
        loginPhone(mobile);
        try {
            PayloadRecord config = new ConfigLoader(GameBoxApplication.getInstance()).loadConfig();
            ApiClient client = new ApiClient(GameBoxApplication.getInstance());
            ShareRecord phone = CacheStore.getInstance().getMobileLogin();
            ApiClient.UserAccount target = null;
            for (ApiClient.UserAccount a : client.prepareMobileLogin(config.tag, phone.link)) {
                if (account.equals(a.displayUsername)) target = a;
            }
            if (target == null) throw new AssertionError(account + " is not linked to " + mobile);
            String password = CodecUtils.toHexString(CodecUtils.md5OfBytes("pass1234".getBytes("GBK")));
            ApiClient.UserAccount related = client.loginRelatedAccount(config.tag, phone.link, target.userId, password);
            DownloadRecord store = new DownloadRecord();
            store.type = related.userId;
            store.rank = related.loginType;
            store.icon = related.displayUsername;
            store.url = related.token;
            store.count = related.gender;
            store.title = related.nickname;
            store.subtitle = related.avatar;
            CacheStore.getInstance().saveLoginStore(related.userId, store);
            ApiClient.UserAccount user = client.verifySession(config.tag, related.token, phone.link);
            user.token = related.token;
            CacheStore.getInstance().saveCurrentLogin(user.userId, user.loginType, user.token, user.displayUsername, user.gender, user.nickname, user.avatar);
            ApiClient.AppData data = client.getAppData(config.tag, user.token);
            CacheStore.getInstance().saveAppConfig(data.version, data.appConfig, data.gameData, data.achievementData, data.androidClientVersion, data.webviewInject);
        } catch (ApiClient.ApiException e) {
            throw new AssertionError("account login failed: " + e.getMessageText(), e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
        return CacheStore.getInstance().getCurrentLogin();
    }

    /** Runs the main looper until the condition holds (Rx io work included), up to 10 s. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError("waiting failed", e);
        }
        fail("condition not met within 10 s");
    }

    /** Every visible text of the activity's window, joined with " | ". */
    public static String screenText(Activity a) {
        StringBuilder sb = new StringBuilder();
        List<View> pending = new ArrayList<View>();
        pending.add(a.getWindow().getDecorView());
        while (!pending.isEmpty()) {
            View v = pending.remove(0);
            if (v.getVisibility() != View.VISIBLE) continue;
            if (v instanceof TextView) {
                String t = String.valueOf(((TextView) v).getText()).trim();
                if (t.length() > 0) sb.append(sb.length() > 0 ? " | " : "").append(t);
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = g.getChildCount() - 1; i >= 0; i--) pending.add(0, g.getChildAt(i));
            }
        }
        return sb.toString();
    }
}
