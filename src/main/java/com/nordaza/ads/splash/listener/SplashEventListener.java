package com.nordaza.ads.splash.listener;

/**
 * 开屏视图事件接口，由 SplashAdView 通知控制器
 */
public interface SplashEventListener {
    void onClickSkip();

    void onClickAd();

    /**
     * 展示时间结束
     */
    void onAdOverTime();

    void onAdStartPlayback();

    /**
     * 广告视图已显示
     */
    void onAdShow();

    /**
     * @return 展示时长（秒）
     */
    int getShowDurationValue();

    /**
     * @return 倒计时起始秒数
     */
    int getCountdownValue();

    /**
     * @return 跳过标志，0 表示不可跳过
     */
    int getSkipFlagValue();
}
