/*
 * Retries a device-id round in the background on connectivity broadcasts, for the
 * PriderexSdkInterImpl that owns it. Each broadcast seen while connected and while the SDK reports
 * isBgTry starts a fresh tid and a full request with versionType 1. Both outcomes reach the SDK
 * through handleMessage as message 1, whose responseStr holds JSON with a code.
 */
package com.priderex.caesar.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.priderex.caesar.sdk.common.EGISSDKBaseController;
import com.priderex.caesar.sdk.common.PriderexDidController;
import com.priderex.caesar.sdk.impl.PriderexSdkInterImpl;

import org.json.JSONObject;

/**
 * Background retry: when the network is back, sends the full request again and hands the answer
 * to the SDK as message 1.
 */
public class NetworkBroadcastReceiver extends BroadcastReceiver {
    private final PriderexSdkInterImpl sdk;
    /**
     * Counts the retries started, not their results, and only ever grows.
     */
    private int times = 0;

    public NetworkBroadcastReceiver(PriderexSdkInterImpl sdk) {
        this.sdk = sdk;
    }

    public int getTimes() {
        return times;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!PriderexDidController.isNetworkConnected(context) || !sdk.isBgTry()) {
            return;
        }
        times++;
        // Only an async round (versionType 1) arms background retry.
        PriderexDidController.getInstance().generateTid();
        PriderexDidController.getInstance().getDeviceId(sdk.getPriderexBaseContext(), false, new EGISSDKBaseController.ObtainListener() {
            @Override
            public void obtainSucceed(String message) {
                report(message);
            }

            @Override
            public void obtainFailed(int status, String message) {
                // A failure is rewritten in the server's answer shape, and quote escapes the
                // message. For example, status 105 with Network is unavailable becomes
                // {"code":105,"message":"Network is unavailable"}.
                report("{\"code\":" + status + ",\"message\":" + JSONObject.quote(message) + "}");
            }
        }, 1);
    }

    private void report(String responseStr) {
        Message msg = Message.obtain();
        msg.what = 1;
        Bundle data = new Bundle();
        data.putString("responseStr", responseStr);
        msg.setData(data);
        // handleMessage is called directly, so the message is handled on the thread that delivered
        // the answer rather than through a Handler queue.
        sdk.handleMessage(msg);
    }
}
