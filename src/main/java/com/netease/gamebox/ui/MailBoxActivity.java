/*
 * Shows the user's mailbox as a pull-to-refresh list. Messages are restored first from an
 * in-memory cache keyed by account.icon, then from JSON kept in the stored FlagRecord, and pages
 * are fetched from ApiClient on an io thread. The FlagRecord mailBoxCache is shared state: name
 * holds the cursor for newer messages, description the cursor for older ones, enabled whether more
 * pages exist, and extra the serialized list. Each fetch and each read or delete rewrites both
 * caches and refreshes the adapter. A tap opens a message in WebLinksActivity, and a long press
 * offers delete or mark-read, applied locally and then sent to the server.
 */
package com.netease.gamebox.ui;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import com.netease.gamebox.api.CacheModels;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.FlagRecord;
import com.netease.gamebox.db.MemoryCache;
import com.netease.gamebox.db.PayloadRecord;
import com.netease.gamebox.db.ShareRecord;
import com.netease.gamebox.db.data.Message;
import com.netease.gamebox.image.ImageLoaderHelper;
import com.netease.gamebox.util.ClientInfo;
import com.netease.gamebox.util.ViewUtils;
import com.netease.gamebox.view.ActionSheetDialog;
import com.netease.gamebox.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邮箱，展示邮箱内容，并对游戏管家内部的应用连线做跳转
 */
public class MailBoxActivity extends BaseActivity3 implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, XListView.OnXListViewListener {

    /**
     * Second key, under account.icon, for the in-memory message cache. It is read in onResume and
     * written after each fetch.
     */
    private final static String MAIL_BOX_NAME = "mail_box";
    private XListView listView;
    private MessageAdapter adapter;
    /**
     * Shared by the adapter and every load. It stays null until restored or fetched, and refreshes
     * that start over replace it rather than add to it.
     */
    private ArrayList<Message> messages;
    private ApiClient mailApi;

    /**
     * Config that markMessage loads on its first call and reuses afterwards; loadMessages loads a
     * fresh one each time instead.
     */
    private PayloadRecord gameUser;
    private ShareRecord account;


    private FlagRecord mailBoxCache; //邮箱缓存

    private View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mailApi = new ApiClient(this);
        account = CacheStore.getInstance().getMobileLogin();

        mailBoxCache = CacheStore.getInstance().getMailBox();
        if (mailBoxCache != null) {
            // Clears flag on the stored record each time the screen is created and saves it back.
            // Nothing is created when no record exists yet.
            mailBoxCache.flag = false;
            CacheStore.getInstance().saveMailBox(mailBoxCache);
        }

        progressBar = findViewById(R.id.gamebox_mailbox_progressbar);

        listView = (XListView) findViewById(R.id.gamebox_mail_listview);
        adapter = new MessageAdapter();
        listView.setAdapter(adapter);
        listView.setPullRefreshEnable(true);
        // Load-more starts disabled unless a stored record says more pages remain; onNext updates
        // it after each fetch.
        listView.setPullLoadEnable(mailBoxCache != null && mailBoxCache.enabled);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

    }

    @Override
    public int getLayoutId() {
        return R.layout.gamebox_mail_box;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Memory-cache hit: the cached messages are shown at once, and newer ones are fetched only
        // when the entry has expired or holds no messages.
        CacheModels.CacheEntry<ArrayList<Message>> cached = MemoryCache.get(account.icon, MAIL_BOX_NAME);
        if (cached != null) {
            messages = cached.value;
            adapter.notifyDataSetChanged();

            if (cached.isExpired() || (messages == null || messages.size() <= 0)) {
                loadMessages(1, mailBoxCache == null ? null : mailBoxCache.name);
                showLoading(true);
            }
        } else {
            // 尝试从本地数据库恢复数据
            if (mailBoxCache != null) {
                // Parses the list that earlier fetches saved in extra. With no stored record,
                // messages keeps its previous value.
                messages = new Gson().fromJson(mailBoxCache.extra, new TypeToken<ArrayList<Message>>() {
                }.getType());
            }
            adapter.notifyDataSetChanged();

            // With no memory entry a refresh always runs. The inline showLoading indicator is used
            // when restored messages are on screen, otherwise the full-screen progress bar.
            loadMessages(1, mailBoxCache != null ? mailBoxCache.name : null);

            if (messages != null && messages.size() > 0) {
                showLoading(true);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Action 1 asks for messages newer than the cursor in name; the cursor is null when
        // nothing is stored yet.
        loadMessages(1, mailBoxCache == null ? null : mailBoxCache.name);
    }

    @Override
    public void onLoadMore() {
        // Action 2 asks for older messages, using the cursor kept in description.
        loadMessages(2, mailBoxCache == null ? null : mailBoxCache.description);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getAdapter().getItem(position);
        // Skips the single empty-list tip row, for which getItem returns null.
        if (item == null || !(item instanceof Message)) {
            return;
        }
        FlurryAgent.logEvent("PV_MESSAGE_DETAIL");
        Intent intent = new Intent(getContext(), WebLinksActivity.class);
        intent.putExtra("title", "消息详情");
        Message message = (Message) item;
        String url = message.url;
        // Internal messages get the app version and client info appended as query parameters. A
        // URL without "?" gets one first, so it ends in "?&cp=a&cv=<version>&ci=<info>".
        // versionName stays "unknown" if the package lookup fails.
        if (message.internal) {
            String versionName = "unknown";
            PackageManager manager = getPackageManager();
            PackageInfo info;
            try {
                info = manager.getPackageInfo(getPackageName(), 0);
                versionName = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            if (!url.contains("?")) {
                url += "?";
            }
            url += "&cp=a&cv=" + versionName + "&ci=" + ClientInfo.getClientInfo(this);
        }
        intent.putExtra("url", url);
        startActivity(intent);

        // Marks the message read locally first, so the unread dot goes at once, then reports
        // status 1 to the server in the background.
        updateMessageStatus(message, 1); // 将邮件标记为已读
        markMessage(message.id, 1);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getAdapter().getItem(position);
        if (item == null || !(item instanceof Message)) {
            return false;
        }

        final Message msg = (Message) item;
        ActionSheetDialog dialog = new ActionSheetDialog.Builder()
                .setContext(MailBoxActivity.this)
                .setItems(msg.status == 1 ? new String[]{"删除", "标为已读"} : new String[]{"删除"})
                .setListener(new ActionSheetDialog.OnItemClickListener() {
                    @Override
                    public void onItemClick(String text, int which) {
                        int status = -1;
                        // Maps the menu position to an action code: position 0 ("删除") becomes 2
                        // for delete, and position 1 becomes 1 for mark-read. The same code goes
                        // to updateMessageStatus and to the server.
                        switch (which) {
                            case 0:
                                status = 2;
                                break;
                            case 1:
                                status = 1;
                                break;
                            default:
                                break;
                        }
                        updateMessageStatus(msg, status);
                        markMessage(msg.id, status);
                    }
                }).build();
        dialog.show();
        return true;
    }

    // action 1：标为已读，action 2：删除
    private void updateMessageStatus(Message message, int action) {
        switch (action) {
            case 1:
                message.status = 2;
                break;
            case 2:
                messages.remove(message);
                break;
            default:
                break;
        }

        if (mailBoxCache == null) {
            mailBoxCache = CacheStore.getInstance().getMailBox();
            if (mailBoxCache == null) {
                mailBoxCache = new FlagRecord();
            }
        }
        mailBoxCache.extra = new Gson().toJson(messages);
        CacheStore.getInstance().saveMailBox(mailBoxCache);

        adapter.notifyDataSetChanged();
        // 更新全局消息状态
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.netease.gamebox.ACTION_MESSAGE_HAS_READ"));
    }

    /**
     * Fetches one page off the main thread and merges it on the main thread: action 1 fetches
     * messages newer than cursor, action 2 older ones. Only ApiClient.ApiException is caught and
     * passed to onError, and the subscription is composed with the activity's bindLifecycle
     * transformer.
     */
    private void loadMessages(final int action, final String cursor) {
        Observable.create(new Observable.OnSubscribe<ApiClient.MailboxPage>() {
                    @Override
                    public void call(Subscriber<? super ApiClient.MailboxPage> subscriber) {
                        try {
                            PayloadRecord config = new ConfigLoader(GameBoxApplication.getInstance()).loadConfig();
                            // The config is reloaded for every page; its tag plus account.link are
                            // passed to the mailbox API.
                            ApiClient.MailboxPage page = mailApi.fetchMailboxList(config.tag, account.link, action, cursor);
                            subscriber.onNext(page);
                            subscriber.onCompleted();
                        } catch (ApiClient.ApiException e) {
                            subscriber.onError(e);
                        }
                    }

                })
                .compose(MailBoxActivity.this.<ApiClient.MailboxPage>bindLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<ApiClient.MailboxPage>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Every indicator is reset however the load was started, so a failed pull,
                        // load-more or first load all stop spinning. Only API errors show a toast.
                        progressBar.setVisibility(View.GONE);
                        listView.stopRefresh();
                        listView.stopLoadMore();
                        showLoading(false);
                        if (e instanceof ApiClient.ApiException) {
                            ToastUtils.showMessage(((ApiClient.ApiException) e).getMessageText());
                        }
                    }

                    @Override
                    public void onNext(ApiClient.MailboxPage page) {
                        progressBar.setVisibility(View.GONE);
                        listView.stopRefresh();
                        listView.stopLoadMore();
                        showLoading(false);

                        if (mailBoxCache == null) {
                            mailBoxCache = new FlagRecord();
                        }
                        // hasMore decides whether pull-to-load-more stays enabled.
                        mailBoxCache.enabled = page.hasMore;

                        ArrayList<Message> temp = parseMessages(page.messages);
                        // A refresh (1) puts the new messages in front of the existing list,
                        // unless the page is flushed, which replaces the list and sets both
                        // cursors to the returned one. Load-more (2) appends older messages after
                        // the existing ones, or on flush replaces the list and resets the newer
                        // cursor as well. For example, with 3 messages shown and a non-flush
                        // refresh returning 2, the list becomes those 2 followed by the old 3.
                        switch (action) {
                            case 1:
                                mailBoxCache.name = page.cursor;
                                if (page.flush) {
                                    mailBoxCache.description = page.cursor;
                                } else {
                                    if (messages != null) {
                                        temp.addAll(messages); // 头部下拉，往后添加
                                    }
                                }
                                messages = temp;

                                break;
                            case 2:
                                mailBoxCache.description = page.cursor;

                                if (page.flush) {
                                    mailBoxCache.name = page.cursor;
                                    messages = temp;
                                } else {
                                    messages.addAll(temp); // 加载旧数据，往后添加
                                }
                                break;
                            default:
                                break;
                        }

                        // 缓存消息到本地数据库
                        mailBoxCache.extra = new Gson().toJson(messages);
                        CacheStore.getInstance().saveMailBox(mailBoxCache);

                        listView.setPullLoadEnable(mailBoxCache.enabled);
                        adapter.notifyDataSetChanged();

                        // 缓存消息到内存
                        CacheModels.CacheEntry<ArrayList<Message>> cached = MemoryCache.get(account.icon, MAIL_BOX_NAME);
                        // Creates and registers the memory entry on the first fetch; withValue
                        // then stores the merged list in it.
                        if (cached == null) {
                            cached = new CacheModels.CacheEntry<>();
                            MemoryCache.putNested(account.icon, MAIL_BOX_NAME, cached);
                        }
                        cached.withValue(messages);
                    }
                });
    }

    private ArrayList<Message> parseMessages(String json) {
        // Reads each element field by field. A missing or wrongly typed field throws
        // JSONException, which ends the loop, so messages before the bad element are returned and
        // the rest are dropped. Unparseable JSON gives an empty list.
        ArrayList<Message> temp = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject object = array.getJSONObject(i);
                Message message = new Message();
                message.id = object.getString("id");
                message.title = object.getString("title");
                message.abstractText = object.getString("abstract");
                message.image = object.getString("image");
                message.status = object.getInt("status");
                message.url = object.getString("url");
                message.internal = object.getBoolean("internal");
                // Timestamps are read as longs, and the adapter treats create_time as seconds.
                message.create_time = object.getLong("create_time");
                message.update_time = object.getLong("update_time");
                temp.add(message);
            }
        } catch (JSONException e) {
            // 忽略解析错误，返回已解析的消息
        }
        return temp;
    }

    private void markMessage(final String messageId, final int status) {
        // Sends the status update on an io thread; the subscriber ignores both result and error,
        // and the local change made by updateMessageStatus stays either way.
        Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    // Loads the config on first use and keeps it in gameUser for later calls.
                    if (MailBoxActivity.this.gameUser == null) {
                        MailBoxActivity.this.gameUser = new ConfigLoader(GameBoxApplication.getInstance()).loadConfig();
                    }
                    mailApi.updateMessagesStatus(gameUser.tag, account.link, messageId, status);
                    subscriber.onNext((Void) null);
                    subscriber.onCompleted();
                } catch (ApiClient.ApiException e) {
                    subscriber.onError(e);
                }
            }

        }).compose(MailBoxActivity.this.<Void>bindLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Void result) {
                    }
                });
    }

    /**
     * Reads the activity's messages field directly, so notifyDataSetChanged always shows whatever
     * list is current.
     */
    private class MessageAdapter extends BaseAdapter {

        private SimpleDateFormat dateFormat;
        private int avatarSize;

        public MessageAdapter() {
            this.dateFormat = new SimpleDateFormat("MM-dd HH:mm");
            // Avatar side in pixels for 35dp; half of it is passed as the corner radius, which
            // makes the avatars round.
            this.avatarSize = ViewUtils.dpToPx(getContext(), 35f);
        }

        @Override
        public Object getItem(int position) {
            return getMessage(position);
        }

        private class ViewHolder {
            public ImageView imageView;
            public TextView titleView;
            public TextView desView;
            public TextView dateView;
            public View newPointView;
        }


        public boolean hasNoMessages() {
            return messages == null || messages.size() <= 0;
        }

        @Override
        public int getCount() {
            // Reports one row when the list is empty, so a tip is shown instead of a blank list.
            return hasNoMessages() ? 1 : (messages == null ? 0 : messages.size());
        }


        public 	Message getMessage(int position) {
            // Returns null for the tip row; the click handlers rely on this.
            return (messages != null) && messages.size() > 0 ? messages.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The tip view is inflated every time and carries no ViewHolder tag, so when it is
            // recycled it fails the tag check below and is replaced by a fresh item layout.
            if (hasNoMessages()) {
                TextView tipView = (TextView) LayoutInflater.from(getContext())
                        .inflate(R.layout.gamebox_lv_footer_tips, parent, false);
                tipView.setText("您信箱暂无消息");
                return tipView;
            }

            ViewHolder holder = null;
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.gamebox_mail_box_item, parent, false);

                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.image);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.desView = (TextView) convertView.findViewById(R.id.des);
                holder.dateView = (TextView) convertView.findViewById(R.id.date);
                holder.newPointView = convertView.findViewById(R.id.new_point);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Message message = getMessage(position);
            holder.titleView.setText(message.title);
            holder.desView.setText(message.abstractText);
            // create_time is in seconds, and multiplying by 1000 gives the milliseconds Date
            // expects, so 60 becomes 60000 ms and is formatted in local time.
            holder.dateView.setText(dateFormat.format(new Date(message.create_time * 1000)));
            // The dot shows only for status 1; marking read sets 2, which hides it.
            holder.newPointView.setVisibility(message.status == 1 ? View.VISIBLE : View.GONE);
            // Uses a bundled drawable when the image field is empty; the default avatar covers
            // loading and failure.
            ImageLoaderHelper.loadRoundedWithPlaceholder(MailBoxActivity.this,
                    holder.imageView,
                    TextUtils.isEmpty(message.image) ? "drawable://2131099802" : message.image,
                    R.drawable.gamebox_avatar_default,
                    R.drawable.gamebox_avatar_default,
                    avatarSize / 2);

            return convertView;
        }

    }

}
