/*
 * Plugs the Nordaza full-screen video SDK into the AdViewAdapter framework. load registers the
 * class under networkType() + "_video" ("90_video"), but only when the SDK's VideoAd class can be
 * loaded. initAdapter must run before handle, because it stores the suffix key and the Activity
 * that every later call uses. handle initialises the SDK with ration.key2 and starts loading with
 * ration.key. The SDK listener callbacks are passed on to the base class's received, failed,
 * end-play and click hooks. showInstl plays the video only once the SDK reports it ready.
 */
package com.galribex.video.adapters;

import android.app.Activity;
import android.content.Context;

import com.galribex.AdViewAdRegistry;
import com.galribex.adapters.AdViewAdapter;
import com.galribex.manager.AdViewManager;
import com.galribex.util.Tools;
import com.galribex.util.obj.Ration;
import com.nordaza.ads.commonlib.AdServices;
import com.nordaza.ads.video.api.FullScreenVideoAd;
import com.nordaza.ads.video.api.VideoAd;
import com.nordaza.ads.video.api.VideoAdListener;
import com.nordaza.ads.video.api.VideoAdService;

/**
 * 视频广告适配器
 */
public class NordazaVideoAdapter extends AdViewAdapter implements VideoAdListener {
    private Activity activity;
    private String key;
    private FullScreenVideoAd mFullScreenVideoAd;
    
    @Override
    public void initAdapter(Context context, AdViewManager adViewManager, Ration ration) {
        super.initAdapter(context, adViewManager, ration);
        key = ration.suffixKey;
        // The cast throws ClassCastException if the manager holds a context for this key that is
        // not an Activity.
        activity = (Activity) adViewManager.getAdRationContext(key);
    }

    /**
     * 注册适配器
     */
    public static void load(AdViewAdRegistry registry) {
        try {
            // When the SDK is absent, Class.forName throws and the empty catch below leaves the
            // adapter unregistered.
            Class<?> cls = Class.forName("com.nordaza.ads.video.api.VideoAd");
            if (cls != null)
                registry.registerClass(networkType() + "_video", NordazaVideoAdapter.class);
        } catch (ClassNotFoundException e) {
        }
    }

    @Override
    public void handle() {
        // The SDK is initialised again on every handle call, before the ad is created or loaded.
        AdServices.init(activity, ration.key2);
        AdServices.setLocationEnabled(true); // 是否使用GPS
        AdServices.setIsDebugModel(true); // 是否是调试模式。debug 模式打印运行时信息

        VideoAdService.setCloseVideoEnable(false);
        // The ad object is created on the first handle call and reused afterwards, so ration.key
        // from that first call stays in effect.
        if(mFullScreenVideoAd == null){
            mFullScreenVideoAd = VideoAdService.createFullModelVideoAd(activity, ration.key);
        }
        mFullScreenVideoAd.setVideoAdListener(this);
        mFullScreenVideoAd.loadAd();

    }

    @Override
    public void showInstl(Context context) {
        // The video is shown before the base class is told; if it is not ready, this only logs.
        this.show();
        super.showInstl(context);
    }
    
    public void clean() {
        
    }
    
    public void show() {
        
        if(mFullScreenVideoAd != null && mFullScreenVideoAd.isReady()){
            Tools.logInfo("Video展示……");
            mFullScreenVideoAd.showVideo(activity);
        }else{
            Tools.logInfo("视频未加载完成，请提示完成后再展示");
        }
        
    }

    @Override
    public void onLoadSuccess(VideoAd videoAd) {
        Tools.logInfo("onLoadSuccess, videoAd=" + videoAd);
        onAdRecieved(activity, key, ration);
    }

    @Override
    public void onVideoAdFinished(VideoAd videoAd, int reason) {
        Tools.logInfo("onVideoAdFinished");
        // End of play is always reported with true, whatever the reason code.
        onAdEndPlay(activity, key, ration, true);
    }

    @Override
    public void onLoadFailed(VideoAd videoAd, int errorCode) {
        Tools.logInfo("onLoadFailed, ErrorCode=" + errorCode);
        // Load failures and play errors (below) both go through the same onAdFailed path.
        onAdFailed(activity, key, ration);
    }

    @Override
    public void onPlayError(VideoAd videoAd, int errorCode) {
        Tools.logInfo("onPlayError, ErrorCode=" + errorCode);
        onAdFailed(activity, key, ration);
    }

    @Override
    public void onReadyPlay(VideoAd videoAd) {
        // Only logs; success was already reported through onLoadSuccess.
        Tools.logInfo("onReadyPlay, videoAd=" + videoAd);
    }

    @Override
    public void onClickAd(int reason) {
        Tools.logInfo("onClickAd, reason=" + reason);
        onAdClick(activity, key, ration);
    }

    private static int networkType() {
        return 90;
    }
}
