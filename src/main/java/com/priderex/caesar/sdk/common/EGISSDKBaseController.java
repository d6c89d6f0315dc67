/*
 * Sends form POSTs to the did server through the shared Volley queue and reduces each outcome to
 * one ObtainListener call. post builds a signed FormRequestWithJSONResult, records it with its
 * listener in pendingRequests and queues it. The success or error callback removes that entry
 * before it reports. failPendingRequests cancels whatever is still recorded and fails each
 * listener itself; PriderexDidController calls it when the network goes away.
 */
package com.priderex.caesar.sdk.common;

import android.content.Context;

import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.util.common.PriderexLogger;
import com.priderex.caesar.sdk.volley.toolbox.FormRequestWithJSONResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Posts the SDK's requests to the did server and turns each answer into one ObtainListener call.
 */
public class EGISSDKBaseController {

    /**
     * obtainSucceed gets the whole answer as JSON text. obtainFailed gets either the server's code
     * or one of the local statuses 105, 107, 108 or 109 set by onResponse and failWith.
     */
    public interface ObtainListener {
        void obtainSucceed(String message);

        void obtainFailed(int status, String message);
    }

    /** The requests still in flight, each with the listener that waits for it. */
    private final Map<Request<?>, ObtainListener> pendingRequests = new LinkedHashMap<Request<?>, ObtainListener>();

    /**
     * Posts the params with auth. An answer whose code is 0 succeeds with the answer as text; any
     * other code fails with that code and its message, and a network error fails with its status.
     */
    protected void post(PriderexBaseContext baseContext, String url, Map<String, String> params, final ObtainListener listener) {
        Context context = baseContext.getContext();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("app-type", "android");
        // A one-slot array lets the anonymous callbacks, which are built before req exists, find
        // the request they must remove from pendingRequests. It is filled before the request is
        // queued, so no callback sees it empty.
        final Request<?>[] request = new Request<?>[1];
        FormRequestWithJSONResult req = new FormRequestWithJSONResult(baseContext.getAppId(), baseContext.getAppKey(),
                Request.Method.POST, url, params, headers,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pendingRequests.remove(request[0]);
                        // A missing code counts as 108. For example, {"message":"x"} fails with
                        // 108 and x, while {"code":0} succeeds with its whole text.
                        int code = response.optInt("code", 108);
                        if (code == 0) {
                            listener.obtainSucceed(response.toString());
                        } else {
                            listener.obtainFailed(code, response.optString("message", "Data format error"));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pendingRequests.remove(request[0]);
                        PriderexLogger.e("request failed: " + error);
                        failWith(error, listener);
                    }
                });
        // Auth makes getHeaders add timestamp, app-id and sign, so appId and appKey must already
        // be set on the base context; signing a null appKey throws.
        req.setNeedAuth(true);
        request[0] = req;
        // The request is recorded before it is added to the queue, so failPendingRequests can
        // reach it from the moment it is queued.
        pendingRequests.put(req, listener);
        HmMobileClientStub.getInstant(context).getRequestQueue(context).add(req);
    }

    /**
     * Maps a Volley error onto a status: no connection gives 105, a timeout 109 and an unparsable
     * answer 108. For any other error, a JSON body supplies the code (107 if absent) and the
     * message; without one, the result is 107 with a fixed text.
     */
    private static void failWith(VolleyError error, ObtainListener listener) {
        if (error instanceof NoConnectionError) {
            listener.obtainFailed(105, "Network is unavailable");
        } else if (error instanceof TimeoutError) {
            listener.obtainFailed(109, "Network timeout");
        } else if (error instanceof ParseError) {
            listener.obtainFailed(108, "Data format error");
        } else {
            if (error.networkResponse != null && error.networkResponse.data != null) {
                try {
                    JSONObject answer = new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8));
                    // optString gives an empty message when the body has none. The return keeps
                    // the fallback 107 below from firing a second time.
                    listener.obtainFailed(answer.optInt("code", 107), answer.optString("message"));
                    return;
                } catch (JSONException e) {
                    PriderexLogger.e("answer is not JSON");
                }
            }
            listener.obtainFailed(107, "Request failed");
        }
    }

    /**
     * Cancels every request still in flight and fails each with the given status.
     */
    protected void failPendingRequests(int status, String message) {
        // The listeners are copied so they can still be failed after the map is cleared. Because
        // they are failed only after clear, a listener that posts again during its callback is
        // neither cancelled nor failed by this same call.
        List<ObtainListener> listeners = new ArrayList<ObtainListener>(pendingRequests.values());
        for (Request<?> request : pendingRequests.keySet()) {
            // A cancelled Volley request delivers neither callback, so the obtainFailed below is
            // the only answer its listener gets.
            request.cancel();
        }
        pendingRequests.clear();
        for (ObtainListener listener : listeners) {
            listener.obtainFailed(status, message);
        }
    }
}
