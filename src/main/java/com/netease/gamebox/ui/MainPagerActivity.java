/*
 * Hosts the main screen: a four-page ViewPager that cannot be swiped, driven by a five-item bottom
 * tab bar whose middle item is a scan button rather than a page. Tab selection maps tab indices to
 * pages and skips the scan slot, which instead runs a camera-permission check and opens
 * QrCodeScanActivity. Fragments are found again by the tag FragmentPagerAdapter gives them, so
 * page switches can re-run onResume and activity results can be forwarded. Back sends the task to
 * the background instead of finishing.
 */
package com.netease.gamebox.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.netease.gamebox.R;
import com.netease.gamebox.ToastUtils;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.ui.discovery.DiscoveryFragment;
import com.netease.gamebox.ui.discovery.FeatureFragment;
import com.netease.gamebox.ui.discovery.MainPageFragment;
import com.netease.gamebox.ui.discovery.UserCenterFragment;
import com.netease.gamebox.util.DialogHelper;
import com.netease.gamebox.util.ViewUtils;
import com.netease.gamebox.view.NoScrollViewPager;
import com.netease.gamebox.view.bottomnavigation.OnTabSelectedListener;
import com.netease.gamebox.view.bottomnavigation.PagerBottomTabLayout;
import com.netease.gamebox.view.bottomnavigation.TabBuilder;
import com.netease.gamebox.view.bottomnavigation.TabItem;

public class MainPagerActivity extends BaseActivity {

    private NoScrollViewPager viewPager;
    private PagerBottomTabLayout tabLayout;
    private TabBuilder bottomTabs;

    private FragmentPagerAdapter pagerAdapter;

    @Override
    public int getLayoutId() {
        return R.layout.gamebox_main_pager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the layout from resizing or panning when the soft keyboard opens; it is set before
        // super.onCreate.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        super.onCreate(savedInstanceState);

        // The pager is built before the tabs because tab selection calls viewPager.setCurrentItem.
        initViewPager();
        initBottomTabs();

        DialogHelper.showPrivacyDialog(this);

    }

    private void initBottomTabs() {
        tabLayout = ((PagerBottomTabLayout) findViewById(R.id.navigation));

        // The scan view joins the tab bar as a plain view in slot 2, so it has no page of its own.
        View scanItemView = LayoutInflater.from(this).inflate(R.layout.gamebox_tab_scan_item, tabLayout, false);
        // Reads the first-login-version flag and clears it at once, so the discovery tab shows its
        // "new" icon only on the first creation after the flag was set.
        boolean showDiscoveryNew = CacheStore.getInstance().isFirstLoginVersion();
        CacheStore.getInstance().saveFirstLoginVersion(false);
        bottomTabs = tabLayout.buildTabStrip()
                .addTab(R.drawable.gamebox_tab_home, R.drawable.gamebox_tab_home_selected, "首页", getResources().getColor(R.color.gamebox_bottom_tab_selected))
                .addBadgedTab(
                        showDiscoveryNew ? R.drawable.gamebox_tab_discovery_new : R.drawable.gamebox_tab_discovery,
                        R.drawable.gamebox_tab_discovery_selected,
                        R.drawable.gamebox_tab_discovery, "发现",
                        getResources().getColor(R.color.gamebox_bottom_tab_selected))
                .addView(scanItemView)
                .addTab(R.drawable.gamebox_tab_features, R.drawable.gamebox_tab_features_selected, "安全与消费", getResources().getColor(R.color.gamebox_bottom_tab_selected))
                .addTab(R.drawable.gamebox_tab_user, R.drawable.gamebox_tab_user_selected, "我", getResources().getColor(R.color.gamebox_bottom_tab_selected))
                .build();

        // img_scan is looked up after the scan view has joined the layout, and its drawable is
        // wrapped for state changes.
        ImageView scanButton = (ImageView) findViewById(R.id.img_scan);
        scanButton.setImageDrawable(ViewUtils.wrapInStateDrawable(getResources().getDrawable(R.drawable.gamebox_tab_scan)));
        findViewById(R.id.img_scan).setOnClickListener(new ViewUtils.DebouncedClickListener() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            protected void onSafeClick(View v) {

                FlurryAgent.logEvent("PV_QRCODE_SCANNER");

                // Below Android M the permission is granted at install, so the scanner opens
                // directly. On M and later a missing permission first shows an explanation when
                // the system says one is due, and requests only if the callback reports choice 1;
                // otherwise it requests at once. Both paths use request code 101, handled in
                // onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))  {
                        DialogHelper.showConfirm(MainPagerActivity.this,
                                "允许使用相机，才可以拍照和扫码登录游戏。",
                                "确定",
                                "取消",
                                new DialogHelper.Callback() {
                                    @Override
                                    public void onResult(AlertDialog dialog, int which, String text) {
                                        if (which == 1) {
                                            requestPermissions(new String[] {Manifest.permission.CAMERA}, 101);
                                        }
                                    }
                                });
                    } else {
                        requestPermissions(new String[] {Manifest.permission.CAMERA}, 101);
                    }
                } else {
                    Intent intent = new Intent(MainPagerActivity.this, QrCodeScanActivity.class);
                    startActivity(intent);
                }

            }
        });

        bottomTabs.setOnTabSelectedListener(new OnTabSelectedListener() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onTabSelected(int index, Object o) {
                // Tab indices include the scan slot and pages do not. Tabs 0 and 1 map to pages 0
                // and 1, tab 2 never changes the page, and tabs 3 and 4 are decremented. For
                // example, tapping "我" (tab 4) selects page 3, UserCenterFragment.
                switch (index) {
                    case 0:
                        FlurryAgent.logEvent("PV_GAME_INFO");
                        break;
                    case 1:
                        ((TabItem) tabLayout.getmPagerBottomTabStrip().tabItems.get(1)).clearBadge();
                        FlurryAgent.logEvent("PV_GAME_DISCOVERY");
                        break;
                    // Runs the same permission flow as the scan button. Both branches return, so
                    // the pager stays on its current page.
                    case 2:
                        FlurryAgent.logEvent("PV_QRCODE_SCANNER");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))  {
                                DialogHelper.showConfirm(MainPagerActivity.this,
                                        "允许使用相机，才可以拍照和扫码登录游戏。",
                                        "确定",
                                        "取消",
                                        new DialogHelper.Callback() {
                                            @Override
                                            public void onResult(AlertDialog dialog, int which, String text) {
                                                if (which == 1) {
                                                    requestPermissions(new String[] {Manifest.permission.CAMERA}, 101);
                                                }
                                            }
                                        });
                            } else {
                                requestPermissions(new String[] {Manifest.permission.CAMERA}, 101);
                            }
                            return;
                        } else {
                            Intent intent = new Intent(MainPagerActivity.this, QrCodeScanActivity.class);
                            startActivity(intent);
                        }
                        return;
                    case 3:
                        FlurryAgent.logEvent("PV_ACCOUNT_SAFETY_AND_CONSUMPTION");
                        index--;
                        break;
                    case 4:
                        FlurryAgent.logEvent("PV_MY_PROFILE");
                        index--;
                        break;
                }
                viewPager.setCurrentItem(index);
            }

            @Override
            public void onTabReselected(int index, Object o) {

            }
        });
    }

    private void initViewPager() {
        viewPager = (NoScrollViewPager) findViewById(R.id.viewpager);
        // Swiping is turned off, so pages change only through the tab bar.
        viewPager.setNoScroll(true);

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // With every page kept alive, switching pages alone does not resume them, so home
                // and features are resumed by hand. Each lookup is null until the adapter has
                // created that fragment.
                switch (position) {
                    case 0:
                        MainPageFragment homeFragment = getHomeFragment();
                        if (homeFragment != null) {
                            homeFragment.onResume();
                        }
                        break;
                    case 2:
                        FeatureFragment featuresFragment = getFeaturesFragment();
                        if (featuresFragment != null) {
                            featuresFragment.onResume();
                        }
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }
        });

        // A limit of 4 covers all three other pages, so none is destroyed while the user moves
        // between tabs.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setCurrentItem(0);
        FlurryAgent.logEvent("PV_GAME_INFO");

    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101: {
                if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(MainPagerActivity.this, QrCodeScanActivity.class));
                } else {
                    ToastUtils.showMessage("获取“相机”权限失败，请在系统设置中为示例助手开启“相机”权限。");
                }
            }
            break;
        }
    }

    /**
     * Does nothing until initBottomTabs has built the tabs. index is a tab index, so 2 goes to the
     * scan branch rather than a page.
     */
    public void selectTab(int index) {
        if (bottomTabs != null) {
            bottomTabs.select(index);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Moves the task to the background instead of finishing, so returning to the app shows
        // this screen as it was.
        moveTaskToBack(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 100 is passed to both the home and discovery fragments, 102 only to
        // discovery; other codes are handled by super alone.
        switch (requestCode) {
            case 100:
                if (getHomeFragment() != null) {
                    getHomeFragment().onActivityResult(requestCode, resultCode, data);
                }
                if (getDiscoveryFragment() != null) {
                    getDiscoveryFragment().onActivityResult(requestCode, resultCode, data);
                }
                break;
            case 102:
                if (getDiscoveryFragment() != null) {
                    getDiscoveryFragment().onActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }

    private class TabPagerAdapter extends FragmentPagerAdapter {


        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Four pages for five tab items, because the scan item has no page.
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0 :
                    fragment = new MainPageFragment();
                    break;
                case 1:
                    fragment = new DiscoveryFragment();
                    break;
                case 2 :
                    fragment = new FeatureFragment();
                    break;
                // Any position other than 0–2 yields UserCenterFragment; with getCount at 4, that
                // is only position 3.
                default:
                    fragment = new UserCenterFragment();
                    break;
            }
            return fragment;
        }
    }

    /**
     * Puts nothing into outState and does not call super.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    private MainPageFragment getHomeFragment() {
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
        // fragments. The lookup returns null before that page has been created.
        MainPageFragment homeFragment = (MainPageFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + 0);
        return homeFragment;
    }

    private DiscoveryFragment getDiscoveryFragment() {
        DiscoveryFragment fragment = (DiscoveryFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + 1);
        return fragment;
    }

    private FeatureFragment getFeaturesFragment() {
        FeatureFragment fragment = (FeatureFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + 2);
        return fragment;
    }

}
