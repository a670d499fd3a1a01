/*
 * Looks up three device identifiers and caches each in a static field for the life of the process,
 * so later calls skip the system services. A null result is not kept, and that lookup is tried
 * again on the next call.
 */
package com.netease.ps.gamecenter;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

public class DeviceInfo {
    private static String androidId = null;
    private static String macAddress = null;
    private static String imei = null;

    public static final String getAndroidId(Context context) {
        if (androidId == null) {
            // Uses the application context so the content resolver is not tied to the caller's
            // lifetime.
            androidId = Secure.getString(context.getApplicationContext().getContentResolver(),
                    Secure.ANDROID_ID);
        }

        return androidId;
    }

    public static final String getImei(Context context) {
        if (imei == null) {
            TelephonyManager manager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            try {
                // Without the phone-state permission getDeviceId throws SecurityException, which
                // is turned into a null result.
                imei = manager.getDeviceId();
            } catch (SecurityException ex) {
                imei = null;
            }
        }

        return imei;
    }

    public static final String getMacAddress2(Context context) {
        if (macAddress == null) {
            try {
                WifiManager manager = (WifiManager) context
                        .getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = manager.getConnectionInfo();
                macAddress = wifiInfo.getMacAddress();
            } catch (SecurityException ex) {
                return null;
            }
        }

        return macAddress;
    }
}
