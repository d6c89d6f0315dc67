/*
 * Builds a base context with an app id and key, then starts an asynchronous device-id request on
 * one SDK instance and waits for its callback. It then asks a second, fresh instance for the
 * device id and prints the id and score that instance holds. Both requests report to one shared
 * callback, which prints each outcome and counts it in answers. waitForAnswers drives the main
 * looper until that count is reached.
 */
package com.priderex.caesar.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.priderex.caesar.sdk.PriderexBaseContext;
import com.priderex.caesar.sdk.PriderexDidCallback;
import com.priderex.caesar.sdk.PriderexDidMessage;
import com.priderex.caesar.sdk.impl.PriderexSdkInterImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's part: init, an async device id, then a sync one on a second instance. Run it against
 * the did server replacement: stubs/with-server mvn -q test -Dtest=DidSdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class DidSdkExample {
    /**
     * Counts outcomes of either kind, so each wait asks for the total reached so far: 1 after the
     * first request, 2 after the second.
     */
    private int answers = 0;

    private final PriderexDidCallback printer = new PriderexDidCallback() {
        @Override
        public void actionSucceed(PriderexDidMessage message) {
            System.out.println("succeeded: status " + message.getStatus() + ", " + message.getMessage());
            answers++;
        }

        @Override
        public void actionFailed(PriderexDidMessage message) {
            System.out.println("failed: status " + message.getStatus() + ", " + message.getMessage());
            answers++;
        }
    };

    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        PriderexBaseContext base = new PriderexBaseContext(app);
        base.setAppId("demo-app");
        base.setAppKey("demo-key");

        PriderexSdkInterImpl async = new PriderexSdkInterImpl();
        async.init(app, "demo-app", "demo-key", "", 1);
        async.generateDeviceId(base, "example-session", printer);
        // Waits for the first callback before the second instance asks, so the two requests never
        // overlap.
        waitForAnswers(1);

        PriderexSdkInterImpl sync = new PriderexSdkInterImpl();
        // This answer may come at once or later through the main looper, and waiting for a count
        // of 2 covers both cases.
        sync.getDeviceId(base, printer);
        waitForAnswers(2);
        // The no-argument getters read what the instance kept from the answer it reported.
        System.out.println("deviceId: " + sync.getDeviceId() + ", score: " + sync.getScore());
    }

    /** The answers arrive on the main looper, which Robolectric runs only when asked. */
    private void waitForAnswers(int count) throws InterruptedException {
        // Gives up after 500 rounds of idling plus a 20 ms sleep, about 10 s, and does not fail
        // the test when the count is still short.
        for (int i = 0; i < 500 && answers < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
