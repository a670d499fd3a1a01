/*
 * Persists the set of visited package names as one JSON object string in private
 * SharedPreferences. Only the keys matter: each package maps to an empty object. markVisited loads
 * the whole map, adds one key and writes it all back.
 */
package com.netease.ps.gamecenter;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.ps.util.Logger;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitedAppsStore {
    /**
     * Carries no data; an instance only marks that its key is present in the map.
     */
    public static final class VisitedApp {
    }

    Context context;

    public VisitedAppsStore(Context context) {
        this.context = context;
    }

    public HashMap<String, VisitedApp> loadVisitedApps() {
        // If the stored text is absent or is not a JSON object, the JSONException path returns an
        // empty map instead of failing.
        String value = getPrefs().getString("visited_apps", "");
        HashMap<String, VisitedApp> visitedApps;

        try {
            JSONObject visited = new JSONObject(value);
            Iterator<String> iterator = visited.keys();
            visitedApps = new HashMap<String, VisitedApp>();

            while (iterator.hasNext()) {
                String key = iterator.next();

                // Keys whose value is not a JSON object are dropped on load.
                if (visited.get(key) instanceof JSONObject) {
                    VisitedApp status = new VisitedApp();
                    visitedApps.put(key, status);
                }
            }
        } catch (JSONException ex) {
            Logger.logThrowable(ex);
            visitedApps = new HashMap<String, VisitedApp>();
        }

        return visitedApps;
    }

    public void saveVisitedApps(HashMap<String, VisitedApp> visitedApps) {
        JSONObject saving = new JSONObject();

        for (String packageName : visitedApps.keySet()) {
            try {
                saving.put(packageName, new JSONObject());
            } catch (JSONException ex) {
                Logger.logThrowable(ex);
            }
        }

        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("visited_apps", saving.toString());
        // commit writes synchronously before returning, so a following loadVisitedApps sees the
        // new set.
        editor.commit();
    }

    public void markVisited(String packageName) {
        HashMap<String, VisitedApp> visitedApps = loadVisitedApps();
        VisitedApp status = new VisitedApp();
        // A package already present is simply replaced, so marking it twice leaves one entry.
        visitedApps.put(packageName, status);
        saveVisitedApps(visitedApps);
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(AppConfig2.packageName, Context.MODE_PRIVATE);
    }
}
