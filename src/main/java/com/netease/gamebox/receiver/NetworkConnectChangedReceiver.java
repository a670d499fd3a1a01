package com.netease.gamebox.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.netease.gamebox.GameBoxApplication;

/**
 * Registered by the video player for the wifi state and wifi network broadcasts. It reports 1 when
 * wifi is lost (playback would go on over mobile data) and 5 when wifi is connected again, through
 * GameBoxApplication.notifyNetworkStateChanged.
 */
public class NetworkConnectChangedReceiver extends BroadcastReceiver {
    public static final int TYPE_MOBILE = 1;
    public static final int TYPE_WIFI = 5;

    /**
     * Both broadcasts arrive for one change, so each change is reported once.
     */
    private int lastType = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The sticky broadcast delivered on registering tells the current state, not a change.
        if (isInitialStickyBroadcast()) {
            return;
        }
        String action = intent.getAction();
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            if (state == WifiManager.WIFI_STATE_DISABLED) {
                report(TYPE_MOBILE);
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info == null) {
                return;
            }
            if (info.getState() == NetworkInfo.State.CONNECTED) {
                report(TYPE_WIFI);
            } else if (info.getState() == NetworkInfo.State.DISCONNECTED) {
                report(TYPE_MOBILE);
            }
        }
    }

    private void report(int type) {
        if (type == lastType) {
            return;
        }
        lastType = type;
        GameBoxApplication.getInstance().notifyNetworkStateChanged(type);
    }
}
