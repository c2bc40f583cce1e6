/*
 * Declares callbacks for splash ad events: visibility changes, show, click, dismiss, a play click
 * and video completion.
 */
package com.nordaza.ads.nativead.video.listener;

public interface SplashControlListener {
    void onAdInvisible();

    void onAdClick();

    void onAdDismiss();

    void onAdShow();

    void onAdVisible();


    void onVideoCompleted();

    void onClickPlay();
}
