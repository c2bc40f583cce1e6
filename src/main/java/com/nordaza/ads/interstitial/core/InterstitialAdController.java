/*
 * Drives one interstitial ad through its states. It requests an ad, receives the response as a
 * RequestListener, tracks whether the loaded ad was shown, and reacts to web view URLs, APK
 * download results and install events. Each state object is a field here and holds this
 * controller, reading adData and adResponse and calling back into startDownload, installApk,
 * register and setState. Command codes match the events the states handle: 7 click, 8 install
 * done, 9 close, 4 loaded, 3 load failed. A cached response that is unexpired and unused is
 * replayed without a new request.
 */
package com.nordaza.ads.interstitial.core;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.nordaza.ads.commonlib.base.AdProvider;
import com.nordaza.ads.commonlib.base.AdState;
import com.nordaza.ads.commonlib.base.BaseAdController;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.data.AdBean;
import com.nordaza.ads.data.AdConfig;
import com.nordaza.ads.data.AdRequest;
import com.nordaza.ads.data.AdRequestTask;
import com.nordaza.ads.data.BaseAdResponse;
import com.nordaza.ads.data.JsonAdResponse;
import com.nordaza.ads.data.ReportTask;
import com.nordaza.ads.data.RequestListener;
import com.nordaza.ads.download.ApkInstallTask;
import com.nordaza.ads.download.DownloadResult;
import com.nordaza.ads.download.ResultCallback;
import com.nordaza.ads.interstitial.activity.InterstitialActivity;
import com.nordaza.ads.interstitial.listener.InterstitialListener;
import com.nordaza.ads.interstitial.listener.InterstitialWebListener;
import com.nordaza.ads.interstitial.view.InterstitialAdView;

import java.io.File;

public class InterstitialAdController extends BaseAdController implements ResultCallback, RequestListener, InterstitialWebListener {

    protected InterstitialAdView adView;
    private InterstitialListener adListener;
    AdState idleState = new IdleState(this);
    AdState requestAdState = new RequestAdState(this);
    AdState loadedState = new LoadedState(this);
    AdState displayState = new DisplayState(this);
    AdState downloadingState = new DownloadingState(this);
    AdState installState = new InstallState(this);
    JsonAdResponse adResponse = null;
    AdBean adData = null;
    /**
     * Starts true so nothing can be shown before a load; onSuccess clears it and onWebViewShown
     * sets it again, so each loaded ad can be shown once.
     */
    private boolean used = true;  //广告是否已经展示过了
    /**
     * Limits impressions to one per display; cleared in onAdClosed through resetShownFlag.
     */
    private boolean impressionReported = false;

    public InterstitialAdController(AdProvider listener) {
        super(listener);
        state = idleState;
    }

    public void setAdView(InterstitialAdView adView) {
        this.adView = adView;
    }

    public void setListener(InterstitialListener listener) {
        this.adListener = listener;
    }

    public InterstitialAdView getAdView() {
        return adView;
    }

    public AdBean getAdData(){
        return this.adData;
    }

    public JsonAdResponse getAdResponse() {
        return adResponse;
    }

    /**
     * 获取文件的另存路径
     */
    public String getDownloadFilePath() {
        String filePath;

        if (adData != null && adData.clickUrls.size() > 0) {
            // Named from the hash code of the first click URL, so repeated clicks on one ad map to
            // one file; a URL whose hash is 12345 is saved as 12345安装包.apk under the APK root, and
            // a negative hash keeps its minus sign.
            filePath = FileUtils.getApkRootPath() + File.separator + adData.clickUrls.get(0).hashCode() + "安装包.apk";
        } else {
            Logger.error("getClickUrlSaveFilePath error");
            filePath = null;
        }

        return filePath;
    }

    /**
     * 获取该条广告的目标地址 url
     */
    public String getClickUrl() {
        String clickUrl;

        if (adData != null && adData.clickUrls.size() > 0) {
            clickUrl = adData.clickUrls.get(0);
        } else {
            Logger.error("getClickUrl error");
            clickUrl = null;
        }

        return clickUrl;
    }

    //判断广告是否过期
    private boolean isResponseExpired(JsonAdResponse response) {
        if (response != null) {
            AdBean ad = response.getFirstItem();
            // A response with no first item counts as not expired.
            if (ad == null) return false;
            Logger.debug(" ad.expired  " + ad.expiredTime + "  adResponse.createTime " + response.timestamp);
            // expiredTime is in minutes, and zero or less means no expiry; with expiredTime 30 and
            // a response 31 minutes old, 1860000 ms exceeds 1800000 ms, so the ad is expired.
            if (ad.expiredTime > 0 && System.currentTimeMillis() - response.timestamp > ad.expiredTime * 60 * 1000) {
                //广告过期
                Logger.debug("广告过期了");
                return true;
            }
        }
        return false;
    }

    protected void startDownload(String url) {
        // A null or empty URL, as getClickUrl returns for an ad without click URLs, stops here.
        if (TextUtils.isEmpty(url)) {
            Logger.error("StateDownloading can't deal COMMAND_CLICK_AD event, because get url error.");
            return;
        }

        ApkInstallTask.Builder builder = new ApkInstallTask.Builder(AppUtils.appContext);
        builder.setUrl(url);
        // The result comes back to this controller through onDownloadDone or onDownloadFailed.
        builder.setCallback(this);
        builder.build().start();
    }

    public void prepareAd() {
        boolean usable = false;
        // A stored response is reused only when it exists, has not expired and has not been shown
        // yet.
        if(adResponse != null &&!isResponseExpired(adResponse) && !used) {
            usable = true;
        }
        if (usable) {
            Logger.debug("popResponse"); //缓存
            // Entering the request state before calling onSuccess lets the cached response's load
            // event be handled the same way as a fresh one.
            setState(requestAdState);
            this.onSuccess(adResponse);
        } else {
            setState(idleState);
            // Otherwise command 2 is sent from idle to request a new ad.
            executeCommand((byte) 2, null); // 请求广告
        }
    }

    /**
     * 判断当前广告是否已经准备好
     */
    public boolean isAdReady(){
        boolean ready = adResponse != null && !used && !isResponseExpired(adResponse);
        if(!ready){
            Logger.debug("this Splash has been used, or expired");
        }
        return ready;
    }


    public void showAd() {
        // used is true both before any load and after a show, so showAd does nothing in either
        // case.
        if (used) {
            Logger.debug("this Splash has been used,or not loaded");
        } else {
            executeCommand((byte) 1, null); // 展示广告
        }
    }

    public void launchActivity(){
        Intent intent = new Intent(AppUtils.appContext, InterstitialActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The activity reads the controller from a static field, so it reaches only the most
        // recently launched controller.
        InterstitialActivity.controller = this;
        AppUtils.appContext.startActivity(intent);
    }

    public void showAdView() {
        if (adView == null || adData == null) return;
        adView.loadContent(adData.resourceUrl);
    }

    public void onPreLoadDone() {
        Logger.debug("InterstitialAd preLoadDone");
    }

    public void closeAd() {
        Activity activity = null;
        // Finishing an Activity context replaces the direct onAdClosed call made for any other
        // context.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        if (activity != null) {
            activity.finish();
        } else {
            onAdClosed();
        }
    }

    public void resumeDisplayState() {
        if (state != null && state == installState) {
            setState(displayState);
        }
    }

    public void onAdClosed() {
        if (adListener != null) {
            adListener.onAdClose();
        }
        // Only a displayed ad returns to idle; states such as downloading or install are left
        // unchanged.
        if (state == displayState) {
            setState(idleState);
        }
        // Lets the next display of a reloaded ad report its impression again.
        resetShownFlag();
    }

    public AdConfig buildAdRequestParams() {
        AdConfig config = new AdConfig(AppUtils.appContext);
        config.setAdType(adProvider.getAdType());
        config.setVideoWidth(adProvider.getAdWidth());
        config.setVideoHeight(adProvider.getAdHeight());
        return config;
    }

    public void fetchAd() {
        // The slot is the third part of the ID, which InterstitialAd has already checked as an
        // integer.
        int slotId  =Integer.parseInt(adProvider.getAdUnitID().split("-")[2]);
        AdRequest request = createAdRequest(this);
        new AdRequestTask(AppUtils.appContext, slotId, request).execute();
    }

    public AdRequest createAdRequest(RequestListener listener) {
        AdRequest. Builder builder = new AdRequest.Builder(AppUtils.appContext);
        builder.setListener(listener);
        builder.setParams(buildAdRequestParams());
        return builder.build();
    }

    @Override
    public void onEvent(int event, Object data) {
        Logger.debug("onNotify -- + " + event);
        if (event == 3) { // 安装广播
            executeCommand((byte) 8, data); // 安装完成
            // data is a package name; only an install whose package equals the ad's deepUrl is
            // reported.
            checkInstalledPackage((String) data);
            unregister();
        }
    }

    //检测安装包名
    private void checkInstalledPackage(String packageName) {
        if (packageName.equals(adData.deepUrl)) {
            ReportTask report = new ReportTask(adResponse);
            report.reportInstall();
        }
    }

    @Override
    public void onError(AdRequest request, int errorCode) {
        if (adListener != null) {
            adListener.onAdShowFailed(errorCode);
        }
    }


    @Override
    public void onSuccess(BaseAdResponse response) {
        adResponse = (JsonAdResponse) response;
        // Both fields are replaced before the item count is checked, so an empty response still
        // overwrites the stored ad.
        adData = (AdBean) response.getFirstItem();
        if (response.getItems().size() <= 0) {
            // Result code 1 becomes listener error 201 and code 2 error 202, with no state change;
            // any other code sends command 3.
            switch (response.getResultCode()) {
                case 1:
                    if (adListener != null) {
                        adListener.onAdShowFailed(201);
                    }
                    return;

                case 2:
                    if (adListener != null) {
                        adListener.onAdShowFailed(202);
                    }
                    return;

                default:
                    //item列表为空，没有申请到广告
                    executeCommand((byte) 3, null); // 加载失败
                    return;
            }
        }
        executeCommand((byte) 4, null); // 加载完成
        // Cleared only after command 4, so the loaded state and view content are set up before the
        // ad counts as ready.
        used = false;  //重置广告计数标志位
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    @Override
    public void onDownloadFailed(DownloadResult result) {
        Logger.debug("Download APK failed!");
    }

    @Override
    public void onDownloadDone(DownloadResult result) {
        Logger.debug("Download APK Done!");
        if (result.getStatus() == 100) { //下载成功之后打开saveFile
            // A null path means the ad has no click URLs, so the finished download is not
            // installed.
            if (getDownloadFilePath() == null) {
                Logger.error("StateDownloading can't deal COMMAND_DOWNLOAD_DONE event, because get path error.");
                return;
            }
            String saveFile = getDownloadFilePath();
            Logger.debug("install apk " + saveFile);
            installApk(saveFile);
            setState(installState);
        }
    }


    /**
     * 通知监听者广告被点击
     */
    public void notifyAdClick() {
        if(adListener != null)
            adListener.onAdClick();
    }


    @Override
    public void onUrlLoading(String url) {
        // A close link reports an exit and sends command 9, a finishLoad link sends command 5, and
        // any other URL goes to handleUrl.
        if (url.startsWith("biddingx://close")) {
            ReportTask report = new ReportTask(adResponse);
            report.reportExit();
            onClickClose();
        } else if (url.startsWith("biddingx://finishLoad")) {
            onWebviewLoaded(null);
        } else {
            handleUrl(url);
        }
    }


    private void handleUrl(String url) {
        ReportTask report = new ReportTask(adResponse);

        if (url.startsWith("http")) {
            executeCommand((byte) 7, url); // 点击广告
        } else if (url.startsWith("biddingx://click")) { //广告内点击
            notifyAdClick();
            executeCommand((byte) 7, url);
        } else if (url.startsWith("open://")) {  //deeplink
            String packageName = url.replace("open://", "");
            AppUtils.launchApp(AppUtils.appContext, packageName);
            report.reportStart();
        } else if (url.startsWith("market://")) {  //跳转应用商店
            AppUtils.openUrl(AppUtils.appContext, url);
            report.reportClick(url);
        }
    }



    private void onClickClose() {
        Logger.debug("onClickClose");
        executeCommand((byte) 9, null); // 点击关闭按钮
    }


    private void onWebviewLoaded(Object data) {
        Logger.debug("onWebviewLoadDone");
        executeCommand((byte) 5, null); // 网页加载完成
    }


    @Override
    public void onWebViewHidden() {
        Logger.debug("Interstitial onWebViewHidden");
    }

    /**
     * 异步回调，用来判断广告View的展现
     */
    @Override
    public void onWebViewShown(){
        // Marks the ad as used, so it cannot be shown again without a new load; the impression is
        // reported once until closing clears the flag.
        if(adListener != null)
            adListener.onAdShowSuccess();
        // 表明广告已经展现过
        used = true;

        if (!impressionReported) {
            impressionReported = true; //表明广告已经展示
            reportImpression();
        }
    }

    /**
     * 上报曝光
     */
    private void reportImpression() {
        ReportTask report = new ReportTask(adResponse);
        report.reportImpression();
    }

    /**
     * 上层调用者接口的回调
     */
    public void notifyShowFailed(){
        // Sends error code 2 to the listener.
        if(adListener != null)
            adListener.onAdShowFailed(2);
    }

    /**
     * 重置AdController中的标志位
     */
    private void resetShownFlag(){
        // 表明广告还没展示过，可以重复使用
        impressionReported = false;
    }



}
