/*
 * Public handle for one video native ad: it checks the ad unit ID, owns a VideoNativeAdController
 * that loading, readiness and content getters all go through, and connects the content to the
 * app's views. The app builds it with an ID, sets its flags, loads it, then calls
 * MediaView.setNativeAd and registerView. bindMediaView stores the media view, and registerView
 * passes it on to the ad view along with the mute and auto-play flags. Content getters return null
 * when the controller throws VideoNativeAdException.
 */
package com.nordaza.ads.nativead.video;

import android.graphics.drawable.Drawable;

import com.nordaza.ads.commonlib.AdSettings;
import com.nordaza.ads.commonlib.base.AdProvider;
import com.nordaza.ads.commonlib.core.AdType;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.nativead.video.controller.VideoNativeAdController;
import com.nordaza.ads.nativead.video.listener.VideoNativeAdListener;

public class VideoNativeAd implements AdProvider{

    /**
     * Abstract shape of an ad image that NativeImage implements; MediaView.setSplashImage reads
     * its drawable and URL.
     */
    public static abstract class Image extends com.nordaza.ads.nativead.core.NativeAd.Image {
        public abstract String getUrl();

        public abstract int getWidth();

        public abstract int getHeight();

        public abstract Drawable getDrawable();
    }

    /**
     * Stays null when the ad unit ID fails validation; setNativeAdListener and loadAd then do
     * nothing and isReady reports false.
     */
    private VideoNativeAdController adManager;
    private VideoNativeAdView adView;
    private String adUnitId;
    /**
     * Both flags are read only in registerView, so they take effect only if set before it is
     * called.
     */
    private boolean autoPlayVideo = false;
    private boolean mutePlayVideo = false;

    /**
     * Set by bindMediaView and handed to the ad view in registerView.
     */
    private MediaView mediaView;

    private VideoNativeAd(){
        // nothing to do.
    }

    /**
     * The ID must have three dash-separated parts, as in "a-b-7": app ID, app secret and a numeric
     * third part. With any other count, or a third part that is not a number, the constructor
     * returns before the ID or the controller is set.
     */
    public VideoNativeAd(String adUnitID) {
        String[] ids = adUnitID.split("-");
        if (ids.length != 3) {
            Logger.error("NativeAd init adUnitID maybe not right.");
            return;
        }
        String appId = ids[0];
        final String appSecret = ids[1];
        // The app ID and secret reach the shared settings before the third part is checked, so an
        // ID with a non-numeric third part still updates them.
        AdSettings.getInstance().setCustomParams(appId,appSecret);
        try {
            // The parsed value is discarded; the call only checks that the third part is an
            // integer, so 7 passes and x fails.
            Integer.parseInt(ids[2]);
        } catch (NumberFormatException e) {
            Logger.error("NativeAd init adUnitID maybe not right. NumberFormatException");
            return;
        }

        setAdUnitID(adUnitID);

        this.adManager = new VideoNativeAdController(this);
    }


    public void setNativeAdListener(VideoNativeAdListener listener) {
        if (adManager != null) {
            adManager.setListener(listener);
        }
    }

    public void enableAutoPlayVideo() {
        this.autoPlayVideo = true;
    }

    public void disableAutoPlayVideo() {
        this.autoPlayVideo = false;
    }

    public void enableMutePlayVideo() {
        this.mutePlayVideo = true;
    }

    public void disableMutePlayVideo() {
        this.mutePlayVideo = false;
    }


    /**
     * Static switches on the shared settings flag autoReport, so they affect every ad that reads
     * those settings.
     */
    public static void disableVideoContentAdaptive() {
        AdSettings.getInstance().autoReport = false;
    }

    public static void enableVideoContentAdaptive() {
        AdSettings.getInstance().autoReport = true;
    }

    /**
     * Falls back to 15 seconds, the same default MediaView starts with, when no media view has
     * been bound.
     */
    public int getPlayTime() {
        if (mediaView != null) {
            return mediaView.getPlayTime();
        }
        return 15;
    }

    @Override
    public AdType getAdType() {
        return AdType.NATIVE_AD_VIDEO;
    }

    @Override
    public void loadAd() {
        if (adManager == null) {
            return;
        }
        // Only an ad that is not ready asks the controller for its next response; a ready ad is
        // left as it is.
        if (!adManager.isReady()) {
            adManager.popResponse();
        }else{
            Logger.debug("VideoNativeAd have been completely loaded.");
        }
    }

    public boolean isReady() {
        return adManager != null && adManager.isReady();
    }

    public boolean checkAdIsExpire() {
        return adManager.isExpired();
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public String getAdUnitID() {
        return adUnitId;
    }

    @Override
    public void setAdUnitID(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    public int getAdWidth() {
        return adView != null ? adView.getWidth() : -1;
    }

    @Override
    public int getAdHeight() {
        return adView != null ? adView.getHeight() : -1;
    }


    /**
     * Call after MediaView.setNativeAd, because the media view is handed over only if
     * bindMediaView has already stored it. The auto-play flag becomes the controller's
     * force-resume setting.
     */
    public void registerView(VideoNativeAdView adView) {
        if (adView == null) {
            Logger.error("register VideoNativeAdView maybe is null ");
        } else {
            this.adView = adView;
            this.adView.setMutePlayVideo(mutePlayVideo);

            if (mediaView != null) {
                this.adView.setMediaView(mediaView);
            }

            adManager.setForceResume(autoPlayVideo);

            adManager.setAdView(this.adView);
        }
    }

    /**
     * Each content getter returns null when the controller throws VideoNativeAdException, logging
     * the message at debug level.
     */
    public String getTitle() {
        String title = null;
        try {
            title = adManager.getTitle();
        } catch (VideoNativeAdException e) {
            Logger.debug(e.getMessage());
        }
        return title;
    }

    public Image getLogoImage() {
        Image logo = null;
        try {
            logo = adManager.getLogo();
        } catch (VideoNativeAdException e) {
            Logger.debug(e.getMessage());
        }
        return logo;
    }

    public String getDescription(){
        String description = null;
        try {
            description = adManager.getDescription();
        } catch (VideoNativeAdException e) {
            Logger.debug(e.getMessage());
        }
        return description;
    }

    public Image getIconImage() {
        Image icon = null;
        try {
            icon = adManager.getIcon();
        } catch (VideoNativeAdException e) {
            Logger.debug(e.getMessage());
        }
        return icon;
    }

    public String getButtonContent(){
        String content = null;
        try {
            content = adManager.getButtonContent();
        } catch (VideoNativeAdException e) {
            Logger.debug(e.getMessage());
        }
        return content;
    }

    /**
     * Called from MediaView.setNativeAd. A null video URL or image is passed through, and
     * MediaView then logs the missing file or shows a gray snapshot.
     */
    void bindMediaView(MediaView mv) {
        if (mv != null) {
            mediaView = mv;
            mediaView.setVideoPath(getVideoUrl());
            mediaView.setSplashImage(getVideoImage());

        } else {
            Logger.error("mediaView is null.");
        }
    }

    /**
     * Unlike the public getters, this one and getVideoImage also handle a missing controller.
     */
    private String getVideoUrl() {
        String video = null;
        try {
            if (adManager != null) {
                video = adManager.getVideoUrl();
            }
        } catch (VideoNativeAdException e) {
            Logger.debug(e.getMessage());
        }
        return video;
    }

    private VideoNativeAd.Image getVideoImage() {
        VideoNativeAd.Image image = null;
        try {
            if (adManager != null) {
                image = adManager.getVideoShot();
            }
        } catch (VideoNativeAdException e) {
            Logger.debug(e.getMessage());
        }
        return image;
    }

}
