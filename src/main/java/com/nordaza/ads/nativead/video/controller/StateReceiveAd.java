/*
 * Handles the results of preloading after an ad response. Command 5 with a DownloadResult goes to
 * onPreloadDone, and 10 reports a preload failure. Command 1 shows the ad view and moves the
 * machine to display.
 */
package com.nordaza.ads.nativead.video.controller;

import com.nordaza.ads.commonlib.base.AdState;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.download.DownloadResult;

/**
 * 功能描述： 视频原生广告接收状态，在该状态进行广告资源的预下载。
 */
public class StateReceiveAd implements AdState {
    private StateMachine machine;

    public StateReceiveAd(StateMachine machine) {
        this.machine = machine;
    }

    @Override
    public void handleEvent(byte cmd, Object obj) {
        VideoNativeAdController nativeAdController = machine.getController();
        if (nativeAdController == null) {
            Logger.error("StateReceiveAd NativeAdController is null.");
            return;
        }
        if (cmd == 5) {
            // Any payload that is not a DownloadResult, null included, takes the notifyReceiveAd
            // path without a preload result.
            if (obj == null || !(obj instanceof DownloadResult)) {
                nativeAdController.notifyReceiveAd();
            } else {
                nativeAdController.onPreloadDone((DownloadResult) obj);
            }
        } else if (cmd == 1) {
            // The view is shown before the switch, so display-state handling starts with the view
            // already visible.
            nativeAdController.showAdView();
            machine.toDisplay();
        } else if (cmd == 10) {
            nativeAdController.onPreloadFailed();
        }
    }

    @Override
    public String toString() {
        return "StateReceiveAd";
    }
}
