/*
 * Handles commands between a successful request and display. Preload results arrive here. Command
 * 5 finishes caching images and notifies the listener, using the path-based variant when a
 * DownloadResult is attached, and command 10 reports failure; neither changes state. Only the show
 * command 1 makes the view visible and moves to StateDisplay.
 */
package com.nordaza.ads.nativead.core;

import com.nordaza.ads.commonlib.base.AdState;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.download.DownloadResult;

public class StateReceiveAd implements AdState {

    private StateMachine stateMachine;

    public StateReceiveAd(StateMachine machine) {
        stateMachine = machine;
    }

    @Override
    public void handleEvent(byte command, Object data) {
        NativeAdController controller = stateMachine.getController();
        if (controller == null) {
            Logger.e("StateReceiveAd NativeAdController is null.");
        } else {
            // 5: 预加载完成, 1: 展示广告, 10: 预加载失败
            if (command == 5) {
            	if(data != null && data instanceof DownloadResult){
            		controller.onPreloadComplete((DownloadResult)data);
            	}else{
            		controller.onPreloadDone();
            	}
            } else if (command == 1) {
                controller.showAdView();
                stateMachine.toDisplay();
            }
            else if (command == 10) {
                controller.onPreloadFailed();
            }
        }
    }

    @Override
    public String toString() {
        return "StateReceiveAd";
    }

}
