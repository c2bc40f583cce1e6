/*
 * Loaded state of an interstitial ad: event 5 reports the page preload as done, event 1 opens the
 * ad's activity and moves to the display state, and event 9 closes the ad.
 */
package com.nordaza.ads.interstitial.core;

import com.nordaza.ads.commonlib.base.AdState;

public class LoadedState implements AdState {

    private InterstitialAdController controller = null;

    public LoadedState(InterstitialAdController controller) {
        this.controller = controller;
    }

    @Override
    public void handleEvent(byte event, Object arg) {
        if (event == 5) { // 网页加载完成
            controller.onPreLoadDone();
        } else if (event == 1) { // 展示广告
            controller.launchActivity();
            controller.setState(controller.displayState);
        } else if (event == 9) { // 关闭广告
            // No setState follows, so this class leaves the state as loaded; only closeAd could
            // change it.
            controller.closeAd();
        }
    }

    @Override
    public String toString() {
        return "StateLoaded";
    }

}
