/*
 * Shows recommended avatars grouped by game and submits the one the user picks. onCreate loads the
 * config on an io thread and requests role metadata for the config's tag and the current login. It
 * then parses the JSON on the main thread into games for GameAdapter, which nests a
 * RoleMetaAdapter grid for each game. Tapping a grid icon records that game's id in gameId and
 * starts a UserInfoSubmitTask with the icon URL; an "avatar" extra reaching handleIntent starts
 * the same task and sets pageEvent. finishWithResult broadcasts the user-info update, logs
 * analytics, updates the matching related account and returns RESULT_OK.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netease.gamebox.R;
import com.netease.gamebox.ToastUtils;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.image.ImageLoaderHelper;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.DownloadRecord;
import com.netease.gamebox.db.PayloadRecord;
import com.netease.gamebox.db.data.Game;
import com.netease.gamebox.db.data.RoleMetas;
import com.netease.gamebox.view.GridViewForScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 推荐选择头像
 */
public class RecommendAvatarActivity extends BaseActivity2 implements View.OnClickListener {

    private ListView listView;
    private TextView takeButton;
    private TextView galleryButton;
    private GameAdapter gameAdapter;
    /**
     * Created in onCreate before the request is built, because the background call uses it to
     * fetch the role metadata.
     */
    private ApiClient recommendApi;
    /**
     * Analytics event name logged in finishWithResult; it is assigned only in handleIntent, so a
     * grid pick leaves it unchanged.
     */
    private String pageEvent;
    /**
     * Id of the game whose icon was tapped, sent as the game_id analytics parameter; it stays
     * empty when the avatar arrived through handleIntent.
     */
    private String gameId = "";

    @Override
    public int getLayoutId() {
        return R.layout.gamebox_activity_avatar_recommend;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recommendApi = new ApiClient(this);
        // Read before the request starts, since the background call uses currentUser.url and
        // finishWithResult later matches related accounts by currentUser.type.
        currentUser = CacheStore.getInstance().getCurrentLogin();
        listView = (ListView) findViewById(R.id.list);
        takeButton = (TextView) findViewById(R.id.txt_take);
        galleryButton = (TextView) findViewById(R.id.txt_gallary);
        takeButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        // The config load and API call run on the io scheduler (subscribeOn) and results are
        // delivered on the main thread (observeOn), so the list is only touched from the UI
        // thread; bindToLifecycle ties the subscription to the activity lifecycle.
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // Only ApiException is caught and forwarded to onError; on success the JSON string
                // is emitted once and the stream completes.
                try {
                    ConfigLoader configLoader = new ConfigLoader(RecommendAvatarActivity.this);
                    PayloadRecord payload = configLoader.loadConfig();
                    String json = recommendApi.getGameRoleMetas(payload.tag, currentUser.url);
                    subscriber.onNext(json);
                    subscriber.onCompleted();
                } catch (ApiClient.ApiException e) {
                    subscriber.onError(e);
                }
            }
        })
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onStart() {
                        // onStart runs when subscribe is called, before the background work
                        // begins, so the loading indicator appears immediately.
                        showLoading(true);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        showLoading(false);
                        // Every error hides the loading indicator, but only an ApiException shows
                        // a toast with its message text; other errors end without a message.
                        if (throwable instanceof ApiClient.ApiException) {
                            ToastUtils.showMessage(((ApiClient.ApiException) throwable).getMessageText());
                        }
                    }

                    @Override
                    public void onNext(String response) {
                        showLoading(false);
                        // An empty response leaves the list without an adapter, so nothing is
                        // shown; otherwise the body is parsed as a JSON array of games, each
                        // carrying its own role_metas list.
                        if (!TextUtils.isEmpty(response)) {
                            Gson gson = new Gson();
                            ArrayList<Game> games = gson.fromJson(response, new TypeToken<ArrayList<Game>>() {
                            }.getType());
                            gameAdapter = new GameAdapter(games);
                            listView.setAdapter(gameAdapter);
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_take: { // 拍照
                takePhoto();
                break;
            }
            case R.id.txt_gallary: { // 相册
                pickFromGallery();
                break;
            }
        }
    }

    @Override
    protected void handleIntent(Intent intent) {
        // A non-empty "avatar" extra is submitted right away, and pageEvent is set so
        // finishWithResult logs it; a null intent or a missing or empty extra does nothing.
        if (intent != null) {
            String avatarUrl = intent.getStringExtra("avatar");
            if (!TextUtils.isEmpty(avatarUrl)) {
                pageEvent = "PV_USERINFO_AVATAR";
                new UserInfoSubmitTask(null, avatarUrl).execute();
            }
        }
    }

    @Override
    protected void finishWithResult() {
        // The local broadcast lets other screens refresh user info before this activity closes.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.netease.gamebox.ACTION_UPDATE_USER_INFO"));
        FlurryAgent.logEvent(pageEvent);
        // 记录推荐头像选择的游戏ID
        Map<String, String> eventParam = new HashMap<>();
        eventParam.put("game_id", gameId);
        FlurryAgent.logEvent("EVENT_AVATAR_RECOMMEND", eventParam);
        // Only the first related account whose type equals the current login's type gets the new
        // title and subtitle, and the whole list is saved back once; with no match nothing is
        // saved.
        ArrayList<DownloadRecord> relateds = CacheStore.getInstance().getRelatedAccounts();
        for (DownloadRecord item : relateds) {
            if (item.type.equals(currentUser.type)) {
                item.title = currentUser.title;
                item.subtitle = currentUser.subtitle;
                CacheStore.getInstance().saveRelatedAccounts(relateds);
                break;
            }
        }
        setResult(Activity.RESULT_OK);
        finish();
    }

    private class GameAdapter extends BaseAdapter {

        /**
         * Replaced by the constructor argument, which may be null; getCount then reports zero.
         */
        private ArrayList<Game> games = new ArrayList<>();

        public GameAdapter(ArrayList<Game> games) {
            this.games = games;
        }

        @Override
        public int getCount() {
            return games == null ? 0 : games.size();
        }

        @Override
        public Object getItem(int position) {
            return getGame(position);
        }

        public Game getGame(int position) {
            // Returns null only when the list is null; an out-of-range position throws from
            // ArrayList.get.
            return games == null ? null : games.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GameHolder holder;
            // A recycled row is reused only when it carries a GameHolder tag; otherwise a fresh
            // row is inflated and tagged.
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.gamebox_recommend_list_item, parent, false);
                holder = new GameHolder();
                holder.title = (TextView) convertView.findViewById(R.id.txt_game);
                holder.grid = (GridViewForScrollView) convertView.findViewById(R.id.grid);
                convertView.setTag(holder);
            } else {
                holder = (GameHolder) convertView.getTag();
            }
            final Game game = getGame(position);
            holder.title.setText(game.name == null ? "游戏" : game.name);
            // A new grid adapter is built on every bind, so a recycled row always shows the icons
            // of the game at this position.
            final RoleMetaAdapter gridAdapter = new RoleMetaAdapter(game.role_metas);
            holder.grid.setAdapter(gridAdapter);
            holder.grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    gameId = game.id;
                    new UserInfoSubmitTask(null, gridAdapter.getRoleMeta(position).icon_url).execute();
                }
            });
            // Games with a null or empty role_metas list take no space, because both the title and
            // the grid are hidden.
            holder.title.setVisibility(game.role_metas != null && game.role_metas.size() > 0 ? View.VISIBLE : View.GONE);
            holder.grid.setVisibility(game.role_metas != null && game.role_metas.size() > 0 ? View.VISIBLE : View.GONE);
            return convertView;
        }

        private class GameHolder {

            private TextView title;
            private GridViewForScrollView grid;
        }
    }

    private class RoleMetaAdapter extends BaseAdapter {

        /**
         * Replaced by the constructor argument; a null list gives a count of zero.
         */
        private ArrayList<RoleMetas> roleMetas = new ArrayList<>();

        public RoleMetaAdapter(ArrayList<RoleMetas> roleMetas) {
            this.roleMetas = roleMetas;
        }

        @Override
        public int getCount() {
            return roleMetas == null ? 0 : roleMetas.size();
        }

        @Override
        public Object getItem(int position) {
            return getRoleMeta(position);
        }

        public RoleMetas getRoleMeta(int position) {
            return roleMetas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RoleMetaHolder holder;
            // Same reuse rule as the game rows: only a view tagged with a RoleMetaHolder is
            // recycled.
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.gamebox_recommend_avatar_grid_item, parent, false);
                holder = new RoleMetaHolder();
                holder.avatar = (ImageView) convertView.findViewById(R.id.img_recommend);
                convertView.setTag(holder);
            } else {
                holder = (RoleMetaHolder) convertView.getTag();
            }
            RoleMetas roleMetas = getRoleMeta(position);
            // Loads the role's icon_url into the cell and passes the default game icon for both
            // drawable arguments.
            ImageLoaderHelper.loadWithPlaceholder(RecommendAvatarActivity.this, holder.avatar,
                    roleMetas.icon_url, R.drawable.game_default_icon, R.drawable.game_default_icon);
            return convertView;
        }

        private class RoleMetaHolder {

            ImageView avatar;
        }
    }
}
