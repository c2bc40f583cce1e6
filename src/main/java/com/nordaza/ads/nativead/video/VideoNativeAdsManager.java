package com.nordaza.ads.nativead.video;

import android.text.TextUtils;

import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.nativead.video.listener.VideoNativeAdListener;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>功能介绍：多个视频原生广告管理器，提供多个视频原生广告加载、服务。</p>
 *
 */

public class VideoNativeAdsManager {
    private final String adUnitId;
    private final int adCount;
    private LinkedList<VideoNativeAd> cachedAds = new LinkedList<>();
    private LoadAdsListener loadAdsListener;
    private AtomicInteger pendingCount;
    // Ads of the current batch that have not answered yet; answers of earlier batches are ignored.
    private LinkedList<VideoNativeAd> loadingAds = new LinkedList<>();
    /**
     * Shared by every ad this manager loads. Success and failure both count down pendingCount, so
     * onLoadedAds fires once every request of the current batch has answered either way.
     */
    private VideoNativeAdListener adListener = new VideoNativeAdListener() {
        @Override
        public void onDisplayAd(VideoNativeAd ad) {
        }

        @Override
        public void onClickAd(VideoNativeAd ad) {
        }

        @Override
        public void onReceiveAd(VideoNativeAd ad) {
            if (!VideoNativeAdsManager.this.loadingAds.remove(ad)) {
                return;
            }
            // Successful ads join the tail of the queue, so nextCacheAd serves them in arrival
            // order.
            VideoNativeAdsManager.this.cachedAds.offer(ad);
            VideoNativeAdsManager.this.notifyReceiveAd();
        }

        @Override
        public void onFailed(VideoNativeAd ad, int errorCode) {
            if (!VideoNativeAdsManager.this.loadingAds.remove(ad)) {
                return;
            }
            VideoNativeAdsManager.this.notifyReceiveAd();
        }
    };

    /**
     * VideoNativeAdsManager
     *
     * @param adUnitId 广告id
     * @param count 广告请求数量，最多20个
     */
    public VideoNativeAdsManager(String adUnitId, int count) {
        // A non-positive count is only logged here. loadAds later refuses to run with it.
        if (count <= 0) {
            Logger.error("VideoNativeAdsManager ad count <= 0, can't deal");
        }

        // Larger requests are clamped, so asking for 35 loads 20.
        if (count > 20) {
            Logger.error("VideoNativeAdsManager request ad count > 20, change to MAX_LOAD_AD_COUNT");
            count = 20;
        }

        this.adCount = count;
        this.adUnitId = adUnitId;
    }

    /**
     * 接口，广告加载结束回调
     */
    public interface LoadAdsListener {
        /**
         * 所有广告请求结束时回调
         * @param adUnitId  广告id
         * @param failedCount 请求数量与缓存广告个数之差
         */
        void onLoadedAds(String adUnitId, int failedCount);
    }

    /**
     * 根据广告请求数量从广告平台加载多个视频原生广告
     *
     * @param listener 广告加载回调接口
     */
    public void loadAds(LoadAdsListener listener) {
        // Locks on the class, so all manager instances share one lock.
        synchronized (VideoNativeAdsManager.class) {
            if (adCount <= 0) {
                Logger.error("VideoNativeAdsManager ad count <= 0, can't deal");
                return;
            }

            // Clearing happens before the listener check, so a call with a null listener still
            // empties the previous cache.
            if (cachedAds != null) {
                cachedAds.clear();
            }
            if (listener == null) {
                Logger.error("LoadAdsListener is null");
                return;
            }
            loadAdsListener = listener;
            // The counter and the batch are reset before any request starts, so only this batch's
            // callbacks count down.
            pendingCount = new AtomicInteger(adCount);
            loadingAds.clear();

            for (int i = adCount; i > 0; i--) {
                VideoNativeAd ad = new VideoNativeAd(adUnitId);
                ad.setNativeAdListener(adListener);
                loadingAds.add(ad);
                ad.loadAd();
            }
        }
    }

    /**
     * 获取缓存中的下一个可用的视频广告
     *
     * @return VideoNativeAd
     */
    public VideoNativeAd nextCacheAd() {
        synchronized (VideoNativeAdsManager.class) {
            // Returns null until loadAds has stored a listener, and again after release.
            if (loadAdsListener == null || TextUtils.isEmpty(adUnitId)) {
                Logger.error("you maybe not use VideoNativeAdsManager loadAd(...) function before");
                return null;
            }

            VideoNativeAd nextAd = null;
            if (!cachedAds.isEmpty()) {
                // 取出队首广告后放回队尾，循环使用缓存
                nextAd = cachedAds.pop();
                // Ads are rotated, never removed. With A, B and C cached, calls return A, B, C, A
                // and so on.
                cachedAds.offer(nextAd);
            }
            return nextAd;
        }
    }

    private void notifyReceiveAd() {
        Logger.debug("notifyReceiveAd");
        // Whichever callback brings the count to zero reports. For example, 5 requested and 3
        // received gives failedCount 2.
        int left = pendingCount.decrementAndGet();
        if (left <= 0 && loadAdsListener != null) {
            Logger.debug("notifyReceiveAd loadAdsListener onLoadedAds");
            int failedCount = adCount - cachedAds.size();
            loadAdsListener.onLoadedAds(adUnitId, failedCount);
        }
    }

    /**
     * 释放所有缓存广告
     */
    public void release() {
        cachedAds.clear();
        loadAdsListener = null;
    }
}
