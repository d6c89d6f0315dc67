/*
 * Runs one hot-update download as a Runnable, driven by a JSON description holding version, url
 * and md5. It requests the url with the same signed headers FormRequestWithJSONResult uses. The
 * body is streamed into a temporary file beside the version's target while being hashed, and the
 * file is renamed into place only when the hash matches. The handler hears of the version only
 * after that rename; each failure is logged instead.
 */
package com.priderex.caesar.sdk.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.priderex.caesar.sdk.dload.PriderexDloadController;
import com.priderex.caesar.sdk.util.common.PriderexLogger;
import com.priderex.caesar.sdk.volley.toolbox.FormRequestWithJSONResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * Downloads the offered SDK version, checks its MD5 and keeps it as that version's file; only then
 * does it send message 20 with the version. A failed download or a wrong MD5 leaves no file.
 */
public class PriderexLoadRunnable implements Runnable {
    private final Handler handler;
    private final String appId;
    private final String appKey;
    private final String versionData;

    public PriderexLoadRunnable(Handler handler, String appId, String appKey, String versionData) {
        this.handler = handler;
        this.appId = appId;
        this.appKey = appKey;
        this.versionData = versionData;
    }

    @Override
    public void run() {
        // Declared outside the try so the catch can remove a partly written file; it stays null
        // until the answer is 200.
        File temp = null;
        try {
            JSONObject data = new JSONObject(versionData);
            String version = data.getString("version");
            HttpURLConnection conn = (HttpURLConnection) new URL(data.getString("url")).openConnection();
            // One timestamp feeds both the header and the signature, so the server can check the
            // sign against it.
            String timestamp = String.valueOf(System.currentTimeMillis());
            conn.setRequestProperty("app-type", "android");
            conn.setRequestProperty("timestamp", timestamp);
            conn.setRequestProperty("app-id", appId);
            conn.setRequestProperty("sign", FormRequestWithJSONResult.sign(appId, appKey, timestamp));
            // Any status other than 200 ends the run before a file is created.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                PriderexLogger.e("download failed: " + conn.getResponseCode());
                return;
            }
            // getDexFile reads PriderexDloadController's instance, so
            // PriderexDloadController.getInstance must have run before this point.
            File target = PriderexDloadController.getDexFile(version);
            temp = new File(target.getPath() + ".tmp");
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The DigestInputStream updates md5 with every byte read, so the hash covers exactly
            // what was written. Try-with-resources closes both streams before the check.
            try (InputStream in = new DigestInputStream(conn.getInputStream(), md5);
                 OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            // %032x pads the 16-byte hash to 32 hex digits. The comparison ignores case, so an
            // uppercase md5 in the data also matches.
            String actual = String.format("%032x", new BigInteger(1, md5.digest()));
            // A failed rename is treated like a wrong hash, so message 20 never names a version
            // whose file is not in place.
            if (!actual.equalsIgnoreCase(data.getString("md5")) || !temp.renameTo(target)) {
                PriderexLogger.e("download of " + version + " rejected, md5 " + actual);
                temp.delete();
                return;
            }
            // obtainMessage binds the message to this handler, so its handleMessage receives the
            // version under version_info on the handler's own thread.
            Message msg = handler.obtainMessage(20);
            Bundle bundle = new Bundle();
            bundle.putString("version_info", version);
            msg.setData(bundle);
            handler.sendMessage(msg);
        } catch (IOException | JSONException | GeneralSecurityException e) {
            PriderexLogger.e("download failed: " + e);
            if (temp != null) {
                temp.delete();
            }
        }
    }
}
