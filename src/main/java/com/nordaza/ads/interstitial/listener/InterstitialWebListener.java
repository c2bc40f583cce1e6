/*
 * Callbacks for a web view's URL navigation and for it being shown or hidden.
 */
package com.nordaza.ads.interstitial.listener;

/**
 * InterstitialAdView通知控制器：页面内跳转、视图显示、视图隐藏
 */
public interface InterstitialWebListener {

    void onUrlLoading(String url);

    void onWebViewHidden();

    void onWebViewShown();
}
