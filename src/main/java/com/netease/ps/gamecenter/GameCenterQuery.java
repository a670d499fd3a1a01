/*
 * Looks up apps by package name in the catalogue returned by GameCenterRepository.loadInfo. It
 * scans the main app list and then the featured list, keeping apps whose package is in the
 * requested set.
 */
package com.netease.ps.gamecenter;

import android.content.Context;

import com.netease.ps.gamecenter.GameCenterData.AppInfo;
import com.netease.ps.gamecenter.GameCenterData.GameCenterInfo;

import java.util.HashMap;
import java.util.HashSet;

public class GameCenterQuery {
    /**
     * Each call loads and parses the whole catalogue again, so batching packages into one call
     * costs a single load.
     */
    public static HashMap<String, AppInfo> findApps(Context context, HashSet<String> packageNames) {
        GameCenterInfo info = GameCenterRepository.loadInfo(context);

        HashMap<String, AppInfo> result = new HashMap<String, AppInfo>();
        if (info.apps != null) {
            for (AppInfo app : info.apps) {
                if (app.packageName != null && packageNames.contains(app.packageName)) {
                    result.put(app.packageName, app);
                }
            }
        }
        // The featured list is scanned second and overwrites matching keys. If package "p" is in
        // both lists, the result holds the featured entry, whereas GameCenterInfo.findAppByPackage
        // would return the entry from apps.
        if (info.featuredApps != null) {
            for (AppInfo app : info.featuredApps) {
                if (app.packageName != null && packageNames.contains(app.packageName)) {
                    result.put(app.packageName, app);
                }
            }
        }
        return result;
    }

    public static AppInfo findApp(Context context, String packageName) {
        HashSet<String> packageNames = new HashSet<String>();
        packageNames.add(packageName);
        // Returns null when no app carries this package.
        return findApps(context, packageNames).get(packageName);
    }
}
