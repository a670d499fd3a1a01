/*
 * Turns a game-list server's JSON reply into GameCenterData objects and performs the HTTP calls
 * that fetch it. fetchAppList downloads the body from a URL that buildRequestUrl has extended with
 * device identifiers. parseAppList then walks the top-level sections, passing each application
 * entry to parseAppInfo and each video playlist to parseVideoPlaylist. Transport failures and JSON
 * errors both become ApiException with a localized message from the cached Resources, so callers
 * handle a single exception type.
 */
package com.netease.ps.gamecenter;

import android.content.Context;
import android.content.res.Resources;

import com.netease.gamebox.R;
import com.netease.ps.gamecenter.GameCenterData.AppInfo;
import com.netease.ps.gamecenter.GameCenterData.Banner;
import com.netease.ps.gamecenter.GameCenterData.GameCenterInfo;
import com.netease.ps.gamecenter.GameCenterData.Link;
import com.netease.ps.gamecenter.GameCenterData.Resolution;
import com.netease.ps.gamecenter.GameCenterData.Screenshot;
import com.netease.ps.gamecenter.GameCenterData.UpdateInfo;
import com.netease.ps.util.HttpRequests;
import com.netease.ps.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListApi {
    /**
     * Checked exception whose message is already user-facing text taken from string resources.
     */
    public static final class ApiException extends Exception {
        private String message;

        public ApiException(String message) {
            super(message);
            this.message = message;
        }
    }

    private Context context;
    private Resources resources;

    public AppListApi(Context context) {
        this.context = context;
        this.resources = this.context.getResources();
    }

    /**
     * Copies one application object into an AppInfo. Keys read with optString or optBoolean get a
     * default, and the three wrapped in try become null when absent. Every other getString, getInt
     * or getJSONArray is required: a missing or mistyped key throws JSONException out to
     * parseAppList, which then fails the whole list rather than skipping this entry.
     */
    private AppInfo parseAppInfo(JSONObject app) throws JSONException {
        AppInfo info = new AppInfo();

        info.groupName = app.optString("category", "");
        info.sourceUrl = app.optString("label_url", "");

        try {
            info.name = app.getString("id");
        } catch (JSONException ex) {
            info.name = null;
        }

        info.title = app.getString("name");
        info.packageName = app.getString("package");
        info.versionName = app.getString("icon_url");

        try {
            info.description = app.getString("local_icon");
        } catch (JSONException ex) {
            info.description = null;
        }

        // Any nonzero value counts as true, so 0 gives false and 1 or 2 give true; the same flag
        // is handed to every Screenshot below.
        info.featured = app.getInt("landscape") != 0;
        info.iconUrl = app.getString("short_description");

        try {
            info.developer = app.getString("latest_activity");
        } catch (JSONException ex) {
            info.developer = null;
        }

        info.downloadUrl = app.getString("detail_description");
        info.bannerUrl = app.getString("download_tips");
        info.sizeText = app.optString("adl_url", "");
        info.updateTime = app.getString("download_url");
        info.category = app.getString("visit_url");
        info.summary = app.getString("extra_info");
        info.visible = app.optBoolean("support_downloader", false);

        JSONArray screenShots = app.getJSONArray("screen_shots");
        info.screenshots = new ArrayList<Screenshot>();

        for (int k = 0; k < screenShots.length(); k++) {
            info.screenshots.add(new Screenshot(screenShots.getString(k), info.featured));
        }

        // Banners and Resolution are set up front so an app without a video still has non-null
        // values.
        info.banners = new ArrayList<Banner>();
        info.resolution = new Resolution();

        JSONObject video = null;

        try {
            video = app.getJSONObject("video");
        } catch (JSONException ex) {
            // no video
        }

        // When a video object exists its width and height are required, but a missing or broken
        // playlist is only logged and leaves banners as the empty list.
        if (video != null) {
            info.resolution.width = video.getInt("width");
            info.resolution.height = video.getInt("height");

            try {
                info.banners = parseVideoPlaylist(video.getJSONArray("playlist"));
            } catch (JSONException ex) {
                Logger.logThrowable(ex);
            }
        }

        return info;
    }

    /**
     * An item missing cover or video is logged and skipped while the rest are kept, so the result
     * can be shorter than the array. Absent optional keys give null for video-lo, an empty string
     * for finale, 0 for mode (so the flag is true only when mode is 1) and 1 for landscape (so it
     * is true unless the item sets 0).
     */
    private ArrayList<Banner> parseVideoPlaylist(JSONArray playlist) {
        ArrayList<Banner> videoPlaylist = new ArrayList<Banner>();

        for (int i = 0; i < playlist.length(); i++) {
            try {
                JSONObject item = playlist.getJSONObject(i);
                videoPlaylist.add(new Banner(item.getString("cover"), item
                        .getString("video"), optString(item, "video-lo", (String) null), optString(
                        item, "finale", ""), optInteger(item, "mode", 0) == 1, optInteger(item,
                        "landscape", 1) != 0));
            } catch (JSONException ex) {
                Logger.logThrowable(ex);
            }
        }

        return videoPlaylist;
    }

    /**
     * Unlike JSONObject.optInt this returns a boxed default, which may be null, and stays silent
     * when the key is missing or not numeric.
     */
    public Integer optInteger(JSONObject json, String key, Integer defaultValue) {
        try {
            return json.getInt(key);
        } catch (JSONException ex) {
            return defaultValue;
        }
    }

    /**
     * Like optInteger for strings, except the JSONException is logged, so each absent optional key
     * such as video-lo or finale leaves a log entry.
     */
    public String optString(JSONObject json, String key, String defaultValue) {
        try {
            return json.getString(key);
        } catch (JSONException ex) {
            Logger.logThrowable(ex);
            return defaultValue;
        }
    }

    /**
     * All four lists are created before parsing so a reply lacking a section still yields empty
     * lists rather than null.
     */
    public GameCenterInfo parseAppList(String responseBody) throws ApiException {
        GameCenterInfo response = new GameCenterInfo();
        response.apps = new ArrayList<AppInfo>();
        response.featuredApps = new ArrayList<AppInfo>();
        response.links = new ArrayList<Link>();
        response.updates = new ArrayList<UpdateInfo>();

        try {
            JSONObject json = new JSONObject(responseBody);
            // version is the only required top-level key; the four sections below are each read
            // only if present, and their entries keep server order.
            response.title = json.getString("version");

            if (json.has("applications")) {
                JSONArray applications = json.getJSONArray("applications");

                for (int i = 0; i < applications.length(); i++) {
                    JSONObject app = applications.getJSONObject(i);
                    response.apps.add(parseAppInfo(app));
                }
            }

            if (json.has("game_tools")) {
                JSONArray gameTools = json.getJSONArray("game_tools");

                for (int i = 0; i < gameTools.length(); i++) {
                    JSONObject app = gameTools.getJSONObject(i);
                    response.featuredApps.add(parseAppInfo(app));
                }
            }

            if (json.has("recommended_applications")) {
                JSONArray recommended = json.getJSONArray("recommended_applications");

                for (int k = 0; k < recommended.length(); k++) {
                    JSONObject recommendedApp = recommended.getJSONObject(k);
                    Link app = new Link();
                    app.label = recommendedApp.getString("action");
                    app.url = recommendedApp.getString("image_url");

                    try {
                        app.iconUrl = recommendedApp.getString("target");
                    } catch (JSONException ex) {
                        app.iconUrl = null;
                    }

                    // An empty url value is normalized to null so callers can test for absence
                    // with one null check.
                    app.type = recommendedApp.getString("url");

                    if (app.type.equals("")) {
                        app.type = null;
                    }

                    response.links.add(app);
                }
            }

            if (json.has("metadata")) {
                JSONObject metadata = json.getJSONObject("metadata");
                // Once metadata is present its categories array is required, while within each
                // category optString and optInt fall back to an empty string and 0.
                JSONArray categories = metadata.getJSONArray("categories");

                for (int i = 0; i < categories.length(); i++) {
                    JSONObject category = categories.getJSONObject(i);
                    UpdateInfo cat = new UpdateInfo();
                    cat.name = category.optString("id");
                    cat.versionText = category.optString("name");
                    cat.versionCode = category.optInt("type");
                    response.updates.add(cat);
                }
            }

            return response;
        } catch (JSONException ex) {
            Logger.logThrowable(ex);
            throw new ApiException(resources
                    .getString(R.string.ntes_ps_gamecenter__serverapi_parse_error));
        }
    }

    /**
     * Returns the raw body for parseAppList; an HttpException's error code is turned into the
     * ApiException text by errorMessage.
     */
    public String fetchAppList(String url) throws ApiException {
        try {
            return HttpRequests.fetchString(0, buildRequestUrl(url, context),
                    null, null, 7000, 7000);
        } catch (HttpRequests.HttpException ex) {
            Logger.logThrowable(ex);
            throw new ApiException(errorMessage(ex.getErrorCode()));
        }
    }

    /**
     * Sends the request to the device-tagged URL and ignores any response body; only failures are
     * reported, through the same error mapping as fetchAppList.
     */
    public void postRequest(String url) throws ApiException {
        try {
            HttpRequests.executeRequestWithParams(0, buildRequestUrl(url,
                    context), (HashMap) null, (ArrayList) null, 7000, 7000);
        } catch (HttpRequests.HttpException ex) {
            Logger.logThrowable(ex);
            throw new ApiException(errorMessage(ex.getErrorCode()));
        }
    }

    /**
     * Codes 1, 2, 3, 5 and 7 get their specific strings; any other code, including 4 and 6, gets
     * the generic unknown-error string.
     */
    private String errorMessage(int errorCode) {
        switch (errorCode) {
        case 1:
            return resources
                    .getString(R.string.ntes_ps_gamecenter__fetchurl_param_encoding_error);

        case 3:
            return resources
                    .getString(R.string.ntes_ps_gamecenter__fetchurl_server_read_error);

        case 2:
            return resources.getString(R.string.ntes_ps_gamecenter__fetchurl_server_error);

        case 5:
            return resources
                    .getString(R.string.ntes_ps_gamecenter__fetchurl_client_protocol_error);

        case 7:
            return resources
                    .getString(R.string.ntes_ps_gamecenter__fetchurl_request_method_not_allowed);

        default:
            return resources
                    .getString(R.string.ntes_ps_gamecenter__fetchurl_unknown_error);
        }
    }

    /**
     * Missing identifiers become empty values rather than the text null: with androidId abc and
     * both imei and MAC address null, the appended query is udid=abc&imei=&mac=.
     */
    public static final String buildRequestUrl(String baseUrl, Context context) {
        String androidId = DeviceInfo.getAndroidId(context);
        String imei = DeviceInfo.getImei(context);
        String macAddress = DeviceInfo.getMacAddress2(context);

        return HttpRequests.appendQuery(baseUrl,
                "udid=" + (androidId == null ? "" : androidId)
                        + "&imei=" + (imei == null ? "" : imei)
                        + "&mac=" + (macAddress == null ? "" : macAddress));
    }
}
