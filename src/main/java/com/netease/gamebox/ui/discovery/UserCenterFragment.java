/*
 * Shows the user-center screen: a header with the current login's avatar, nickname and display
 * name, a row of entries that open other activities, and a dot that appears when any mailbox
 * message has status 1. On each resume it reloads the profile and takes the message list from an
 * in-memory cache or from a persisted FlagRecord, fetching the first page in the background when
 * the cache is missing, expired or empty. A fetched page is merged with the held list, serialized
 * to JSON into the record, saved, and also put back into the memory cache under the mobile login's
 * icon and "mail_box". A local broadcast receiver, registered in onActivityCreated and
 * unregistered in onDestroy, refreshes the profile or the dot when other screens signal a change.
 */
package com.netease.gamebox.ui.discovery;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.R;
import com.netease.gamebox.ToastUtils;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.CacheModels;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.db.data.Message;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.DownloadRecord;
import com.netease.gamebox.db.FlagRecord;
import com.netease.gamebox.db.MemoryCache;
import com.netease.gamebox.db.PayloadRecord;
import com.netease.gamebox.ui.LauncherAfterActivity;
import com.netease.gamebox.ui.FeedbackActivity;
import com.netease.gamebox.ui.GameCenterActivity;
import com.netease.gamebox.ui.InitUserInfoActivity;
import com.netease.gamebox.ui.MailBoxActivity;
import com.netease.gamebox.ui.SettingActivity;
import com.netease.gamebox.ui.UserInfoActivity;
import com.netease.gamebox.ui.WebLinksActivity;
import com.netease.gamebox.image.ImageLoaderHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterFragment extends Fragment implements View.OnClickListener {
    /**
     * Current login, set in refreshUserInfo; the avatar and parental-escort clicks do nothing
     * while it is null.
     */
    private DownloadRecord userInfo;
    private ImageView avatarView;
    private TextView nicknameView;
    private TextView displayNameView;
    private View newPointView;
    private LinearLayout headerLayout;
    /**
     * Persisted mailbox record: name holds the cursor sent with mode 1 fetches, description the
     * cursor from mode 2 pages, enabled the page's hasMore flag and extra the JSON of the whole
     * message list.
     */
    private FlagRecord messageCache;
    /**
     * Message list shared by onResume, refreshNewPoint and the fetch callback; each of them may
     * replace it.
     */
    private ArrayList<Message> messages;
    private ApiClient api;

    /**
     * Receives only the two actions added to the filter in onActivityCreated and routes each to
     * the matching refresh.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.netease.gamebox.ACTION_MESSAGE_HAS_READ":
                    refreshNewPoint();
                    break;
                case "com.netease.gamebox.ACTION_UPDATE_USER_INFO":
                    refreshUserInfo();
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.gamebox_fragment_usercenter, container, false);
        avatarView = (ImageView) rootView.findViewById(R.id.avatar);
        nicknameView = (TextView) rootView.findViewById(R.id.nickname);
        displayNameView = (TextView) rootView.findViewById(R.id.displayname);
        newPointView = rootView.findViewById(R.id.new_point);
        headerLayout = (LinearLayout) rootView.findViewById(R.id.lin);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        // header height follows the screen width at a 31:75 ratio
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerLayout.getLayoutParams();
        // Integer arithmetic truncates, so a 1080-pixel-wide display gives 1080 * 31 / 75 = 33480
        // / 75 = 446 pixels.
        lp.height = screenWidth * 31 / 75;
        headerLayout.setLayoutParams(lp);
        rootView.findViewById(R.id.lin_message).setOnClickListener(this);
        rootView.findViewById(R.id.lin_account_manager).setOnClickListener(this);
        rootView.findViewById(R.id.lin_faq).setOnClickListener(this);
        rootView.findViewById(R.id.lin_feedback).setOnClickListener(this);
        rootView.findViewById(R.id.lin_setting).setOnClickListener(this);
        rootView.findViewById(R.id.avatar).setOnClickListener(this);
        rootView.findViewById(R.id.lin_gamecenter).setOnClickListener(this);
        rootView.findViewById(R.id.lin_parental_escort).setOnClickListener(this);
        // Kept for loadMessages, so a fetch can only start after the view has been created.
        api = new ApiClient(GameBoxApplication.getInstance());
        // May be null when nothing has been saved yet; the code below checks it before reading its
        // cursor or JSON.
        messageCache = CacheStore.getInstance().getMailBox();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshUserInfo();
        // Without a mobile login no memory-cache lookup is made and the entry stays null, sending
        // control to the persisted-record branch.
        CacheModels.CacheEntry<ArrayList<Message>> messagesEntry = CacheStore.getInstance().getMobileLogin() == null ? null :
                MemoryCache.<ArrayList<Message>>get(
                        CacheStore.getInstance().getMobileLogin().icon, "mail_box");
        messages = messagesEntry == null ? null : messagesEntry.value;
        if (messagesEntry != null) {
            messages = messagesEntry.value;
            // A cached entry is reused as is unless it has expired or holds no messages; only then
            // is the first page fetched again.
            if (messagesEntry.isExpired() || messages == null || messages.size() <= 0) {
                // With no persisted record the fetch is sent a null cursor.
                loadMessages(1, messageCache == null ? null : messageCache.name);
            }
        } else {
            // Shows the persisted JSON list until the fetch started on the next line replaces or
            // extends it.
            if (messageCache != null) {
                Gson gson = new Gson();
                messages = gson.fromJson(messageCache.extra,
                        new TypeToken<ArrayList<Message>>() {}.getType());
            }
            loadMessages(1, messageCache == null ? null : messageCache.name);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.netease.gamebox.ACTION_UPDATE_USER_INFO");
        filter.addAction("com.netease.gamebox.ACTION_MESSAGE_HAS_READ");
        // Registered on the application-wide LocalBroadcastManager, so the same instance must be
        // used for the unregister in onDestroy.
        LocalBroadcastManager.getInstance(GameBoxApplication.getInstance()).registerReceiver(updateReceiver, filter);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(GameBoxApplication.getInstance()).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    private void refreshUserInfo() {
        // Re-read on every call, so a profile change saved elsewhere shows after a resume or an
        // update broadcast; with no login the views keep their old contents.
        userInfo = CacheStore.getInstance().getCurrentLogin();
        if (userInfo != null) {
            // The record's subtitle is the avatar image address; the default avatar drawable is
            // passed for both of the two image arguments.
            ImageLoaderHelper.loadCircle(getActivity(), avatarView, userInfo.subtitle,
                    R.drawable.gamebox_avatar_default,
                    R.drawable.gamebox_avatar_default);
            // A null or empty title hides the nickname row entirely rather than showing a blank
            // line.
            if (userInfo.title != null && !TextUtils.isEmpty(userInfo.title)) {
                nicknameView.setVisibility(View.VISIBLE);
                nicknameView.setText(userInfo.title);
            } else {
                nicknameView.setVisibility(View.GONE);
            }
            displayNameView.setText(userInfo.icon);
        }
    }

    private void refreshNewPoint() {
        // Parses the persisted record rather than using the memory list, so read marks saved by
        // another screen are seen.
        Gson gson = new Gson();
        messages = gson.fromJson(CacheStore.getInstance().getMailBox().extra, new TypeToken<ArrayList<Message>>() {}.getType());
        boolean isNewMessage = false;
        if (messages != null) {
            for (Message m : messages) {
                if (m.status == 1) {
                    isNewMessage = true;
                    break;
                }
            }
        }
        // INVISIBLE keeps the dot's layout space, so the row does not shift when it toggles.
        newPointView.setVisibility(isNewMessage ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lin_message:
                FlurryAgent.logEvent("PV_MESSAGE");
                startActivity(new Intent(getActivity(), MailBoxActivity.class));
                break;
            case R.id.lin_account_manager:
                FlurryAgent.logEvent("PV_ACCOUNT_MANAGER");
                startActivity(new Intent(getActivity(), LauncherAfterActivity.class));
                break;
            case R.id.lin_faq:
                FlurryAgent.logEvent("PV_FAQ");
                Intent intent = new Intent(getActivity(), WebLinksActivity.class);
                // With an available network the online FAQ page is opened; otherwise the page
                // bundled in the app assets is loaded.
                if (isNetworkAvailable(getActivity())) {
                    intent.putExtra("url", "https://help.example/static/html/faq_android.html");
                } else {
                    intent.putExtra("url", "file:///android_asset/faq.html");
                }
                intent.putExtra("title", "\u5e38\u89c1\u95ee\u9898\u4e0e\u89e3\u7b54");
                startActivity(intent);
                break;
            case R.id.lin_feedback:
                startActivity(new Intent(getActivity(), FeedbackActivity.class));
                break;
            case R.id.lin_setting:
                startActivity(new Intent(getActivity(), SettingActivity.class));
                break;
            case R.id.avatar:
                FlurryAgent.logEvent("PV_USERINFO_SETTING");
                // The avatar click is logged even when no login exists, but then nothing is
                // opened.
                if (userInfo == null) {
                    break;
                }
                // A missing nickname sends the user to the profile setup screen with the source
                // extra 1009; otherwise the profile screen opens.
                if (userInfo.title == null || TextUtils.isEmpty(userInfo.title)) {
                    Intent userinfoIntent = new Intent(getActivity(), InitUserInfoActivity.class);
                    userinfoIntent.putExtra("source", 1009);
                    startActivity(userinfoIntent);
                } else {
                    startActivity(new Intent(getActivity(), UserInfoActivity.class));
                }
                break;
            case R.id.lin_gamecenter:
                FlurryAgent.logEvent("EVENT_DISCOVER_GAMECENTER");
                startActivity(new Intent(getActivity(), GameCenterActivity.class));
                break;
            case R.id.lin_parental_escort:
                if (userInfo == null) {
                    break;
                }
                Intent parentIntent = new Intent(getActivity(), WebLinksActivity.class);
                PayloadRecord payload = null;
                try {
                    // A failed config load is ignored, leaving payload null so an empty tag is
                    // used when building the address.
                    payload = new ConfigLoader(GameBoxApplication.getInstance()).loadConfig();
                } catch (ApiClient.ApiException ignored) {}
                // The address is built from the config tag and the login's url field and handed to
                // the web screen together with a title from resources.
                String ipv6Url = new ApiClient(getActivity()).getGuanaiUrl(payload == null ? "" : payload.tag, userInfo.url);
                parentIntent.putExtra("url", ipv6Url);
                parentIntent.putExtra("title", getString(R.string.gamebox_usercenter_parental_escort));
                startActivity(parentIntent);
                break;
        }
    }

    /**
     * Returns false for a null context or when the system reports no active network; otherwise the
     * active network's availability.
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager;
        NetworkInfo info;
        if (context != null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            info = connectivityManager.getActiveNetworkInfo();
            if (info != null) {
                return info.isAvailable();
            }
        }
        return false;
    }

    // mode 1 puts the fetched page in front of the cached messages, mode 2 appends it after them
    private void loadMessages(final int mode, final String cursor) {
        // The config load and mailbox request run on the io scheduler through subscribeOn, while
        // results come back on the main thread through observeOn, so onNext may update views
        // directly.
        Observable.create(new Observable.OnSubscribe<ApiClient.MailboxPage>() {
            @Override
            public void call(Subscriber<? super ApiClient.MailboxPage> subscriber) {
                try {
                    // The mailbox request uses the config tag and the mobile login's link, with
                    // the mode and cursor passed by the caller.
                    PayloadRecord payload = new ConfigLoader(GameBoxApplication.getInstance()).loadConfig();
                    ApiClient.MailboxPage result = api.fetchMailboxList(payload.tag,
                            CacheStore.getInstance().getMobileLogin().link,
                            mode, cursor);
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                } catch (ApiClient.ApiException ex) {
                    // Only ApiException is caught here and passed to onError.
                    subscriber.onError(ex);
                }
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<ApiClient.MailboxPage>() {
                    @Override
                    public void onCompleted() { }

                    @Override
                    public void onError(Throwable error) {
                        // Only API errors are shown to the user as a toast; other errors are
                        // dropped without a message.
                        if (error instanceof ApiClient.ApiException) {
                            ToastUtils.showMessage(((ApiClient.ApiException)error).getMessageText());
                        }
                    }

                    @Override
                    public void onNext(ApiClient.MailboxPage page) {
                        // The first successful fetch creates the record when none was persisted.
                        if (messageCache == null) {
                            messageCache = new FlagRecord();
                        }
                        messageCache.enabled = page.hasMore;
                        ArrayList<Message> incomeMsgs = parseMessages(page.messages);
                        switch (mode) {
                            case 1:
                                // For mode 1 the new page's cursor becomes the next first-page
                                // cursor; a flush page also resets the mode 2 cursor and drops the
                                // old list.
                                messageCache.name = page.cursor;
                                if (page.flush) {
                                    messageCache.description = page.cursor;
                                } else {
                                    if (messages != null) {
                                        // Without a flush the new page goes in front: a held list
                                        // [A, B] and page [C] give [C, A, B].
                                        incomeMsgs.addAll(messages);
                                    }
                                }
                                messages = incomeMsgs;
                                break;
                            case 2:
                                // For mode 2 the page's cursor is stored as the next cursor for
                                // that mode, and a flush also resets the first-page cursor.
                                messageCache.description = page.cursor;
                                if (page.flush) {
                                    messageCache.name = page.cursor;
                                    messages = incomeMsgs;
                                } else {
                                    // Without a flush the page is appended: [A, B] plus [C] gives
                                    // [A, B, C].
                                    messages.addAll(incomeMsgs);
                                }
                                break;
                        }
                        Gson gson = new Gson();
                        // The merged list is stored as JSON in extra, the same field onResume and
                        // refreshNewPoint read back.
                        messageCache.extra = gson.toJson(messages);
                        CacheStore.getInstance().saveMailBox(messageCache);
                        // The memory cache is updated under the same key onResume reads, creating
                        // the entry on first use, so the next resume can skip the fetch until it
                        // expires.
                        CacheModels.CacheEntry<ArrayList<Message>> messageEntry = MemoryCache.get(
                                CacheStore.getInstance().getMobileLogin().icon, "mail_box");
                        if (messageEntry == null) {
                            messageEntry = new CacheModels.CacheEntry<>();
                            MemoryCache.putNested(CacheStore.getInstance().getMobileLogin().icon,
                                    "mail_box", messageEntry);
                        }
                        messageEntry.withValue(messages);
                        // This only turns the dot on when an unread message is found; hiding it is
                        // left to refreshNewPoint.
                        for (Message m : messages) {
                            if (m.status == 1) {
                                newPointView.setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                    }
                });
    }

    /**
     * Every object must carry all nine fields with the right types; the first JSONException ends
     * the loop and the messages parsed before it are returned, so an array whose third object
     * lacks "url" yields two messages, and text that is not a JSON array yields an empty list.
     */
    private ArrayList<Message> parseMessages(String messages) {
        ArrayList<Message> messageArrayList = new ArrayList<Message>();
        try {
            JSONArray array = new JSONArray(messages);
            int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = array.getJSONObject(i);
                Message m = new Message();
                m.id = obj.getString("id");
                m.title = obj.getString("title");
                m.abstractText = obj.getString("abstract");
                m.image = obj.getString("image");
                m.status = obj.getInt("status");
                m.url = obj.getString("url");
                m.internal = obj.getBoolean("internal");
                m.create_time = obj.getLong("create_time");
                m.update_time = obj.getLong("update_time");
                messageArrayList.add(m);
            }
        } catch (JSONException ignored) {
        }
        return messageArrayList;
    }
}
