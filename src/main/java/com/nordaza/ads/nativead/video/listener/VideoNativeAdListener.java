package com.nordaza.ads.nativead.video.listener;

import com.nordaza.ads.nativead.video.VideoNativeAd;

/**
 * 视频原生广告监听器
 * 包含视频原生广告的回调方法
 */
public interface VideoNativeAdListener {
    /**
     * 收到广告
     *
     * @param videoNativeAd 广告对象
     */
    public void onReceiveAd(final VideoNativeAd videoNativeAd);

    /**
     * 广告展示
     *
     * @param videoNativeAd 广告对象
     */
    public void onDisplayAd(final VideoNativeAd videoNativeAd);

    /**
     * 点击广告
     * @param videoNativeAd 广告实体类
     */
    public void onClickAd(final VideoNativeAd videoNativeAd);

    /**
     * 请求广告时出错
     *
     * @param videoNativeAd 广告对象
     * @param adError 错误码
     */
    public void onFailed(final VideoNativeAd videoNativeAd, final int adError);

}
