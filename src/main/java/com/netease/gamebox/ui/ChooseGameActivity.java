/*
 * Shows a picker of the user's games that also appear in the recommended list, and saves the
 * tapped game as the current login's choice. onCreate first builds the list from data saved by an
 * earlier run. It then starts a background task that fetches fresh recommendations, saves them,
 * and rebuilds the list on the main thread. loadRecommendedGames fills the shared selectedGames
 * list by matching ids. GameListAdapter shows its own copy of that list, so each rebuild must call
 * setGames again. Tapping a row logs an analytics event, stores the game id, returns RESULT_OK and
 * closes the screen.
 */
package com.netease.gamebox.ui;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.db.AccountRecord;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.PayloadRecord;
import com.netease.gamebox.db.data.Game;
import com.netease.gamebox.db.data.RecommendedGame;
import com.netease.gamebox.image.ImageLoaderHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChooseGameActivity extends BaseActivity {
    private GameListAdapter adapter;
    private ApiClient accountHelper;
    /**
     * Filled only by loadRecommendedGames and never cleared in this class, so a refresh can add
     * games but never removes any.
     */
    private ArrayList<Game> selectedGames;
    /**
     * Read once in onCreate and not reloaded by the background refresh, so a refresh changes only
     * the recommended side of the match.
     */
    private AccountRecord gameCache;

    @Override
    public int getLayoutId() {
        return R.layout.gamebox_activity_choose_game;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountHelper = new ApiClient(this);
        gameCache = CacheStore.getInstance().getAppConfig();
        selectedGames = new ArrayList<>();
        // Runs before the adapter exists, so the first list comes from recommendations saved by an
        // earlier refresh, or is empty if none were saved.
        loadRecommendedGames();
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.gamebox_divider)));
        listView.setDividerHeight(1);
        // These values are raw pixels, so the left inset is 32 px on every screen density.
        listView.setPadding(32, 0, 0, 0);

        adapter = new GameListAdapter();
        listView.setAdapter(adapter);
        // setGames copies the list, so games added to selectedGames later appear only after
        // another setGames call, as in onNext below.
        adapter.setGames(selectedGames);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, String> map = new HashMap<>();
                // The position indexes the adapter's own copy, which is the list the user sees.
                map.put("game_id", adapter.getGame(position).id);
                FlurryAgent.logEvent("PV_CHANGE_GAME", map);
                // The chosen game id is stored against the current login's user id. RESULT_OK tells
                // the caller a choice was made.
                CacheStore.getInstance().saveSelectedGame(CacheStore.getInstance().getCurrentLogin().type, adapter.getGame(position).id);
                setResult(RESULT_OK);
                finish();
            }
        });

        // Refresh the recommended games in the background, then rebuild the list.
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    ConfigLoader configLoader = new ConfigLoader(ChooseGameActivity.this);
                    PayloadRecord payloadRecord = configLoader.loadConfig();
                    // The tag from the loaded config and the current login's url pick the
                    // recommendations; the reply is saved as a raw string that
                    // loadRecommendedGames parses later.
                    String tagedConfig = accountHelper.
                            getAppRecommend(payloadRecord.tag, CacheStore.getInstance().getCurrentLogin().url);
                    CacheStore.getInstance().saveRecommendedGames(tagedConfig);
                } catch (ApiClient.ApiException e) {
                }
                // Also reached after an ApiException, so the list is still rebuilt, from the
                // recommendations saved earlier.
                subscriber.onNext(true);
                subscriber.onCompleted();
            }
        }).compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable error) {

                    }

                    @Override
                    public void onNext(Boolean b) {
                        // The task only ever emits true, so this branch runs after every refresh
                        // that does not fail.
                        if (b) {
                            loadRecommendedGames();
                            adapter.setGames(selectedGames);
                        }
                    }
                });
    }

    // Keeps the cached games that also appear in the recommended list.
    private void loadRecommendedGames() {
        ArrayList<Game> games = null;
        if (gameCache != null) {
            // The config's secret field is parsed as a JSON array of Game.
            games = new Gson().fromJson(gameCache.secret, new TypeToken<ArrayList<Game>>() {
            }.getType());
        }
        if (games != null && games.size() > 0) {
            ArrayList<RecommendedGame> recommendedGames;
            String json = CacheStore.getInstance().getRecommendedGames();
            // A missing saved string makes Gson return null, which the size check below treats as
            // no recommendations.
            recommendedGames = new Gson().fromJson(json, new TypeToken<ArrayList<RecommendedGame>>() {
            }.getType());
            if (recommendedGames != null && recommendedGames.size() > 0) {
                // Recommended order drives the outer loop, so the result follows it: recommended
                // [B, A] against cached [A, B, C] gives [B, A].
                for (RecommendedGame rg : recommendedGames) {
                    for (Game g : games) {
                        // The contains check stops a game from being added twice when a second
                        // refresh rematches one added earlier.
                        if (rg.id.equals(g.id) && !selectedGames.contains(g)) {
                            selectedGames.add(g);
                        }
                    }
                }
            }
        }
    }

    private class GameListAdapter extends BaseAdapter {
        private ArrayList<Game> games = new ArrayList<>();

        public void setGames(ArrayList<Game> games) {
            // A null list is ignored and the rows stay as they were; otherwise the contents are
            // copied and the list view redraws.
            if (games != null) {
                this.games.clear();
                this.games.addAll(games);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return games == null ? 0 : games.size();
        }

        @Override
        public Object getItem(int i) {
            return getGame(i);
        }

        public Game getGame(int i) {
            return games == null ? null : games.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; clicks are resolved by position instead.
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            GameViewHolder holder;
            // Inflates a row only when there is no view to recycle, or the recycled one has no
            // holder; otherwise it reuses the holder's views.
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(ChooseGameActivity.this).inflate(R.layout.gamebox_choose_list_item, viewGroup, false);
                holder = new GameViewHolder();
                holder.iconView = (ImageView) convertView.findViewById(R.id.img);
                holder.nameView = (TextView) convertView.findViewById(R.id.txt);
                convertView.setTag(holder);
            } else {
                holder = (GameViewHolder) convertView.getTag();
            }
            Game game = getGame(i);
            holder.nameView.setText(game.name);
            // The default drawable is passed for both drawable arguments, so a row has an icon
            // while its image loads or when there is no image.
            ImageLoaderHelper.loadWithPlaceholder(ChooseGameActivity.this,
                    holder.iconView,
                    game.icon_url,
                    R.drawable.game_default_netease,
                    R.drawable.game_default_netease);
            return convertView;
        }

        private class GameViewHolder {
            private ImageView iconView;
            private TextView nameView;
        }
    }
}
