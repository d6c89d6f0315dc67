package com.priderex.caesar.sdk.common;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.priderex.caesar.sdk.util.StringUtil;

/**
 * The client side of the did server: the stored uuid, the device-change check and the one request
 * queue.
 */
public class HmMobileClientStub {
    private static HmMobileClientStub instance;
    private Context context;
    private RequestQueue requestQueue;

    /**
     * One instance for the process. Each call swaps in the application context of the one given,
     * so a passed Activity is not held.
     */
    public static synchronized HmMobileClientStub getInstant(Context context) {
        if (instance == null) {
            instance = new HmMobileClientStub();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public String getUuid(Context context, int versionType) {
        return StringUtil.getUuid(context, versionType);
    }

    /**
     * True when the device's fingerprint differs from the one stored for this versionType, or
     * none is stored.
     */
    public boolean isDeviceChange(int versionType) {
        // A missing stored value reads as "", which never equals the 64-digit hex fingerprint, so
        // a device with no stored round counts as changed.
        return !InfoCollecter.getFingerprint(context).equals(InfoCollecter.getStoredValue(context, "fingerprint", versionType));
    }

    /**
     * Created on first use and shared by every request the SDK posts.
     */
    public synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }
}
