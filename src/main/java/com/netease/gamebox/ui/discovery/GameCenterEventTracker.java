/*
 * Game center screen that logs an analytics event for each item click, each opened app detail and
 * each category selection; opening a detail also starts GameDetailActivity with the AppInfo as the
 * "app_info" extra.
 */
package com.netease.gamebox.ui.discovery;

import android.content.Intent;

import com.flurry.android.FlurryAgent;
import com.netease.gamebox.ui.GameDetailActivity;
import com.netease.ps.gamecenter.GameCenterData;
import com.netease.ps.gamecenter.GameCenterFragment;

import java.util.HashMap;
import java.util.Map;

public class GameCenterEventTracker extends GameCenterFragment {
    @Override
    protected void onItemClicked(GameCenterData.AppInfo appInfo) {
        Map<String, String> params = new HashMap<>();
        // The app's name, not a numeric id, is sent as the game_id parameter here and in
        // openAppDetail.
        params.put("game_id", appInfo.name);
        FlurryAgent.logEvent("Event_GAME_CENTER_DOWNLOAD", params);
    }

    @Override
    protected void openAppDetail(GameCenterData.AppInfo appInfo) {
        Map<String, String> params = new HashMap<>();
        params.put("game_id", appInfo.name);
        FlurryAgent.logEvent("PV_GAME_CENTER_DETAIL", params);

        Intent i = new Intent(getContext(), GameDetailActivity.class);
        i.putExtra("app_info", appInfo);
        startActivity(i);
    }

    @Override
    protected void onGroupSelected(String id) {
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        FlurryAgent.logEvent("Event_GAME_CENTER_CATEGORY", params);
    }
}
