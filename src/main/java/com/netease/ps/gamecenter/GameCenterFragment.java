/*
 * Shows a game catalog as an auto-scrolling banner of links above a row of radio-button tabs and a
 * ViewPager whose pages are RecyclerView lists of apps. onResume loads a stored catalog from
 * GameCenterRepository and passes it to applyCatalog, which removes the calling package, caches
 * icon paths, builds the banner, regroups apps into tabs through buildGroups and refreshes the
 * pages. A remote fetch then replaces the catalog, and it is applied again only while the fragment
 * is resumed. The shared tabs list and tabGroups are read by both adapters, so they are rebuilt
 * before any adapter is notified. Radio buttons and pager pages stay in step because each button
 * id equals its tab index, and subclasses plug in behaviour through the empty protected hooks.
 */
package com.netease.ps.gamecenter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.netease.gamebox.R;
import com.netease.ps.gamecenter.GameCenterData.AppInfo;
import com.netease.ps.gamecenter.GameCenterData.GameCenterInfo;
import com.netease.ps.gamecenter.GameCenterData.Link;
import com.netease.ps.gamecenter.GameCenterData.UpdateInfo;
import com.netease.ps.util.DialogHelper;
import com.netease.ps.util.TextLinks.ThrottledClickListener;
import com.netease.ps.util.PagerHelper.SimplePagerAdapter;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 管理游戏中心数据的显示，同时对外提供定制的入口
 */
public class GameCenterFragment extends Fragment implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {

    private View rootView;
    /**
     * Set in onAttach; several methods cast it to Activity, so it must be attached before
     * onCreateView runs.
     */
    private Context hostActivity;
    /**
     * Replaced through updateCatalog, which moves the old value into previousCatalog so that
     * applyCatalog can decide whether the pages need a refresh.
     */
    private GameCenterInfo catalog = null; //目录
    private GameCenterInfo previousCatalog = null;
    /** 目录中的标签栏 **/
    private ArrayList<UpdateInfo> tabs = new ArrayList<UpdateInfo>();
    
    /** 顶部的广告图片 **/
    private InterceptableViewPager bannerPager;
    /**
     * Hidden when the catalog has no banner links, and shown again by applyCatalog as soon as
     * links exist.
     */
    private ViewGroup bannerContainer;
    private CoordinatorLayout coordinator;
    private ViewPager gamesPager;
    private RadioGroup tabRadios;
    
    /** 各个标签页的适配器 **/
    private TabPagerAdapter tabAdapter;

    /**
     * Measured once in onCreateView; bannerWidth and bannerHeight are derived from it and also
     * passed to Glide as the banner image size.
     */
    private int screenWidth;
    private int bannerWidth;
    private int bannerHeight;
    private BannerTouchListener touchListener;
    /**
     * Filled by cacheUrls, keyed by each app's versionName and holding the local icon path from
     * GameCenterRepository.
     */
    private HashMap<String, String> resolvedUrls;

    /**
     * Cleared in onPause, so a fetch that completes while the fragment is paused updates the
     * catalog without touching the views.
     */
    protected boolean resumed = false;
    /**
     * Set at the end of applyCatalog; it decides whether onResume loads the catalog from the
     * repository or only reapplies the one in memory.
     */
    protected boolean catalogShown = false;
    /**
     * The grouping from the most recent buildGroups; every AppListAdapter built with an index
     * reads its list from here.
     */
    private TabGroups tabGroups;
    /**
     * The grouping from the previous applyCatalog, used to compare installed packages and skip
     * needless page refreshes.
     */
    private  TabGroups lastGroups;
    private DialogHelper downloadDialog;
    private DialogHelper errorDialog;
	
    /**
     * groupsByKey is keyed by tab name in the order the tabs were added, and groupList holds the
     * same lists in the same order, so index i of groupList belongs to index i of tabs.
     */
    private static final class TabGroups {
        // 不同标签对应的数据列表
        public LinkedHashMap<String, ArrayList<AppInfo>> groupsByKey = new LinkedHashMap<String, ArrayList<AppInfo>>();
        public ArrayList<ArrayList<AppInfo>> groupList = new ArrayList<ArrayList<AppInfo>>();
    }
	
    /**
     * Bound to the looper of the thread that constructs the fragment; it posts and removes the
     * banner auto-scroll task.
     */
    private Handler handler = new Handler();
    /** 广告图自动滚动 **/
    Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            // Once the banner is GONE the task stops rescheduling itself; otherwise it moves one
            // page forward and posts itself again 3000 ms later until stopAutoScroll removes it.
            if (bannerPager.getVisibility() != View.GONE) {
                int nextItem = bannerPager.getCurrentItem() + 1;
                bannerPager.setCurrentItem(nextItem);
                handler.postDelayed(this, 3000);
            }
        }
    };
    
    @Override
    public void onAttach(Activity activity) {
   	 super.onAttach(activity);
   	 // Stored for the dialogs, Glide, the package manager and the screen measurement, all of which
   	 // need a context before the views exist.
   	 hostActivity = activity;
   }

    @SuppressLint("InlinedApi")
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	 super.onCreate(savedInstanceState);
    	
        // Both dialogs share one theme; downloadDialog asks for confirmation off Wi-Fi, and
        // errorDialog reports a missing catalog.
        downloadDialog = new DialogHelper(hostActivity, R.style.NtesPsGameCenter_DialogTheme);
        errorDialog = new DialogHelper(hostActivity, R.style.NtesPsGameCenter_DialogTheme);
         rootView = inflater.inflate(R.layout.ntes_ps_gamecenter__fragment_game_center, container, false);
        bannerPager = (InterceptableViewPager) rootView.findViewById(R.id.ntes_ps_gamecenter__banner);
        bannerContainer = (ViewGroup) rootView.findViewById(R.id.ntes_ps_gamecenter__banner_container);
        coordinator = (CoordinatorLayout) rootView
				.findViewById(R.id.coordinate);
        gamesPager = (ViewPager) rootView.findViewById(R.id.games_pager);
        tabRadios = (RadioGroup) rootView.findViewById(R.id.games_radios);

        resolvedUrls = new HashMap<String, String>();
        screenWidth = getScreenWidth();
        bannerWidth = screenWidth;
        // Height is 7/16 of the width, rounded to the nearest pixel because 8 is half of 16; for a
        // 1080 px screen, (7560 + 8) / 16 = 473, where plain division would give 472.5.
        bannerHeight = (screenWidth * 7 + 8) / 16;
        // Fixes the banner pager to the computed height while letting it span the full width.
        bannerPager.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, bannerHeight));

         return rootView;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Button ids equal tab indexes (set in buildTabRadios), and indexOfChild turns the checked
        // button back into a page index.
        final RadioButton radioButton = (RadioButton) tabRadios.findViewById(checkedId);
        int index = group.indexOfChild(radioButton);
        if (gamesPager != null) {
            // Moving only when the page differs stops a loop: onPageSelected checks the radio
            // again, and this check then does nothing.
            if (gamesPager.getCurrentItem() != index) {
                gamesPager.setCurrentItem(index, true);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Uses the page position as a view id, which works because buildTabRadios gave each button
        // its tab index as its id.
        if (tabRadios.findViewById(position) != null) {
            RadioButton radioButton = (RadioButton) tabRadios
                    .findViewById(position);
            radioButton.setChecked(true);
        }
        // Slots that hold no live page contain a no-argument placeholder adapter with an empty
        // list, so they also count as empty and get the white background.
        if (tabAdapter != null && tabAdapter.adapters.size() > position) {
            AppListAdapter adapter = tabAdapter.adapters.get(position);
            if (adapter.isEmpty()) {
                gamesPager.setBackgroundColor(getResources().getColor(
                        R.color.gamebox_color_white));
            } else {
                gamesPager.setBackgroundColor(getResources().getColor(
                        R.color.gamebox_color_background));
            }
        }
        // Reports the name of the selected tab to the onGroupSelected hook.
        if(tabs!=null&&tabs.size()>position){
            onGroupSelected(tabs.get(position).name);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
    
    /**
     * Rebuilds the radio row from tabs on every applyCatalog and does nothing when no tab exists.
     */
    private void buildTabRadios() {
        if (tabs.size() > 0) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            DisplayMetrics display = getResources().getDisplayMetrics();
            int screenWidth = display.widthPixels;
            // More than four tabs each take 2/9 of the screen, so the row scrolls (1080 px gives
            // 240 px per tab); otherwise the width is split evenly (three tabs on 1080 px give 360
            // px each).
            int width = tabs.size() > 4 ? screenWidth * 2 / 9
                    : screenWidth / tabs.size();
            // Clears old buttons first because this runs again whenever a new catalog is applied.
            tabRadios.removeAllViews();
            for (int i = 0; i < tabs.size(); i++) {
                RadioButton button = (RadioButton) inflater.inflate(
                        R.layout.radiobutton, tabRadios, false);
                button.setWidth(width);
                button.setText(tabs.get(i).versionText);
                button.setId(i);
                // Checking the first button before the listener is attached does not move the
                // pager.
                if (i == 0) {
                    button.setChecked(true);
                }
                tabRadios.addView(button);
            }
            // The listener goes on before check, so checking default_index also switches the
            // pager; the fragment must have an arguments bundle, since getArguments is read
            // without a null test.
            tabRadios.setOnCheckedChangeListener(this);
            int index = getArguments().getInt("default_index", 0);
            tabRadios.check(index);
        }
    }

    /**
     * Rows for one tab. The no-argument form, used only by TabPagerAdapter as a placeholder for a
     * page not instantiated, has no tab and an empty list.
     */
    private class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {
        /**
         * Starts as an empty list so that the placeholder form reports itself as empty.
         */
        private ArrayList<AppInfo> items = new ArrayList<AppInfo>();
        private UpdateInfo tabInfo;
        private LayoutInflater inflater;
        public AppListAdapter() {
        }

        /**
         * Reads the shared tabGroups and tabs at the same index, so buildGroups must have run and
         * both must still hold that index.
         */
        public AppListAdapter(int index, Context context) {
            this.items = tabGroups.groupList.get(index);
            this.tabInfo = tabs.get(index);
            this.inflater = LayoutInflater.from(context);

        }

        private boolean isEmpty() {
            return items == null || items.size() <= 0;
        }

        /**
         * Every row uses one view type, and the layout is chosen by tab name in
         * onCreateViewHolder.
         */
        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = null;
            // The "installed" tab gets its own row layout, and every other tab shares the
            // not-installed layout.
            switch (tabInfo.name) {
            case "installed":
                itemView = inflater.inflate(
                        R.layout.ntes_ps_gamecenter__app_list_installed,
                        parent, false);
                break;
            default:
                itemView = inflater.inflate(
                        R.layout.ntes_ps_gamecenter__app_list_not_installed,
                        parent, false);
                break;
            }
            return new AppViewHolder(itemView, tabInfo.name);
        }

        @Override
        public void onBindViewHolder(AppViewHolder holder, int position) {
            // An empty list still yields one row (see getItemCount), which shows only the empty
            // view.
            if (isEmpty()) {
                holder.emptyView.setVisibility(View.VISIBLE);
                holder.contentView.setVisibility(View.GONE);
                holder.divider.setVisibility(View.GONE);
            }else {
                holder.emptyView.setVisibility(View.GONE);
                // The divider is hidden on the last row, so with three apps only rows 0 and 1 show
                // one.
                holder.divider.setVisibility(position == (getItemCount() - 1) ? View.GONE
                        : View.VISIBLE);
                holder.contentView.setVisibility(View.VISIBLE);
                final AppInfo app = items.get(position);
                switch (holder.tabType) {
                case "installed":
                	// Rows render title as the name, the field iconUrl as the intro text, and
                	// versionName as the icon address; Html.fromHtml turns any markup in the text
                	// into styled text.
                	holder.appName.setText(Html.fromHtml(app.title));
                    holder.appIntro.setText(Html.fromHtml(app.iconUrl));
                    String url = app.versionName;
                    // Clears the recycled row's old icon so it is not shown while Glide loads the
                    // new one.
                    holder.appIcon.setImageDrawable(null);
                    Glide.with(hostActivity).load(url)
                            .override(getResources().getDimensionPixelSize(
                                    R.dimen.ntes_ps_gamecenter__icon_width),
                                    getResources().getDimensionPixelSize(
                                    	R.dimen.ntes_ps_gamecenter__icon_height))
                            .into(holder.appIcon);
                    holder.iconMask.setVisibility(View.GONE);
                    holder.contentView.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        protected void onThrottledClick(View v) {
                        	// Prefers the catalog's entry for the same package and falls back to
                        	// the row's own item.
                        	AppInfo appDownload = catalog.findAppByPackage(app.packageName);
                        	openAppDetail(appDownload == null ? app : appDownload);
                        }

                    });

                    holder.launchButton
                            .setOnClickListener(new ThrottledClickListener() {
                                @Override
                                protected void onThrottledClick(
                                        View v) {
                                    // getLaunchIntentForPackage returns null when the package has
                                    // no launchable activity, and then the tap does nothing.
                                    Intent launchIntent = GameCenterFragment.this.getActivity().getPackageManager()
                                            .getLaunchIntentForPackage(app.packageName);
                                    if (launchIntent != null) {
                                        GameCenterFragment.this.getActivity().startActivity(launchIntent);
                                    }
                                }
                            });
                    break;
                default:
                    holder.appName.setText(Html.fromHtml(app.title));
                    holder.appIntro.setText(Html.fromHtml(app.iconUrl));
                    String urlNotInstalled = app.versionName;
                    holder.appIcon.setImageDrawable(null);
                    Glide.with(hostActivity).load(urlNotInstalled)
                            .override(getResources().getDimensionPixelSize(
                                    R.dimen.ntes_ps_gamecenter__icon_width),
                                    getResources().getDimensionPixelSize(
                                    	R.dimen.ntes_ps_gamecenter__icon_height))
                            .into(holder.appIcon);

                    // The overlay image is shown only when sourceUrl is set; otherwise it is
                    // hidden so a recycled row keeps no old overlay.
                    if (TextUtils.isEmpty(app.sourceUrl)) {
                        holder.iconMask.setVisibility(View.GONE);
                    } else {
                        holder.iconMask.setVisibility(View.VISIBLE);
                        holder.iconMask.setImageDrawable(null);
                        Glide.with(hostActivity).load(app.sourceUrl)
                                .override(getResources().getDimensionPixelSize(
                                        R.dimen.ntes_ps_gamecenter__icon_width),
                                        getResources().getDimensionPixelSize(
                                        	R.dimen.ntes_ps_gamecenter__icon_height))
                                .into(holder.iconMask);
                    }
                    holder.contentView.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        protected void onThrottledClick(
                                View v) {
                        	AppInfo appDownload = catalog.findAppByPackage(app.packageName);
                        	openAppDetail(appDownload == null ? app : appDownload);
                        }

                    });

                    holder.launchButton
                            .setOnClickListener(new ThrottledClickListener() {
                                @Override
                                protected void onThrottledClick(
                                        View v) {
                                	// On Wi-Fi the item opens at once; otherwise a dialog asks
                                	// first, and both paths call onItemClicked before openItem.
                                	if (SystemUtils
											.isWifiConnected(hostActivity)) {
										onItemClicked(app);
										openItem(hostActivity, app);
									} else {
										downloadDialog
												.showMessageWithCancel(
														getString(R.string.ntes_ps_gamecenter__download_network_alert),
														getString(R.string.ntes_ps_gamecenter__download_network_alert_ok),
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(DialogInterface dialog, int which) {
																onItemClicked(app);
																openItem(GameCenterFragment.this.getContext(), app);
															}
														},
														getString(R.string.ntes_ps_gamecenter__download_network_alert_cancel),
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(DialogInterface dialog,int which) {
																dialog.dismiss();
															}
														},true,null);
									}
                                }
                            });
                    break;
                }
            }
        }

        @Override
        public int getItemCount() {
            // Reports one row for an empty list so that the empty view can be shown.
            return isEmpty() ? 1 : items.size();
        }

        public class AppViewHolder extends RecyclerView.ViewHolder {

            /**
             * Fixed when the holder is created; onBindViewHolder uses it to pick the bind path
             * that matches the layout.
             */
            public String tabType;
            View emptyView;
            View contentView;
            ImageView appIcon;
            ImageView iconMask;
            TextView appName;
            TextView appIntro;
            FrameLayout launchButton;
            View divider;

            public AppViewHolder(View itemView, String tabType) {
                super(itemView);
                this.tabType = tabType;
                emptyView = itemView.findViewById(R.id.empty);
                contentView = itemView.findViewById(R.id.content);
                appIcon = (ImageView) itemView
                        .findViewById(R.id.ntes_ps_gamecenter__app_icon);
                iconMask = (ImageView) itemView
                        .findViewById(R.id.ntes_ps_gamecenter__app_icon_mask);
                appName = (TextView) itemView
                        .findViewById(R.id.ntes_ps_gamecenter__app_name);
                appIntro = (TextView) itemView
                        .findViewById(R.id.ntes_ps_gamecenter__app_intro);
                launchButton = (FrameLayout) itemView
                        .findViewById(R.id.ntes_ps_gamecenter__app_launch);
                divider = itemView.findViewById(R.id.line);
            }
        }
    }

    /**
     * Keeps one AppListAdapter per tab position: a placeholder until instantiateItem creates the
     * page, the real adapter while it lives, and a placeholder again after destroyItem.
     */
    private class TabPagerAdapter extends PagerAdapter {

        public ArrayList<AppListAdapter> adapters = new ArrayList<GameCenterFragment.AppListAdapter>();

        public TabPagerAdapter() {
            super();
            // Sized to the tab count at construction so that callers can index by position before
            // any page exists.
            for (int i = 0; i < tabs.size(); i++) {
                adapters.add(new AppListAdapter());
            }

        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container,
                int position) {
            // Each page is a new vertical RecyclerView whose adapter reads that tab's list from
            // the current tabGroups.
            RecyclerView contentView = new RecyclerView(getActivity());
            container.addView(contentView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            contentView.setLayoutManager(new LinearLayoutManager(
                    getActivity()));
            AppListAdapter adapter = new AppListAdapter(position, getActivity());
            contentView.setAdapter(adapter);
            // Pads the list when tabs has grown since construction, so set never goes out of
            // range.
            while (adapters.size() <= position) {
                adapters.add(new AppListAdapter());
            }
            adapters.set(position, adapter);
            return contentView;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and recreate all pages, so
            // the pages pick up the rebuilt tabGroups.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                Object object) {
            // Puts a placeholder back so that code indexing adapters never reaches a detached
            // list.
            if (adapters != null && adapters.size() > position) {
                adapters.set(position, new AppListAdapter());
            }
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object arg1) {
            // The page object returned by instantiateItem is the view itself.
            return view.equals(arg1);
        }
    }

    /**
     * Registered both as the pager's intercept hook and as its touch listener, so scrolling pauses
     * whether or not a child handles the touch; handleTouch returns false, so the gesture still
     * reaches the pager.
     */
    private class BannerTouchListener implements View.OnTouchListener, InterceptableViewPager.TouchInterceptor {
        private boolean touching = false;

        @Override
        public boolean intercept(MotionEvent ev) {
            return handleTouch(ev);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return handleTouch(event);
        }

        /** 触摸期间暂停自动滚动，松开后恢复 **/
        private boolean handleTouch(MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // The flag makes the first DOWN or MOVE stop the scroll, and later MOVE events
                // leave it alone.
                if (!touching) {
                    stopAutoScroll();
                    touching = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Releasing or cancelling starts the scroll again, with the next page due 3000 ms
                // later.
                startAutoScroll();
                touching = false;
                break;
            default:
                break;
            }
            return false;
        }
    }


    /**
     * 更新目录
     */
    private void updateCatalog(GameCenterInfo catalog) {
        // Keeps the old catalog so that applyCatalog can compare it with the new one.
        previousCatalog = this.catalog;
        this.catalog = catalog;
    }

    /**
     * 移除调用方的包
     */
    private void removeCallingPackage(GameCenterInfo catalog) {
        // getCallingPackage is null when the activity was not started for a result; then no
        // package name matches and nothing is removed.
        String callingPackage = ((Activity) hostActivity).getCallingPackage();
        for (int i = 0; i < catalog.apps.size(); i++) {
            AppInfo app = catalog.apps.get(i);
            // Removes only the first match in each list and edits the catalog in place.
            if (app.packageName.equals(callingPackage)) {
                catalog.apps.remove(i);
                break;
            }
        }
        for (int i = 0; i < catalog.featuredApps.size(); i++) {
            AppInfo app = catalog.featuredApps.get(i);
            if (app.packageName.equals(callingPackage)) {
                catalog.featuredApps.remove(i);
                break;
            }
        }
    }
    
    /**
     * 根据目录中app的图标名，缓存每个图标在本地的路径
     */
    private void cacheUrls(GameCenterInfo catalog) {
        // Apps without a description are skipped; the rest map versionName, the field the rows
        // load as their icon, to the local path GameCenterRepository gives for the description.
        for (AppInfo app : catalog.apps) {
            if (app.description != null) {
                resolvedUrls.put(app.versionName, GameCenterRepository.getIconPath(app.description));
            }
        }
        for (AppInfo app : catalog.featuredApps) {
            if (app.description != null) {
                resolvedUrls.put(app.versionName, GameCenterRepository.getIconPath(app.description));
            }
        }
    }
    
    /**
     * 获取"installed"标签下所有app的包名
     */
    private HashSet<String> installedPackages(TabGroups group) {
        // Returns an empty set when the current tabs have no "installed" tab.
        HashSet<String> packages = new HashSet<String>();
        int index = -1;
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).name.equals("installed")) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            // Looks up the list by tab index, which relies on groupList following the order of
            // tabs.
            ArrayList<AppInfo> appList = group.groupList.get(index);
            for (AppInfo app : appList) {
                packages.add(app.packageName);
            }
        }
        return packages;
    }

    private void refreshGroups(TabGroups groups) {
		for(int i=0; i < groups.groupList.size(); i++) {
			// Skips indexes the adapter list does not cover; placeholder entries are notified too,
			// which has no visible effect.
			if(tabAdapter.adapters== null || tabAdapter.adapters.size() <= i) {
				continue;
			}
			final AppListAdapter adapter = tabAdapter.adapters.get(i);
			adapter.notifyDataSetChanged();
		}
		// Because getItemPosition returns POSITION_NONE, this recreates every page with the new
		// data.
		tabAdapter.notifyDataSetChanged();
	}
    
    private TabGroups buildGroups(GameCenterInfo catalog) {
        ArrayList<ArrayList<AppInfo>> groupList = new ArrayList<ArrayList<AppInfo>>();
        PackageManager pm = hostActivity.getPackageManager();
        TabGroups tabGroups = new TabGroups();

        {
            // tabs is shared, so clearing it changes what the existing pager adapter reports until
            // the refresh that follows in applyCatalog.
            tabs.clear();
            // 添加标签字段 通过catalog.updates的versionCode = 1 或者 2字段判断
            for (int i=0; i<catalog.updates.size(); i++) {
                UpdateInfo tab = catalog.updates.get(i);
                // Only entries whose versionCode is 1 or 2 become tabs, and each gets an empty
                // list under its name.
                if ( tab.versionCode == 1 || tab.versionCode == 2) {
                    tabs.add(tab);
                    tabGroups.groupsByKey.put(tab.name, new ArrayList<AppInfo>());
                }
            }
        }

        {
            // 根据app列表填入标签数据
            for (int i=0; i<catalog.apps.size(); i++) {
                AppInfo app = catalog.apps.get(i);
                try {
                    // getPackageInfo throws NameNotFoundException when the package is not
                    // installed, so the catch block handles apps that are not installed.
                    pm.getPackageInfo(app.packageName, 0);
                    // Installed apps go to the "installed" tab when it exists and only otherwise
                    // to their own group; with tabs "installed" and "action", an installed app of
                    // group "action" appears only under "installed".
                    ArrayList<AppInfo> appList = tabGroups.groupsByKey.get("installed");
                    if (appList != null ) {
                        appList.add(app);
                        tabGroups.groupsByKey.put("installed", appList);
                    } else {
                        appList = tabGroups.groupsByKey.get(app.groupName);
                        if (appList != null) {
                            appList.add(app);
                            tabGroups.groupsByKey.put(app.groupName, appList);
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                   // Apps that are not installed go to their groupName list, and an app whose
                   // group has no tab is dropped.
                   ArrayList<AppInfo> appList = tabGroups.groupsByKey.get(app.groupName);
                    if (appList != null) {
                        appList.add(app);
                        tabGroups.groupsByKey.put(app.groupName, appList);
                    }
                }
            }
        }


        {
            // 根据featured app列表填入标签数据
            for (int i=0; i<catalog.featuredApps.size(); i++) {
                // Featured apps follow the same placement rules and are appended after the regular
                // apps in each list.
                AppInfo app = catalog.featuredApps.get(i);
                try {
                    pm.getPackageInfo(app.packageName, 0);
                    ArrayList<AppInfo> appList = tabGroups.groupsByKey.get("installed");
                    if (appList != null ) {
                        appList.add(app);
                        tabGroups.groupsByKey.put("installed", appList);
                    } else {
                        appList = tabGroups.groupsByKey.get(app.groupName);
                        if (appList != null) {
                            appList.add(app);
                            tabGroups.groupsByKey.put(app.groupName, appList);
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    ArrayList<AppInfo> appList = tabGroups.groupsByKey.get(app.groupName);
                    if (appList != null) {
                        appList.add(app);
                        ((HashMap<String, ArrayList<AppInfo>>) tabGroups.groupsByKey).put(app.groupName, appList);
                    }
                }
            }
        }

        // LinkedHashMap iterates in insertion order, so groupList ends up in the same order as
        // tabs.
        for (Map.Entry<String, ArrayList<AppInfo>> entry : tabGroups.groupsByKey.entrySet()) {
            tabGroups.groupList.add(entry.getValue());
        }
        // Publishing the field here is what newly created AppListAdapters will read.
        this.tabGroups = tabGroups;
        return tabGroups;
    }

    /** UI 代表响应视图 **/
    private void applyCatalog(GameCenterInfo catalog) {
        // Runs on the first resume, on each later resume, and after each fetched update while
        // resumed.
        boolean shouldRefresh = false;
        
        // 隐藏调用方
        removeCallingPackage(catalog);
        // 缓存下载的app icon文件
        cacheUrls(catalog);
        
        // 更新banner广告图
        if (catalog.links.size() == 0) {
            bannerContainer.setVisibility(View.GONE);
        } else {
            bannerContainer.setVisibility(View.VISIBLE);
            setupBanner(catalog);
        }
        
        // 更新标签栏
        TabGroups groups = buildGroups(catalog);
        // Created once: later catalogs reuse the adapter, and the page listener is registered only
        // one time.
        if (tabAdapter == null) {//初始化Adapter
            tabAdapter = new TabPagerAdapter();
            gamesPager.addOnPageChangeListener(this);
            gamesPager.setAdapter(tabAdapter);
        }
        
        tabAdapter.notifyDataSetChanged();
        // Keeps every other tab page alive; three tabs give a limit of 2.
        gamesPager.setOffscreenPageLimit(tabs.size() - 1);
        buildTabRadios();

        // 如果版本没有更换或者需要刷新下的app项相同则不用刷新
        if (lastGroups== null || !this.catalog.equals(previousCatalog)) {
            shouldRefresh = true;
        } else {
            //　是否需要重新刷新各个标签页中的app项
            HashSet<String> newPackages = installedPackages(groups);
            HashSet<String> oldPackages = installedPackages(lastGroups);
            if (!newPackages.equals(oldPackages)) {
                shouldRefresh = true;
            }
        }
        if (shouldRefresh) {
        	refreshGroups(groups);
        }
        // Kept for the comparison on the next call.
        lastGroups = groups;
       
        // 记录版本已显示
        String visitedVersion = GameCenterRepository.getVisitedVersion(hostActivity);
        // Writes catalog.title as the visited version only when the stored value is missing or
        // different.
        if (visitedVersion == null || !visitedVersion.equals(catalog.title)) {
            GameCenterRepository.setVisitedVersion(hostActivity, catalog.title);
        }

        catalogShown = true;
    }

    /**
     * The adapter and click handlers capture the catalog passed in, so the banner keeps showing
     * that catalog until setupBanner runs again.
     */
    private void setupBanner(final GameCenterInfo catalog) {
        // A new listener replaces the old one on each call, which starts its touching flag at
        // false.
        touchListener = new BannerTouchListener();
        bannerPager.setOnInterceptTouchListener(touchListener);
        bannerPager.setOnTouchListener(touchListener);
        bannerPager.setAdapter(new SimplePagerAdapter() {
            @Override
            public int getCount() {
                return catalog.links.size();
            }

            @Override
            public View createView(ViewGroup container, int position) {
                View view = ViewGroup.inflate(hostActivity,
                        R.layout.ntes_ps_gamecenter__banner_item, null);
                final Link link = catalog.links.get(position);
                view.setOnClickListener(new ThrottledClickListener() {

                    @Override
                    protected void onThrottledClick(View v) {
                        // A "reference" link with an iconUrl opens the detail of the first app
                        // whose title equals that iconUrl and which is not the caller; if none
                        // matches, it opens link.type as a URL when that is set.
                        if (link.label.equals("reference") && link.iconUrl != null) {
                            for (AppInfo app : catalog.apps) {
                                if (app.title.equals(link.iconUrl)
                                        && !app.packageName
                                                .equals(((Activity) hostActivity)
                                                        .getCallingPackage())) {
                                	onSelectItem(app);
                                    openDetail(app);
                                    return;
                                }
                            }
                            if (link.type != null) {
                                onSelectItem(null);
                                openLink(link.type);
                            }
                            return;
                        }
                        // Any other link reports no selected item, then opens link.type as a URL
                        // when it is set.
                        onSelectItem(null);
                        if (link.type != null) {
                            openLink(link.type);
                        }
                    }

                    private void openDetail(AppInfo app) {
                    	openAppDetail(app);
                    }

                    private void openLink(String url) {
                        // Opens the address in whatever activity handles ACTION_VIEW for that URI.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);

                    }
                });
                String url = link.url;
                ImageView imageView = (ImageView) view
                        .findViewById(R.id.ntes_ps_gamecenter__banner_image);
                // Shows the placeholder drawable while the image loads and requests it at the
                // banner's size.
                Glide.with(hostActivity).load(url)
                        .placeholder(R.drawable.ntes_ps_gamecenter__loading_placeholder)
                        .override(bannerWidth, bannerHeight).into(imageView);
                return view;
            }
        });

        CirclePageIndicator indicator = (CirclePageIndicator) rootView
                .findViewById(R.id.ntes_ps_gamecenter__indicator);
        // The page indicator and auto-scroll are used only when there is more than one link; a
        // single link stops any scroll task already posted.
        if (catalog.links.size() > 1) {
            indicator.setVisibility(View.VISIBLE);
            indicator.setViewPager(bannerPager);
            startAutoScroll();
        } else {
            indicator.setVisibility(View.GONE);
            stopAutoScroll();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // On the first resume, the stored catalog is loaded at once; on later resumes the catalog
        // in memory, which may have been changed by a fetch while paused, is applied again.
        if (!catalogShown) {
            GameCenterInfo info = GameCenterRepository.loadInfo(hostActivity);
            updateCatalog(info);
            if (catalog == null) {
            	 // A null catalog shows an error dialog, and then no remote fetch is started.
            	 errorDialog.showMessage("\u65e0\u6cd5\u83b7\u53d6\u6e38\u620f\u4e2d\u5fc3\u6570\u636e",
            			 "\u8fd4\u56de");
            }else{
            	 applyCatalog(catalog);

                 // The stored catalog is displayed first, then a fetch from getUpdateUrl runs; its
                 // result is applied only when the fragment is still resumed and the result is not
                 // null.
                 GameCenterRepository.fetchInfo(getUpdateUrl(),
                         hostActivity, 30000L,
                         new GameCenterRepository.Listener() {

                     @Override
                     public void onUpdated(GameCenterInfo info) {
                             updateCatalog(info);
                                     if (resumed && catalog != null) {
                                             applyCatalog(catalog);
                                     }
                     }

					@Override
					public void onLoaded(GameCenterInfo info) {
					}
        				});
        				// Reports the first tab's name, or an empty string when there are no tabs,
        				// because building the radios does not call onGroupSelected.
        				onGroupSelected(tabs!=null&&tabs.size()>0?tabs.get(0).name:"");
            }

        } else {
        	if(catalog!=null) {
        		applyCatalog(catalog);
        	}
        }
    }

    @Override
    public void onPause() {
        // Clearing the flag first means fetch results that arrive after this point are only
        // stored, not applied.
        resumed = false;
        stopAutoScroll();
        super.onPause();
    }

    /**
     * 停止自动滚动功能
     */
    private void stopAutoScroll() {
        handler.removeCallbacks(autoScroll);
    }

    /**
     * 开始自动滚动
     */
    private void startAutoScroll() {
        // A single-page banner never auto-scrolls; removing the callback first ensures at most one
        // scroll task is queued.
        if (bannerPager.getAdapter().getCount() != 1) {
            handler.removeCallbacks(autoScroll);
            handler.postDelayed(autoScroll, 3000);
        }
    }

    /**
     * 获取屏幕宽度
     */
    private int getScreenWidth() {
        // Reads the default display through the host activity, which must already be attached.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) hostActivity).getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);
        return metrics.widthPixels;
    }
    
    /**
     * Subclasses may override this to fetch the catalog from another address.
     */
    protected String getUpdateUrl() {
        return getResources().getString(R.string.ntes_ps_gamecenter__update_json_url);
    }
    
    /**
     * Called from banner taps with the matched app, or with null when a link opens instead; empty
     * by default.
     */
    protected void onSelectItem(AppInfo item) {

    };
    
    /**
     * Called just before openItem from a row's launch button; empty by default.
     */
    protected void onItemClicked(AppInfo app) {

    };
    
    /**
     * Called for row taps and matching banner references; empty by default, so nothing opens
     * unless a subclass overrides it.
     */
    protected void openAppDetail(AppInfo app){
    	 
    };
    
    /**
     * Receives the tab name whenever a page is selected and once on the first resume; empty by
     * default.
     */
    protected void onGroupSelected(String groupName){
	   
    };

    private void openItem(Context context, AppInfo item) {
        // A visible item first tries the launch URI that SystemUtils builds from its package; if
        // no activity handles it, the item falls back to the request URL from AppListApi.
        if (item.visible) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SystemUtils.buildLaunchUri(item.packageName)));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(AppListApi.buildRequestUrl(
                        TextUtils.isEmpty(item.sizeText) ? item.updateTime : item.sizeText, context)));
                startActivity(intent);
            }
        } else {
            // Items that are not visible skip the launch attempt and go straight to the request
            // URL.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(AppListApi.buildRequestUrl(
                    TextUtils.isEmpty(item.sizeText) ? item.updateTime : item.sizeText, context)));
            startActivity(intent);
        }
    }
    
}
