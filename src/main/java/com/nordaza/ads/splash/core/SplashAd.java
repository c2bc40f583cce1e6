/*
 * Public entry point for a splash ad: it parses the ad unit ID, wires a SplashController to a
 * SplashAdView, and forwards load, readiness and show calls to the controller. A private
 * cache-only variant, created by cacheNextAd, only requests and stores the next ad and has no
 * view. When the unit ID is malformed, no controller is created; every controller-backed method
 * then does nothing, and isReady returns false.
 */
package com.nordaza.ads.splash.core;

import android.view.ViewGroup;

import com.nordaza.ads.commonlib.AdSettings;
import com.nordaza.ads.commonlib.base.AdProvider;
import com.nordaza.ads.commonlib.core.AdType;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.DeviceInfo;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.splash.listener.SplashAdListener;
import com.nordaza.ads.splash.view.SplashAdView;

/**
 * 开屏业务类
 */
public class SplashAd implements AdProvider {
    private SplashAdView adView = null;
    private SplashController controller = null;
    private String adUnitId = null;
    /**
     * constructor
     *
     * @param adID 广告位ID，由 "-" 分隔的三段组成
     */
    public SplashAd(final String adID) {
        // Expects three parts, e.g. "app-secret-1001": the first two go to AdSettings, and the
        // third must be an integer, which SplashController parses again as the slot ID for each
        // request.
        String [] split = adID.split("-");
        if (split.length != 3) {
            Logger.error("Splash init adUnitID maybe not right.");
        } else {
            String appId = split[0];
            String appSecret = split[1];
            AdSettings.getInstance().setCustomParams(appId, appSecret);

            try {

                // The parsed value is discarded; a failure returns after the custom params are set
                // but before the unit ID and controller exist.
                Integer.parseInt(split[2]);

            } catch (NumberFormatException e) {
                Logger.error("SplashManager init adUnitID maybe not right. NumberFormatException");
                return;
            }

            setAdUnitID(adID);

            controller = new SplashController(this);

            adView = new SplashAdView(AppUtils.appContext, controller);
            controller.setSplashView(adView);
        }

    }

    /**
     * Takes no unit ID; cacheNextAd sets it right after construction, and createAdRequest needs
     * it.
     */
    private SplashAd(boolean cache) {
        controller = new SplashController(this);
        controller.setCacheOnly(cache);
        if (!cache) {
            adView = new SplashAdView(AppUtils.appContext, controller);
            controller.setSplashView(adView);
        }
    }

    /**
     * 设置广告监听器
     * @param adListener
     */

    public void setAdListener(SplashAdListener adListener) {
        if (controller != null) {
            controller.setAdListener(adListener);
        }
    }

    /**
     * 设置广告的父视图
     * @param parent
     */

    public void attachToView(ViewGroup parent) {
        if (null == parent) {
            Logger.error("parent view of splashAd can't be null");
        } else if (controller != null) {
            controller.setParentView(parent);
        }
    }

    /**
     * 显示开屏广告
     * @param parent
     */
    public void showAd(ViewGroup parent) {
        attachToView(parent);
        if (controller != null) {
            controller.display();
        }
    }

    /**
     * 缓存下一次需要展示的开屏广告
     */
    public void cacheNextAd() {
        Logger.info("cacheNextAd ");
        // The new instance has its own cache-only controller, so loadAd goes straight to
        // preloading, and once its material is ready the response is queued in AdResponseCache for
        // a later splash.
        AdProvider nextAd = new SplashAd(true);
        nextAd.setAdUnitID(adUnitId);
        nextAd.loadAd();
    }

    @Override
    public AdType getAdType() {
        return AdType.SPLASH;
    }

    @Override
    public void loadAd() {
        if (controller != null) {
            controller.requestAd();
        }
    }

    /**
     * 判断开屏广告能否展示
     * @return true 即可调用 showAd {@see showAd(ViewGroup)}
     */
    public boolean isReady() {
        // checkReady may take a response from AdResponseCache and change controller state, so this
        // call is not a pure query.
        return controller != null && controller.checkReady();
    }

    @Override
    public String getAdUnitID() {
        return adUnitId;
    }

    @Override
    public void setAdUnitID(final String adUnitID) {
        this.adUnitId =  adUnitID;
    }

    @Override
    public int getAdWidth() {
        // Short and long screen sides describe a full-screen portrait ad; createAdParams sends
        // them as the video size.
        return DeviceInfo.screenShortSide;
    }

    @Override
    public int getAdHeight() {
        return DeviceInfo.screenLongSide;
    }
}
