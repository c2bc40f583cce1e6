package com.nordaza.ads.nativead.video.listener;

public interface SplashControlListener {
    void onAdStarted();

    void onAdClick();

    void onAdExposed();

    void onAdShow();

    void getSkipFlag();


    void getShowDuration();

    void getCountdown();
}
