package com.priderex.caesar.sdk.dload;

import android.content.Context;

/**
 * The optional monitor module, started once a device id exists.
 */
public interface IPaegisMonitorService {
    /**
     * Takes the same credentials and server URL the app gave the SDK.
     */
    void init(String appId, String appKey, String didServerUrl, Context context);
}
