/*
 * Waits for the result of an ad request: event 4 moves to the loaded state and loads the ad
 * content into the view, and event 3 returns to idle.
 */
package com.nordaza.ads.interstitial.core;

import com.nordaza.ads.commonlib.base.AdState;

public class RequestAdState implements AdState {

    private InterstitialAdController controller = null;

    public RequestAdState(InterstitialAdController controller) {
        this.controller = controller;
    }

    @Override
    public void handleEvent(byte event, Object arg) {
        if (event == 4) { // 加载完成
            controller.setState(controller.loadedState);
            // Does nothing if the view or ad data is missing.
            controller.showAdView();
        } else if (event == 3) { // 加载失败
            controller.setState(controller.idleState);
        }
    }

    @Override
    public String toString() {
        return "StateRequestAd";
    }

}
