/*
 * Runs the SDK's network jobs end to end under Robolectric: generating and fetching device ids,
 * the background retry once the network returns, the hot-update download, and losing the network
 * during a request. Each test builds contexts with context(appKey) and records outcomes in the
 * Recorder from PriderexSdkInterImplTest. It drives the asynchronous answers with await, which
 * idles the main looper until a condition holds. PriderexDidController is a singleton whose
 * registered receiver and static HOST_URL outlive a test, so endRound puts both back after every
 * test.
 */
package com.priderex.caesar.sdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.common.PriderexDidController;
import com.priderex.caesar.sdk.dload.PriderexDloadController;
import com.priderex.caesar.sdk.impl.PriderexSdkInterImplTest.Recorder;
import com.priderex.caesar.sdk.receiver.NetworkBroadcastReceiver;
import com.priderex.caesar.sdk.util.StringUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** The network jobs, against the did server replacement that stubs/with-server runs. */
@RunWith(RobolectricTestRunner.class)
public class DidServerJobsTest {
    /**
     * The default host, which endRound and the retry test write back into the static HOST_URL;
     * PriderexSdkInterImplTest expects HOST_URL to hold this same value after it rejects a URL.
     */
    private static final String VENDOR_HOST = "https://pws.did-vendor.example/did";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void endRound() {
        // The background-retry test leaves a connectivity receiver registered on the singleton,
        // and this removes it so the next test starts without it.
        PriderexDidController.getInstance().unregisterReceiver();
        PriderexDidController.HOST_URL = VENDOR_HOST;
    }

    /** Runs the main looper, where the answers arrive, until the condition holds or 15 s pass. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so a deadline that passes just as the
        // condition turns true still counts as success, while a real timeout fails with "timed
        // out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    PriderexBaseContext context(String appKey) {
        PriderexBaseContext context = new PriderexBaseContext(app);
        context.setAppId("demo-app");
        context.setAppKey(appKey);
        return context;
    }

    @Test
    public void generateDeviceIdGetsTheServersIdAndTurnsAwayOrFastTracksACallMeanwhile() throws Exception {
        PriderexSdkInterImpl sdk = new PriderexSdkInterImpl();
        Recorder first = new Recorder();
        Recorder meanwhile = new Recorder();
        sdk.generateDeviceId(context("demo-key"), "session-1", first);
        // The second call on the same instance comes while the first is still in flight, and it is
        // turned away at once with 101: the assertion runs before any looper work.
        sdk.generateDeviceId(context("demo-key"), "session-2", meanwhile);
        assertEquals(101, meanwhile.onlyFailure());
        await(() -> first.succeeded.size() == 1);
        String deviceId = new JSONObject(first.succeeded.get(0).getMessage()).getString("deviceId");
        assertTrue(deviceId.startsWith("D"));
        // The id in the success message is also what the SDK stored under key 1.
        assertEquals(deviceId, StringUtil.getDeviceId(app, 1));

        Recorder quick = new Recorder();
        Recorder fast = new Recorder();
        sdk.generateDeviceId(context("demo-key"), "session-3", quick);
        // Once an id exists, both calls succeed even though the second one starts while the first
        // is running, and the second returns the same id.
        sdk.generateDeviceId(context("demo-key"), "session-4", fast);
        await(() -> quick.succeeded.size() == 1 && fast.succeeded.size() == 1);
        assertEquals(deviceId, new JSONObject(fast.succeeded.get(0).getMessage()).getString("deviceId"));

        Recorder wrongKey = new Recorder();
        // A fresh instance with the wrong key makes the server reject the signature with code 201,
        // and the callback reports that as status 201.
        new PriderexSdkInterImpl().generateDeviceId(context("wrong-key"), "session-5", wrongKey);
        await(() -> wrongKey.failed.size() == 1);
        assertEquals(201, wrongKey.onlyFailure());
    }

    @Test
    public void getDeviceIdAnswersFromServerThenMemoryThenStorageAndAsksAgainForAChangedDevice() throws Exception {
        PriderexSdkInterImpl sdk = new PriderexSdkInterImpl();
        Recorder fromServer = new Recorder();
        sdk.getDeviceId(context("demo-key"), fromServer);
        // With nothing stored yet, the answer has to come from the server, so nothing is reported
        // during the call itself.
        assertTrue(fromServer.succeeded.isEmpty());
        await(() -> fromServer.succeeded.size() == 1);
        String deviceId = sdk.getDeviceId();
        assertTrue(deviceId.startsWith("D"));
        assertFalse(sdk.getScore().isEmpty());

        Recorder fromMemory = new Recorder();
        sdk.getDeviceId(context("demo-key"), fromMemory);
        // The same instance now answers synchronously from what it holds in memory.
        assertEquals(1, fromMemory.succeeded.size());

        PriderexSdkInterImpl restarted = new PriderexSdkInterImpl();
        Recorder fromStorage = new Recorder();
        // A new instance has nothing in memory but still answers synchronously, from storage, with
        // the same id.
        restarted.getDeviceId(context("demo-key"), fromStorage);
        assertEquals(1, fromStorage.succeeded.size());
        assertEquals(deviceId, restarted.getDeviceId());

        // A different ANDROID_ID makes the device count as changed, so a new instance asks the
        // server again instead of using storage, and it gets a different id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
        PriderexSdkInterImpl changed = new PriderexSdkInterImpl();
        Recorder askedAgain = new Recorder();
        changed.getDeviceId(context("demo-key"), askedAgain);
        assertTrue(askedAgain.succeeded.isEmpty());
        await(() -> askedAgain.succeeded.size() == 1);
        assertNotEquals(deviceId, changed.getDeviceId());
    }

    @Test
    public void backgroundRetrySendsTheRequestAgainWhenTheNetworkIsBack() throws Exception {
        PriderexSdkInterImpl sdk = new PriderexSdkInterImpl();
        // Background retry has to be on before the request, or no receiver is left waiting for the
        // network.
        sdk.setBgTry(true);
        PriderexBaseContext context = context("demo-key");
        // Nothing answers on port 1 of the loopback address, so the request fails with 105 and a
        // receiver for CONNECTIVITY_ACTION is registered.
        context.setDidServerUrl("https://127.0.0.1:1/did");
        Recorder recorder = new Recorder();
        sdk.generateDeviceId(context, "session", recorder);
        await(() -> recorder.failed.size() == 1);
        assertEquals(105, recorder.onlyFailure());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));

        // With the context URL cleared and HOST_URL restored, the retry started by the broadcast
        // goes to the default host.
        context.setDidServerUrl(null);
        PriderexDidController.HOST_URL = VENDOR_HOST;
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // isBgTry turning false marks the retry as done; after that the stored id must exist and
        // the network receiver must be gone.
        await(() -> !sdk.isBgTry());
        assertTrue(StringUtil.getDeviceId(app, 1).startsWith("D"));
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(r -> r.broadcastReceiver instanceof NetworkBroadcastReceiver));
    }

    @Test
    public void hotUpdateDownloadsTheOfferedVersionOnlyWithTheRightKey() throws Exception {
        // isInit is static, so it is cleared by reflection before each init to stop an earlier
        // init in the same process from carrying over.
        Field isInit = PriderexSdkInterImpl.class.getDeclaredField("isInit");
        isInit.setAccessible(true);
        isInit.set(null, false);
        PriderexSdkInterImpl wrongKey = new PriderexSdkInterImpl();
        wrongKey.setNeedHotUpdate(true);
        wrongKey.init(app, "demo-app", "wrong-key", "", 1);
        // There is no condition to wait for with the wrong key, so await only runs the looper for
        // 3 s before the check that no version was installed.
        long end = System.currentTimeMillis() + 3000;
        await(() -> System.currentTimeMillis() > end);
        assertEquals("", PriderexDloadController.getCurrentVersion());

        isInit.set(null, false);
        PriderexSdkInterImpl sdk = new PriderexSdkInterImpl();
        sdk.setNeedHotUpdate(true);
        sdk.init(app, "demo-app", "demo-key", "", 1);
        await(() -> !PriderexDloadController.getCurrentVersion().isEmpty());
        // Requires the server to offer version 7.1.0 through its --update option; the downloaded
        // file must then be on disk under that version.
        assertEquals("7.1.0", PriderexDloadController.getCurrentVersion());
        assertTrue(PriderexDloadController.getDexFile("7.1.0").isFile());
    }

    @Test
    public void networkGoingAwayDuringARoundFailsItWith105() throws Exception {
        Recorder recorder = new Recorder();
        new PriderexSdkInterImpl().generateDeviceId(context("demo-key"), "session", recorder);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network and broadcasting the change while the request runs makes the
        // SDK end the round with 105, the same status as an unreachable server.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> recorder.failed.size() == 1);
        assertEquals(105, recorder.onlyFailure());
    }
}
