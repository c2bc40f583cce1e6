/*
 * Waits to start a load. Commands 1 and 2 both start the controller's ad load and move the machine
 * to the request state. Command 9 hides the ad view, and other commands are ignored.
 */
package com.nordaza.ads.nativead.video.controller;

import com.nordaza.ads.commonlib.base.AdState;
import com.nordaza.ads.commonlib.util.Logger;

/**
 * 功能描述： 空闲状态，可开始加载广告。
 */
public class StateIdle implements AdState {
    private StateMachine machine;

    public StateIdle(StateMachine machine) {
        this.machine = machine;
    }

    @Override
    public void handleEvent(byte cmd, Object obj) {
        VideoNativeAdController nativeAdController = machine.getController();
        if (nativeAdController == null) {
            Logger.error("stateIdle NativeAdController is null.");
            return;
        }
        if (cmd == 2 || cmd == 1) {
            // loadAd runs before the switch, so a command dispatched synchronously inside loadAd
            // is still handled by the idle state.
            nativeAdController.loadAd();
            machine.toRequestAd();
        } else if (cmd == 9) {
            nativeAdController.hideAdView();
        }
    }

    @Override
    public String toString() {
        return "StateIdle";
    }
}
