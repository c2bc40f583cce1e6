/*
 * Public entry point for one interstitial ad. The constructor splits a three-part ad unit ID,
 * stores the first two parts as custom parameters, and builds the controller and its view only
 * when the third part parses as an integer. Methods that use the controller check for it first, so
 * a bad ID leaves an object whose calls do nothing or return null or false. Callers load with
 * loadAd, check isReady, then call showAd or take the view from getAdView.
 */
package com.nordaza.ads.interstitial.core;

import android.view.View;

import com.nordaza.ads.commonlib.AdSettings;
import com.nordaza.ads.commonlib.base.AdProvider;
import com.nordaza.ads.commonlib.core.AdType;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.DeviceInfo;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.interstitial.listener.InterstitialListener;
import com.nordaza.ads.interstitial.view.InterstitialAdView;

public class InterstitialAd implements AdProvider {

    private InterstitialAdController controller = null;
    private InterstitialAdView adView = null;
    private String adUnitId = null;

    /**
     * 创建插屏，InterstitialAd实例
     * @param adUnitId           以"-"分隔的三段式广告位ID
     */
    public InterstitialAd(String adUnitId) {

        // For example "a-b-12" gives app ID a, secret b and slot 12, while "a-b" or "a-b-c-d" fail
        // the length check.
        String[] customParamArray = adUnitId.split("-");
        if(customParamArray.length != 3){
            Logger.error("InterstitialAd init fail, adUnitId maybe not right");
        }else{
            //add customParams
            String appId = customParamArray[0];
            String appSecret = customParamArray[1];
            String slotIdString = customParamArray[2];

            // Stored before the slot check, so an ID like "a-b-x" still sets the parameters even
            // though no controller is built.
            AdSettings.getInstance().setCustomParams(appId, appSecret);

            // 只校验广告位ID是否为数字
            try{
                Integer.parseInt(slotIdString);
            }catch (NumberFormatException e){
                Logger.error("InterstitialAd init adUnitId maybe not right, NumberFormatException");
                return;
            }

            // The full ID is kept because the controller splits it again to get the slot number.
            setAdUnitID(adUnitId);

            controller = new InterstitialAdController(this);
            adView = new InterstitialAdView(AppUtils.appContext, controller);
            controller.setAdView(adView);
        }
    }

    public void setListener(InterstitialListener listener) {
        if(controller != null)
            controller.setListener(listener);
    }

    @Override
    public AdType getAdType() {
        return AdType.INTERSTITIAL;
    }

    @Override
    public void loadAd() {
        if(controller != null)
            controller.prepareAd();
    }

    public boolean isReady() {
        return controller != null && controller.isAdReady();
    }

    public void showAd() {
        if(isReady()) {
            controller.showAd();
        }
    }

    @Override
    public String getAdUnitID() {
        return adUnitId;
    }

    @Override
    public void setAdUnitID(String adUnitID) {
        this.adUnitId = adUnitID;
    }

    @Override
    public int getAdWidth() {
        // Width is the short screen side and height the long one, so requests ask for a
        // portrait-shaped ad.
        return DeviceInfo.screenShortSide;
    }

    @Override
    public int getAdHeight() {
        return DeviceInfo.screenLongSide;
    }

    public View getAdView() {
        if(!isReady()){
            return null;
        }else {
            // Handing out the view switches the controller to the display state, so later clicks
            // and closes go to DisplayState.
            controller.setState(controller.displayState);
            return adView;
        }
    }
}
