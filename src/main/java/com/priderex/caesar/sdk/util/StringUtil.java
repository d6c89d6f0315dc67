/*
 * Wraps the single SharedPreferences file priderex_sdk, where InfoCollecter's per-round values
 * live. Writes and reads are typed by the runtime type of the value or of the default. It also
 * makes random strings and offers shortcuts to the stored device id and uuid.
 */
package com.priderex.caesar.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.priderex.caesar.sdk.common.InfoCollecter;

import java.security.SecureRandom;

/**
 * The SDK's one preferences file, and the strings it makes.
 */
public class StringUtil {
    /**
     * Every key the SDK stores lives in this file, so a key name reused here would overwrite a
     * round value.
     */
    private static final String PREFS_NAME = "priderex_sdk";
    private static final String MIX_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /**
     * One SecureRandom, shared by all callers, supplies the characters for generateMixString.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Stores the value under the key, as the type the value has.
     */
    public static void setParam(Context context, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // Any other type, such as a String, is stored as its text. A null value goes to
            // putString as null, which the editor treats as removing the key.
            editor.putString(key, value == null ? null : value.toString());
        }
        // commit writes synchronously and blocks the calling thread until the file is saved.
        editor.commit();
    }

    /**
     * Reads the value under the key as the type of the default, which it returns where none is stored.
     */
    public static Object getParam(Context context, String key, Object defaultObject) {
        // The default's type decides which getter runs. A default whose type differs from the
        // stored value's makes that getter throw ClassCastException; the "" default used by
        // InfoCollecter reads strings.
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        // A null default also reads a string, and null is returned when nothing is stored.
        return sp.getString(key, defaultObject == null ? null : defaultObject.toString());
    }

    /**
     * Random letters and digits of the given length.
     */
    public static String generateMixString(int length) {
        // With the 62 characters of MIX_CHARS, each position is one uniform draw. A length of 0
        // gives an empty string, while a negative length throws from the StringBuilder.
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(MIX_CHARS.charAt(RANDOM.nextInt(MIX_CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * Both shortcuts read what the last successful full answer stored for the versionType, or an
     * empty string if there is none.
     */
    public static String getDeviceId(Context context, int versionType) {
        return InfoCollecter.getStoredValue(context, "deviceId", versionType);
    }

    public static String getUuid(Context context, int versionType) {
        return InfoCollecter.getStoredValue(context, "uuid", versionType);
    }
}
