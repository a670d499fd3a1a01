package com.netease.gamebox;

/**
 * Told of connectivity changes through GameBoxApplication.notifyNetworkStateChanged: type 1 is
 * mobile data, 5 is wifi back.
 */
public interface NetworkStateListener {
    void onNetworkStateChanged(int type);
}
