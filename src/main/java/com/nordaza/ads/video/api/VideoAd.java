package com.nordaza.ads.video.api;

import android.app.Activity;

import com.nordaza.ads.commonlib.base.AdProvider;

/**
 * 视频广告: the ad object the listener callbacks carry. loadAd and getAdUnitID come from
 * AdProvider; the unit id is "appId-appSecret-slotId".
 */
public interface VideoAd extends AdProvider {
    void setVideoAdListener(VideoAdListener listener);

    /**
     * True once the ad's video and end page are on the device and the ad has not expired.
     */
    boolean isReady();

    /**
     * Leaves full screen (window ads; a full-screen ad's activity closes itself).
     */
    void exitFullScreen(Activity activity);

    /**
     * Removes the video window from its container (window ads).
     */
    void closeWindow();

    /**
     * Called after the ad finished: releases what the shown ad held. The ad can be loaded again.
     */
    void destroy();
}
