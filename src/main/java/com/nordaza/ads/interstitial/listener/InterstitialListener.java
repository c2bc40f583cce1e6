/*
 * Callbacks for one interstitial ad; only onAdShowFailed carries a value, an int error code.
 */
package com.nordaza.ads.interstitial.listener;

/**
 * 插屏广告回调：加载完成、展示失败（错误码）、展示成功、关闭、点击
 */
public interface InterstitialListener {

    void onAdLoaded();

    void onAdShowFailed(int errorCode);

    void onAdShowSuccess();

    void onAdClose();

    void onAdClick();
}
