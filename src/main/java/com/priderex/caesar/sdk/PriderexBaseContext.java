/*
 * Holds the values every SDK call reads from the app: an Android context fixed at construction and
 * five strings that stay null until their setters run.
 */
package com.priderex.caesar.sdk;

import android.content.Context;

/**
 * What an app hands to every SDK call: its context, credentials, server URL, tag and session id.
 */
public class PriderexBaseContext {
    /**
     * Kept as given rather than as the application context; the controllers call getContext() for
     * preferences, device info and the request queue, and HmMobileClientStub takes the application
     * context itself.
     */
    private final Context context;
    private String appId;
    private String appKey;
    private String didServerUrl;
    /**
     * The tag and sessionId may stay null: PriderexDidController.getDeviceId then sends each of
     * them as an empty string.
     */
    private String tag;
    private String sessionId;

    public PriderexBaseContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getDidServerUrl() {
        return didServerUrl;
    }

    public void setDidServerUrl(String didServerUrl) {
        this.didServerUrl = didServerUrl;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
