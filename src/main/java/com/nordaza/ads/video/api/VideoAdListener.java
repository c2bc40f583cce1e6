package com.nordaza.ads.video.api;

/**
 * 视频广告回调. Codes: 201/202 no ad (bidding failed), 204 request failed or empty, 400 resource
 * download failed, 401 play error, 402 closed by the user, 209 download clicked, 208 landing page
 * clicked, 211 closed after the app was installed, 212 skipped.
 */
public interface VideoAdListener {
    void onLoadSuccess(VideoAd videoAd);

    void onLoadFailed(VideoAd videoAd, int errorCode);

    void onPlayError(VideoAd videoAd, int errorCode);

    void onVideoAdFinished(VideoAd videoAd, int reason);

    /**
     * A window ad is ready in its window.
     */
    void onReadyPlay(VideoAd videoAd);

    void onClickAd(int reason);
}
