/*
 * Checks the SDK's answers that need no server: bad app ids, keys, session ids, server URLs and
 * tags are each turned away through the callback with their own status. It also covers the WebView
 * bridge, the crash report written by the uncaught-exception handler, and HmMobileClientStub's
 * device-change check. Recorder collects a call's outcomes, and DidServerJobsTest reuses it.
 */
package com.priderex.caesar.sdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;
import android.webkit.WebView;

import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.PriderexDidCallback;
import com.priderex.caesar.sdk.PriderexDidMessage;
import com.priderex.caesar.sdk.common.HmMobileClientStub;
import com.priderex.caesar.sdk.common.InfoCollecter;
import com.priderex.caesar.sdk.common.PriderexDidController;
import com.priderex.caesar.sdk.util.StringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The SDK's jobs that need no server: rejections, the H5 page, the crash report, a changed device. */
@RunWith(RobolectricTestRunner.class)
public class PriderexSdkInterImplTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Records every outcome that a call reports. */
    static class Recorder implements PriderexDidCallback {
        final List<PriderexDidMessage> succeeded = new ArrayList<>();
        final List<PriderexDidMessage> failed = new ArrayList<>();

        @Override
        public void actionSucceed(PriderexDidMessage message) {
            succeeded.add(message);
        }

        @Override
        public void actionFailed(PriderexDidMessage message) {
            failed.add(message);
        }

        /**
         * Called right after a call, which works because these rejections are reported
         * synchronously; it fails the test on any success or on anything other than one failure,
         * and returns that failure's status.
         */
        int onlyFailure() {
            assertEquals(0, succeeded.size());
            assertEquals(1, failed.size());
            return failed.get(0).getStatus();
        }
    }

    PriderexBaseContext context(String appId, String appKey) {
        PriderexBaseContext context = new PriderexBaseContext(app);
        context.setAppId(appId);
        context.setAppKey(appKey);
        return context;
    }

    @Test
    public void generateDeviceIdRejectsBadInputWithItsStatus() {
        PriderexSdkInterImpl sdk = new PriderexSdkInterImpl();
        Recorder recorder = new Recorder();
        // A key with a space is rejected with 104 before anything is stored, so "cdseq" is still
        // empty.
        sdk.generateDeviceId(context("demo-app", "bad key"), "session", recorder);
        assertEquals(104, recorder.onlyFailure());
        assertEquals("", StringUtil.getParam(app, "cdseq", ""));

        recorder = new Recorder();
        // The empty session id fails with -306 only after the app id has been saved under "cdseq",
        // so the session check comes after the id and key are stored.
        sdk.generateDeviceId(context("demo-app", "demo-key"), "", recorder);
        assertEquals(-306, recorder.onlyFailure());
        assertEquals("demo-app", StringUtil.getParam(app, "cdseq", ""));
        recorder = new Recorder();
        // Builds a session of 128 's' characters, which is also rejected with -306 as too long.
        sdk.generateDeviceId(context("demo-app", "demo-key"), new String(new char[128]).replace('\0', 's'), recorder);
        assertEquals(-306, recorder.onlyFailure());

        PriderexBaseContext badUrl = context("demo-app", "demo-key");
        badUrl.setDidServerUrl("not a url");
        recorder = new Recorder();
        sdk.generateDeviceId(badUrl, "session", recorder);
        assertEquals(107, recorder.onlyFailure());
        // A rejected URL leaves the static HOST_URL at its default.
        assertEquals("https://pws.did-vendor.example/did", PriderexDidController.HOST_URL);

        PriderexBaseContext badTag = context("demo-app", "demo-key");
        badTag.setTag("others");
        recorder = new Recorder();
        sdk.generateDeviceId(badTag, "session", recorder);
        assertEquals(103, recorder.onlyFailure());
        // After a rejected tag the instance keeps no base context.
        assertNull(sdk.getPriderexBaseContext());
    }

    @Test
    public void getDeviceIdRejectsBadInputWithItsStatus() {
        PriderexSdkInterImpl sdk = new PriderexSdkInterImpl();
        Recorder recorder = new Recorder();
        // An app id of only a space fails the same way as a bad key, with 104.
        sdk.getDeviceId(context(" ", "demo-key"), recorder);
        assertEquals(104, recorder.onlyFailure());

        PriderexBaseContext badUrl = context("new-app", "new-key");
        badUrl.setDidServerUrl("ftp//nowhere");
        recorder = new Recorder();
        sdk.getDeviceId(badUrl, recorder);
        assertEquals(107, recorder.onlyFailure());
        // As with generateDeviceId, the new id and key are stored under "cdseq" and "vrrr" before
        // the URL check fails.
        assertEquals("new-app", StringUtil.getParam(app, "cdseq", ""));
        assertEquals("new-key", StringUtil.getParam(app, "vrrr", ""));

        PriderexBaseContext badTag = context("demo-app", "demo-key");
        badTag.setTag("NONE");
        recorder = new Recorder();
        sdk.getDeviceId(badTag, recorder);
        assertEquals(103, recorder.onlyFailure());
        assertNull(sdk.getPriderexBaseContext());
    }

    @Test
    public void webviewPageReadsTheStoredDeviceId() throws Exception {
        PriderexSdkInterImpl sdk = new PriderexSdkInterImpl();
        WebView rejected = new WebView(app);
        // The app id with a space is rejected, so JavaScript stays off and no PriderexDid bridge
        // is added.
        sdk.setWebview(context("demo app", "demo-key"), rejected);
        assertFalse(rejected.getSettings().getJavaScriptEnabled());
        assertNull(shadowOf(rejected).getJavascriptInterface("PriderexDid"));

        // The bridge reads the id stored under the controller's versionType, so it is stored under
        // that same key here.
        InfoCollecter.setStoredValue(app, "deviceId", PriderexDidController.versionType, "D-stored");
        WebView page = new WebView(app);
        sdk.setWebview(context("demo-app", "demo-key"), page);
        assertTrue(page.getSettings().getJavaScriptEnabled());
        Object bridge = shadowOf(page).getJavascriptInterface("PriderexDid");
        // The bridge's class is only reachable by reflection; setAccessible lets the call through
        // even when that class is not public.
        Method getDeviceId = bridge.getClass().getMethod("getDeviceId");
        getDeviceId.setAccessible(true);
        assertEquals("D-stored", getDeviceId.invoke(bridge));
    }

    @Test
    public void uncaughtExceptionLeavesCrashReportAndReachesPreviousHandler() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> seen = new ArrayList<>();
        // The recording handler has to be installed before setWebview, so that the SDK's handler
        // finds it as the previous one and passes crashes on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> seen.add(ex));
        try {
            new PriderexSdkInterImpl().setWebview(context("demo-app", "demo-key"), new WebView(app));
            RuntimeException crash = new IllegalStateException("app crashed here");
            // Calls the installed handler directly instead of throwing, so the test thread
            // survives to read the report.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            // Exactly one report file, named with the "priderex_crash_" prefix, is expected in the
            // app's files folder.
            File[] reports = app.getFilesDir().listFiles((dir, name) -> name.startsWith("priderex_crash_"));
            assertEquals(1, reports.length);
            String report = new String(Files.readAllBytes(reports[0].toPath()));
            assertTrue(report.contains("appId: demo-app"));
            assertTrue(report.contains("sdk start setWebview"));
            assertTrue(report.contains("IllegalStateException: app crashed here"));
            // The previous handler has to receive the very same exception object.
            assertSame(crash, seen.get(0));
        } finally {
            // Restored in finally so a failed assertion still leaves later tests with the handler
            // they had before.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void deviceChangeIsSeenAgainstTheStoredFingerprint() {
        HmMobileClientStub stub = HmMobileClientStub.getInstant(app);
        // With no fingerprint stored for version 2, the device counts as changed.
        assertTrue(stub.isDeviceChange(2));
        InfoCollecter.setStoredValue(app, "fingerprint", 2, InfoCollecter.getFingerprint(app));
        assertFalse(stub.isDeviceChange(2));
        // The fingerprint stored for version 2 does not count for version 1, which still has none.
        assertTrue(stub.isDeviceChange(1));
        // Changing ANDROID_ID alone is enough to make the stored fingerprint stop matching.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
        assertTrue(stub.isDeviceChange(2));
    }
}
