package com.priderex.caesar.sdk;

/**
 * The app's callback for one device-id round.
 */
public interface PriderexDidCallback {
    /**
     * Called once the round has succeeded, with status 0.
     */
    void actionSucceed(PriderexDidMessage message);

    void actionFailed(PriderexDidMessage message);
}
