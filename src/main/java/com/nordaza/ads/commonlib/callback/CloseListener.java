package com.nordaza.ads.commonlib.callback;

/**
 * Told when an ad page opened by the SDK is closed.
 */
public interface CloseListener {
    void onAdClosed();
}
