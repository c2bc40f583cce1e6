/*
 * Runs one video native ad from start to end: it requests the ad, downloads its images and zipped
 * video, keeps decoded bitmaps, and turns view events into byte commands for a StateMachine.
 * loadAd sends an AdRequest whose listener is this controller. onSuccess then stores the response
 * and its first item and dispatches command 4 when there are items. preLoadAd queues the resource
 * downloads with this controller as the callback, and onDownloadDone unzips the video and sets
 * videoUrl before dispatching 5. The public getters throw VideoNativeAdException until a response
 * has been stored, and a click can download or install an APK and later report the install.
 */
package com.nordaza.ads.nativead.video.controller;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;

import com.nordaza.ads.commonlib.base.AdProvider;
import com.nordaza.ads.commonlib.core.AdType;
import com.nordaza.ads.commonlib.base.BaseAdController;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.BitmapLoader;
import com.nordaza.ads.commonlib.util.ConnectionUtils;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.data.AdBean;
import com.nordaza.ads.data.AdConfig;
import com.nordaza.ads.data.AdRequest;
import com.nordaza.ads.data.AdRequestTask;
import com.nordaza.ads.data.AdResourceTask;
import com.nordaza.ads.data.BaseAdResponse;
import com.nordaza.ads.data.JsonAdResponse;
import com.nordaza.ads.data.ReportTask;
import com.nordaza.ads.data.RequestListener;
import com.nordaza.ads.data.ResultListener;
import com.nordaza.ads.data.VideoInfo;
import com.nordaza.ads.download.AdResourceDownloader;
import com.nordaza.ads.download.ApkInstallTask;
import com.nordaza.ads.download.DownloadManager2;
import com.nordaza.ads.download.DownloadResult;
import com.nordaza.ads.download.ResultCallback;
import com.nordaza.ads.nativead.video.BitmapCache;
import com.nordaza.ads.nativead.video.NativeImage;
import com.nordaza.ads.nativead.video.VideoNativeAd;
import com.nordaza.ads.nativead.video.VideoNativeAdException;
import com.nordaza.ads.nativead.video.VideoNativeAdView;
import com.nordaza.ads.nativead.video.listener.SplashControlListener;
import com.nordaza.ads.nativead.video.listener.VideoNativeAdListener;

import java.io.File;

/**
 * The same instance is passed as the request listener in buildRequest, the download callback in
 * preLoadAd and handleClickAd, and the view's inner listener in setAdView, so every result and
 * event comes back here.
 */
public class VideoNativeAdController extends BaseAdController implements ResultCallback, RequestListener, SplashControlListener {
    /**
     * The provider cast to VideoNativeAd; this is the object handed back in every adListener
     * callback.
     */
    private VideoNativeAd nativeAd;
    /**
     * Holds decoded logo, icon and shot bitmaps under the key String.valueOf(url.hashCode());
     * cacheImages fills it and the image getters read it.
     */
    private BitmapCache bitmapCache;

    /**
     * Receives every command from executeCommand; the to* methods switch its state directly.
     */
    private StateMachine stateMachine;
    private VideoNativeAdListener adListener;

    /**
     * onSuccess sets this together with adInfo, which is the response's first item; most getters
     * need both to be non-null.
     */
    private JsonAdResponse adResponse;
    private AdBean adInfo;
    protected VideoNativeAdView adView;

    private String videoUrl;

    /**
     * Lets reportFirstImpression send the impression report and onDisplayAd only once per
     * controller, whether completion or a click triggers it.
     */
    private boolean impressionReported = false;
    /**
     * Set when play is clicked or the ad resumes and cleared when the video completes; onAdVisible
     * reads it to decide whether to resume with command 26.
     */
    private boolean suspended = false;

    private int errorCount = 0;

    private boolean autoPlay = true;
    /**
     * When true, onAdVisible always dispatches 26, whatever the value of suspended.
     */
    private boolean forceResume = false;

    public VideoNativeAdController(AdProvider provider) {
        super(provider);

        nativeAd = (VideoNativeAd) provider;

        bitmapCache = new BitmapCache();

        stateMachine = new StateMachine(this);

    }

    public void setListener(VideoNativeAdListener listener) {
        this.adListener = listener;
    }

    /**
     * The adResponse check is needed because isExpired returns false when no response is stored.
     */
    public boolean isReady() {
        return !isExpired() && adResponse != null;
    }

    public void showAdView() {
        if (adView != null) {
            adView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing until a response and its first item exist. The logo URL is always queued and
     * the icon only when non-empty. Only the first video entry counts: its shot image and its zip
     * file. Results arrive through this controller's ResultCallback methods.
     */
    public void preLoadAd() {
        AdBean bean = getAdInfo();
        if (adResponse != null && bean != null) {
            Logger.info("VideoNativeAdController preLoadAd mAdResponse " + adResponse + " mobAdBean " + bean);
            AdResourceDownloader.Builder builder = new AdResourceDownloader.Builder()
                    .setCallback(this)
                    .setResourceType(AdType.NATIVE_AD_VIDEO)
                    .setCacheDir(FileUtils.getSspRootPath())
                    .addPictureUrl(bean.logoUrl); // 下载logo

            if (!TextUtils.isEmpty(bean.icon)) {
                builder.addPictureUrl(bean.icon);
            }

            // 先执行资源预加载
            if (bean.videos != null && bean.videos.size() > 0) {
                VideoInfo info = bean.videos.get(0);
                if (!TextUtils.isEmpty(info.shotUrl)) {
                    builder.addPictureUrl(info.shotUrl);
                }
                builder.addZipUrl(info.fileUrl);
            }

            builder.build().start();
        }
    }

    /**
     * Passes null to cacheImages, so image paths are rebuilt from the root path and URL hashes
     * rather than read from a download result.
     */
    public void notifyReceiveAd() {
        Logger.info("AdController preloadDone ");
        if (adListener != null) {
            cacheImages(null);
            adListener.onReceiveAd(nativeAd);
        }
    }

    public void onPreloadDone(DownloadResult result) {
        Logger.info("AdController preloadDone " + result);
        if (adListener != null) {
            cacheImages(result);
            adListener.onReceiveAd(nativeAd);
        }
    }

    /**
     * Each of logo, icon and video shot gets the same treatment. With a result, the path comes
     * from the result. Without one, it is the root path plus the URL hash plus ".png"; for
     * example, a URL hashing to 12345 gives "<root>/12345.png" and cache key "12345". The bitmap
     * is decoded with -1,-1 as the sampling arguments. A missing file is only logged, and the
     * getters then return an image with no drawable.
     */
    private void cacheImages(DownloadResult result) {
        synchronized (this) {
            String logoUrl = getLogoUrl();
            String logoPath = "";
            if (!TextUtils.isEmpty(logoUrl)) {
                if (result == null) {
                    logoPath = FileUtils.getSspRootPath() + File.separator
                            + logoUrl.hashCode() + ".png";
                } else {
                    logoPath = result.getFilePath(logoUrl);
                }

                if (!TextUtils.isEmpty(logoPath) &&
                        FileUtils.fileExists(logoPath)) {
                    Bitmap bitmap = BitmapLoader.decodeSampledFile(logoPath, -1, -1);
                    bitmapCache.put(String.valueOf(logoUrl.hashCode()), bitmap);
                } else {
                    Logger.info("getDrawable image:" + logoPath + " not existed, you maybe execute disableImageResourcePreload()");
                }
            }

            String iconUrl = getIconUrl();
            String iconPath = "";
            if (!TextUtils.isEmpty(iconUrl)) {
                if (result == null) {
                    iconPath = FileUtils.getSspRootPath() + File.separator
                            + iconUrl.hashCode() + ".png";
                } else {
                    iconPath = result.getFilePath(iconUrl);
                }
                if (!TextUtils.isEmpty(iconPath) &&
                        FileUtils.fileExists(iconPath)) {
                    Bitmap bitmap = BitmapLoader.decodeSampledFile(iconPath, -1, -1);
                    bitmapCache.put(String.valueOf(iconUrl.hashCode()), bitmap);
                } else {
                    Logger.info("getDrawable image:" + iconPath + " not existed, you maybe execute disableImageResourcePreload()");
                }
            }

            String videoShotUrl = getVideoShotUrl();
            String videoShotPath = "";
            if (!TextUtils.isEmpty(videoShotUrl)) {
                if (result == null) {
                    videoShotPath = FileUtils.getSspRootPath() + File.separator
                            + videoShotUrl.hashCode() + ".png";
                } else {
                    videoShotPath = result.getFilePath(videoShotUrl);
                }

                if (!TextUtils.isEmpty(videoShotPath) &&
                        FileUtils.fileExists(videoShotPath)) {
                    Bitmap bitmap = BitmapLoader.decodeSampledFile(videoShotPath, -1, -1);
                    bitmapCache.put(String.valueOf(videoShotUrl.hashCode()), bitmap);
                } else {
                    Logger.info("getDrawable image:" + videoShotPath + " not existed, you maybe execute disableImageResourcePreload()");
                }
            }
        }
    }

    /**
     * Like the other public getters, this throws until onSuccess has stored a response with a
     * first item.
     */
    public String getTitle() throws VideoNativeAdException {
        if (adResponse == null || getAdInfo() == null) {
            throw new VideoNativeAdException("VideoNativeAd title not found");
        }

        return getAdInfo().title;
    }

    public String getDescription() throws VideoNativeAdException {
        if (adResponse == null || getAdInfo() == null) {
            throw new VideoNativeAdException("VideoNativeAd description not found");
        }

        return getAdInfo().description;
    }

    /**
     * Looks for a cached bitmap under the icon URL's hash; when nothing was cached, it returns a
     * NativeImage holding only the URL.
     */
    public VideoNativeAd.Image getIcon() throws VideoNativeAdException {
        if (adResponse == null || getAdInfo() == null) {
            throw new VideoNativeAdException("VideoNativeAd Icon not found");
        }

        if (bitmapCache != null) {

            Bitmap bitmap = bitmapCache.get(String.valueOf(getAdInfo().icon.hashCode()));
            if (bitmap != null) {
                return new NativeImage(getAdInfo().icon, new BitmapDrawable(bitmap));
            }
        }

        return new NativeImage(getAdInfo().icon);
    }

    private String getIconUrl() {
        String ret = null;
        if (adResponse != null && getAdInfo() != null) {
            ret = getAdInfo().icon;
        }

        return ret;
    }

    /**
     * Also needs at least one video with a non-null first entry; the bitmap lookup uses that
     * entry's shotUrl hash.
     */
    public VideoNativeAd.Image getVideoShot() throws VideoNativeAdException {
        if (adResponse == null || getAdInfo() == null || getAdInfo().videos.size() <= 0 || (getAdInfo().videos.get(0) == null)) {
            throw new VideoNativeAdException("VideoNativeAd video shot not found");
        }

        if (bitmapCache != null) {
            Bitmap bitmap = bitmapCache.get(String.valueOf(getAdInfo().videos.get(0).shotUrl.hashCode()));
            if (bitmap != null) {
                return new NativeImage(getAdInfo().videos.get(0).shotUrl, new BitmapDrawable(bitmap));
            }
        }

        return new NativeImage(getAdInfo().videos.get(0).shotUrl);
    }

    /**
     * Returns null instead of throwing, so cacheImages can skip the shot when there is no video.
     */
    private String getVideoShotUrl() {
        String ret = null;
        if (adResponse != null && getAdInfo() != null) {
            if (getAdInfo().videos.size() > 0) {
                VideoInfo videoInfo = getAdInfo().videos.get(0);
                if (videoInfo != null) {
                    ret = videoInfo.shotUrl;
                }
            }
        }
        return ret;
    }

    /**
     * The zip URL of the first video; unzipAdResource uses it as the key for finding the extracted
     * video file in the unzip result.
     */
    private String getVideoResourceUrl() {
        String ret = null;
        if (adResponse != null && getAdInfo() != null) {
            if (getAdInfo().videos.size() > 0) {
                VideoInfo videoInfo = getAdInfo().videos.get(0);
                if (videoInfo != null) {
                    ret = videoInfo.fileUrl;
                }
            }
        }
        return ret;
    }

    /**
     * Can return null even after these checks pass, because videoUrl is only set once unzipping
     * succeeds.
     */
    public String getVideoUrl() throws VideoNativeAdException {
        if (adResponse == null || getAdInfo() == null || getAdInfo().videos.size() <= 0 || (getAdInfo().videos.get(0) == null)) {
            throw new VideoNativeAdException("VideoNativeAd video not found");
        }

        return videoUrl;
    }

    public VideoNativeAd.Image getLogo() throws VideoNativeAdException {
        if (adResponse == null || getAdInfo() == null) {
            throw new VideoNativeAdException("VideoNativeAd Logo not found");
        }

        if (bitmapCache != null) {
            Bitmap bitmap = bitmapCache.get(String.valueOf(getAdInfo().logoUrl.hashCode()));
            if (bitmap != null) {
                return new NativeImage(getAdInfo().logoUrl, new BitmapDrawable(bitmap));
            }

        }

        return new NativeImage(getAdInfo().logoUrl);
    }

    private String getLogoUrl() {
        String ret = null;
        if (adResponse != null && getAdInfo() != null) {
            ret = getAdInfo().logoUrl;
        }

        return ret;
    }

    public String getButtonContent() throws VideoNativeAdException {
        if (adResponse == null || getAdInfo() == null) {
            throw new VideoNativeAdException("VideoNativeAd buttonContent not found");
        }

        return getAdInfo().buttonText;
    }

    public void hideAdView() {
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * The slot id is the third dash-separated field of the ad unit ID, so "a-b-42" gives 42. With
     * fewer than three fields or a non-numeric field, this line throws. The request result comes
     * back through onSuccess or onError.
     */
    public void loadAd() {
        int slotId = Integer.parseInt(adProvider.getAdUnitID().split("-")[2]);

        AdRequest request = buildRequest(this);
        new AdRequestTask(AppUtils.appContext, slotId, request).execute();
    }

    public AdRequest buildRequest(RequestListener requestListener) {
        AdRequest.Builder builder = new AdRequest.Builder(AppUtils.appContext);
        builder.setListener(requestListener);
        builder.setParams(buildAdSpec());
        return builder.build();
    }

    /**
     * Takes the ad type and the video width and height from the provider.
     */
    public AdConfig buildAdSpec() {
        AdConfig config = new AdConfig(AppUtils.appContext);

        config.setAdType(adProvider.getAdType());
        config.setVideoWidth(adProvider.getAdWidth());
        config.setVideoHeight(adProvider.getAdHeight());
        return config;
    }

    /**
     * If a stored response is still valid, it moves the machine to the request state and replays
     * onSuccess with it instead of fetching again. Otherwise it goes idle and dispatches command
     * 2.
     */
    public void popResponse() {
        if (adResponse != null && !isExpired()) {
            Logger.info("popResponse!");

            stateMachine.toRequestAd();
            onSuccess(adResponse);
        } else {
            stateMachine.toIdle();
            executeCommand((byte) 2, null);
        }
    }

    public AdBean getAdInfo() {
        return adInfo;
    }

    /**
     * Registers this controller for the view's events and makes the view its own click listener.
     */
    public void setAdView(VideoNativeAdView adView) {
        this.adView = adView;
        if (this.adView != null) {
            this.adView.setNativeAdInnerListener(this);
            this.adView.setOnClickListener(adView);
        } else {
            Logger.error("NativeAdView maybe is null");
        }
    }

    /**
     * expiredTime is taken as minutes against the response timestamp in milliseconds. For example,
     * expiredTime 30 means expired once more than 1,800,000 ms have passed. A value of 0 or less
     * never expires.
     */
    public boolean isExpired() {
        boolean ret = false;

        if (adResponse != null) {
            AdBean adBean = getAdInfo();

            if (adBean != null) {
                Logger.info(" ad.expired " + " " + adBean.expiredTime + "  adResponse.createTime " + adResponse.timestamp);
                if (adBean.expiredTime > 0 &&
                        System.currentTimeMillis() - adResponse.timestamp > adBean.expiredTime * 60 * 1000) {
                    ret = true;
                    Logger.info("广告过期了");
                }
            }
        }

        return ret;
    }

    /**
     * The listener hears of the failure before command 3 reaches the state machine.
     */
    @Override
    public void onError(AdRequest request, int errorCode) {
        if (adListener != null) {
            adListener.onFailed(nativeAd, errorCode);
        }
        executeCommand((byte) 3, null);
    }

    /**
     * A null response only notifies the failure with -1 and leaves state untouched. Any other
     * response is stored even when it has no items. Result code 1 maps to listener error 201 and
     * code 2 to 202. Any other code with no items dispatches command 3 without notifying the
     * listener. Items present dispatch command 4.
     */
    @Override
    public void onSuccess(BaseAdResponse response) {
        Logger.info("VideoNativeAdController onReceiveResponse");
        if (response == null) {
            if (adListener != null) {
                adListener.onFailed(nativeAd, -1);
            }
            Logger.error("onReceiveResponse is null.");
            return;
        }

        // 广告物料数据
        adResponse = (JsonAdResponse) response;
        adInfo = (AdBean) response.getFirstItem();
        // 广告物料信息
        if (response.getItems().size() <= 0) {
            switch (response.getResultCode()) {
                case 1:
                    if (adListener != null) {
                        adListener.onFailed(nativeAd, 201);
                    }
                    break;
                case 2:
                    if (adListener != null) {
                        adListener.onFailed(nativeAd, 202);
                    }
                    break;
                default:
                    executeCommand((byte) 3, null);
                    break;
            }
        } else {
            executeCommand((byte) 4, null);
        }
    }

    /**
     * Recreates the state machine if it is missing, so commands are never dropped for lack of one.
     */
    @Override
    public void executeCommand(byte command, Object param) {
        if (stateMachine == null) {
            stateMachine = new StateMachine(this);
        }
        stateMachine.dispatch(command, param);
    }

    /**
     * Order matters. The click command goes out with the first click URL, and a click counts as
     * the first impression if none was reported yet. Then the listener is told and the click is
     * reported.
     */
    @Override
    public void onAdClick() {
        Logger.info("VideoNativeAdView onClickAd");

        // 处理点击事件  点击跳转 or下载apk
        executeCommand((byte) 7, getClickUrl());

        reportFirstImpression();

        if (adListener != null) {
            adListener.onClickAd(nativeAd);
        }

        reportClick();
    }

    /**
     * Only reports when the first item's controlFlag is 1; a stored adResponse is required here.
     */
    protected void reportClick() {
        // 上报点击
        if (adResponse.getFirstItem().controlFlag == 1) {
            new ReportTask(adResponse).reportDefaultClick();
        }
    }

    /**
     * Sends the same command as onAdInvisible but also forces the machine back to idle.
     */
    @Override
    public void onAdDismiss() {
        executeCommand((byte) 29, null);
        stateMachine.toIdle();
    }

    @Override
    public void onAdShow() {
        handleStateEvent();
    }

    /**
     * Completion sends command 22, makes sure the impression is reported, and clears suspended so
     * a later onAdVisible won't resume.
     */
    @Override
    public void onVideoCompleted() {
        executeCommand((byte) 22, null);
        reportFirstImpression();
        suspended = false;
    }

    @Override
    public void onClickPlay() {
        executeCommand((byte) 26, null);
        suspended = true;
    }

    /**
     * Resumes with command 26 when forceResume is set or playback was suspended before; suspended
     * stays true in both cases.
     */
    @Override
    public void onAdVisible() {
        if (forceResume) {
            executeCommand((byte) 26, null);
            suspended = true;
        } else {
            if (suspended) {
                executeCommand((byte) 26, null);
                suspended = true;
            }
        }
    }

    @Override
    public void onAdInvisible() {
        executeCommand((byte) 29, null);
    }

    /**
     * The play time falls back to 15 when there is no nativeAd, and the report is built from the
     * stored response.
     */
    void reportFirstImpression() {
        if (!impressionReported) {
            Logger.info("VideoNativeAdView First Impression");
            int playTime = nativeAd != null ? nativeAd.getPlayTime() : 15;
            // 第一次曝光上报
            new ReportTask(adResponse).reportVideoAndImage(playTime);
            impressionReported = true;

            if (adListener != null) {
                adListener.onDisplayAd(nativeAd);
            }
        }
    }

    private void handleStateEvent() {
        stateMachine.toDisplay();
    }

    @Override
    public void onDownloadFailed(DownloadResult result) {
        executeCommand((byte) 10, result);
    }

    /**
     * Status 100 marks the APK download: it is installed from the hash-derived path and the
     * machine moves to the install state. Any other status is treated as the video zip and
     * unzipped.
     */
    @Override
    public void onDownloadDone(DownloadResult result) {
        if (result.getStatusCode() == 100) {
            if (getApkFilePath() == null) {
                Logger.error("StateDownloading can't deal COMMAND_DOWNLOAD_DONE event, because get path error.");
                return;
            }
            String path = getApkFilePath();
            Logger.info("install apk " + path);
            installApk(path);
            stateMachine.toInstall();
        } else {
            unzipAdResource(result);
        }
    }

    private void unzipAdResource(DownloadResult result) {

        Logger.info("下载视频广告资源 zip 成功 ");
        if (getAdInfo() != null) {
            new AdResourceTask.Builder()
                    .setAdData(getAdInfo())
                    .setResultState(result)
                    .setAdType(AdType.NATIVE_AD_VIDEO)
                    .setHashKey(adResponse.getRequestId())
                    .setResultListener(new ResultListener() {
                        @Override
                        public void onSuccess(DownloadResult unZipResult) {
                            Logger.info("dealReceiveAdResourceZip onUnzipAdResSuccess ");

                            videoUrl = "file://" + unZipResult.getFilePath(getVideoResourceUrl());
                            executeCommand((byte) 5, unZipResult);
                        }

                        @Override
                        public void onFailure(DownloadResult unZipResult) {
                            Logger.error("dealReceiveAdResourceZip onUnzipAdResFail ");
                            if (adListener != null) {
                                adListener.onFailed(nativeAd, 2);
                            }
                        }
                    })
                    .build()
                    .execute();
            Logger.info("start unzipAdResRequest");
        }
    }


    /**
     * The path is the APK root, the first click URL's hash and a fixed suffix. The same URL always
     * maps to the same file, which lets handleClickAd find an earlier download. It returns null
     * when there is no response, item or click URL.
     */
    public String getApkFilePath() {
        String filePath = null;
        if (adResponse != null && getAdInfo() != null && getAdInfo().clickUrls.size() > 0) {
            filePath = FileUtils.getApkRootPath()
                    + File.separator + getAdInfo().clickUrls.get(0).hashCode()
                    + "安装包.apk";
        } else {
            Logger.error("getClickUrlSaveFilePath error");
        }
        return filePath;
    }

    /**
     * Only event 3 is handled, and its param must be a String package name. It dispatches 8,
     * reports an install when the package matches, and then unregisters the listener that
     * handleClickAd registered.
     */
    @Override
    public void onEvent(final int eventId, final Object param) {
        Logger.info("onNotify -- + " + eventId);
        if (eventId == 3) {
            executeCommand((byte) 8, param);
            handleInstallEvent((String) param);
            unregister();
        }
    }


    /**
     * Reports the install only when the package name equals the ad's deepUrl; a null packageName
     * would throw here.
     */
    private void handleInstallEvent(String packageName) {
        // 重新加载无广告后 adInfo 为空
        if (adInfo != null && packageName.equals(adInfo.deepUrl)) {
            new ReportTask(adResponse).reportInstall();
        }
    }

    public BaseAdResponse getAdResponse() {
        return adResponse;
    }

    /**
     * Checks in order: no APK path means return; an empty URL is only logged; an active download
     * shows a toast; an existing file is installed. Otherwise the download starts only when the
     * network is up, with this as the callback, and register() runs either way so a later install
     * event is still caught.
     */
    public void handleClickAd() {
        // 处理广告点击事件， 下载 or 打开下载包
        if (getApkFilePath() == null) {
            Logger.error("StateDownloading can't deal COMMAND_CLICK_AD event, because get path error.");
            return;
        }
        String url = getClickUrl();
        if (TextUtils.isEmpty(url)) {
            Logger.error("download apk url is empty.");
        } else {
            // 如果当前正在下载
            if (DownloadManager2.getInstance().isDownloading(url)) {
                AppUtils.showToast(AppUtils.appContext, "正在下载中");
            } else {
                String path = getApkFilePath();
                if (FileUtils.fileExists(path)) {
                    installApk(path);
                } else {
                    if (ConnectionUtils.isNetworkAvailable(AppUtils.appContext)) {
                        if (TextUtils.isEmpty(url)) {
                            Logger.error("StateDownloading can't deal COMMAND_CLICK_AD event, because get url error.");
                            return;
                        }
                        ApkInstallTask.Builder builder = new ApkInstallTask.Builder(AppUtils.appContext);
                        builder.setUrl(url);
                        builder.setCallback(this);
                        builder.build().start();
                    }

                    register();
                }
            }
        }
    }

    /**
     * Reads the first item through adResponse rather than adInfo; onSuccess makes them the same
     * item.
     */
    public String getClickUrl() {
        String url = null;
        if (adResponse != null && adResponse.getFirstItem() != null && adResponse.getFirstItem().clickUrls.size() > 0) {
            url = adResponse.getFirstItem().clickUrls.get(0);
        } else {
            Logger.error("getClickUrl error");
        }

        return url;
    }

    /**
     * Reports failure with error code 2, the same code used when unzipping fails.
     */
    public void onPreloadFailed() {
        Logger.info("AdController preloadFailed");

        if (adListener != null) {
            adListener.onFailed(nativeAd, 2);
        }
    }

    /**
     * Takes effect the next time onAdVisible runs.
     */
    public void setForceResume(boolean forceResume) {
        this.forceResume = forceResume;
    }
}
