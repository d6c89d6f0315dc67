package com.priderex.caesar.sdk.dload;

import android.content.Context;

import java.io.File;

/**
 * Keeps what a hot update downloaded: the saved latest version and the file each version goes to.
 */
public class PriderexDloadController {
    private static PriderexDloadController instance;
    private final Context context;

    /**
     * Holds the application context, so a passed Activity is not kept.
     */
    private PriderexDloadController(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The first call's context is kept; later contexts are ignored.
     */
    public static synchronized PriderexDloadController getInstance(Context context) {
        if (instance == null) {
            instance = new PriderexDloadController(context);
        }
        return instance;
    }

    /**
     * The monitor comes from loaded dynamic code, and this build loads none, so this is null and
     * the caller falls back to its own lookup.
     */
    public IPaegisMonitorService getMonitorService() {
        return null;
    }

    /**
     * The version that a finished download saved, or "" where none was.
     */
    public static String getCurrentVersion() {
        // Before getInstance has run there is no context, so no version is reported.
        if (instance == null) {
            return "";
        }
        return instance.context.getSharedPreferences("priderex_dload", Context.MODE_PRIVATE).getString("ver_latest", "");
    }

    /**
     * The file that a download of the given version goes to, in the app's private storage.
     */
    public static File getDexFile(String version) {
        // Reads the held context, so getInstance must have run first. Version 2.1, for example,
        // maps to priderex_2.1.dex under getDir("priderex_dload").
        return new File(instance.context.getDir("priderex_dload", Context.MODE_PRIVATE), "priderex_" + version + ".dex");
    }
}
