package com.priderex.caesar.sdk.dload;

import android.content.Context;

/**
 * The SDK entry point that an app, or code loaded by a hot update, starts.
 */
public interface PriderexSdkInter {
    /**
     * versionType picks which set of stored values the SDK reads and writes.
     */
    void init(Context context, String appId, String appKey, String didServerUrl, int versionType);
}
