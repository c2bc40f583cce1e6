/*
 * Idle state of the interstitial controller's state machine: only event 2 acts, asking the
 * controller to fetch an ad and then moving it to its request state; other events are ignored.
 */
package com.nordaza.ads.interstitial.core;

import com.nordaza.ads.commonlib.base.AdState;

public class IdleState implements AdState {

    private InterstitialAdController controller = null;

    public IdleState(InterstitialAdController controller) {
        this.controller = controller;
    }

    @Override
    public void handleEvent(byte event, Object arg) {
        if (event == 2) { // 请求广告
            controller.fetchAd();
            controller.setState(controller.requestAdState);
        }
    }

    @Override
    public String toString() {
        return "StateIdle";
    }

}
