/*
 * Supplies the game center catalogue. It reads JSON from a disk cache first and falls back to a
 * JSON file bundled as an asset. fetchInfo downloads fresh JSON on an AsyncTask, stores it in the
 * same cache for later loads, and skips the download when the last successful fetch is younger
 * than the caller's interval. The cache also stores a visited-version string under a separate key.
 */
package com.netease.ps.gamecenter;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.jakewharton.disklrucache.DiskLruCache;
import com.netease.ps.gamecenter.GameCenterData.GameCenterInfo;
import com.netease.ps.util.Logger;
import com.netease.ps.util.ObjectCache;
import com.netease.ps.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;

public class GameCenterRepository {
    private static DiskLruCache diskCache;

    /**
     * Synchronized so that concurrent first calls open the cache only once; if opening yields
     * null, the field stays null and the next call tries again.
     */
    private synchronized static DiskLruCache getDiskCache(Context context) {
        if (diskCache == null) {
            diskCache = ObjectCache.openCache(context, AppConfig2.CacheSpecs.GENERAL.name,
                    AppConfig2.CacheSpecs.GENERAL.maxEntries, AppConfig2.CacheSpecs.GENERAL.maxBytes);
        }
        return diskCache;
    }

    /**
     * Reads an asset under the package-name folder and decodes it with the platform default
     * charset, returning null when the asset cannot be opened or read.
     */
    private static String readAsset(Context context, String filename) {
        AssetManager am = context.getAssets();
        String text = null;
        try {
            InputStream input = am.open(AppConfig2.packageName + "/" + filename);
            byte[] data = StreamUtil.readStream(input);
            text = new String(data);
        } catch (IOException e) { }
        return text;
    }

    /**
     * Tries the cached JSON first and then the bundled asset. A parse error in either source is
     * logged and the next source is tried.
     */
    public static GameCenterInfo loadInfo(Context context) {
        DiskLruCache diskCache = getDiskCache(context);
        AppListApi api = new AppListApi(context);

        if (diskCache != null) {
            String jsonData = (String)ObjectCache.readCacheObject(diskCache, "game_center_json");
            if (jsonData != null) {
                try {
                    GameCenterInfo info = api.parseAppList(jsonData);
                    // A cached copy that parses to null is ignored, and the asset is used instead.
                    if (info != null) { return info; }
                } catch (AppListApi.ApiException e) {
                    Logger.logThrowable(e);
                }
            }
        }

        String assetJson = readAsset(context, "gamecenter_info.json");
        if (assetJson != null) {
            try { return api.parseAppList(assetJson); }
            catch (AppListApi.ApiException e) { Logger.logThrowable(e); }
        }

        // Reached only when the cache gave no usable catalogue and the asset is missing or fails
        // to parse.
        throw new RuntimeException("You have misplaced/missed an assert json here");
    }

    /**
     * SystemClock.elapsedRealtime in milliseconds at the last successful fetch; it stays null
     * until one succeeds, so the first call always downloads.
     */
    public static Long lastFetchTime = null;

    public interface Listener {
        void onLoaded(GameCenterInfo info);
        void onUpdated(GameCenterInfo info);
    }

    /**
     * When lastFetchTime is 10,000, the current time is 12,000 and minInterval is 5,000, the
     * elapsed 2,000 is under the interval. The listener then gets onLoaded synchronously on the
     * calling thread, and nothing is downloaded.
     */
    public static void fetchInfo(final String url, final Context context,
                                 long minInterval, final Listener listener) {
        if (lastFetchTime != null &&
                SystemClock.elapsedRealtime() - lastFetchTime < minInterval) {
            listener.onLoaded(loadInfo(context));
            return;
        }

        // The cache and API are captured before the task starts, so the background code uses the
        // same cache instance as loadInfo.
        final DiskLruCache diskCache = getDiskCache(context);
        final AppListApi api = new AppListApi(context);
        new AsyncTask<Void, Void, GameCenterInfo>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected GameCenterInfo doInBackground(Void... params) {
                return fetchInBackground(params);
            }

            @Override
            protected void onPostExecute(GameCenterInfo info) {
                handleResult(info);
            }

            protected GameCenterInfo fetchInBackground(Void... params) {
                GameCenterInfo info = null;
                try {
                    // The raw JSON is written to the cache only when parsing did not throw, so a
                    // response that fails to parse never replaces the cached copy.
                    String jsonData = api.fetchAppList(url);
                    info = api.parseAppList(jsonData);
                    if (diskCache != null) {
                        ObjectCache.writeCacheObject(diskCache, "game_center_json", jsonData);
                    }
                } catch (AppListApi.ApiException e) {
                    Logger.logThrowable(e);
                }
                return info;
            }

            // Runs on the main thread. A null result means the download or parse failed, so the
            // listener gets the locally loaded catalogue through onLoaded. Success records the
            // fetch time and reports through onUpdated.
            protected void handleResult(GameCenterInfo info) {
                super.onPostExecute(info);
                if (info == null) {
                    // If loadInfo throws because no source works, the exception surfaces here on
                    // the main thread.
                    listener.onLoaded(loadInfo(context));
                } else {
                    lastFetchTime = SystemClock.elapsedRealtime();
                    listener.onUpdated(info);
                }
            }
        }.execute();
    }

    /**
     * Stored in the same cache as the catalogue JSON, under its own key.
     */
    public static String getVisitedVersion(Context context) {
        return (String) ObjectCache.readCacheObject(
                getDiskCache(context), "game_center_version_visited");
    }

    public static void setVisitedVersion(Context context, String version) {
        ObjectCache.writeCacheObject(
                getDiskCache(context), "game_center_version_visited", version);
    }

    /**
     * Builds a path relative to the package-name folder, such as "<package>/app_icons/foo.png" for
     * the name "foo.png"; it does not check that the file exists.
     */
    public static String getIconPath(String name) {
        return AppConfig2.packageName + "/app_icons/" + name;
    }
}
