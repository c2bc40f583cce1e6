package com.nordaza.ads.splash.listener;

/**
 * 开屏广告回调接口
 */
public interface SplashAdListener {
    /**
     * 广告及物料已就绪，可调用 showAd
     */
    void onAdLoaded();

    /**
     * 请求或预加载失败
     * @param errorCode 1 请求异常，-1 无网络，2 物料下载失败，201/202 无广告
     */
    void onFailed(int errorCode);

    void onAdShowSuccess();

    void onAdClose();

    void onAdClick();
}
