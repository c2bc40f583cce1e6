/*
 * Waits for an install to finish. Command 8 carries the installed package and returns the machine
 * to display. Meanwhile a click (7) calls handleClickAd and register directly, with no download
 * checks. Command 26 switches to playing and resumes the video, and 9 hides the view.
 */
package com.nordaza.ads.nativead.video.controller;

import com.nordaza.ads.commonlib.base.AdState;
import com.nordaza.ads.commonlib.util.Logger;

/**
 * 功能描述： 视频原生广告安装状态，等到安装回调时，返回display状态。
 */
public class StateInstall implements AdState {
    private StateMachine machine;

    public StateInstall(StateMachine machine) {
        this.machine = machine;
    }

    @Override
    public void handleEvent(byte cmd, Object obj) {
        VideoNativeAdController nativeAdController = machine.getController();
        if (nativeAdController == null) {
            Logger.error("stateIdle NativeAdController is null.");
            return;
        }

        if (cmd == 9) {
            nativeAdController.hideAdView();
        } else if (cmd == 8) {
            // The payload must be a String or null; any other type throws ClassCastException here.
            String pkg = (String) obj;
            Logger.debug("install done " + pkg);
            machine.toDisplay();
        } else if (cmd == 7) {
            nativeAdController.handleClickAd();
            nativeAdController.register();
        } else if (cmd == 26) {
            Logger.info("StateDisplay start play video.");
            // The state switches before resumeVideo(), as in the display state.
            machine.toPlaying();
            nativeAdController.adView.resumeVideo();
        }
    }

    @Override
    public String toString() {
        return "StateInstall";
    }
}
