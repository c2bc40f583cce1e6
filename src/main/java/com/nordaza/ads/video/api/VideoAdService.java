package com.nordaza.ads.video.api;

import android.app.Activity;
import android.view.ViewGroup;

import com.nordaza.ads.video.core.VideoAdImpl;

/**
 * 视频广告入口: creates the ads and holds their settings.
 */
public class VideoAdService {
    /**
     * Whether the user may close a video before it ends (a close button while it plays).
     */
    private static boolean closeVideoEnable = true;

    public static void setCloseVideoEnable(boolean enable) {
        closeVideoEnable = enable;
    }

    public static boolean isCloseVideoEnable() {
        return closeVideoEnable;
    }

    /**
     * 全屏视频广告. adUnitId is "appId-appSecret-slotId".
     */
    public static FullScreenVideoAd createFullModelVideoAd(Activity activity, String adUnitId) {
        return new VideoAdImpl(activity, adUnitId, null);
    }

    /**
     * 窗口视频广告, shown in container (MATCH_PARENT) and played there once ready.
     */
    public static WindowVideoAd createWindowVideoAd(Activity activity, ViewGroup container, String adUnitId) {
        return new VideoAdImpl(activity, adUnitId, container);
    }
}
