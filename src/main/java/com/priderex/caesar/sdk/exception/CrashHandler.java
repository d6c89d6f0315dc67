package com.priderex.caesar.sdk.exception;

import android.content.Context;

import com.priderex.caesar.sdk.common.PriderexDidController;
import com.priderex.caesar.sdk.util.StringUtil;
import com.priderex.caesar.sdk.util.common.PriderexLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Records the SDK's steps and, on an uncaught exception, writes them with the stack trace to a
 * crash file in the app's files folder before the previous handler gets the exception.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Built eagerly, so every caller shares one step log.
     */
    private static final CrashHandler INSTANCE = new CrashHandler();
    /**
     * Grows for the life of the process; every step ever appended goes into each crash file.
     */
    private final StringBuilder stepLog = new StringBuilder();
    private Thread.UncaughtExceptionHandler previousHandler;
    private Context context;
    private String appId;

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Installs this handler as the default one, keeping the handler before it; while it is
     * installed, a further call only updates the context and the app id.
     */
    public synchronized void init(Context context, String appId, String appKey) {
        this.context = context.getApplicationContext();
        this.appId = appId;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // The check stops a second init from saving this handler as its own previous one, which
        // would recurse on a crash.
        if (current != this) {
            previousHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    public synchronized void appendCrashLog(String step) {
        // Each line holds the current date, a space, the step and a newline.
        stepLog.append(new Date()).append(' ').append(step).append('\n');
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        // A new file per crash, named by its time in milliseconds.
        File file = new File(context.getFilesDir(), "priderex_crash_" + System.currentTimeMillis() + ".log");
        try (FileWriter writer = new FileWriter(file)) {
            // Locked so appendCrashLog cannot change the log while it is written.
            synchronized (this) {
                writer.write("appId: " + appId + "\ndeviceId: " + StringUtil.getDeviceId(context, PriderexDidController.versionType)
                        + "\nthread: " + thread.getName() + "\n" + stepLog + trace);
            }
        } catch (IOException e) {
            PriderexLogger.e("crash log not written: " + e);
        }
        // Passing the exception on keeps the platform's own crash handling; with no previous
        // handler, only the file is written.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
