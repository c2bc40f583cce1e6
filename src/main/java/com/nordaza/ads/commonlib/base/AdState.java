package com.nordaza.ads.commonlib.base;

/**
 * One state of a format's state machine.
 */
public interface AdState {
    void handleEvent(byte cmd, Object obj);
}
