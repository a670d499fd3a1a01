package com.netease.gamebox.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import java.util.UUID;

/**
 * Identity of this installation. The client id is made once, kept in its own preference file
 * (which CacheStore.clearAll does not touch) and lasts until the app data is wiped.
 */
public class ClientInfo {
    private static final String PREFS_NAME = "com.netease.gamebox.client";
    private static String clientId;

    /**
     * The "ci" value sent with every request: 32 hex characters.
     */
    public static synchronized String getClientId(Context context) {
        if (clientId == null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            clientId = prefs.getString("client_id", null);
            if (clientId == null) {
                clientId = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("client_id", clientId).commit();
            }
        }
        return clientId;
    }

    /**
     * The same value as getClientId, under the name the web pages use.
     */
    public static String getClientInfo(Context context) {
        return getClientId(context);
    }

    /**
     * The same value as getClientId, as handed to the injected JS bridge.
     */
    public static String getDeviceId(Context context) {
        return getClientId(context);
    }

    /**
     * The 16-byte AES key of the local store: the MD5 of the client id, so it is stable for the
     * install.
     */
    public static byte[] getKey(Context context) {
        return CodecUtils.md5OfString(getClientId(context));
    }

    /**
     * Width and height in pixels, e.g. "1080*1920".
     */
    public static String getScreenResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "*" + metrics.heightPixels;
    }
}
