/*
 * Returns the cached device config, registering the device with the server first when any part of
 * it is missing.
 */
package com.netease.gamebox.api;

import android.content.Context;

import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.PayloadRecord;

public class ConfigLoader {
    private Context context;

    public ConfigLoader(Context context) {
        this.context = context;
    }

    public PayloadRecord loadConfig() throws ApiClient.ApiException {
        PayloadRecord record = CacheStore.getInstance().getDevConfig();
        // A missing record, payload or tag triggers a network registration, whose ids and key are
        // saved and then read back from the store; a failed call throws ApiException.
        if (record == null || record.payload == null || record.tag == null) {
            ApiClient apiClient = new ApiClient(context);
            ApiClient.DeviceRegistration reg = apiClient.initDevice();
            CacheStore.getInstance().saveDevConfig(reg.deviceId, reg.key, reg.ursDeviceId);
            record = CacheStore.getInstance().getDevConfig();
        }
        return record;
    }
}
