// Stand-in for the push SDK, which no registry serves: the base receiver of its broadcasts.
// A broadcast with a "token" extra goes to onTokenReceived, one with a "message" extra to
// onMessageReceived; "code" is the int passed along with either.
package com.netease.npnssdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class NpnsBaseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int code = intent.getIntExtra("code", 0);
        if (intent.hasExtra("token")) {
            onTokenReceived(context, code, intent.getStringExtra("token"));
        } else if (intent.hasExtra("message")) {
            onMessageReceived(context, code, intent.getStringExtra("message"));
        }
    }

    protected void onTokenReceived(Context context, int code, String token) {
    }

    protected void onMessageReceived(Context context, int code, String message) {
    }
}
