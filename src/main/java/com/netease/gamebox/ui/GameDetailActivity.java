/*
 * Extends GameDetailsActivity only to log analytics: each of the two overridden hooks sends a
 * Flurry event carrying the app's name under "game_id".
 */
package com.netease.gamebox.ui;

import com.flurry.android.FlurryAgent;
import com.netease.ps.gamecenter.GameCenterData;
import com.netease.ps.gamecenter.GameDetailsActivity;

import java.util.HashMap;
import java.util.Map;

public class GameDetailActivity extends GameDetailsActivity {

    @Override
    protected void onAppInfoBound(GameCenterData.AppInfo appInfo) {
        // The two hooks differ only in the event name they log.
        Map<String, String> map = new HashMap<>();
        map.put("game_id", appInfo.name);
        FlurryAgent.logEvent("Event_GAME_CENTER_DOWNLOAD", map);
    }

    @Override
    protected void onAppInfoChanged(GameCenterData.AppInfo appInfo) {
        Map<String, String> map = new HashMap<>();
        map.put("game_id", appInfo.name);
        FlurryAgent.logEvent("Event_GAME_CENTER_PLAYVIDEO", map);
    }
}
