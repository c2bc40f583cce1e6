/*
 * Drives one splash ad through request, material preload, display, click handling and APK install,
 * holding the current response, its first ad item and the view state. The work is split across
 * AdState objects: this class sends numbered commands through executeCommand, and the states call
 * back into finishAd, openClickUrl, installApk and register. Responses come from the network
 * through onSuccess, or from AdResponseCache when the current one is shown or expired. Material is
 * read from a hash-named PNG or downloaded. A response is queued in the cache once its material is
 * ready and removed when the view is attached. The shown flag keeps a response from being
 * displayed twice.
 */
package com.nordaza.ads.splash.core;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.nordaza.ads.commonlib.base.AdProvider;
import com.nordaza.ads.commonlib.base.AdState;
import com.nordaza.ads.commonlib.core.AdType;
import com.nordaza.ads.commonlib.base.BaseAdController;
import com.nordaza.ads.commonlib.callback.CloseListener;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.BitmapLoader;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.data.AdBean;
import com.nordaza.ads.data.AdConfig;
import com.nordaza.ads.data.AdRequest;
import com.nordaza.ads.data.BaseAdResponse;
import com.nordaza.ads.data.JsonAdResponse;
import com.nordaza.ads.data.ReportTask;
import com.nordaza.ads.data.RequestListener;
import com.nordaza.ads.download.AdResourceDownloader;
import com.nordaza.ads.download.ApkInstallTask;
import com.nordaza.ads.download.DownloadResult;
import com.nordaza.ads.download.ResultCallback;
import com.nordaza.ads.splash.listener.SplashAdListener;
import com.nordaza.ads.splash.listener.SplashEventListener;
import com.nordaza.ads.splash.view.SplashAdView;

import java.io.File;

/**
 * 开屏广告业务控制类
 */
public class SplashController extends BaseAdController implements ResultCallback, RequestListener, CloseListener,
        SplashEventListener {
    private SplashAdListener adListener;
    /**
     * Each state holds this controller as its owner; the constructor starts in idleState, and
     * requestAd, checkReady, finishAd and the callbacks switch between the states.
     */
    AdState idleState = new IdleState(this);
    AdState cacheState = new CacheState(this);
    AdState preloadState = new PreloadState(this);
    AdState displayState = new DisplayState(this);
    AdState downloadingState = new DownloadingState(this);
    AdState installedState = new InstalledState(this);


    private JsonAdResponse adResponse = null;
    private AdBean adInfo = null;
    private SplashAdView splashView = null;
    private ViewGroup parentView = null;

    /**
     * cacheOnly makes requestAd preload unconditionally; shown becomes true on display and false
     * again for each new non-empty response.
     */
    private boolean cacheOnly = false;
    private boolean shown = false;

    public SplashController(AdProvider adManager) {
        super(adManager);
        state = idleState;
    }

    /**
     * 设置回调接口
     * @param l 接口
     */
    public void setAdListener(SplashAdListener l) {
        adListener = l;
    }

    /**
     * 设置是否仅缓存开屏广告
     * @param onlyCache
     */

    public void setCacheOnly(boolean onlyCache) {
        cacheOnly = onlyCache;
    }

    /**
     * 设置开屏广告视图
     * @param view SplashAdView对象
     */
    public void setSplashView(SplashAdView view) {
        splashView = view;
    }

    /**
     * 设置广告的父视图
     * @param vg 父视图
     */
    public void setParentView(ViewGroup vg) {
        parentView = vg;
    }

    /**
     * expiredTime is in minutes and is compared with the milliseconds since the response
     * timestamp: with expiredTime 30 and a response 40 minutes old, 2,400,000 > 1,800,000, so it
     * is expired. A zero or negative expiredTime, a null response or a missing first item never
     * counts as expired.
     */
    private boolean isExpired(JsonAdResponse res) {
        if (res != null) {
            AdBean ad = res.getFirstItem();
            if (ad != null) {
                Logger.info(" ad.expired  " + ad.expiredTime + "  adResponse.createTime " + res.timestamp);
                if  (ad.expiredTime > 0) {
                    if ((System.currentTimeMillis() - res.timestamp)  > ad.expiredTime * 60 * 1000) {
                        Logger.info("广告过期了");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 获取AdInfo对象
     * @return adInfo 广告信息对象
     */
    public AdBean getAdInfo() {
        return adInfo;
    }

    /**
     * 获取AdResponse对象
     * @return adResponse 广告Response对象
     */

    public JsonAdResponse getAdResponse() {
        return adResponse;
    }

    /**
     * The same first landing URL always maps to the same APK name under getApkRootPath, which lets
     * the states find an already downloaded file; returns null when there is no ad or no landing
     * URL.
     */
    public String getInstallFilePath() {
        String appLandingSaveFilePath = null;
        if ((adInfo != null) && (adInfo.landingUrls.size() > 0)) {
            appLandingSaveFilePath = FileUtils.getApkRootPath() + File.separator +
                    adInfo.landingUrls.get(0).hashCode() + "安装包.apk";
        } else {
            Logger.error("getClickUrlSaveFilePath error");
        }
        return appLandingSaveFilePath;
    }

    public String getClickUrl() {
        String url = null;
        if ((adInfo != null) && !(adInfo.landingUrls.size() < 1)) {
            url = adInfo.landingUrls.get(0);
        } else {
            Logger.error("getClickUrl error");
        }
        return url;
    }

    /**
     * 预加载失败
     */
    public void onPreloadFailed() {
        Logger.info("AdController preloadFailed");
        if (adListener != null) {
            adListener.onFailed(2);
        }
    }

    /**
     * 请求广告，先判断当前广告和缓存，可用时直接使用，否则重新预加载
     */
    public void requestAd() {
        // A cache-only controller skips the reuse and cache checks and always preloads fresh.
        if (cacheOnly) {
            executeCommand((byte) 2, null); // 预加载广告
        } else {
            // An unshown, unexpired current response is kept and no request is made.
            if ((!shown) && adResponse != null && !isExpired(adResponse)) {
                Logger.info("ad not been used");
            } else {
                // The polled response leaves the cache even when it turns out expired, so each
                // call discards at most one stale entry.
                JsonAdResponse res = AdResponseCache.getInstance().pollResponse();
                if ((res != null) && !isExpired(res)) {
                    Logger.info("popResponse");
                    setState(cacheState);
                    // Cached responses go through the same onSuccess path as network ones,
                    // starting from cacheState.
                    onSuccess(res);
                } else {
                    setState(idleState);
                    executeCommand((byte) 2, null); // 预加载广告
                }
            }

        }
    }

    /**
     * 判断广告是否就绪
     * @return 是否就绪
     */
    public boolean checkReady() {
        boolean ret = true;
        // 当前广告未显示且未过期时直接可用，否则尝试取缓存
        if ((adResponse != null) && !shown && !isExpired(adResponse)) {
            Logger.info("check splash isReady, current response is available.");
        } else {
            JsonAdResponse res = AdResponseCache.getInstance().pollResponse();

            // Same lookup as requestAd, but on failure it returns false and starts a cache-only
            // load so a later check can succeed; the cast assumes adProvider is a SplashAd.
            if (res == null || isExpired(res)) {
                Logger.info("check splash ready , ad not available.");
                setState(idleState);
                ((SplashAd) adProvider).cacheNextAd();
                ret = false;
            } else  {
                Logger.info("check splash isReady, cache is available.");
                setState(cacheState);
                onSuccess(res);
            }
        }
        return ret;
    }

    public void display() {
        // Once shown, display does nothing until onSuccess accepts a new non-empty response.
        if (!shown) {
            executeCommand((byte) 1, null); // 展示广告
        } else {
            Logger.info("this Splash has been used,or not loaded");
        }
    }

    /**
     * 预加载广告物料：本地已有缓存则直接使用，否则下载
     */
    public void preloadAdMaterial() {
        // Uses adInfo as set by onSuccess; the material file is the hash of resourceUrl plus .png
        // under getSspRootPath, the same name showAdImage reads.
        if (adResponse != null && adResponse.getFirstItem() != null) {
            Logger.info("SplashController  preLoadAd "  + cacheOnly + "   mAdResponse " + adResponse + "   mAdResponse.getAD  " + adResponse.getFirstItem() );
            String resourceUrl = adInfo.resourceUrl;
            String fullPath = FileUtils.getSspRootPath() + File.separator + resourceUrl.hashCode() + ".png";

            if (FileUtils.fileExists(fullPath)) {
                Logger.info("已经找到本地缓存广告物料 " + cacheOnly);
                showFromCache(resourceUrl);
            } else {
                Logger.info("没有找到本地广告物料 " + cacheOnly);
                requestAdFromServer();
            }
        }
    }

    /**
     * 使用本地物料显示图片，将响应加入缓存，并发出预加载完成事件.
     * @param resourceUrl 资源地址，其hashCode用作本地文件名.
     */
    private void showFromCache(String resourceUrl) {
        showAdImage(resourceUrl);
        // Queuing here makes the response available to later instances until attachView removes it
        // on display.
        AdResponseCache.getInstance().addResponse(adResponse);
        executeCommand((byte) 5, null); // 预加载完成
    }

    /**
     * 设置显示广告图片
     * @param resourceUrl 资源地址，其hashCode用作本地文件名
     */
    private void showAdImage(String resourceUrl) {
        if (splashView != null) {
            Bitmap bm = BitmapLoader.loadFileInDir(AppUtils.appContext, FileUtils.getSspRootPath(), resourceUrl.hashCode() + ".png");
            BitmapDrawable drawable = new BitmapDrawable(AppUtils.appContext.getResources(), bm);
            splashView.setAdImage(drawable);

        }
    }

    /**
     * 从服务端下载开屏广告物料
     */
    private void requestAdFromServer() {
        new AdResourceDownloader.Builder()
                .setCallback(this)
                .setResourceType(AdType.SPLASH)
                .setCacheDir(FileUtils.getSspRootPath())
                .addPictureUrl(adInfo.resourceUrl)
                .build()
                .start();
    }

    /**
     * 关闭广告：通知监听器并从父视图移除广告视图
     */
    public void closeAd() {
        // The listener and parent are cleared so that a second close, such as onAdClosed after
        // finishAd, notifies and removes nothing again.
        if (adListener != null) {
            adListener.onAdClose();
            adListener = null;
        }

        if(parentView != null )
        {
            parentView.removeView(splashView);
            parentView = null;
        }
    }


    /**
     * 开屏广告资源就绪后依附到视图，并将响应从缓存队列移除
     */
    public void attachView() {
        // Requires parentView from attachToView; the view is added only when the parent has no
        // child with this id, and the response then leaves the cache so another instance cannot
        // show it again.
        View view = parentView.findViewById(2307686);
        if(view == null)
        {
            parentView.addView(splashView);
        }

        AdResponseCache.getInstance().removeResponse(adResponse);
    }

    /**
     * 开屏过程切换空闲显示状态
     */
    private void enterIdleState() {
        setState(idleState);
    }

    public void onAdPreloaded() {
        Logger.info("AdController preloadDone " + adListener);
        if (adListener != null)
            adListener.onAdLoaded();
    }

    /**
     * Stops the countdown, closes and detaches, then returns to idleState, so a later requestAd
     * starts from idle.
     */
    public void finishAd() {
        if (splashView != null) {
            splashView.stopCountdown();
        }
        closeAd();
        enterIdleState();
    }

    /*
     * Event handler bellow
     */
    /**
     * 派发广告请求
     */
    public void dispatchAdRequest() {
        createAdRequest(this).execute();

    }

    /**
     *
     * @return AdConfig 广告请求参数对象
     */
    public AdConfig createAdParams() {
        AdConfig params = new AdConfig(AppUtils.appContext);
        params.setAdType(adProvider.getAdType());
        params.setVideoWidth(adProvider.getAdWidth());
        params.setVideoHeight(adProvider.getAdHeight());

        return params;
    }

    public AdRequest createAdRequest(RequestListener listener) {
        AdRequest.Builder builder = new AdRequest.Builder(AppUtils.appContext);
        builder.setListener(listener);
        builder.setParams(createAdParams());
        // The slot ID is the third "-" part of the unit ID, e.g. 1001 from "app-secret-1001"; a
        // unit ID without a numeric third part throws here.
        int slotID = Integer.parseInt(this.adProvider.getAdUnitID().split("-")[2]);
        builder.setSlotId(slotID);

        return builder.build();
    }

    private void onAdShown() {
        setState(displayState);
        if (adListener != null) {
            adListener.onAdShowSuccess();
        }
        // Set after the listener call and before the impression report; from here on, display()
        // refuses, and requestAd and checkReady look for another response.
        shown = true;
        new ReportTask(adResponse).reportImpression();

    }

    protected void openClickUrl(String url) {
        // A null or empty URL is only logged; otherwise an ApkInstallTask runs with this
        // controller as its callback, ending in onDownloadDone or onDownloadFailed.
        if (TextUtils.isEmpty(url)) {
            Logger.error("StateDownloading can't deal COMMAND_CLICK_AD event, because get url error.");
        } else {
            ApkInstallTask.Builder  builder = new ApkInstallTask.Builder(AppUtils.appContext);
            builder.setUrl(url);
            builder.setCallback(this);
            builder.build().start();
        }
    }

    @Override
    public void onEvent(int event, Object obj) {
        Logger.info("onNotify -- + " + event);
        // Event 3 carries an installed package name: the state gets command 8 first, the install
        // report follows only on a match, and unregister ends the listening.
        if (event == 3) { // 安装完成
            executeCommand((byte) 8, obj);
            handleInstallEvent((String)(obj));
            unregister();
        }
    }

    private void handleInstallEvent(String packageName) {
        // deepUrl is compared as a package name, as in DisplayState's installed-app check.
        if(packageName.equals(adInfo.deepUrl)) {
            new ReportTask(adResponse).reportInstall();
        }
    }

    @Override
    public void onClickSkip() {
        Logger.info("onClickSkip");
        // With a loaded response, controlFlag 0 blocks skipping; without one, skipping always
        // proceeds.
        if (adResponse != null) {
            if (adInfo.controlFlag == 0) {
                Logger.info("Can not skip");
            } else {
                new ReportTask(adResponse).reportSkip();
                executeCommand((byte) 9, null); // 结束展示
            }
        }
        else {
            new ReportTask(adResponse).reportSkip();
            executeCommand((byte) 9, null); // 结束展示
        }
    }

    @Override
    public void onClickAd() {
        Logger.info("onCLickAd");
        if (adListener != null) {
            adListener.onAdClick();
        }
        // The state command runs first; the clickType lookup below then needs a loaded response
        // with at least one item.
        executeCommand((byte) 7, null); // 点击广告

        int clickType = adResponse.getFirstItem().clickType;

        if (clickType == 1) {
            new ReportTask(adResponse).reportDefaultClick();
        } else if (clickType == 2) {
            // For browser clicks the countdown is stopped, and the splash ends when
            // BrowserAdActivity's close listener calls onAdClosed.
            if (splashView != null) {
                splashView.stopCountdown();
            }
        }
    }

    @Override
    public void onAdOverTime() {
        Logger.info("onAdOverTime");
        executeCommand((byte) 9, null); // 结束展示
    }

    @Override
    public void onAdStartPlayback() {
    }

    @Override
    public void onAdShow() {
        // Starts caching the next splash before this one is marked shown; the instanceof check
        // leaves other provider types out.
        if (adProvider != null && adProvider instanceof SplashAd) {
            ((SplashAd)adProvider).cacheNextAd();
        }
        onAdShown();
    }

    @Override
    public int getShowDurationValue() {
        // Defaults without an ad: display duration 3, countdown 0, skip flag 0.
        return (adInfo != null) ? adInfo.showDuration: 3;
    }

    @Override
    public int getCountdownValue() {
        return (adInfo != null) ? adInfo.skipSeconds: 0;
    }

    @Override
    public int getSkipFlagValue() {
        return (adInfo != null) ? adInfo.controlFlag: 0;
    }

    /*
     * Http callback bellow
     */
    @Override
    public void onError(AdRequest request, int code) {
        if (adListener != null) {
            adListener.onFailed(code);
        }
        executeCommand((byte) 3, null); // 异常
    }

    @Override
    public void onSuccess(BaseAdResponse response) {
        // adResponse and adInfo are replaced before the item check, so even an empty response
        // overwrites the current one.
        adResponse = (JsonAdResponse)response;

        adInfo = adResponse.getFirstItem();
        if (response.getItems().size() <= 0 ) {
            // For empty responses, result codes 1 and 2 become listener errors 201 and 202 and
            // send no command; any other code sends error command 3.
            switch (response.getResultCode()) {
                case 1 :
                    if (adListener != null) {
                        adListener.onFailed(201);
                    }
                    return;
                case 2:
                    if (adListener != null) {
                        adListener.onFailed(202);
                    }
                    return;
                default :
                    executeCommand((byte) 3, null); // 异常
                    return;
            }
        }
        // A new non-empty response resets shown so that it can be displayed.
        shown = false;
        executeCommand((byte) 4, null); // 响应完成
    }

    @Override
    public void onDownloadFailed(DownloadResult result) {
        // Type 100 marks the APK download started by openClickUrl; its failure is only logged,
        // while a material failure reaches the state as command 10.
        if (result.getType() == 100) {
            Logger.info("Download APK failed!");
        } else {
            Logger.info("fail to nativeAd res");
            executeCommand((byte) 10, result); // 下载失败
        }
    }

    @Override
    public void onDownloadDone(DownloadResult result) {
        // A finished APK is installed from getInstallFilePath, and the controller moves to
        // installedState. Finished material sends command 5 first, then sets the image and queues
        // the response, the reverse of the order in showFromCache.
        if (result.getType() == 100) {
            if (getInstallFilePath() == null) {
                Logger.error("StateDownloading can't deal COMMAND_DOWNLOAD_DONE event, because get path error.");
            } else {
                String filePath = getInstallFilePath();
                Logger.info("install apk " + filePath);
                installApk(filePath);
                setState(installedState);
            }
        } else {
            executeCommand((byte) 5, result); // 预加载完成
            showAdImage(adInfo.resourceUrl);
            AdResponseCache.getInstance().addResponse(adResponse);
        }
    }
    public CloseListener getNotifier(){
        return this;
    }

    @Override
    public void onAdClosed() {
        // finishAd runs only in displayState and clears adListener through closeAd, so the
        // onAdClose below fires only when the ad was not in displayState; the exit report is sent
        // in both cases.
        if (state == displayState) {
            finishAd();
        }
        new ReportTask(adResponse).reportExit();

        if (adListener != null) {
            adListener.onAdClose();
        }
    }
}
