/*
 * Turns the app's server calls into synchronous Java methods that return parsed results or throw
 * ApiException. Each request method starts from baseParams, appends its own form fields, sends
 * them through HttpClient2.request with buildHeaders, and accepts only HTTP status 200 or 201.
 * Other statuses go through parseErrorResponse, and transport failures go through getErrorMessage.
 * Main-API bodies then pass checkResponseCode, which throws on any non-zero code and, for some
 * codes, first clears CacheStore or MemoryCache and starts a launch activity. sendSmsCode and
 * smsLogin instead encrypt their fields with a caller key, talk to a second host and judge a
 * result field.
 */
package com.netease.gamebox.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netease.gamebox.R;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.MemoryCache;
import com.netease.gamebox.db.data.Announcements;
import com.netease.gamebox.db.data.Article;
import com.netease.gamebox.db.data.DailyNews;
import com.netease.gamebox.db.data.Discovery;
import com.netease.gamebox.db.data.Discuss;
import com.netease.gamebox.net.BasicNameValuePair;
import com.netease.gamebox.net.HttpClient2;
import com.netease.gamebox.net.NameValuePair2;
import com.netease.gamebox.ui.LauncherActivity;
import com.netease.gamebox.util.AesCipher;
import com.netease.gamebox.util.ClientInfo;
import com.netease.gamebox.util.CodecUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Keeps no per-user state. Device ids, tokens and keys come in as arguments, so one instance can
 * serve any session. The only fields are the context, the resources and the version data fixed at
 * construction.
 */
public class ApiClient {

    /**
     * Application context, used for the package manager, the client id sent in baseParams and the
     * activities that checkResponseCode starts. An application context has no task of its own, so
     * the intents started from it need the new-task flag that checkResponseCode adds.
     */
    private Context context;
    /**
     * Taken from the context passed to the constructor, not the application context. Used only to
     * look up error strings in getErrorMessage, sendSmsCode, smsLogin and checkMobileResult.
     */
    private Resources resources;
    /**
     * Read once from the package info and sent as the cvc form field and query parameter; -1 when
     * the package lookup fails.
     */
    private int versionCode;
    /**
     * Sent as cv with every main-API request and in getGuanaiUrl; "unknown" when the package
     * lookup fails.
     */
    private String versionName;

    /**
     * Reads the version data eagerly, so the package manager is queried once per instance rather
     * than per request. A failed lookup is not thrown; fallback values replace the real ones.
     */
    public ApiClient(Context context) {
        this.context = context.getApplicationContext();
        this.resources = context.getResources();

        PackageManager pm = this.context.getPackageManager();
        try {
            PackageInfo pkgInfo = pm.getPackageInfo(this.context.getPackageName(), 0);
            this.versionCode = pkgInfo.versionCode;
            this.versionName = pkgInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            this.versionCode = -1;
            this.versionName = "unknown";
        }
    }

    /**
     * Creates a fresh map on each call, so no request can alter another's headers. The single
     * entry declares the body as form-encoded.
     */
    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-type", "application/x-www-form-urlencoded");
        return headers;
    }

    /**
     * Common fields that every main-API request starts with: a fixed cp value, the version name
     * and code, and the client id from ClientInfo. A new list is returned each time because
     * callers append their own fields to it. sendSmsCode and smsLogin do not use it.
     */
    private ArrayList<NameValuePair2> baseParams() {
        ArrayList<NameValuePair2> params = new ArrayList<>();
        params.add(new BasicNameValuePair("cp", "a"));
        params.add(new BasicNameValuePair("cv", this.versionName));
        params.add(new BasicNameValuePair("cvc", String.valueOf(this.versionCode)));
        params.add(new BasicNameValuePair("ci", ClientInfo.getClientId(this.context)));
        return params;
    }

    /**
     * Registers this device by sending brand, model, screen resolution and system details. From
     * the device object of the reply it takes the two ids and the key, turning the key from text
     * into bytes, the same byte[] form that sendSmsCode and smsLogin accept as key. Unlike most
     * methods here, it passes the transport error code into the ApiException, so callers can tell
     * failures apart through getCode.
     */
    public DeviceRegistration initDevice() throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_brand", Build.BRAND));
        params.add(new BasicNameValuePair("device_name", Build.MODEL));
        // device_type comes from a string resource rather than a literal. device_name and
        // device_model below both carry Build.MODEL.
        params.add(new BasicNameValuePair("device_type", this.context.getResources().getString(R.string.gamebox_init_device_type)));
        params.add(new BasicNameValuePair("device_model", Build.MODEL));
        params.add(new BasicNameValuePair("device_resolution", ClientInfo.getScreenResolution(this.context)));
        params.add(new BasicNameValuePair("system_name", "android"));
        params.add(new BasicNameValuePair("system_version", Build.VERSION.RELEASE));

        try {
            // HttpClient2.request hands back the status code and raw body bytes. Failures below
            // the HTTP level arrive as HttpException and are handled by the outer catch.
            HttpClient2.HttpResult result = HttpClient2.request(
                    1,
                    "https://api.service.example/api/session/init_device",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            // Only 200 and 201 count as success. Any other status, for example 404 or 500, becomes
            // an ApiException carrying the message parsed from the error body. The parsed code is
            // dropped, so the exception's code is 0.
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            // new String decodes the bytes with the platform default charset, which is UTF-8 on
            // Android.
            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                // Must run before any field is read. A non-zero code throws here, so the device
                // object is parsed only from replies with code 0.
                checkResponseCode(json);
                JSONObject device = json.getJSONObject("device");
                DeviceRegistration registration = new DeviceRegistration();
                registration.deviceId = device.getString("id");
                registration.ursDeviceId = device.getString("urs_device_id");
                registration.key = CodecUtils.fromHexString(device.getString("key"));
                return registration;
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(e.getErrorCode(), getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Sends the device id with the given ssn and token as urs_ssn and urs_token. Builds a Session
     * from the session object of the reply: the token from its top level, and the user id, login
     * type and display name from its nested user object. HTTP-level failures lose their error code
     * here, unlike in initDevice.
     */
    public Session exchangeToken(String deviceId, String ssn, String token) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("urs_ssn", ssn));
        params.add(new BasicNameValuePair("urs_token", token));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    1,
                    "https://api.service.example/api/session/exchange_mobile_token",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                JSONObject session = json.getJSONObject("session");
                Session result2 = new Session();
                result2.token = session.getString("token");
                JSONObject user = session.getJSONObject("user");
                result2.userId = user.getString("id");
                // On Android, getInt accepts a number or numeric text. A missing or non-numeric
                // login_type fails the whole call through the JSONException path.
                result2.loginType = user.getInt("login_type");
                result2.displayUsername = user.getString("display_username");
                return result2;
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Posts an error report and returns the server's msg text. mobileNum is sent only when
     * non-null, so an empty string is still sent while null leaves the field out.
     */
    public String reportError(String deviceId, String errorType, String mobileNum) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("error_type", errorType));
        if (mobileNum != null) {
            params.add(new BasicNameValuePair("mobile_num", mobileNum));
        }

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    1,
                    "https://api.service.example/api/other/error_report",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                return json.getString("msg");
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Fetches configuration as raw text. On Android's org.json, getString turns a nested object or
     * array into its JSON text, so callers receive strings they must parse themselves. sdkToken is
     * optional: null leaves out the token field.
     */
    public AppData getAppData(String deviceId, String sdkToken) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        if (sdkToken != null) {
            params.add(new BasicNameValuePair("token", sdkToken));
        }

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    0,
                    "https://api.service.example/api/config/app_data",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                AppData appData = new AppData();
                appData.version = json.getString("version");
                appData.gameData = json.getString("game_data");
                appData.appConfig = json.getString("app_config");
                appData.achievementData = json.getString("achievement_data");
                // Only the android entry of client_version_data is kept. Both the object and that
                // key are required.
                appData.androidClientVersion = json.getJSONObject("client_version_data").getString("android");
                appData.webviewInject = json.getString("webview_inject");
                return appData;
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Returns the accounts tied to a mobile token. Index 0 is always built from yd_user, followed
     * by the entries of related_accounts in server order, each built by parseUser. An empty
     * related_accounts array gives a one-element list; a missing one fails the whole call.
     */
    public ArrayList<UserAccount> prepareMobileLogin(String deviceId, String mobileToken) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", mobileToken));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    1,
                    "https://api.service.example/api/session/prepare_login_mobile",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                ArrayList<UserAccount> accounts = new ArrayList<>();
                // yd_user is required, so a reply without it fails even when related accounts are
                // present.
                accounts.add(parseUser(json.getJSONObject("yd_user")));
                JSONArray relatedAccounts = json.getJSONArray("related_accounts");
                if (relatedAccounts != null) {
                    int count = relatedAccounts.length();
                    for (int i = 0; i < count; i++) {
                        accounts.add(parseUser(relatedAccounts.getJSONObject(i)));
                    }
                }
                return accounts;
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Shared mapper for user objects. id, display_username and login_type are required and throw
     * JSONException when absent. status and gender default to 0, and nickname and avatar default
     * to "" because that is what optString returns for a missing key. token is not set here;
     * loginRelatedAccount fills it afterwards.
     */
    private UserAccount parseUser(JSONObject json) throws JSONException {
        UserAccount user = new UserAccount();
        user.userId = json.getString("id");
        user.displayUsername = json.getString("display_username");
        user.loginType = json.getInt("login_type");
        user.status = json.optInt("status", 0);
        user.nickname = json.optString("nickname");
        user.avatar = json.optString("avatar");
        user.gender = json.optInt("gender", 0);
        return user;
    }

    /**
     * Logs in as the related user id under the given mobile token. password is sent only when
     * non-empty, so null and "" both leave it out. The reply's session supplies the user, mapped
     * by parseUser, and the token, which is copied onto that same UserAccount.
     */
    public UserAccount loginRelatedAccount(String deviceId, String mobileToken, String relatedUserId, String password) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", mobileToken));
        params.add(new BasicNameValuePair("related_user_id", relatedUserId));
        if (!TextUtils.isEmpty(password)) {
            params.add(new BasicNameValuePair("password", password));
        }

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    1,
                    "https://api.service.example/api/session/login_related_account",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                JSONObject session = json.getJSONObject("session");
                UserAccount user = parseUser(session.getJSONObject("user"));
                user.token = session.getString("token");
                return user;
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Returns false without any request when userIds is null or empty. Returns true once the
     * server answers with code 0. A failure throws instead of returning false.
     */
    public boolean unbindAccounts(String deviceId, String sdkToken, String[] userIds) throws ApiException {
        if (userIds != null && userIds.length > 0) {
            ArrayList<NameValuePair2> params = baseParams();
            params.add(new BasicNameValuePair("device_id", deviceId));
            params.add(new BasicNameValuePair("token", sdkToken));
            int length = userIds.length;
            // Comma-separated list of the user ids
            String joined = "";
            int idx = 0;
            // For {"u1", "u2", "u3"} the loop yields u1, then u1,u2, then u1,u2,u3. The comma is
            // skipped at the last index, length - 1. A null entry is appended as the text null by
            // string concatenation.
            while (idx < length) {
                String userId = userIds[idx];
                joined = joined + userId;
                if (idx < length - 1) {
                    joined = joined + ",";
                }
                idx++;
            }
            params.add(new BasicNameValuePair("user_ids", joined));

            try {
                HttpClient2.HttpResult result = HttpClient2.request(
                        1,
                        "https://api.service.example/api/binding/unbind_account",
                        buildHeaders(),
                        params,
                        15000,
                        15000);
                if (result.statusCode != 200 && result.statusCode != 201) {
                    ApiResponse error = parseErrorResponse(new String(result.body));
                    throw new ApiException(error.message);
                }

                String body = new String(result.body);
                try {
                    checkResponseCode(new JSONObject(body));
                    return true;
                } catch (JSONException e) {
                    throw new ApiException("无法访问服务器，请稍候再试！");
                }
            } catch (HttpClient2.HttpException e) {
                throw new ApiException(getErrorMessage(e.getErrorCode()));
            }
        }
        return false;
    }

    /**
     * Binds a username and password to the session token. The bound user is read directly rather
     * than through parseUser, so status is required here. nickname, avatar and gender stay at
     * their defaults: null, null and 0.
     */
    public UserAccount bindUrs(String deviceId, String sdkToken, String username, String password) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("password", password));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    1,
                    "https://api.service.example/api/binding/bind_urs",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                UserAccount user = new UserAccount();
                JSONObject userJson = json.getJSONObject("user");
                user.userId = userJson.getString("id");
                user.displayUsername = userJson.getString("display_username");
                user.loginType = userJson.getInt("login_type");
                user.status = userJson.getInt("status");
                return user;
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Checks a session and returns the user of its session object through parseUser. The sdkToken
     * argument goes out as token, and uid goes out as sdk_token. Swapping the arguments changes
     * which value the server reads under each name.
     */
    public UserAccount verifySession(String deviceId, String sdkToken, String uid) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));
        params.add(new BasicNameValuePair("sdk_token", uid));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    0,
                    "https://api.service.example/api/session/verify",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                JSONObject userJson = json.getJSONObject("session").getJSONObject("user");
                return parseUser(userJson);
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Returns the whole response body once its code is 0, leaving callers to parse the list.
     * cursor is sent only when non-empty, so passing null or "" makes the request without one.
     */
    public String getDiscoveryList(String deviceId, String sdkToken, String gameId, String cursor) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));
        params.add(new BasicNameValuePair("game_id", gameId));
        if (!TextUtils.isEmpty(cursor)) {
            params.add(new BasicNameValuePair("cursor", cursor));
        }

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    0,
                    "https://api.service.example/api/discovery/list",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                return body;
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Casts a vote and returns the reply's item. getString turns the item object back into JSON
     * text, and Gson fills Discovery.Item from it by field name.
     */
    public Discovery.Item voteDiscovery(String deviceId, String sdkToken, String voteId, String optionId) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));
        params.add(new BasicNameValuePair("vote_id", voteId));
        params.add(new BasicNameValuePair("option_id", optionId));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    1,
                    "https://api.service.example/api/discovery/vote/voting",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                return new Gson().fromJson(json.getString("item"), Discovery.Item.class);
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Sends the discussion id under discussion_id with the comment text. Returns the reply's
     * comment object, deserialized by Gson into Discuss.Comment.
     */
    public Discuss.Comment postComment(String deviceId, String sdkToken, String discussId, String content) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));
        params.add(new BasicNameValuePair("discussion_id", discussId));
        params.add(new BasicNameValuePair("comment", content));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    1,
                    "https://api.service.example/api/discovery/discussion/comment",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                return new Gson().fromJson(json.getString("comment"), Discuss.Comment.class);
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Follows the pattern of getDiscoveryList for comments: optional cursor, and the raw body
     * returned after the code check.
     */
    public String getComments(String deviceId, String sdkToken, String discussId, String cursor) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));
        params.add(new BasicNameValuePair("discussion_id", discussId));
        if (!TextUtils.isEmpty(cursor)) {
            params.add(new BasicNameValuePair("cursor", cursor));
        }

        try {
            // The last numeric argument is 60000 here, while every other request in this class
            // passes 15000.
            HttpClient2.HttpResult result = HttpClient2.request(
                    0,
                    "https://api.service.example/api/discovery/discussion/get_comments",
                    buildHeaders(),
                    params,
                    15000,
                    60000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                return body;
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Reports a scanned code by uuid and returns its details from qrcode_info. uuid and action
     * come from the top level; id, name and icon_url come from the nested game object. All of them
     * are required.
     */
    public QrScanResult scanQrcode(String deviceId, String uuid) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("uuid", uuid));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    0,
                    "https://api.service.example/api/qrcode/scan",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                QrScanResult scanResult = new QrScanResult();
                JSONObject info = json.getJSONObject("qrcode_info");
                scanResult.uuid = info.getString("uuid");
                scanResult.action = info.getInt("action");
                JSONObject game = info.getJSONObject("game");
                scanResult.gameId = game.getString("id");
                scanResult.gameName = game.getString("name");
                scanResult.gameIconUrl = game.getString("icon_url");
                return scanResult;
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Like scanQrcode, but also sends the session token, product and action_type. It reads the
     * same qrcode_info shape into QrScanResult.
     */
    public QrScanResult scanUrsQrcode(String deviceId, String sdkToken, String uuid, String product, String actionType) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));
        params.add(new BasicNameValuePair("uuid", uuid));
        params.add(new BasicNameValuePair("product", product));
        params.add(new BasicNameValuePair("action_type", actionType));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    0,
                    "https://api.service.example/api/qrcode/scan_urs",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                QrScanResult scanResult = new QrScanResult();
                JSONObject info = json.getJSONObject("qrcode_info");
                scanResult.uuid = info.getString("uuid");
                scanResult.action = info.getInt("action");
                JSONObject game = info.getJSONObject("game");
                scanResult.gameId = game.getString("id");
                scanResult.gameName = game.getString("name");
                scanResult.gameIconUrl = game.getString("icon_url");
                return scanResult;
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Reads a share code. Only uuid and the share object are required. Each share field uses an
     * opt read, so a missing text field becomes "" and a missing share_type becomes 0. channel is
     * always the fixed value gamebox.
     */
    public QrShareInfo scanShareQrcode(String deviceId, String uuid) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("uuid", uuid));
        params.add(new BasicNameValuePair("channel", "gamebox"));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    0,
                    "https://api.service.example/api/ext_share/qrcode/scan",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                QrShareInfo shareInfo = new QrShareInfo();
                JSONObject info = json.getJSONObject("qrcode_info");
                shareInfo.uuid = info.getString("uuid");
                JSONObject share = info.getJSONObject("share");
                shareInfo.shareId = share.optString("id");
                shareInfo.desc = share.optString("desc");
                shareInfo.imgUrl = share.optString("img_url");
                shareInfo.shareType = share.optInt("share_type");
                shareInfo.link = share.optString("link");
                shareInfo.title = share.optString("title");
                shareInfo.extra = share.optString("extra");
                return shareInfo;
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Confirms a scanned login. Returns true when the code is 0; any failure throws, so false is
     * never returned.
     */
    public boolean confirmLogin(String deviceId, String sdkToken, String uuid, String gameId) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));
        params.add(new BasicNameValuePair("uuid", uuid));
        // An empty or null gameId is sent as the literal unknown, so src_game_id is always
        // present.
        params.add(new BasicNameValuePair("src_game_id", TextUtils.isEmpty(gameId) ? "unknown" : gameId));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    1,
                    "https://api.service.example/api/qrcode/confirm_login",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                return true;
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Sends the same uuid, product and action_type fields as scanUrsQrcode, plus the session
     * token. As in confirmLogin, the result is either true or an exception.
     */
    public boolean confirmUrsLogin(String deviceId, String sdkToken, String uuid, String product, String actionType) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));
        params.add(new BasicNameValuePair("uuid", uuid));
        params.add(new BasicNameValuePair("product", product));
        params.add(new BasicNameValuePair("action_type", actionType));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    1,
                    "https://api.service.example/api/qrcode/confirm_urs_login",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                return true;
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Sends the two dates exactly as passed, with no format check here. consume_records is kept as
     * JSON text, and last_record_date as text.
     */
    public ConsumeRecordPage getConsumeRecords(String deviceId, String sdkToken, String beginDate, String endDate) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));
        params.add(new BasicNameValuePair("begin_date", beginDate));
        params.add(new BasicNameValuePair("end_date", endDate));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    0,
                    "https://api.service.example/api/security/consume_records",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                ConsumeRecordPage page = new ConsumeRecordPage();
                page.lastRecordDate = json.getString("last_record_date");
                page.consumeRecords = json.getString("consume_records");
                return page;
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Pages through login records. login_id is sent only when non-empty, while cursor is always
     * sent, as "" when null. The other paged calls leave out an empty cursor instead.
     */
    public LoginRecordPage getLoginRecords(String deviceId, String sdkToken, String loginId, String cursor) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));
        if (!TextUtils.isEmpty(loginId)) {
            params.add(new BasicNameValuePair("login_id", loginId));
        }
        String cursorValue = cursor == null ? "" : cursor;
        params.add(new BasicNameValuePair("cursor", cursorValue));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    0,
                    "https://api.service.example/api/security/login_records",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                LoginRecordPage page = new LoginRecordPage();
                // The reply's cursor is required. Each entry of login_records must carry all seven
                // fields, or the whole page fails through the JSONException path.
                page.cursor = json.getString("cursor");
                JSONArray records = json.getJSONArray("login_records");
                if (records != null) {
                    int count = records.length();
                    page.records = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        JSONObject item = records.getJSONObject(i);
                        LoginRecord record = new LoginRecord();
                        record.loginId = item.getString("login_id");
                        record.loginTime = item.getLong("login_time");
                        record.ip = item.getString("ip");
                        record.location = item.getString("location");
                        record.gameId = item.getString("game_id");
                        record.deviceName = item.getString("device_name");
                        record.flag = item.getInt("flag");
                        page.records.add(record);
                    }
                }
                return page;
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Revokes the login named by loginId, such as a loginId read from getLoginRecords. Returns
     * true or throws.
     */
    public boolean revokeLoginDevice(String deviceId, String sdkToken, String loginId) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));
        params.add(new BasicNameValuePair("login_id", loginId));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    1,
                    "https://api.service.example/api/security/revoke_login_device",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                return true;
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Returns the raw body after the code check, like getDiscoveryList, but takes no paging
     * arguments.
     */
    public String listRecentRoles(String deviceId, String sdkToken) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    0,
                    "https://api.service.example/api/roles/list_recent",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                return body;
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Of the whole reply, returns only category_list, as JSON text.
     */
    public String getSecurityFeatures(String deviceId, String sdkToken) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    0,
                    "https://api.service.example/api/v2/security/features",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                return json.getString("category_list");
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Sends a key and returns the url field of the reply. The URL's form is not checked here.
     */
    public String getOutgoingUrl(String deviceId, String sdkToken, String key) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));
        params.add(new BasicNameValuePair("key", key));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    0,
                    "https://api.service.example/api/security/outgoing",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                return json.getString("url");
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * footer, cursor and ecard_records are all required. Each record's five fields are read
     * strictly: create_time as a long, ecard_type, op_type and point as ints, and product_name as
     * text. An empty array gives an empty record list.
     */
    public EcardRecordPage getEcardRecords(String deviceId, String sdkToken, String cursor) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));
        if (!TextUtils.isEmpty(cursor)) {
            params.add(new BasicNameValuePair("cursor", cursor));
        }

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    0,
                    "https://api.service.example/api/security/ecard_records",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                EcardRecordPage page = new EcardRecordPage();
                ArrayList<EcardRecord> records = new ArrayList<>();
                page.footer = json.getString("footer");
                page.cursor = json.getString("cursor");
                JSONArray items = json.getJSONArray("ecard_records");
                int count = items.length();
                for (int i = 0; i < count; i++) {
                    JSONObject item = items.getJSONObject(i);
                    EcardRecord record = new EcardRecord();
                    record.createTime = item.getLong("create_time");
                    record.ecardType = item.getInt("ecard_type");
                    record.productName = item.getString("product_name");
                    record.opType = item.getInt("op_type");
                    record.point = item.getInt("point");
                    records.add(record);
                }
                page.records = records;
                return page;
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Reads two point totals plus one SpecialPoint per entry of special_points. An empty array
     * gives an empty list; a missing one fails the call.
     */
    public EcardBalance getEcardBalance(String deviceId, String sdkToken) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    0,
                    "https://api.service.example/api/security/ecard_balance",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                EcardBalance balance = new EcardBalance();
                balance.commonPoints = json.getInt("common_points");
                balance.consignPoints = json.getInt("consign_points");
                JSONArray specialPoints = json.getJSONArray("special_points");
                ArrayList<SpecialPoint> items = new ArrayList<>();
                int count = specialPoints.length();
                for (int i = 0; i < count; i++) {
                    JSONObject item = specialPoints.getJSONObject(i);
                    SpecialPoint point = new SpecialPoint();
                    point.productName = item.getString("product_name");
                    point.point = item.getInt("point");
                    items.add(point);
                }
                balance.specialPoints = items;
                return balance;
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Builds the score, the summary and one SafetyItem per entry of items. The entry's msg field
     * is stored in message. All four item fields are required.
     */
    public SafetyCheckResult getSafetyCheck(String deviceId, String sdkToken) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    0,
                    "https://api.service.example/api/security/safety_check",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                SafetyCheckResult checkResult = new SafetyCheckResult();
                checkResult.totalScore = json.getInt("total_score");
                checkResult.summary = json.getString("summary");
                ArrayList<SafetyItem> items = new ArrayList<>();
                JSONArray itemsJson = json.getJSONArray("items");
                int count = itemsJson.length();
                for (int i = 0; i < count; i++) {
                    JSONObject item = itemsJson.getJSONObject(i);
                    SafetyItem safetyItem = new SafetyItem();
                    safetyItem.action = item.getInt("action");
                    safetyItem.key = item.getString("key");
                    safetyItem.name = item.getString("name");
                    safetyItem.message = item.getString("msg");
                    items.add(safetyItem);
                }
                checkResult.items = items;
                return checkResult;
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Sends only fields that carry a value: nickname and avatar when non-empty, and gender when
     * above 0. A gender of 0 or below is left out of the request. The reply's user is read
     * strictly, so nickname, id, gender and avatar must all come back.
     */
    public UserAccount updateUserInfo(String deviceId, String sdkToken, String nickname, String avatar, int gender) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));
        if (!TextUtils.isEmpty(nickname)) {
            params.add(new BasicNameValuePair("nickname", nickname));
        }
        if (!TextUtils.isEmpty(avatar)) {
            params.add(new BasicNameValuePair("avatar", avatar));
        }
        if (gender > 0) {
            params.add(new BasicNameValuePair("gender", String.valueOf(gender)));
        }

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    1,
                    "https://api.service.example/api/user_info/update",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                JSONObject userJson = json.getJSONObject("user");
                UserAccount user = new UserAccount();
                user.nickname = userJson.getString("nickname");
                user.userId = userJson.getString("id");
                user.gender = userJson.getInt("gender");
                user.avatar = userJson.getString("avatar");
                return user;
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Asks for a token of the given type. expire_in is returned as a long, exactly as the server
     * sends it; no unit conversion happens here.
     */
    public UploadToken getUploadToken(String deviceId, String sdkToken, String type) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));
        params.add(new BasicNameValuePair("type", type));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    1,
                    "https://api.service.example/api/file_upload/token",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                JSONObject session = json.getJSONObject("session");
                UploadToken token = new UploadToken();
                token.token = session.getString("token");
                token.expireIn = session.getLong("expire_in");
                return token;
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Sends the feedback text under content. Returns true or throws.
     */
    public boolean submitFeedback(String deviceId, String sdkToken, String content) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));
        params.add(new BasicNameValuePair("content", content));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    1,
                    "https://api.service.example/api/other/feedback",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                return true;
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Returns the games value of the reply as JSON text.
     */
    public String getGameRoleMetas(String deviceId, String sdkToken) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    0,
                    "https://api.service.example/api/config/game_role_metas",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                return json.getString("games");
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * fetch_type is sent as decimal text, so 2 becomes "2". cursor is sent only when non-empty.
     * flush and has_more must be JSON booleans or the text true or false. messages stays JSON
     * text.
     */
    public MailboxPage fetchMailboxList(String deviceId, String sdkToken, int fetchType, String cursor) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));
        params.add(new BasicNameValuePair("fetch_type", String.valueOf(fetchType)));
        if (!TextUtils.isEmpty(cursor)) {
            params.add(new BasicNameValuePair("cursor", cursor));
        }

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    0,
                    "https://api.service.example/api/mailbox/fetch_list",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                MailboxPage page = new MailboxPage();
                page.cursor = json.getString("cursor");
                page.flush = json.getBoolean("flush");
                page.hasMore = json.getBoolean("has_more");
                page.messages = json.getString("messages");
                return page;
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Sends one operation as a JSON array inside a form field. For example, id m1 with type 2
     * becomes [{"id":"m1","type":2}]. Returns nothing; success is the absence of an exception.
     */
    public void updateMessagesStatus(String deviceId, String sdkToken, String messageId, int type) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));
        JSONArray operations = new JSONArray();
        JSONObject op = new JSONObject();
        try {
            op.put("id", messageId);
            op.put("type", type);
        } catch (JSONException e) {
        }
        operations.put(op);
        params.add(new BasicNameValuePair("operations", operations.toString()));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    1,
                    "https://api.service.example/api/mailbox/update_messages_status",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Registers deviceToken with the session. Like updateMessagesStatus, it signals success only
     * by not throwing.
     */
    public void uploadDeviceToken(String deviceId, String sdkToken, String deviceToken) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));
        params.add(new BasicNameValuePair("device_token", deviceToken));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    1,
                    "https://api.service.example/api/device_token/upload",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Reads the same games field as getGameRoleMetas, from a different endpoint.
     */
    public String getAppRecommend(String deviceId, String sdkToken) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    0,
                    "https://api.service.example/api/config/app_recommend",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                return json.getString("games");
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Scoped by game_id. Returns the whole body after the code check.
     */
    public String getHotspotMain(String deviceId, String sdkToken, String gameId) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));
        params.add(new BasicNameValuePair("game_id", gameId));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    0,
                    "https://api.service.example/api/v2/game_hotspot/get_main",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                return body;
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * publish_time and fetch_type are sent as decimal text. The JSON text of the data field is
     * deserialized by Gson into Article objects.
     */
    public ArrayList<Article> fetchArticlesByKey(String deviceId, String sdkToken, String gameId, String key, int publishTime, int fetchType) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));
        params.add(new BasicNameValuePair("game_id", gameId));
        params.add(new BasicNameValuePair("key", key));
        params.add(new BasicNameValuePair("publish_time", String.valueOf(publishTime)));
        params.add(new BasicNameValuePair("fetch_type", String.valueOf(fetchType)));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    0,
                    "https://api.service.example/api/articles/fetch_by_key",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                String data = json.getString("data");
                // The TypeToken subclass carries the element type ArrayList<Article> at runtime,
                // which a plain class literal would lose to erasure. The raw ArrayList cast only
                // satisfies the declared return type.
                return (ArrayList) new Gson().fromJson(data, new TypeToken<ArrayList<Article>>() {
                }.getType());
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Gson maps the whole body, not one field of it, onto DailyNews, so top-level reply fields are
     * matched by name. The JSONObject parse before it is there to run checkResponseCode.
     */
    public DailyNews getDailyNews(String deviceId, String sdkToken, String gameId, String cursor) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));
        params.add(new BasicNameValuePair("game_id", gameId));
        if (!TextUtils.isEmpty(cursor)) {
            params.add(new BasicNameValuePair("cursor", cursor));
        }

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    0,
                    "https://api.service.example/api/game_hotspot/get_daily_news",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                return new Gson().fromJson(body, DailyNews.class);
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Builds each announcement by hand. abstract goes to summary, category is read as JSON text
     * and handed to Gson, and create_time must fit a long. An empty items array gives an empty
     * list.
     */
    public ArrayList<Announcements> getAnnouncements(String deviceId, String sdkToken, String gameId) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));
        params.add(new BasicNameValuePair("game_id", gameId));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    0,
                    "https://api.service.example/api/game_hotspot/get_announcements",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                JSONArray items = json.getJSONArray("items");
                ArrayList<Announcements> announcements = new ArrayList<>();
                int count = items.length();
                for (int i = 0; i < count; i++) {
                    JSONObject item = items.getJSONObject(i);
                    Announcements announcement = new Announcements();
                    announcement.id = item.getString("id");
                    announcement.title = item.getString("title");
                    announcement.summary = item.getString("abstract");
                    // getString returns the category object as JSON text, which Gson turns into an
                    // AnnounceCategory.
                    announcement.category = new Gson().fromJson(item.getString("category"), Announcements.AnnounceCategory.class);
                    announcement.content_url = item.getString("content_url");
                    announcement.create_time = item.getLong("create_time");
                    announcement.discuss_id = item.getString("discuss_id");
                    announcements.add(announcement);
                }
                return announcements;
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Like getOutgoingUrl, but scoped by game_id and reading target_url instead of url.
     */
    public String getHotspotOutgoingUrl(String deviceId, String sdkToken, String gameId, String key) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));
        params.add(new BasicNameValuePair("game_id", gameId));
        params.add(new BasicNameValuePair("key", key));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    0,
                    "https://api.service.example/api/game_hotspot/outgoing",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                return json.getString("target_url");
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Sends discuss_id and, as in getDailyNews, maps the whole body onto Discuss with Gson.
     */
    public Discuss getDiscussInfo(String deviceId, String sdkToken, String discussId) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));
        params.add(new BasicNameValuePair("discuss_id", discussId));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    0,
                    "https://api.service.example/api/game_hotspot/get_discuss_info",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                return new Gson().fromJson(body, Discuss.class);
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Sends the appraisement value for a discuss_id and returns the server's msg text.
     */
    public String appraiseArticle(String deviceId, String sdkToken, String discussId, String appraisement) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));
        params.add(new BasicNameValuePair("discuss_id", discussId));
        params.add(new BasicNameValuePair("appraisement", appraisement));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    1,
                    "https://api.service.example/api/game_hotspot/appraise_article",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                return json.getString("msg");
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Uses the discussion_id field and returns the raw body. appraiseComment uses discuss_id and
     * returns only msg; apart from these names, the endpoint and the result, the two methods
     * match.
     */
    public String appraiseDiscussionComment(String deviceId, String sdkToken, String discussId, String commentId, String appraisement) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));
        params.add(new BasicNameValuePair("discussion_id", discussId));
        params.add(new BasicNameValuePair("comment_id", commentId));
        params.add(new BasicNameValuePair("appraisement", appraisement));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    1,
                    "https://api.service.example/api/discovery/discussion/appraise_comment",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                return body;
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    public String appraiseComment(String deviceId, String sdkToken, String discussId, String commentId, String appraisement) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));
        params.add(new BasicNameValuePair("discuss_id", discussId));
        params.add(new BasicNameValuePair("comment_id", commentId));
        params.add(new BasicNameValuePair("appraisement", appraisement));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    1,
                    "https://api.service.example/api/game_hotspot/appraise_comment",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                return json.getString("msg");
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Posts content under the comment field with discuss_id, as postComment does with
     * discussion_id. It returns the server's msg rather than a parsed comment.
     */
    public String commentArticle(String deviceId, String sdkToken, String discussId, String content) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));
        params.add(new BasicNameValuePair("discuss_id", discussId));
        params.add(new BasicNameValuePair("comment", content));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    1,
                    "https://api.service.example/api/game_hotspot/comment_article",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                return json.getString("msg");
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Makes no request. Builds a URL carrying the same four fields as baseParams, then token and
     * device_id, as query parameters. Uri.Builder percent-encodes each value, so reserved
     * characters in a token do not split the query. It declares no ApiException.
     */
    public String getGuanaiUrl(String deviceId, String sdkToken) {
        Uri uri = Uri.parse("https://api.service.example/api/other/guanai");
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("cp", "a");
        builder.appendQueryParameter("cv", this.versionName);
        builder.appendQueryParameter("cvc", String.valueOf(this.versionCode));
        builder.appendQueryParameter("ci", ClientInfo.getClientId(this.context));
        builder.appendQueryParameter("token", sdkToken);
        builder.appendQueryParameter("device_id", deviceId);
        return builder.build().toString();
    }

    /**
     * Checks the status the other way round: success falls into the parsing block. Any other
     * status skips parseErrorResponse and throws code 2 with the status in the text, for example
     * response code is 404.
     */
    public String getQuizData(String deviceId, String sdkToken, String gameId) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));
        params.add(new BasicNameValuePair("game_id", gameId));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    0,
                    "https://api.service.example/api/game_hotspot/quiz_data",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode == 200 || result.statusCode == 201) {
                String body = new String(result.body);
                try {
                    JSONObject json = new JSONObject(body);
                    checkResponseCode(json);
                    return json.getString("data");
                } catch (JSONException e) {
                    throw new ApiException("无法访问服务器，请稍候再试！");
                }
            }
            throw new ApiException(2, "response code is " + result.statusCode);
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    // Throws for any non-zero server code; some codes also reset stored state and restart the app
    private void checkResponseCode(JSONObject json) throws ApiException {
        // Reads code as an int. 0 returns at once; any other value ends in an ApiException. The
        // switch only adds side effects before that throw, except for 505, which throws its own
        // exception carrying verify_url as data.
        try {
            int code = json.getInt("code");
            if (code == 0) {
                return;
            }
            switch (code) {
                // 500 empties the in-memory cache and every CacheStore entry, then restarts from
                // the package's launch intent, with the server msg as the tip extra. The caller
                // still receives the exception afterwards.
                case 500: {
                    MemoryCache.clear();
                    CacheStore.getInstance().clearAll();
                    Intent intent = this.context.getPackageManager().getLaunchIntentForPackage(this.context.getPackageName());
                    // NEW_TASK | CLEAR_TOP | CLEAR_TASK
                    intent.addFlags(335577088);
                    intent.putExtra("tip", json.getString("msg"));
                    this.context.startActivity(intent);
                    break;
                }
                // 501 to 503 clear only the current login and open LauncherActivity directly.
                // Other cached data is kept.
                case 501:
                case 502:
                case 503: {
                    CacheStore.getInstance().clearCurrentLogin();
                    Intent intent = new Intent(this.context, LauncherActivity.class);
                    intent.addFlags(335577088);
                    intent.putExtra("tip", json.getString("msg"));
                    this.context.startActivity(intent);
                    break;
                }
                // 504 acts only when a mobile login is stored: it clears all entries and opens
                // LauncherActivity. Without a stored mobile login it just throws below.
                case 504: {
                    if (CacheStore.getInstance().getMobileLogin() != null) {
                        CacheStore.getInstance().clearAllEntries();
                        Intent intent = new Intent(this.context, LauncherActivity.class);
                        intent.addFlags(335577088);
                        intent.putExtra("tip", json.getString("msg"));
                        this.context.startActivity(intent);
                    }
                    break;
                }
                // 507 uses the same stored-login condition as 504, but restarts through the
                // package's launch intent as 500 does.
                case 507: {
                    if (CacheStore.getInstance().getMobileLogin() != null) {
                        CacheStore.getInstance().clearAllEntries();
                        Intent intent = this.context.getPackageManager().getLaunchIntentForPackage(this.context.getPackageName());
                        intent.addFlags(335577088);
                        intent.putExtra("tip", json.getString("msg"));
                        this.context.startActivity(intent);
                    }
                    break;
                }
                // The verify_url text travels in the exception's data, where the caller reads it
                // through getData.
                case 505: {
                    throw new ApiException(code, json.getString("msg"), json.getString("verify_url"));
                }
            }
            // Reached for every non-zero code other than 505, after any side effect above. For
            // example, code 42 throws with its msg and no other action.
            throw new ApiException(code, json.getString("msg"));
        } catch (JSONException e) {
            throw new ApiException("无法访问服务器，请稍候再试！");
        }
    }

    /**
     * Best-effort reading of a body that came with a status other than 200 or 201. Non-JSON text,
     * a top-level array or string, a missing field and a non-numeric code all give code -1 with
     * the fallback message. Callers use only message from the result.
     */
    private ApiResponse parseErrorResponse(String body) {
        JSONObject json;
        ApiResponse error;
        try {
            // nextValue returns whatever JSON value comes first. The cast fails unless that value
            // is an object, and the ClassCastException is caught alongside JSONException.
            json = (JSONObject) new JSONTokener(new String(body)).nextValue();
        } catch (ClassCastException | JSONException e) {
            return new ApiResponse(-1, "无法访问服务器，请稍候再试！");
        }
        try {
            // code is read as text and then converted, so both 12 and "12" yield 12, while "x"
            // raises NumberFormatException.
            Integer code = Integer.valueOf(json.getString("code"));
            error = new ApiResponse(code.intValue(), json.getString("msg"));
        } catch (JSONException | NumberFormatException e) {
            return new ApiResponse(-1, "无法访问服务器，请稍候再试！");
        }
        return error;
    }

    /**
     * Maps HttpClient2 error codes to string resources. Codes 1 to 8 each have their own text, and
     * 1001 to 1003 keep the initial crypt_error text. Anything else, including 0 and negatives,
     * gets fetchurl_others.
     */
    private String getErrorMessage(int errorType) {
        // Default value that only 1001 to 1003 keep, since those cases break without reassigning
        // it.
        int messageId = R.string.gamebox_login_network_err_crypt_error;
        switch (errorType) {
            case 1:
                messageId = R.string.gamebox_login_network_err_param_encoding;
                break;
            case 2:
                messageId = R.string.gamebox_login_network_err_server_status;
                break;
            case 3:
                messageId = R.string.gamebox_login_network_err_server_read;
                break;
            case 4:
                messageId = R.string.gamebox_login_network_err_client_protocol;
                break;
            case 5:
                messageId = R.string.gamebox_login_network_err_request_method;
                break;
            case 6:
                messageId = R.string.gamebox_login_network_err_no_perr_certificate;
                break;
            case 7:
                messageId = R.string.gamebox_login_network_err_invalid_url_address;
                break;
            case 8:
                messageId = R.string.gamebox_login_network_err_no_perr_certificate_date_error;
                break;
            case 1001:
            case 1002:
            case 1003:
                break;
            default:
                messageId = R.string.gamebox_login_network_err_fetchurl_others;
                break;
        }
        // Codes 3 and 4 are replaced by the cmwap text when isCmwapNetwork is true. For example,
        // code 4 on that network shows the cmwap message instead of client_protocol.
        if ((errorType == 4 || errorType == 3) && isCmwapNetwork()) {
            return this.resources.getString(R.string.gamebox_login_network_err_cmwap_bad_network);
        }
        return this.resources.getString(messageId);
    }

    /**
     * "connectivity" is the value of Context.CONNECTIVITY_SERVICE. Returns false when there is no
     * active network or it is not available, before the type is read.
     */
    private boolean isCmwapNetwork() {
        ConnectivityManager manager = (ConnectivityManager) this.context.getSystemService("connectivity");
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isAvailable()) {
            return false;
        }
        // For mobile connections the extra info carries the access point name; the type name is
        // compared ignoring case and that value must match exactly.
        return info.getTypeName().equalsIgnoreCase("mobile") && "cmwap".equals(info.getExtraInfo());
    }

    /**
     * First mobile-login step, on the second host. The phone number is put into a query string,
     * encrypted with key and sent as hex under params, beside the caller's uid as id. Result 201
     * means sent, and 411 returns with success false. Every other value throws a localized
     * message.
     */
    public SendSmsResult sendSmsCode(String uid, byte[] key, String phoneNumber) throws ApiException {
        ArrayList<NameValuePair2> requestParams = new ArrayList<>();
        requestParams.add(new BasicNameValuePair("mobile", phoneNumber));

        // The request parameters are sent encrypted with the device key
        byte[] postData = AesCipher.encrypt(CodecUtils.buildQueryString(requestParams).getBytes(), key);
        // Hex text lets the encrypted bytes travel as a plain form value.
        String encryptedParams = CodecUtils.toHexString(postData);

        // Unlike the main-API calls, this outer list has no baseParams fields; only id and params
        // go out.
        ArrayList<NameValuePair2> params = new ArrayList<>();
        params.add(new BasicNameValuePair("id", uid));
        params.add(new BasicNameValuePair("params", encryptedParams));

        try {
            // The extra trailing false argument sets this call apart from the main-API requests,
            // which use the six-argument form.
            HttpClient2.HttpResult result = HttpClient2.request(
                    0, "https://reg.login.example/interfaces/yd/login1.do",
                    buildHeaders(), params, 15000, 15000, false);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            JSONObject json = null;
            try {
                // Parsed with JSONTokener, so a non-object reply is caught as ClassCastException.
                // checkResponseCode is not used because this host's outcome is read from result
                // rather than code.
                json = (JSONObject) new JSONTokener(new String(result.body)).nextValue();
            } catch (ClassCastException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }

            try {
                SendSmsResult smsResult = new SendSmsResult();
                String result2 = json.getString("result");
                // result is compared as text. A numeric 201 matches too, because Android's
                // getString converts numbers to text.
                if (result2.equals("201")) {
                    smsResult.success = true;
                } else if (result2.equals("411")) {
                    smsResult.success = false;
                    smsResult.code = json.getString("code");
                    smsResult.number = json.getString("number");
                } else {
                    // Results shared by both mobile steps throw here first with their own text.
                    // For any other value this returns, and the mapping below picks the message:
                    // 413 gives send_sms_err_413, and an unlisted value such as 430 gives the
                    // generic mobile error.
                    checkMobileResult(result2);
                    int err = R.string.gamebox_login_mobile_error;
                    if (result2.equals("401")) {
                        err = R.string.gamebox_login_mobile_send_sms_err_401;
                    } else if (result2.equals("412")) {
                        err = R.string.gamebox_login_mobile_send_sms_err_412;
                    } else if (result2.equals("413")) {
                        err = R.string.gamebox_login_mobile_send_sms_err_413;
                    } else if (result2.equals("414")) {
                        err = R.string.gamebox_login_mobile_send_sms_err_414;
                    } else if (result2.equals("415")) {
                        err = R.string.gamebox_login_mobile_send_sms_err_415;
                    } else if (result2.equals("416")) {
                        err = R.string.gamebox_login_mobile_send_sms_err_416;
                    } else if (result2.equals("417")) {
                        err = R.string.gamebox_login_mobile_send_sms_err_417;
                    } else if (result2.equals("418")) {
                        err = R.string.gamebox_login_mobile_send_sms_err_418;
                    } else if (result2.equals("419")) {
                        err = R.string.gamebox_login_mobile_send_sms_err_419;
                    } else if (result2.equals("433")) {
                        err = R.string.gamebox_login_mobile_send_sms_err_433;
                    } else if (result2.equals("500")) {
                        err = R.string.gamebox_login_mobile_send_sms_err_500;
                    } else if (result2.equals("427")) {
                        err = R.string.gamebox_login_mobile_send_sms_err_427;
                    }
                    throw new ApiException(this.resources.getString(err));
                }

                return smsResult;
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            // Keeps the transport code, as initDevice does; smsLogin drops it.
            throw new ApiException(e.getErrorCode(), getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Second mobile-login step. Sends the SMS code and phone number, encrypted the same way as in
     * sendSmsCode. On result 201, the msg field holds hex of encrypted query-string text, which is
     * decrypted with the same key and split into ydAccount, ssn and token. Any other result
     * throws.
     */
    public SmsLoginResult smsLogin(String uid, byte[] key, String phoneNumber, String smsCode) throws ApiException {
        ArrayList<NameValuePair2> requestParams = new ArrayList<>();
        requestParams.add(new BasicNameValuePair("smscode", smsCode));
        requestParams.add(new BasicNameValuePair("mobile", phoneNumber));

        byte[] postParams = AesCipher.encrypt(CodecUtils.buildQueryString(requestParams).getBytes(), key);
        String encryptedParams = CodecUtils.toHexString(postParams);

        ArrayList<NameValuePair2> params = new ArrayList<>();
        params.add(new BasicNameValuePair("id", uid));
        params.add(new BasicNameValuePair("params", encryptedParams));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    0, "https://reg.login.example/interfaces/yd/login2.do",
                    buildHeaders(), params, 15000, 15000, false);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            JSONObject json = null;
            try {
                json = (JSONObject) new JSONTokener(new String(result.body)).nextValue();
            } catch (ClassCastException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }

            try {
                SmsLoginResult loginResult = new SmsLoginResult();
                String result2 = json.getString("result");
                // Unlike sendSmsCode, there is no non-error result besides 201. After
                // checkMobileResult, login-specific values such as 420 get their own text, and the
                // rest get the generic mobile error.
                if (!result2.equals("201")) {
                    checkMobileResult(result2);
                    int err = R.string.gamebox_login_mobile_error;
                    if (result2.equals("401")) {
                        err = R.string.gamebox_login_mobile_sms_login_err_401;
                    } else if (result2.equals("420")) {
                        err = R.string.gamebox_login_mobile_sms_login_err_420;
                    } else if (result2.equals("412")) {
                        err = R.string.gamebox_login_mobile_sms_login_err_412;
                    } else if (result2.equals("415")) {
                        err = R.string.gamebox_login_mobile_sms_login_err_415;
                    } else if (result2.equals("413")) {
                        err = R.string.gamebox_login_mobile_sms_login_err_413;
                    } else if (result2.equals("500")) {
                        err = R.string.gamebox_login_mobile_sms_login_err_500;
                    } else if (result2.equals("427")) {
                        err = R.string.gamebox_login_mobile_sms_login_err_427;
                    }
                    throw new ApiException(this.resources.getString(err));
                } else {
                    // The response message is an encrypted query string
                    String msg = json.getString("msg");
                    byte[] decryptedBytes = AesCipher.decrypt(CodecUtils.fromHexString(msg), key);
                    String s = new String(decryptedBytes);
                    // The decrypted text is read as key and value pairs. Keys that are absent come
                    // back null from the HashMap.
                    HashMap<String, String> resultMap = CodecUtils.parseQueryString(s);

                    loginResult.ydAccount = resultMap.get("ydAccount");
                    loginResult.ssn = resultMap.get("ssn");
                    // ssn gets the fixed domain suffix appended unless it already ends with it, so
                    // a bare name and a suffixed one come out the same.
                    if (!loginResult.ssn.endsWith("@mail.example")) {
                        loginResult.ssn = loginResult.ssn + "@mail.example";
                    }

                    loginResult.token = resultMap.get("token");
                    return loginResult;
                }
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Throws for results shared by both mobile steps and returns normally for any other value,
     * which lets each caller apply its own mapping afterwards. 608 and 609 share one message.
     */
    private void checkMobileResult(String result) throws ApiException {
        if (result.equals("601")) {
            throw new ApiException(this.resources.getString(R.string.gamebox_login_mobile_common_err_601));
        } else if (result.equals("602")) {
            throw new ApiException(this.resources.getString(R.string.gamebox_login_mobile_common_err_602));
        } else if (result.equals("603")) {
            throw new ApiException(this.resources.getString(R.string.gamebox_login_mobile_common_err_603));
        } else if (result.equals("604")) {
            throw new ApiException(this.resources.getString(R.string.gamebox_login_mobile_common_err_604));
        } else if (result.equals("605")) {
            throw new ApiException(this.resources.getString(R.string.gamebox_login_mobile_common_err_605));
        } else if (result.equals("606")) {
            throw new ApiException(this.resources.getString(R.string.gamebox_login_mobile_common_err_606));
        } else if (result.equals("607")) {
            throw new ApiException(this.resources.getString(R.string.gamebox_login_mobile_common_err_607));
        } else if (result.equals("609") || result.equals("608")) {
            throw new ApiException(this.resources.getString(R.string.gamebox_login_mobile_common_err_608));
        } else if (result.equals("422")) {
            throw new ApiException(this.resources.getString(R.string.gamebox_login_mobile_common_err_422));
        }
    }

    /**
     * Holder for what parseErrorResponse reads; -1 marks a body that could not be read. It is a
     * non-static inner class, so each instance keeps a reference to the enclosing ApiClient.
     */
    private class ApiResponse {
        public int code;
        public String message;

        public ApiResponse(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    /**
     * Filled by getAppData. Each field holds raw JSON text or plain text, left unparsed.
     */
    public static final class AppData {
        public String version;
        public String appConfig;
        public String gameData;
        public String achievementData;
        public String androidClientVersion;
        public String webviewInject;
    }

    /**
     * Result of initDevice; key holds bytes converted from the reply's key text, not the text
     * itself.
     */
    public static final class DeviceRegistration {
        public byte[] key;
        public String deviceId;
        public String ursDeviceId;
    }

    /**
     * Result of exchangeToken; all four fields are required in the reply.
     */
    public static final class Session {
        public String userId;
        public int loginType;
        public String displayUsername;
        public String token;
    }

    /**
     * Carries a numeric code, user-facing text and optional data. The text is kept in its own
     * field and never passed to Exception, so getMessage() returns null and callers read it
     * through getMessageText. code is 0 for plain messages, a server code from checkResponseCode,
     * a transport code from initDevice or sendSmsCode, or 2 from getQuizData.
     */
    public static final class ApiException extends Exception {
        private int code;
        /**
         * Set only by the three-argument constructor; checkResponseCode puts verify_url here for
         * code 505.
         */
        private Object data;
        private String message;
        /**
         * Set only by the String-and-boolean constructor, where code stays 0.
         */
        private boolean silent = false;

        public ApiException(int code, String message, Object data) {
            this.code = code;
            this.message = message;
            this.data = data;
        }

        public ApiException(String message, boolean silent) {
            this.code = 0;
            this.message = message;
            this.silent = silent;
        }

        /**
         * Delegates with code 0, the value most failure paths in ApiClient end up with.
         */
        public ApiException(String message) {
            this(0, message);
        }

        public ApiException(int code, String message) {
            this(code, message, null);
        }

        public Object getData() {
            return this.data;
        }

        public String getMessageText() {
            return this.message;
        }

        public int getCode() {
            return this.code;
        }

        public boolean isSilent() {
            return this.silent;
        }
    }

    /**
     * Result of smsLogin. ssn ends with the fixed domain suffix whenever the reply carried one.
     */
    public static final class SmsLoginResult {
        public String ydAccount;
        public String ssn;
        public String token;
    }

    /**
     * Result of fetchMailboxList. messages stays JSON text, and flush and hasMore come straight
     * from the reply.
     */
    public static class MailboxPage {
        public String cursor;
        public boolean flush;
        public boolean hasMore;
        public String messages;
    }

    /**
     * expireIn is copied as sent, with no unit applied here.
     */
    public static class UploadToken {
        public String token;
        public long expireIn;
    }

    /**
     * Result of getSafetyCheck; items follows the order of the reply's items array.
     */
    public static class SafetyCheckResult {
        public int totalScore;
        public String summary;
        public ArrayList<SafetyItem> items;
    }

    public static class SafetyItem {
        public int action;
        public String key;
        public String name;
        public String message;
    }

    /**
     * Result of getEcardBalance; specialPoints is an empty list, not null, when the reply's array
     * is empty.
     */
    public static class EcardBalance {
        public int commonPoints;
        public int consignPoints;
        public ArrayList<SpecialPoint> specialPoints;
    }

    public static class SpecialPoint {
        public String productName;
        public int point;
    }

    /**
     * Result of getEcardRecords, whose reply must contain both footer and cursor.
     */
    public static class EcardRecordPage {
        public String footer;
        public String cursor;
        public ArrayList<EcardRecord> records;
    }

    public static class EcardRecord {
        public long createTime;
        public int ecardType;
        public String productName;
        public int opType;
        public int point;
    }

    /**
     * Result of getLoginRecords. cursor comes back from the reply, and records holds one entry per
     * login_records element.
     */
    public static class LoginRecordPage {
        public String cursor;
        public ArrayList<LoginRecord> records;
    }

    public static class LoginRecord {
        public String loginId;
        public long loginTime;
        public String ip;
        public String location;
        public String gameId;
        public String deviceName;
        public int flag;
    }

    /**
     * Both fields are copied as text from getConsumeRecords.
     */
    public static class ConsumeRecordPage {
        public String lastRecordDate;
        public String consumeRecords;
    }

    public static class TextTriple {
        public String first;
        public String second;
        public String third;
    }

    /**
     * Text fields are "" and shareType is 0 when the share object lacks them, because
     * scanShareQrcode uses opt reads.
     */
    public static class QrShareInfo {
        public String uuid;
        public String shareId;
        public String desc;
        public String imgUrl;
        public int shareType;
        public String link;
        public String title;
        public String extra;
    }

    /**
     * Filled by scanQrcode and scanUrsQrcode from the same reply shape.
     */
    public static class QrScanResult {
        public String uuid;
        public int action;
        public String gameId;
        public String gameName;
        public String gameIconUrl;
    }

    /**
     * Shared by several calls that fill different fields. parseUser sets all but token,
     * loginRelatedAccount adds token, bindUrs sets four fields and updateUserInfo another four.
     * Fields a call does not set hold null or 0.
     */
    public static class UserAccount {
        public String token;
        public String userId;
        public String displayUsername;
        public int loginType;
        public int status;
        public String nickname;
        public String avatar;
        public int gender;
    }

    /**
     * code and number are set only for result 411; on 201 they stay null.
     */
    public static class SendSmsResult {
        public boolean success;
        public String code;
        public String number;
    }

    /**
     * Role shares of one game that the current user lends out. "shares" is a JSON array of
     * ShareRole objects.
     */
    public ArrayList<com.netease.gamebox.db.data.ShareRole> getShareByMe(String deviceId, String sdkToken, String gameId) throws ApiException {
        // Thin wrapper: only the endpoint differs from getShareToMe.
        return getShareList("https://api.service.example/api/role_share/share_by_me", deviceId, sdkToken, gameId);
    }

    /**
     * Role shares of one game that are lent to the current user, in the same shape as getShareByMe.
     */
    public ArrayList<com.netease.gamebox.db.data.ShareRole> getShareToMe(String deviceId, String sdkToken, String gameId) throws ApiException {
        return getShareList("https://api.service.example/api/role_share/share_to_me", deviceId, sdkToken, gameId);
    }

    /**
     * Sends game_id with the session fields, then hands the JSON text of shares to Gson, with a
     * TypeToken naming the ShareRole list type. An empty array gives an empty list.
     */
    private ArrayList<com.netease.gamebox.db.data.ShareRole> getShareList(String url, String deviceId, String sdkToken, String gameId) throws ApiException {
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));
        params.add(new BasicNameValuePair("game_id", gameId));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    0,
                    url,
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                return new Gson().fromJson(json.getString("shares"),
                        new TypeToken<ArrayList<com.netease.gamebox.db.data.ShareRole>>() {
                        }.getType());
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Deletes one share lent to the current user.
     */
    public boolean deleteShare(String deviceId, String sdkToken, String shareId) throws ApiException {
        // Returns true or throws; false is never returned.
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));
        params.add(new BasicNameValuePair("share_id", shareId));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    1,
                    "https://api.service.example/api/role_share/delete",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                return true;
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }

    /**
     * Who rented the current user's roles of one game and when. "records" is a JSON array of
     * RoleBorrowHistory objects (from_time and to_time in seconds).
     */
    public ArrayList<com.netease.gamebox.db.data.RoleBorrowHistory> getRentRecords(String deviceId, String sdkToken, String gameId) throws ApiException {
        // Same request and checks as getShareList, written out here, reading the records array
        // into RoleBorrowHistory objects through Gson.
        ArrayList<NameValuePair2> params = baseParams();
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("token", sdkToken));
        params.add(new BasicNameValuePair("game_id", gameId));

        try {
            HttpClient2.HttpResult result = HttpClient2.request(
                    0,
                    "https://api.service.example/api/role_share/rent_records",
                    buildHeaders(),
                    params,
                    15000,
                    15000);
            if (result.statusCode != 200 && result.statusCode != 201) {
                ApiResponse error = parseErrorResponse(new String(result.body));
                throw new ApiException(error.message);
            }

            String body = new String(result.body);
            try {
                JSONObject json = new JSONObject(body);
                checkResponseCode(json);
                return new Gson().fromJson(json.getString("records"),
                        new TypeToken<ArrayList<com.netease.gamebox.db.data.RoleBorrowHistory>>() {
                        }.getType());
            } catch (JSONException e) {
                throw new ApiException("无法访问服务器，请稍候再试！");
            }
        } catch (HttpClient2.HttpException e) {
            throw new ApiException(getErrorMessage(e.getErrorCode()));
        }
    }
}
