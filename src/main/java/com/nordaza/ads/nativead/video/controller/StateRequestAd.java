/*
 * Waits for the ad response. Command 4 moves to the receive state and starts preloading, 3 returns
 * to idle, and other commands are ignored.
 */
package com.nordaza.ads.nativead.video.controller;

import com.nordaza.ads.commonlib.base.AdState;
import com.nordaza.ads.commonlib.util.Logger;

/**
 * 功能描述： 请求广告状态，仅处理请求广告响应事件。
 */
public class StateRequestAd implements AdState {
    private StateMachine machine;

    public StateRequestAd(StateMachine machine) {
        this.machine = machine;
    }

    @Override
    public void handleEvent(byte cmd, Object obj) {
        VideoNativeAdController nativeAdController = machine.getController();
        if (nativeAdController == null) {
            Logger.error("StateRequestAd NativeAdController is null.");
            return;
        }
        if (cmd == 4) {
            // The switch comes before preLoadAd, so a 5 or 10 dispatched during preloading reaches
            // the receive state.
            machine.toReceiveAd();
            nativeAdController.preLoadAd();
        } else if (cmd == 3) {
            machine.toIdle();
        }
    }

    @Override
    public String toString() {
        return "StateRequestAd";
    }
}
