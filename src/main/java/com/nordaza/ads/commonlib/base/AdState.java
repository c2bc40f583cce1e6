package com.nordaza.ads.commonlib.base;

/**
 * One state of a format's state machine.
 */
public interface AdState {
    void handleCommand(byte cmd, Object obj);
}
