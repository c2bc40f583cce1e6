package com.nordaza.ads.video.api;

import android.app.Activity;

/**
 * 全屏视频广告: plays in its own full-screen activity, then shows its end page.
 */
public interface FullScreenVideoAd extends VideoAd {
    /**
     * Opens the full-screen player from activity; does nothing while isReady() is false.
     */
    void showVideo(Activity activity);
}
