/*
 * Runs device-id rounds against the did server, on top of EGISSDKBaseController's post and
 * pending-request tracking, through one shared instance. A round sends the full request, and
 * optionally the quick one, tagged with the transaction id from generateTid. A successful full
 * answer is saved per versionType before the caller hears it. A connectivity receiver registered
 * on the application context fails every pending request when the network drops, and setWebview
 * exposes the saved device id to a page's script.
 */
package com.priderex.caesar.sdk.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * The device-id requests to the did server, the receiver that watches the network while a round
 * is pending, and the H5 page's access to the device id.
 */
public class PriderexDidController extends EGISSDKBaseController {
    /**
     * Public and mutable, so the base URL can be changed before a round; the generate and quick
     * paths are appended to it.
     */
    public static String HOST_URL = "https://pws.did-vendor.example/did";
    /**
     * Static and shared. CrashHandler and the script bridge read the stored device id under this
     * value, while getDeviceId takes its own versionType argument.
     */
    public static int versionType;

    private static PriderexDidController instance;
    /**
     * Null until generateTid runs, and requests then send an empty tid. After that, the same tid
     * goes with every request until the next generateTid.
     */
    private String tid;
    /**
     * Non-null exactly while networkReceiver is registered. This lets registerReceiver and
     * unregisterReceiver be called again without registering twice or unregistering a receiver
     * that is not registered.
     */
    private Context receiverContext;

    /** When the network goes away, the requests still in flight are cancelled and fail with 105. */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A connectivity broadcast also arrives when a network comes up; only a missing or
            // unconnected active network fails the pending requests.
            if (!isNetworkConnected(context)) {
                failPendingRequests(105, "Network is unavailable");
            }
        }
    };

    public static synchronized PriderexDidController getInstance() {
        if (instance == null) {
            instance = new PriderexDidController();
        }
        return instance;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or a missing active network both count as disconnected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A new transaction id, sent with the requests that follow.
     */
    public void generateTid() {
        tid = UUID.randomUUID().toString();
    }

    /**
     * The full request; with quicky the quick request goes too, so the listener hears twice. A
     * successful full answer is stored for the versionType before the listener hears it.
     */
    public void getDeviceId(PriderexBaseContext baseContext, boolean quicky, final ObtainListener listener, final int versionType) {
        final Context context = baseContext.getContext();
        // The device-info map doubles as the parameter map, and the round-specific keys are added
        // to it. A null tid, session id or tag is sent as an empty string.
        Map<String, String> params = InfoCollecter.getDeviceInfo(context);
        params.put("appId", baseContext.getAppId());
        params.put("tid", Objects.toString(tid, ""));
        params.put("sessionId", Objects.toString(baseContext.getSessionId(), ""));
        params.put("tag", Objects.toString(baseContext.getTag(), ""));
        params.put("versionType", String.valueOf(versionType));
        // The uuid is the one stored by the previous successful round for this versionType, or
        // empty on the first round.
        params.put("uuid", HmMobileClientStub.getInstant(context).getUuid(context, versionType));
        post(baseContext, HOST_URL + "/rest/did/generate", params, new ObtainListener() {
            @Override
            public void obtainSucceed(String message) {
                try {
                    JSONObject answer = new JSONObject(message);
                    // optString stores an empty string for a missing field. All four values are
                    // written before the listener hears success, so a read inside obtainSucceed
                    // already sees the new device id.
                    InfoCollecter.setStoredValue(context, "deviceId", versionType, answer.optString("deviceId"));
                    InfoCollecter.setStoredValue(context, "repScore", versionType, answer.optString("repScore"));
                    InfoCollecter.setStoredValue(context, "uuid", versionType, answer.optString("uuid"));
                    // Storing the current fingerprint makes HmMobileClientStub.isDeviceChange
                    // false for this versionType until the device info changes.
                    InfoCollecter.setStoredValue(context, "fingerprint", versionType, InfoCollecter.getFingerprint(context));
                } catch (JSONException e) {
                    // An answer that cannot be parsed fails with 108 and stores nothing. The
                    // return keeps the listener from also hearing success.
                    listener.obtainFailed(108, "Data format error");
                    return;
                }
                listener.obtainSucceed(message);
            }

            @Override
            public void obtainFailed(int status, String message) {
                listener.obtainFailed(status, message);
            }
        });
        if (quicky) {
            // The quick request goes out after the full one and gets the caller's listener
            // unwrapped. Its success therefore stores nothing, and the listener may hear the two
            // answers in either order.
            getDeviceIdFastMake(baseContext, listener, versionType);
        }
    }

    /**
     * The quick request alone: the server answers from the stored uuid.
     */
    public void getDeviceIdFastMake(PriderexBaseContext baseContext, ObtainListener listener, int versionType) {
        Context context = baseContext.getContext();
        // Only appId, tid and the stored uuid are sent; with no earlier round, the uuid is empty.
        Map<String, String> params = new HashMap<String, String>();
        params.put("appId", baseContext.getAppId());
        params.put("tid", Objects.toString(tid, ""));
        params.put("uuid", HmMobileClientStub.getInstant(context).getUuid(context, versionType));
        post(baseContext, HOST_URL + "/rest/did/quick", params, listener);
    }

    public void registerReceiver(Context context) {
        if (receiverContext == null) {
            receiverContext = context.getApplicationContext();
            receiverContext.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public void unregisterReceiver() {
        if (receiverContext != null) {
            receiverContext.unregisterReceiver(networkReceiver);
            receiverContext = null;
        }
    }

    /**
     * Lets the page read the stored device id through window.PriderexDid.getDeviceId().
     */
    public void setWebview(final PriderexBaseContext baseContext, WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        // The page sees the bridge object as PriderexDid. Each call reads the preference anew,
        // keyed by the static versionType, and returns an empty string before any successful
        // round.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public String getDeviceId() {
                return StringUtil.getDeviceId(baseContext.getContext(), versionType);
            }
        }, "PriderexDid");
    }
}
