/*
 * A Volley request that sends a form body and parses the answer into a JSONObject;
 * EGISSDKBaseController.post uses it. The constructor fixes the parameters and base headers and
 * turns off caching, and setNeedAuth adds the signing step to getHeaders. sign is also used on its
 * own, by PriderexLoadRunnable for the download headers.
 */
package com.priderex.caesar.sdk.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A form POST (or GET) whose answer is a JSON object. With auth, the headers carry the app id and
 * its signature of appId + timestamp.
 */
public class FormRequestWithJSONResult extends Request<JSONObject> {
    private final String appId;
    private final String appKey;
    private final Map<String, String> params;
    private final Map<String, String> headers;
    private final Response.Listener<JSONObject> listener;
    private boolean needAuth = false;

    public FormRequestWithJSONResult(String appId, String appKey, int method, String url, Map<String, String> params,
                                     Map<String, String> headers, Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.appId = appId;
        this.appKey = appKey;
        this.params = params;
        // A null header map becomes an empty one, so getHeaders can always copy it.
        this.headers = headers == null ? new HashMap<String, String>() : headers;
        this.listener = listener;
        // With caching off, Volley neither stores this request's answer nor serves it from its
        // cache.
        setShouldCache(false);
    }

    public void setNeedAuth(boolean needAuth) {
        this.needAuth = needAuth;
    }

    /**
     * The hex HMAC-SHA256, under appKey, of appId followed by the timestamp.
     */
    public static String sign(String appId, String appKey, String timestamp) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key is appKey's UTF-8 bytes; a null appKey throws here.
            mac.init(new SecretKeySpec(appKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The message is appId followed by the timestamp, so appId a1 with timestamp 42 signs
            // the text a142. %064x pads the 32-byte MAC to 64 hex digits.
            return String.format("%064x", new BigInteger(1, mac.doFinal((appId + timestamp).getBytes(StandardCharsets.UTF_8))));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    public Map<String, String> getHeaders() {
        // The headers are copied on each call, so the auth entries never enter the stored map. A
        // caller-supplied timestamp is kept, otherwise a fresh one is used, and the sign is always
        // computed from the timestamp that is sent.
        Map<String, String> all = new HashMap<String, String>(headers);
        if (needAuth) {
            if (!all.containsKey("timestamp")) {
                all.put("timestamp", String.valueOf(System.currentTimeMillis()));
            }
            all.put("app-id", appId);
            all.put("sign", sign(appId, appKey, all.get("timestamp")));
        }
        return all;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the answer's Content-Type, falling back to Volley's default
            // when none is named.
            String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // A bad charset or text that is not a JSON object becomes a ParseError, which
            // EGISSDKBaseController.failWith reports as 108.
            return Response.success(new JSONObject(text), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
