/*
 * Shows a header with the logged-in user's avatar and names, above a list of feature categories.
 * Each category is drawn either as a grid of feature tiles or as one wide banner image. onResume
 * reads the current login from CacheStore, fills the header, and takes the categories from
 * MemoryCache under user.type and "security_feature". When that entry is missing or empty, it
 * fetches JSON through ApiClient on an io thread, parses it with Gson on the main thread, stores
 * it in the cache entry and hands it to CategoryAdapter. A local broadcast re-reads the login and
 * refreshes the header, while grid taps reach onItemClick and banner taps are routed inside
 * CategoryAdapter by the same action and key rules.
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
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.request.target.BitmapImageViewTarget;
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
import com.netease.gamebox.db.DownloadRecord;
import com.netease.gamebox.db.MemoryCache;
import com.netease.gamebox.db.PayloadRecord;
import com.netease.gamebox.db.data.Feature;
import com.netease.gamebox.db.data.FeatureCategory;
import com.netease.gamebox.image.ImageLoaderHelper;
import com.netease.gamebox.ui.ConsumeRecordsActivity;
import com.netease.gamebox.ui.EcardBalanceActivity;
import com.netease.gamebox.ui.EcardConsumeHistoryActivity;
import com.netease.gamebox.ui.LoginHistoryActivity;
import com.netease.gamebox.ui.SecurityCheckActivity;
import com.netease.gamebox.ui.WebLinkWithKeyActivity;
import com.netease.gamebox.util.ViewUtils;
import com.netease.gamebox.view.GridViewForScrollView;
import com.netease.gamebox.view.XListView;
import com.trello.rxlifecycle.components.support.RxFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements OnItemClickListener so that every category grid built by CategoryAdapter can share
 * one click handler.
 */
public class FeatureFragment extends RxFragment implements AdapterView.OnItemClickListener {

    /**
     * Pull-to-load and pull-to-refresh are both switched off in onCreateView, so the list changes
     * only through onResume or the network callback.
     */
    private XListView listView;
    private CategoryAdapter categoryAdapter;

    private ProgressBar progressBar;

    private ApiClient apiClient;
    /**
     * Current login from CacheStore, replaced in onResume and by userInfoReceiver; the background
     * fetch reads its url and onNext reads its type for the cache key.
     */
    private DownloadRecord user;
    /**
     * Loaded lazily on the io thread by ConfigLoader the first time a fetch needs it, then reused
     * for later fetches while the fragment lives; its tag is sent with each request.
     */
    private PayloadRecord accountInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gamebox_fragment_features, container, false);
        apiClient = new ApiClient(GameBoxApplication.getInstance());
        progressBar = ((ProgressBar) view.findViewById(R.id.gamebox_actionbar_progressbar));
        categoryAdapter = new CategoryAdapter();
        listView = ((XListView) view.findViewById(R.id.list));
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
        listView.setAdapter(categoryAdapter);
        // Inflated with listView as the parent so layout params resolve, but not attached;
        // addHeaderView attaches it as the first list row.
        View header = inflater.inflate(R.layout.gamebox_title, listView, false);
        listView.addHeaderView(header);
        // Must run before refreshUserView, which writes into the header views that bindHeaderViews
        // stores.
        bindHeaderViews(header);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.netease.gamebox.ACTION_UPDATE_USER_INFO");
        // Paired with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(GameBoxApplication.getInstance()).registerReceiver(userInfoReceiver,
                filter);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Re-read on every resume so a changed login shows up; with no login the header and list
        // keep whatever they held before.
        user = CacheStore.getInstance().getCurrentLogin();
        if (user != null) {
            refreshUserView();
            // The entry's value is cast unchecked to ArrayList<FeatureCategory>, the type onNext
            // stores under this key.
            CacheModels.CacheEntry cacheEntry =
                    MemoryCache.get(user.type, "security_feature");
            // A missing entry, a null value and an empty list all fall through to the network
            // branch, so a server reply of "[]" is fetched again on every resume.
            if (cacheEntry != null && cacheEntry.value != null
                    && ((ArrayList<FeatureCategory>) cacheEntry.value).size() > 0) {
                categoryAdapter.notifyDataSetChanged();
                categoryAdapter.setCategories(((ArrayList<FeatureCategory>) cacheEntry.value));
            } else {
                // call runs on an io thread because of subscribeOn, and callbacks run on the main
                // thread because of observeOn. bindToLifecycle ends the stream at the event that
                // mirrors the one it was subscribed in, here onPause.
                Observable.create(new Observable.OnSubscribe<String>() {
                    @Override
                    public void call(Subscriber<? super String> subscriber) {
                        try {

                            // This check runs off the main thread; once accountInfo is set, later
                            // fetches skip ConfigLoader.
                            if (accountInfo == null) {
                                ConfigLoader configLoader = new ConfigLoader(GameBoxApplication.getInstance());
                                accountInfo = configLoader.loadConfig();
                            }
                            String result = apiClient.getSecurityFeatures(accountInfo.tag, user.url);
                            subscriber.onNext(result);
                            subscriber.onCompleted();
                        } catch (ApiClient.ApiException e) {
                            subscriber.onError(e);
                        }

                    }
                })
                        .compose(this.<String>bindToLifecycle())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Subscriber<String>() {
                            // RxJava calls onStart on the subscribing thread, which is the main
                            // thread inside onResume, before any io work is scheduled.
                            @Override
                            public void onStart() {
                                progressBar.setVisibility(View.VISIBLE);
                            }

                            // Nothing is needed here, because onNext has already hidden the
                            // progress bar and filled the adapter.
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                progressBar.setVisibility(View.GONE);

                                // Only ApiException carries text for a toast; any other error just
                                // hides the progress bar.
                                if (e instanceof ApiClient.ApiException) {
                                    ToastUtils.showMessage(((ApiClient.ApiException) e).getMessageText());
                                }
                            }

                            @Override
                            public void onNext(String s) {
                                progressBar.setVisibility(View.GONE);

                                // The TypeToken keeps the generic element type, so Gson builds
                                // FeatureCategory objects instead of maps.
                                Gson gson = new Gson();
                                ArrayList<FeatureCategory> categories = gson.fromJson(s,
                                        new TypeToken<ArrayList<FeatureCategory>>() {
                                        }.getType());
                                CacheModels.CacheEntry<ArrayList<FeatureCategory>> cacheCategories =
                                        MemoryCache.get(user.type, "security_feature");
                                // The entry is created and registered on the first result, so a
                                // later onResume for the same user type reads from the cache.
                                if (cacheCategories == null) {
                                    cacheCategories = new CacheModels.CacheEntry<>();
                                    MemoryCache.putNested(user.type, "security_feature", cacheCategories);
                                }
                                // Writing into the registered entry is what lets the next onResume
                                // take the cached branch instead of fetching again.
                                cacheCategories.withValue(categories);
                                // The adapter copies the list into its own and redraws the rows.
                                categoryAdapter.setCategories(categories);
                            }
                        });
            }

        }
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onActivityCreated, before super.onDestroy runs.
        LocalBroadcastManager.getInstance(GameBoxApplication.getInstance()).unregisterReceiver(userInfoReceiver);
        super.onDestroy();
    }


    /*
     * ***************** user info *****************
     */
    private ImageView avatarView;
    private TextView nicknameView;
    private TextView displayNameView;

    /**
     * Needs a non-null user and bound header views. The avatar is loaded from user.subtitle, with
     * gamebox_avatar_default passed for both drawable arguments.
     */
    private void refreshUserView() {

        // 加载头像
        ImageLoaderHelper.loadCircle(getActivity(), avatarView,
                user.subtitle, R.drawable.gamebox_avatar_default, R.drawable.gamebox_avatar_default);

        // With title "A" and icon "b", nicknameView shows "A" and displayNameView shows "（b）".
        // With an empty or null title, nicknameView is hidden and "b" is shown without brackets.
        if (user.title != null && !TextUtils.isEmpty(user.title)) {
            nicknameView.setVisibility(View.VISIBLE);
            nicknameView.setText(user.title);
            displayNameView.setText("（" + user.icon + "）");
        } else {
            nicknameView.setVisibility(View.GONE);
            displayNameView.setText(user.icon);
        }
    }

    /**
     * Lets a user-info update take effect while the fragment is showing, without waiting for the
     * next onResume; only the header is refreshed, not the categories.
     */
    private BroadcastReceiver userInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.netease.gamebox.ACTION_UPDATE_USER_INFO".equals(action)) {
                user = CacheStore.getInstance().getCurrentLogin();
                refreshUserView();
            }
        }
    };

    private void bindHeaderViews(View header) {
        avatarView = ((ImageView) header.findViewById(R.id.gamebox_avatar));
        nicknameView = ((TextView) header.findViewById(R.id.gamebox_nickname));
        displayNameView = ((TextView) header.findViewById(R.id.gamebox_displayname));

    }

    /**
     * Serves every category grid, so the adapter here is a FeatureAdapter and getItem returns a
     * Feature. Each tap is logged to Flurry with its key and name, then routed by action.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Feature selectedItem = (Feature) adapterView.getAdapter().getItem(i);

        // Flurry account feature
        Map<String, String> params = new HashMap<>();
        params.put("key", selectedItem.key);
        params.put("name", selectedItem.name);
        FlurryAgent.logEvent("EVENT_ACCOUNT_FEATURE", params);
        // Flurry end
        if (selectedItem.action == 1) {
            Intent intent;
            // A switch on a String throws NullPointerException when the key is null.
            switch (selectedItem.key) {
                case "safetyCheck":
                    intent = new Intent(getActivity(), SecurityCheckActivity.class);
                    break;
                case "gameConsumeQuery":
                    // These two keys also log their own page-view event on top of the shared
                    // feature event.
                    FlurryAgent.logEvent("PV_CONSUMPTION_RECORD");
                    intent = new Intent(getActivity(), ConsumeRecordsActivity.class);
                    break;
                case "ecardConsumeQuery":
                    intent = new Intent(getActivity(), EcardConsumeHistoryActivity.class);
                    break;
                case "ecardBalanceQuery":
                    intent = new Intent(getActivity(), EcardBalanceActivity.class);
                    break;
                case "loginRecordQuery":
                    FlurryAgent.logEvent("PV_DEVICE_MANAGER");
                    intent = new Intent(getActivity(), LoginHistoryActivity.class);
                    break;
                default:
                    ToastUtils.showMessage("暂未支持，请升级到最新版本");
                    return;
            }
            startActivity(intent);
        } else if (selectedItem.action == 2 && !TextUtils.isEmpty(selectedItem.key)) {
            Intent intent = new Intent(getActivity(), WebLinkWithKeyActivity.class);
            intent.putExtra("type", WebLinkWithKeyActivity.LinkType.features.toString());
            intent.putExtra("key", selectedItem.key);
            intent.putExtra("title", selectedItem.name);
            startActivity(intent);
        }
    }


    /**
     * Builds one list row per FeatureCategory, as either a banner or a grid of FeatureAdapter
     * tiles.
     */
    private class CategoryAdapter extends BaseAdapter {

        private class CategoryViewHolder {
            public TextView titleView;

            public GridViewForScrollView gridView;

            public View divider;
            public ImageView loginImage;
        }

        /**
         * Never null once constructed; setCategories replaces its contents in place.
         */
        private ArrayList<FeatureCategory> categories;

        public CategoryAdapter() {
            categories = new ArrayList<>();
        }

        /**
         * A null argument is ignored, leaving the current rows on screen.
         */
        public void setCategories(ArrayList<FeatureCategory> categories) {
            if (categories != null) {
                this.categories.clear();
                this.categories.addAll(categories);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return categories == null ? 0 : categories.size();
        }

        @Override
        public Object getItem(int position) {
            return getCategory(position);
        }

        public FeatureCategory getCategory(int index) {
            return categories.get(index);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; nothing in this adapter tells rows apart by id.
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            CategoryViewHolder holder;
            // A recycled view without a holder tag is inflated fresh rather than cast.
            if (view == null || view.getTag() == null) {
                view = LayoutInflater.from(getActivity())
                        .inflate(R.layout.gamebox_security_category_item, viewGroup, false);
                holder = new CategoryViewHolder();
                holder.titleView = (TextView) view.findViewById(R.id.txt_category);

                holder.gridView = (GridViewForScrollView) view.findViewById(R.id.grid);
                holder.divider = view.findViewById(R.id.line);
                holder.loginImage = (ImageView) view.findViewById(R.id.img_login);

                view.setTag(holder);
            } else {
                holder = (CategoryViewHolder) view.getTag();
            }

            final FeatureCategory category = getCategory(i);
            // A single item with icon_type 2 turns the whole row into a banner. Empty items give
            // an empty grid, and null items throw in the loop below.
            boolean feature2 = false;
            for (Feature item : category.items) {
                if (item.icon_type == 2) {
                    feature2 = true;
                    break;
                }
            }

            holder.titleView.setText(category.name);

            // Only the last row hides its divider.
            holder.divider.setVisibility(i == categories.size() - 1 ? View.GONE : View.VISIBLE);

            holder.loginImage.setVisibility(feature2 ? View.VISIBLE : View.GONE);

            holder.gridView.setVisibility(feature2 ? View.GONE : View.VISIBLE);

            if (feature2) {
                // The banner is the screen width minus 30dp, with height in a 150:690 ratio. On a
                // 1080 px screen where 30dp is 90 px, width is 990 and height is 990*150/690 = 215
                // after integer division.
                int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
                width = width - ViewUtils.dpToPx(getActivity(), 30f);
                int height = width * 150 / 690;
                // This cast holds only while loginImage sits inside a FrameLayout in
                // gamebox_security_category_item.
                FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) holder.loginImage.getLayoutParams();
                params1.width = width;
                params1.height = height;
                holder.loginImage.setLayoutParams(params1);

                // A final copy of the holder, because the anonymous target below can only capture
                // final locals.
                final CategoryViewHolder holder1 = holder;
                // Overriding setResource wraps the bitmap with ViewUtils.createStateDrawable
                // instead of setting it directly.
                ImageLoaderHelper.loadTarget(getActivity(), category.items.get(0).icon, new BitmapImageViewTarget(holder.loginImage) {
                    @Override
                    protected void setResource(Bitmap p0) {
                        holder1.loginImage.setImageDrawable(ViewUtils.createStateDrawable(p0));
                    }
                });
                // The listener is replaced on every bind so that it captures this row's category
                // and not the one from a recycled view.
                holder.loginImage.setOnClickListener(new ViewUtils.DebouncedClickListener() {
                    @Override
                    protected void onSafeClick(View v) {

                        // The banner always acts on the first item, even when the icon_type 2 item
                        // found above sits further down the list.
                        Feature selectedItem = category.items.get(0);

                        // Flurry account feature
                        Map<String, String> params = new HashMap<>();
                        params.put("key", selectedItem.key);
                        params.put("name", selectedItem.name);
                        FlurryAgent.logEvent("EVENT_ACCOUNT_FEATURE", params);
                        // Flurry end
                        if (selectedItem.action == 1) {
                            Intent intent;
                            switch (selectedItem.key) {
                                case "safetyCheck":
                                    intent = new Intent(FeatureFragment.this.getActivity(), SecurityCheckActivity.class);
                                    break;
                                case "gameConsumeQuery":
                                    FlurryAgent.logEvent("PV_CONSUMPTION_RECORD");
                                    intent = new Intent(FeatureFragment.this.getActivity(), ConsumeRecordsActivity.class);
                                    break;
                                case "ecardConsumeQuery":
                                    intent = new Intent(FeatureFragment.this.getActivity(), EcardConsumeHistoryActivity.class);
                                    break;
                                case "ecardBalanceQuery":
                                    intent = new Intent(FeatureFragment.this.getActivity(), EcardBalanceActivity.class);
                                    break;
                                case "loginRecordQuery":
                                    FlurryAgent.logEvent("PV_DEVICE_MANAGER");
                                    intent = new Intent(FeatureFragment.this.getActivity(), LoginHistoryActivity.class);
                                    break;
                                default:
                                    ToastUtils.showMessage("暂未支持，请升级到最新版本");
                                    return;
                            }
                            FeatureFragment.this.startActivity(intent);
                        } else if (selectedItem.action == 2 && !TextUtils.isEmpty(selectedItem.key)) {
                            Intent intent = new Intent(FeatureFragment.this.getActivity(), WebLinkWithKeyActivity.class);
                            intent.putExtra("type", WebLinkWithKeyActivity.LinkType.features.toString());
                            intent.putExtra("key", selectedItem.key);
                            intent.putExtra("title", selectedItem.name);
                            FeatureFragment.this.startActivity(intent);
                        }
                    }
                });
            } else {
                // A new adapter is built on every bind, and it holds category.items itself rather
                // than a copy.
                FeatureAdapter adapter = new FeatureAdapter(category.items);
                holder.gridView.setAdapter(adapter);

                // Grid taps go to the fragment's onItemClick, which reads the Feature through this
                // FeatureAdapter.
                holder.gridView.setOnItemClickListener(FeatureFragment.this);
            }
            return view;
        }
    }

    /**
     * Builds one tile per Feature, showing its name and its icon loaded with the same
     * state-drawable wrapping as the banner.
     */
    private class FeatureAdapter extends BaseAdapter {

        private class FeatureViewHolder {
            public TextView titleView;
            public ImageView iconView;
        }

        /**
         * The list passed in by CategoryAdapter; if it is null, getCount reports zero tiles.
         */
        private ArrayList<Feature> features;

        public FeatureAdapter(ArrayList<Feature> features) {
            this.features = features;
        }

        @Override
        public int getCount() {
            return features == null ? 0 : features.size();
        }

        @Override
        public Object getItem(int i) {
            return getFeature(i);
        }

        public Feature getFeature(int pos) {
            return features.get(pos);
        }

        @Override
        public long getItemId(int i) {
            // As in CategoryAdapter, every tile reports id 0.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            FeatureViewHolder holder;
            // A view without a holder tag is inflated fresh, which avoids a bad cast on a reused
            // view.
            if (view == null || view.getTag() == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.gamebox_feature_item, viewGroup, false);
                holder = new FeatureViewHolder();
                holder.iconView = (ImageView) view.findViewById(R.id.img);
                holder.titleView = (TextView) view.findViewById(R.id.txt);
                view.setTag(holder);
            } else {
                holder = (FeatureViewHolder) view.getTag();
            }

            Feature feature = getFeature(i);
            
            holder.titleView.setText(feature.name);

            final FeatureViewHolder holder1 = holder;

            // The icon is requested again on every bind, and the target wraps the bitmap with
            // createStateDrawable.
            ImageLoaderHelper.loadTarget(getActivity(), feature.icon, new BitmapImageViewTarget(holder.iconView) {
                @Override
                protected void setResource(Bitmap p0) {
                    holder1.iconView.setImageDrawable(ViewUtils.createStateDrawable(p0));
                }
            });

            return view;
        }
    }

}
