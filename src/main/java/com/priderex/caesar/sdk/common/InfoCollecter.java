/*
 * Gathers the device properties that make up the full request and its fingerprint. It also reads
 * and writes the per-round values in StringUtil's preferences file, under keys suffixed with the
 * versionType. PriderexDidController stores deviceId, repScore, uuid and fingerprint here after a
 * successful full answer, and HmMobileClientStub compares the stored fingerprint with a fresh one.
 */
package com.priderex.caesar.sdk.common;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.priderex.caesar.sdk.util.StringUtil;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Collects the device info that the full request sends, and keeps the values that a round
 * stores, each under its versionType.
 */
public class InfoCollecter {

    /**
     * The versionType is appended to the key, so deviceId with versionType 1 becomes deviceId_1.
     * An unset key reads as an empty string.
     */
    public static String getStoredValue(Context context, String key, int versionType) {
        return (String) StringUtil.getParam(context, key + "_" + versionType, "");
    }

    public static void setStoredValue(Context context, String key, int versionType, String value) {
        StringUtil.setParam(context, key + "_" + versionType, value);
    }

    public static Map<String, String> getDeviceInfo(Context context) {
        // A TreeMap keeps the keys sorted, so toString in getFingerprint yields the same text, and
        // so the same hash, for the same values. Callers also add request params to the returned
        // map.
        Map<String, String> info = new TreeMap<String, String>();
        info.put("brand", Build.BRAND);
        info.put("model", Build.MODEL);
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("device", Build.DEVICE);
        info.put("osVersion", Build.VERSION.RELEASE);
        // String.valueOf turns a null ANDROID_ID into the text null instead of failing.
        info.put("androidId", String.valueOf(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        info.put("screen", dm.widthPixels + "x" + dm.heightPixels);
        return info;
    }

    /**
     * The SHA-256 of the device info, in hex: it changes whenever any of that info does.
     */
    public static String getFingerprint(Context context) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(getDeviceInfo(context).toString().getBytes(StandardCharsets.UTF_8));
            // %064x left-pads with zeros, so the 32-byte hash is always 64 hex digits even when
            // its top bits are zero.
            return String.format("%064x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
