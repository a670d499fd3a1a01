// Stand-in for the push SDK, which no registry serves: its client entry point, under the shrunk
// names the application calls. No push service exists to register with, so both calls do nothing
// and no token or message is ever delivered to the receiver.
package com.netease.npnssdk.c;

import android.content.Context;

public class b {

    /**
     * Would register the app id, app key and receiver class with the push service.
     */
    public static void a(Context context, String appId, String appKey, Class<?> receiver) {
    }

    /**
     * Would start the push client.
     */
    public static void a() {
    }
}
