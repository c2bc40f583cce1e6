package com.nordaza.ads.video.api;

import android.app.Activity;

/**
 * 窗口视频广告: plays in a window inside the app's layout once ready; can go full screen and back.
 */
public interface WindowVideoAd extends VideoAd {
    void enterWindowFullScreen(Activity activity);

    void exitWindowFullScreen(Activity activity);

    void closeVideoWindow();
}
