/*
 * Drives one video ad on Android from request to teardown. It requests the ad, downloads and
 * unpacks its resource zips, logo and thumbnail, and plays the video in a VideoWindow. Clicks
 * either open a landing page or download, install and launch an APK, and events are reported along
 * the way through ReportTask. Almost every callback is turned into a byte command for the
 * StateMachine through executeCommand, so what happens next depends on that machine's current
 * state. The callbacks include media player, window, dialog button, download, ad request and
 * EventDispatcher events. Shared state is the stored AdResponse, whose first item getCurrentAdBean
 * returns, plus the playing, skipped, readyToPlay and autoPlayPending flags. The activity must be
 * set before requestAd, and closeAd or finishWindowAd notify the listener before destroying the ad
 * and deleting its cached files.
 */
package com.nordaza.ads.video.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.nordaza.ads.commonlib.core.AdType;
import com.nordaza.ads.commonlib.base.BaseAdController;
import com.nordaza.ads.commonlib.base.EventDispatcher;
import com.nordaza.ads.commonlib.receiver.InstallReceiver;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.ConnectionUtils;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.data.AdConfig;
import com.nordaza.ads.data.AdItem;
import com.nordaza.ads.data.AdRequest;
import com.nordaza.ads.data.AdResourceTask;
import com.nordaza.ads.data.AdResponse;
import com.nordaza.ads.data.BaseAdResponse;
import com.nordaza.ads.data.ReportCache;
import com.nordaza.ads.data.ReportTask;
import com.nordaza.ads.data.RequestListener;
import com.nordaza.ads.data.ResultListener;
import com.nordaza.ads.download.AdResourceDownloader;
import com.nordaza.ads.download.ApkInstallTask;
import com.nordaza.ads.download.DownloadManager2;
import com.nordaza.ads.download.DownloadResult;
import com.nordaza.ads.download.ImageCallback;
import com.nordaza.ads.download.ImageDownloadTask;
import com.nordaza.ads.download.ImageResult;
import com.nordaza.ads.download.ResultCallback;
import com.nordaza.ads.video.api.VideoAd;
import com.nordaza.ads.video.api.VideoAdListener;
import com.nordaza.ads.video.api.WindowVideoAd;
import com.nordaza.ads.video.widget.VideoDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A single object receives every player, view, download, image and request callback as well as the
 * VideoController calls. Most handlers do nothing but forward a command, so the behaviour of a
 * transition lives in the StateMachine rather than here.
 */
public class VideoAdPlayer extends BaseAdController implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnClickListener, ResultCallback,
        ImageCallback, RequestListener, VideoController {

    /**
     * When this equals 1, playRunnable prepares and shows the preview picture along with the
     * controls. Any other value skips the picture.
     */
    private int videoProperty = 1;

    public VideoWindow videoWindow = null;
    boolean autoPlayable = true;
    /**
     * Set in onSuccess from the ad item's expiry in minutes, for example 30 minutes gives 30 * 60
     * * 1000 = 1,800,000 ms. isAdExpired does not read it; it uses the response timestamp.
     */
    long adValidMillis = 0;
    long adCreateTime = 0;
    /**
     * Chooses between the FULL and SCALE cache folders in deleteCachedResources. It also chooses
     * whether closing exits full screen or closes the window, and it feeds the tp click parameter.
     */
    boolean fullScreen;
    /**
     * Set only by notifyReady when the window is visible, and cleared by notifyFinish.
     * isReadyToPlay reads it together with the window and activity checks.
     */
    boolean readyToPlay = false;
    private boolean screenRotatable = false;

    /**
     * While true, notifyReady follows onLoadSuccess with onPlayError(204) and never marks the
     * player ready or sends command 56.
     */
    protected boolean loadFailedMode = true;

    /**
     * Request id of the current response. It is appended to each resource URL before hashing, so
     * deleteCachedResources rebuilds the same cache file names that were used for this response.
     */
    private String responseId = null;
    VideoAd videoAd = null;
    Activity activity = null;
    VideoAdListener adListener = null;
    /**
     * Set by playVideo and cleared by notifyFinish. It decides whether the listener hears
     * onVideoAdFinished or onPlayError, and whether reportPlayTime sends the video report.
     */
    boolean playing = false;
    /**
     * Set by skipVideo and cleared at the end of notifyFinish. It selects the skip report in
     * reportPlayTime and finish code 212 when nothing is playing.
     */
    private boolean skipped = false;
    private boolean adShown = false;

    //播放错误、下载错误
    int errorCode = 400;
    boolean stateFlag = false;

    private AdRequest adRequest = null;
    Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            if (videoWindow != null) {
                videoWindow.setControlsVisible(true);
                if (videoProperty == 1) {
                    videoWindow.preparePicture();
                    videoWindow.showPicture();
                }
                String downloadClickUrl = getCurrentAdBean().landingUrls.get(0);
                if (!TextUtils.isEmpty(downloadClickUrl)) {
                    if (downloadClickUrl.indexOf("download://") != 0) {
                        videoWindow.showDetailButton();
                    } else {
                        videoWindow.showDownloadButton();
                    }
                } else {
                    videoWindow.showDetailButton();
                    Logger.debug("downloadClickUrl is null");
                }
                if (videoProperty == 1) {
                    videoWindow.showPicture();
                }
            }
        }
    };

    /**
     * Hides the window controls when run, and does nothing if no window has been attached.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (videoWindow != null) {
                videoWindow.setControlsVisible(false);
            }
        }
    };

    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whichever thread
     * posts it.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * These two flags limit the click report and the start report to one each per response.
     * onSuccess resets both when a new ad arrives.
     */
    private boolean clickStatSent = false;
    private boolean installStatSent = false;
    AdResponse adResponse = null;
    private String apkPath = "";
    /**
     * Toggled by setLogoVisible alongside the logo show and hide commands.
     */
    boolean logoVisible = true;
    /**
     * When true, notifyFinish finishes the hosting activity, and closeAd and finishWindowAd skip
     * the window close and full-screen exit.
     */
    private boolean fullVideoMode = false;
    /**
     * Raised by autoPlayPrepared. It is cleared either by the posted auto-play runnable or when a
     * window-mode ad finishes.
     */
    private boolean autoPlayPending = false;

    public Context appContext;
    private StateMachine stateMachine;

    /**
     * Subscribes to dispatcher event types 3, 4, 13 and 5, which onEvent turns into commands. The
     * install and audio receivers are registered only if they are not already registered. The
     * application context is kept separately for APK download tasks.
     */
    public VideoAdPlayer(Context context, VideoAd ad) {
        super(ad);
        setContext(context);
        appContext = context.getApplicationContext();
        stateMachine = new StateMachine(this);

        videoAd = ad;

        EventDispatcher.getInstance().addListener(this, 3);
        EventDispatcher.getInstance().addListener(this, 4);
        EventDispatcher.getInstance().addListener(this, 13);
        EventDispatcher.getInstance().addListener(this, 5);

        if (!InstallReceiver.isRegistered()) {
            InstallReceiver.register(context);
        }

        if (!AudioReceiver.isRegistered()) {
            AudioReceiver.register(context);
        }
    }

    public void setVideoProperty(int videoProperty) {
        this.videoProperty = videoProperty;
        Logger.debug("setVideoProperty " + videoProperty);
    }

    public int getVideoProperty() {
        return this.videoProperty;
    }

    /**
     * The window must be non-null. Its player callbacks and dialog button clicks are routed back
     * to this object, so every later window event becomes a command here.
     */
    public void setVideoWindow(VideoWindow videowindow) {
        this.videoWindow = videowindow;
        this.videoWindow.setListeners(this);
        this.videoWindow.setDialogClickListener(this);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setAdListener(VideoAdListener videoadlistener) {
        this.adListener = videoadlistener;
    }

    public VideoAdListener getAdListener() {
        return this.adListener;
    }

    /**
     * skipped is set before the video stops, so later reporting and finishing see it as a skip.
     * The end page is shown only when a current ad item exists; otherwise the skip is only logged.
     */
    void skipVideo() {
        this.skipped = true;
        this.videoWindow.stopVideo();
        if (getCurrentAdBean() == null) {
            Logger.error("skip video getCurrentVideoAdBean is null.");
        } else {
            videoWindow.showEndPage(getCurrentAdBean().landingPath, getCurrentAdBean().deepUrl);
        }
    }

    /**
     * deleteCachedResources still reads the current ad item to build file names, so it must run
     * while adResponse is set. In full video mode the window calls are skipped because
     * notifyFinish has already finished the activity.
     */
    void closeAd(int reason) {
        notifyFinish(reason);
        /**
         * 回调之后进行资源的释放
         */
        if (!isFullVideoMode()) {
            if (isFullScreen()) {
                this.videoAd.exitFullScreen(this.activity);
            } else {
                this.videoAd.closeWindow();
            }
        }
        this.videoAd.destroy();

        deleteCachedResources();
    }

    /**
     * Picks the listener callback in order. If playing, it calls onVideoAdFinished(reason); if
     * skipped, onVideoAdFinished(212); if reason is 402, onVideoAdFinished(402); otherwise
     * onPlayError(reason). For example, closeFromDialog with nothing playing or skipped reports
     * onVideoAdFinished(402). The flags are reset even when there is no listener, except playing.
     */
    private void notifyFinish(int reason) {
        Logger.debug("finish " + reason + " isFullVideoMode " + isFullVideoMode() + " gVideoAdListener " + adListener);
        if (this.adListener != null) {
            if (this.playing) {
                this.adListener.onVideoAdFinished(this.videoAd, reason);
            } else if (this.skipped) {
                this.adListener.onVideoAdFinished(this.videoAd, 212);
            } else if (reason == 402) {
                this.adListener.onVideoAdFinished(this.videoAd, reason);
            } else {
                this.adListener.onPlayError(this.videoAd, reason);
            }
            this.playing = false;
        }
        if (!isFullVideoMode()) {
            readyToPlay = false;
            autoPlayPending = false;
        }

        this.skipped = false;
        if (this.isFullVideoMode()) {
            if (this.activity != null) {
                this.activity.finish();
            }
        } else {
            // 重置视频状态
            playing = false;
            readyToPlay = false;
            autoPlayPending = false;
        }
    }

    public void notifyClick(int reason) {
        Logger.debug("notifyClick " + reason + " isFullVideoMode " + isFullVideoMode() + " gVideoAdListener " + adListener);
        if (this.adListener != null) {
            this.adListener.onClickAd(reason);
        }
    }

    /**
     * Same sequence as closeAd, but the window is closed only when the ad is a WindowVideoAd,
     * using that type's own close and exit calls. For other types, only destroy and the cache
     * cleanup run.
     */
    private void finishWindowAd(int reason) {
        notifyFinish(reason);
        if (!isFullVideoMode()) {
            if (this.videoAd instanceof WindowVideoAd) {
                if (isFullScreen()) {
                    ((WindowVideoAd) this.videoAd).exitWindowFullScreen(this.activity);
                } else {
                    ((WindowVideoAd) this.videoAd).closeVideoWindow();
                }
            }
        }
        this.videoAd.destroy();

        deleteCachedResources();
    }

    /**
     * Does nothing unless both the activity and the window exist. The video is paused after the
     * notice dialog opens, so playback waits for the user's answer.
     */
    private void showAppNotice() {
        if (activity != null && videoWindow != null) {
            videoWindow.showDialog(activity, "", VideoDialog.DialogType.DOWNLOAD_APP_NOTICE, this);
            this.videoWindow.pauseVideo();
        }
    }

    void onAppInstalled(String packageName) {
        if (packageName.equals(getCurrentAdBean().deepUrl.replace("open://", ""))) {
            new ReportTask(this.adResponse).reportInstall();

            if (activity != null) {
                Toast.makeText(activity.getApplicationContext(), "安装成功",
                        Toast.LENGTH_SHORT).show();
                closeAd(211);
            }
        }
    }

    // 播放视频
    void playVideo() {
        // The running video is stopped and playing is set before command 32 is sent with the first
        // landing URL as its argument.
        this.videoWindow.stopVideo();
        this.playing = true;
        Logger.debug("getVideoProperty " + getVideoProperty());
        executeCommand((byte) 32,
                getCurrentAdBean().landingUrls.get(0));
    }

    void showEndCard() {
        videoWindow.showEndPage(getCurrentAdBean().landingPath,
                getCurrentAdBean().deepUrl);
    }

    void cancelVideoDialog() {
        VideoDialog dialog = videoWindow.getVideoDialog();
        if (dialog != null) {
            dialog.cancel();
        }
    }

    /**
     * The path is set before startVideo so the window has a source. playRunnable is posted rather
     * than run, so when startPlay runs on the main thread the controls appear after startVideo has
     * been called.
     */
    protected void startPlay() {
        AppUtils.sessionState++;
        adShown = true;
        videoWindow.setVideoPath(getCurrentAdBean().videoPath);
        mainHandler.post(playRunnable);
        stateMachine.onPlayStarted();
        videoWindow.startVideo();
    }

    /**
     * Loads any cached reports and sends them through a ReportTask built without a response.
     */
    protected void destroyAd() {
        ReportCache.getInstance().loadReports();
        new ReportTask(null).reportLastReports();
    }

    void reportExit() {
        new ReportTask(this.adResponse).reportExit();
    }

    void reportPlayEnd() {
        new ReportTask(this.adResponse).reportCloseVideo();
    }

    /**
     * Falls back to 15 when there is no window to ask. A skip sends the skip report; otherwise the
     * video report goes out only if the ad was shown and is playing, and in any other case nothing
     * is sent.
     */
    void reportPlayTime() {
        int playTime = 15;
        if (videoWindow != null) {
            playTime = videoWindow.getPlayTime();
        }
        if (this.skipped) {

            ReportTask reportTask = new ReportTask(this.adResponse);
            reportTask.reportSkipAndImage(playTime);

        } else if (this.adShown && this.playing) {
            ReportTask reportTask = new ReportTask(this.adResponse);
            reportTask.reportVideoAndImage(playTime);
        }
    }

    void reportDownload(String downloadurl) {
        new ReportTask(this.adResponse).reportScaledPicture(downloadurl);
    }

    protected void reportWindowToFull() {
        new ReportTask(this.adResponse).reportWindowToFull();
    }

    // 广告请求
    protected void requestAd() {
        int slotId = parseAdUnitIndex();
        if (slotId != -1) {
            adRequest = new AdRequest.Builder(context).setSlotId(slotId)
                    .setListener(this).setParams(createAdRequestParams())
                    .build();
            adRequest.execute();
        }
    }

    /**
     * Records 204 as the error code for a later dialog close, then sends command 31.
     */
    @Override
    public void onError(AdRequest request, int errorCode) {
        Logger.debug("AdRequest error " + errorCode);
        this.errorCode = 204;
        executeCommand((byte) 31);
    }

    @Override
    public void onSuccess(BaseAdResponse response) {
        AdResponse adResponse = (AdResponse) response;
        // An empty response is not stored, so getCurrentAdBean keeps returning the previous item,
        // or null if there was none.
        if (adResponse.getItems().size() <= 0) {
            Logger.debug("接收到广告内容为空");
            int reason = 204;

            // The listener's failure reason comes from the result code: 1 gives 201, 2 gives 202,
            // and 0 or any other code keeps 204.
            switch (adResponse.getResultCode()) {
                case 0:
                    Logger.debug("response result code is 0, request resources success.");
                    break;
                case 1:
                    Logger.debug("response result code is 1, bidding fail and return blank resources.");
                    reason = 201;
                    break;
                case 2:
                    Logger.debug("response result code is 2, bidding fail and back amount.");
                    reason = 202;
                    break;
                default:
                    Logger.debug("response result unknown.");
                    break;
            }

            if (this.adListener != null) {
                this.adListener.onLoadFailed(this.videoAd, reason);
            }
            executeCommand((byte) 62);
        } else {
            // Only responses with at least one item are stored, which is why getCurrentAdBean can
            // read index 0.
            this.adResponse = adResponse;
            // 新广告：点击和启动各自再上报一次
            clickStatSent = false;
            installStatSent = false;
            this.responseId = adResponse.getRequestId();
            this.screenRotatable = getCurrentAdBean().autoRotate;
            Logger.debug("全屏是否旋转屏幕 " + screenRotatable);
            // Runs before command 61, so the orientation is already applied when the state machine
            // handles the new response.
            applyOrientation(screenRotatable);

            ReportTask.sendStartTime = System.currentTimeMillis();
            executeCommand((byte) 61, adResponse);
            // 将videoAdBean对象同步到videoPlayWindow中
            if (videoWindow != null) {
                videoWindow.getVideoPlayWindow().setVideoAdBean(
                        getCurrentAdBean());
            }
            // 广告有效时间 单位：MINUTE
            adValidMillis = getCurrentAdBean().expired * 60 * 1000;
            adCreateTime = System.currentTimeMillis();
            Logger.debug("成功接收到广告，开始计算物料保质期 ：" + adValidMillis);
        }
    }

    /**
     * Dereferences activity, so setActivity must be called before requestAd.
     */
    public AdConfig createAdRequestParams() {
        AdConfig params = new AdConfig(activity.getApplication());
        params.setAdType(AdType.VIDEO_AD);

        return params;
    }

    /**
     * The id must split on "-" into exactly three parts with an integer last part. "ab-cd-12"
     * gives 12, while "ab-12" and "ab-cd-x" give -1. Java's split drops trailing empty strings, so
     * "ab-cd-" has two parts and also gives -1.
     */
    protected int parseAdUnitIndex() {
        String adUnitID = this.videoAd.getAdUnitID();
        if (TextUtils.isEmpty(adUnitID)) {
            Logger.error("adUnitID or appSecret is null");
        } else {
            String[] parts = adUnitID.split("-");
            if (parts.length != 3) {
                Logger.error("AdUnitID maybe not right");
            } else {
                try {
                    return Integer.parseInt(parts[2]);
                } catch (NumberFormatException ignored) {
                    Logger.error("AdUnitID maybe not right");
                }
            }
        }
        return -1;
    }

    /**
     * Nothing is downloaded when the item has none of the video, resource or template URLs, and
     * the logo is only added to a zip download. The downloader reports back through onDownloadDone
     * or onDownloadFailed.
     */
    void startDownload(BaseAdResponse response) {
        Logger.debug("startDownload ");
        List<String> downloadUrls = getVideoUrls(response);

        if (downloadUrls.isEmpty()) {
            Logger.debug("startDownloadZip no resource.");
        } else {
            AdResourceDownloader downloader = new AdResourceDownloader.Builder()
                    .addZipUrls(downloadUrls)
                    .addPictureUrls(getLogoUrls(response))
                    .setCacheDir(FileUtils.getVideoRootPath())
                    .setCallback(VideoAdPlayer.this).build();
            downloader.start();
        }
    }

    /**
     * URLs are collected in the order video file, web resource, web template, and empty fields are
     * left out. A response without items sends command 31 and returns an empty list.
     */
    private List<String> getVideoUrls(BaseAdResponse response) {
        List<String> urls = new ArrayList<String>();
        if (response.getItems().size() > 0) {
            AdItem videoAdBean = (AdItem) response.getItems().get(0);
            if (!TextUtils.isEmpty(videoAdBean.videoFile)) {
                urls.add(videoAdBean.videoFile);
            }

            if (!TextUtils.isEmpty(videoAdBean.webResource)) {
                urls.add(videoAdBean.webResource);
            }
            if (!TextUtils.isEmpty(videoAdBean.webTemplate)) {
                urls.add(videoAdBean.webTemplate);
            }
        } else {
            Logger.debug("startDownloadZip no videoAds!! ");
            executeCommand((byte) 31);
        }
        return urls;
    }

    /**
     * A logo position of 9 or an empty logo URL adds no logo. When there are no items,
     * startDownload never gets here, because the empty URL list from getVideoUrls stops it first.
     */
    private List<String> getLogoUrls(BaseAdResponse response) {
        List<String> urls = new ArrayList<String>();
        if (response.getItems().size() > 0) {
            AdItem videoAdBean = (AdItem) response.getItems().get(0);
            if (videoAdBean.logoPosition != 9) {
                if (!TextUtils.isEmpty(videoAdBean.logoUrl)) {
                    urls.add(videoAdBean.logoUrl);
                }
            } else {
                Logger.debug("无需下载logo ");
            }
        } else {
            Logger.debug("startDownloadZip no videoAds!! ");
            executeCommand((byte) 31);
        }
        return urls;
    }

    /**
     * The thumbnail download answers through one of the two notifyResult overloads.
     */
    void startPictureDownload(BaseAdResponse response) {
        String pictureUrl = getPictureUrl(response);
        if (TextUtils.isEmpty(pictureUrl)) {
            Logger.error("startDownloadPicture no pictureUrl!! ");
        } else {
            ImageDownloadTask task = new ImageDownloadTask.Builder()
                    .setUrl(pictureUrl).setDirectory(FileUtils.getVideoRootPath())
                    .setCallback(VideoAdPlayer.this).build();
            task.start();
        }
    }

    /**
     * A file that cannot be decoded gives a null bitmap, which setPrePicture ignores.
     */
    @Override
    public void notifyResult(ImageResult result) {
        Logger.debug("预展示缩略图path " + result.getPath());
        setPrePicture(BitmapFactory.decodeFile(result.getPath()));
    }

    @Override
    public void notifyResult(ImageDownloadTask task) {
        Logger.error("视频预展示缩略图下载失败 " + task.getUrl());
    }

    private String getPictureUrl(BaseAdResponse response) {
        String url = null;
        if (response.getItems().size() > 0) {
            AdItem videoAdBean = (AdItem) response.getItems().get(0);
            url = videoAdBean.videoImage;
        } else {
            Logger.error("startDownloadPicture no videoAds!! ");
        }
        return url;
    }

    /**
     * If the target app is already installed, it reports and launches the app. Otherwise an
     * ongoing download only shows a toast, and a stored APK is installed if it is valid. With no
     * stored APK, Wi-Fi downloads at once, a mobile network asks first, and no network only shows
     * a toast.
     */
    void handleDownloadClick(String downloadClickUrl) {
        notifyClick(209);

        String packageName = getCurrentAdBean().deepUrl.replace(
                "open://", "");
        if (AppUtils.isAppInstalled(AppUtils.appContext, packageName)) {
            AppUtils.showToast(context, "应用已存在");
            if (videoWindow != null) {
                videoWindow.showAppInstalled();
            }
            onStatClick(null);
            reportInstall();
            AppUtils.launchApp(AppUtils.appContext, packageName);
        } else {
            String url = downloadClickUrl.replace(
                    "download://", "");
            String path = FileUtils.getApkPath(url);
            DownloadManager2 downloadManager = DownloadManager2.getInstance();
            if (downloadManager.isDownloading(url)) {
                AppUtils.showToast(AppUtils.appContext, "正在下载中");
                reportDownloading();
            } else {
                if (path != null) {
                    // A stored file that fails validation is treated as still downloading, and no
                    // new download starts.
                    if (AppUtils.isApkValid(AppUtils.appContext, path)) {
                        reportDownloading();
                        this.apkPath = path;
                        AppUtils.installApk(activity, this.apkPath);
                        executeCommand((byte) 34);
                    } else {
                        Logger.debug("已经存在安装文件，但是文件并不完整，apk正在下载中");
                        AppUtils.showToast(AppUtils.appContext, "正在下载中");
                    }
                } else {
                    if (ConnectionUtils
                            .isNetworkAvailable(AppUtils.appContext)) {
                        if (ConnectionUtils.isWifi(AppUtils.appContext)) {
                            downloadApk(url);
                        } else {
                            // The state machine is switched to waiting for confirmation before the
                            // notice opens, so the dialog's confirm and cancel buttons (commands
                            // 55 and 54) reach it in that state.
                            this.stateMachine.waitForDownloadConfirm();
                            showAppNotice();
                        }
                    } else {
                        // 当前网络不可用，请检查网络
                        AppUtils.showToast(AppUtils.appContext, "当前网络不可用，请检查网络");
                    }
                }
            }
        }
    }

    /**
     * Uses the click event report to mark that the APK download was already under way or already
     * stored.
     */
    private void reportDownloading() {
        new ReportTask(this.adResponse).reportClickEvent();
    }

    /**
     * The product name prefixes the APK file name. onStatClick with null sends the click report
     * with tp parameters, at most once per response.
     */
    void downloadApk(String url) {
        String fileName = getCurrentAdBean().productName;
        ApkInstallTask task = new ApkInstallTask.Builder(appContext).setUrl(url)
                .setApkNamePrefix(fileName).setCallback(this).build();
        task.start();
        onStatClick(null);
    }

    /**
     * Results of type 102 are unpacked as ad resources, and any other type is handled as a
     * finished APK.
     */
    @Override
    public void onDownloadDone(DownloadResult downloadResult) {
        if (downloadResult.getType() == 102) {
            unzipResources(downloadResult);
        } else {
            onApkDownloaded(downloadResult);
        }
    }

    private void unzipResources(final DownloadResult downloadResult) {
        Logger.debug("下载视频广告资源 zip 成功 ");
        // 当前接受到广告资源zip包
        if (getCurrentAdBean() != null) {
            AdResourceTask task = new AdResourceTask.Builder()
                    .setAdData(getCurrentAdBean())
                    .setResultState(downloadResult)
                    .setAdType(AdType.VIDEO_AD)
                    .setHashKey(adResponse.getRequestId())
                    .setFullScreen(isFullVideoMode())
                    .setResultListener(new ResultListener() {
                        @Override
                        public void onSuccess(DownloadResult result) {
                            Logger.debug("dealReceiveAdResourceZip onUnzipAdResSuccess ");
                            // 设置视频、点击地址资源
                            getCurrentAdBean().landingPath = "file://"
                                    + result.getFilePath(getCurrentAdBean().webResource);
                            getCurrentAdBean().videoPath = "file://"
                                    + result.getFilePath(getCurrentAdBean().videoFile);

                            executeCommand((byte) 22);
                        }

                        @Override
                        public void onFailure(DownloadResult result) {
                            Logger.error("dealReceiveAdResourceZip onUnzipAdResFail ");
                            executeCommand((byte) 31);
                        }
                    }).build();
            task.execute();
            Logger.debug("start unzipAdResRequest");
        }
    }

    private void onApkDownloaded(DownloadResult downloadResult) {
        String appUrl = getCurrentAdBean().landingUrls.get(0).replace(
                "download://", "");
        if (!downloadResult.isCached()) {
            new ReportTask(adResponse).reportDownload();
            Logger.debug("报告下载成功 " + appUrl);
        }
        this.apkPath = downloadResult.getFilePath(appUrl);

        onStatClick(apkPath);
        AppUtils.installApk(activity, this.apkPath);
        executeCommand((byte) 34);
    }

    /**
     * Only a failed resource zip records error code 400 and sends command 31. A failed APK
     * download only logs.
     */
    @Override
    public void onDownloadFailed(DownloadResult result) {
        if (result.getType() == 102) {
            Logger.debug("下载视频资源失败");
            this.errorCode = 400;
            executeCommand((byte) 31);
        } else {
            Logger.debug("下载apk失败");
        }
    }

    /**
     * Returning true tells MediaPlayer the error is handled, so onCompletion is not called
     * afterwards.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        this.errorCode = 401;
        executeCommand((byte) 31);
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        executeCommand((byte) 22);
    }

    @Override
    public void onSurfaceReady() {
        executeCommand((byte) 30);
    }

    /**
     * OK and any unrecognised view id close through cancelDialogAndFinish. The other dialog
     * buttons each map to one command.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case VideoDialog.ID_OK:
                cancelDialogAndFinish();
                break;
            case VideoDialog.ID_CONFIRM_DOWNLOAD: // 确认下载按钮
                Logger.debug("VideoDialog确定下载");
                executeCommand((byte) 55);

                break;
            case VideoDialog.ID_CANCEL_DOWNLOAD: // 取消下载
                Logger.debug("VideoDialog取消下载");
                executeCommand((byte) 54);
                break;
            case VideoDialog.ID_CONTINUE_PLAY: // 继续播放
                Logger.debug("VideoDialog继续播放");
                executeCommand((byte) 50);
                break;
            case VideoDialog.ID_EXIT_PLAY: // 退出播放
                Logger.debug("VideoDialog退出播放");
                executeCommand((byte) 26);
                break;
            default:
                cancelDialogAndFinish();
                break;
        }
    }

    /**
     * Passing 402 makes notifyFinish report a finish rather than a play error when nothing was
     * playing or skipped. Without an activity, nothing happens.
     */
    void closeFromDialog() {
        if (activity != null) {
            Logger.debug("VideoDialog cancel and finish");
            VideoDialog dialog = videoWindow
                    .getVideoDialog();
            if (dialog != null) {
                dialog.cancel();
            }

            closeAd(402);
        }
    }

    /**
     * Closes with the last recorded error code, which is 400 unless a request or playback error
     * changed it.
     */
    private void cancelDialogAndFinish() {
        if (activity != null) {
            Logger.debug("VideoDialog cancel and finish");
            VideoDialog dialog = videoWindow
                    .getVideoDialog();
            if (dialog != null) {
                dialog.cancel();
            }

            finishWindowAd(errorCode);
        }
    }

    @Override
    public void onAdChanged() {
        executeCommand((byte) 44);
    }

    /**
     * Maps the four event types registered in the constructor to commands 37, 40, 42 and 43. Only
     * type 3 passes its argument on.
     */
    @Override
    public void onEvent(int type, Object args) {
        if (type == 3) {
            Logger.debug("mCurState" + this.stateMachine.currentState
                    + " onNotify NOTIFICATION_APP_INSTALL_DONE: "
                    + args);
            executeCommand((byte) 37, args);
            Logger.debug("COMMAND_LAUNCH_APP");
        } else if (type == 4) {
            executeCommand((byte) 40);
        } else if (type == 13) {
            executeCommand((byte) 42);
        } else if (type == 5) {
            executeCommand((byte) 43);
        }
    }

    @Override
    public void onVideoPause() {
        executeCommand((byte) 24);
    }

    @Override
    public void onVideoResume() {
        executeCommand((byte) 25);
    }

    @Override
    public void onPlayEnded() {
        executeCommand((byte) 51);
    }

    @Override
    public void onAutoPlayFailed() {
        Logger.debug("自动播放失败，点击重试 mCurState:" + this.stateMachine.currentState);
        executeCommand((byte) 57);
    }

    @Override
    public void checkFileAndPlay() {
        String path = getCurrentAdBean().videoPath.replace("file://", "");
        if (!FileUtils.fileExists(path)) {
            Logger.debug("重播视频时，文件资源不存在！ " + path);
            if (activity != null) {
                if (videoWindow != null
                        && videoWindow.getVisibility() == View.VISIBLE) {
                    videoWindow.showDialog(activity, "", VideoDialog.DialogType.ERROR_PLAYING, this);
                    return;
                }
            }
        }
        executeCommand((byte) 27);
    }

    @Override
    public void onVideoPlay(Object args) {
        executeCommand((byte) 32, args);
    }

    /**
     * The first click landing URL is opened, and command 38 is sent only when at least one URL was
     * built.
     */
    @Override
    public void openLandingPage(Object args) {
        ReportTask reportTask = new ReportTask(this.adResponse);
        List<String> urls = reportTask.buildLandingUrls(reportTask.TYPE_CLICK);
        if (urls != null && !urls.isEmpty()) {
            AppUtils.openUrl(AppUtils.appContext, urls.get(0));
            executeCommand((byte) 38, args);
        }
    }

    /**
     * Sends at most one click-type report per response. A non-null argument sends the landing
     * report, and null sends the click report carrying the tp parameter.
     */
    @Override
    public void onStatClick(Object args) {
        if (!clickStatSent) {
            ReportTask reportTask = new ReportTask(this.adResponse);
            if (args != null) {
                reportTask.reportLanding();
            } else {
                reportTask.reportClick(buildStatParams());
            }
            clickStatSent = true;
        }
        Logger.debug("COMMAND_STAT_CLICK");
    }

    // tp: 1/2 full video mode, 5/6 full screen, 3/4 window; odd when the state machine is in its video state
    private String buildStatParams() {
        return "&tp="
                + (isFullVideoMode() ?
                (this.stateMachine.currentState == this.stateMachine.videoState ? 1
                        : 2)

                :
                isFullScreen() ?
                        (this.stateMachine.currentState == this.stateMachine.videoState ? 5
                                : 6)
                        :
                        (this.stateMachine.currentState == this.stateMachine.videoState ? 3
                                : 4));
    }

    /**
     * installStatSent is set before the report is built, so the start report goes out at most once
     * per response.
     */
    private void reportInstall() {
        if (!installStatSent) {
            installStatSent = true;
            ReportTask reportTask = new ReportTask(this.adResponse);
            reportTask.reportStart();
        }
    }

    @Override
    public void onLaunchApp(Object args) {
        reportInstall();
        executeCommand((byte) 39, args);
        Logger.debug("COMMAND_LAUNCH_APP");
    }

    /**
     * The command is sent first, then the window is told about the interaction if it exists.
     */
    @Override
    public void onVideoInteract(Object args) {
        executeCommand((byte) 41, args);
        if (videoWindow != null) {
            videoWindow.onInteract();
        }
    }

    @Override
    public void onAutoPlayReady() {
        executeCommand((byte) 45);
    }

    @Override
    public boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * True only in full screen, with an activity, while the resource configuration is landscape.
     */
    @Override
    public boolean isLandscape() {
        return activity != null
                && fullScreen
                && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Gives an empty object when there is no response. putOpt skips null values, and any exception
     * returns null instead of a partial object.
     */
    @Override
    public JSONObject getJSData() {
        JSONObject obj = new JSONObject();
        try {
            if (adResponse != null) {
                obj.putOpt("adsInfo", adResponse.getAds());
                obj.putOpt("deviceInfo", adResponse.getJson());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("getJSData " + e.toString());
            obj = null;
        }

        return obj;
    }

    @Override
    public void onJsMessage(String message) {
        executeCommand((byte) 49, message);
    }

    /**
     * Command 28 is sent only when the play window reports playback as finished.
     */
    @Override
    public void onPlayCheck() {
        if (videoWindow.getVideoPlayWindow().isPlayFinished()) {
            executeCommand((byte) 28);
        }
    }

    @Override
    public void onVideoRestart() {
        executeCommand((byte) 29);
    }

    /**
     * Applies only in full screen inside a VideoActivity. A rotatable ad follows the sensor and
     * immediately sends the portrait or landscape command for the current configuration. Otherwise
     * landscape is forced and no command is sent.
     */
    private void applyOrientation(boolean screenRotatable) {
        if (isFullScreen() && activity != null && activity instanceof VideoActivity) {
            if (screenRotatable) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Logger.debug("需要自动旋屏 changedToPortrait");
                    onPortrait();
                } else {
                    Logger.debug("需要自动旋屏 changedToLandScape");
                    onLandscape();
                }
                Logger.debug("需要自动旋屏");
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                Logger.debug("不需要自动旋屏");
            }
        }
    }

    /**
     * Returns null before any non-empty response has been stored.
     */
    AdItem getCurrentAdBean() {
        AdItem videoItem = null;
        if (adResponse == null) {
            Logger.error("getCurrentVideoAdBean mCurAdResponse is null");
        } else {
            videoItem = (AdItem) adResponse.getItems().get(0);
        }
        return videoItem;
    }

    // logo
    public void setLogoVisible(int visible) {
        if (visible == 35) {
            logoVisible = false;
            executeCommand((byte) 35);
        } else if (visible == 36) {
            logoVisible = true;
            executeCommand((byte) 36);
        }
    }

    /**
     * Cache names are string hash codes of URL plus response id. If the template and resource
     * hashes were 123 and -45, the folder would be root/FULL/123_-45 in full screen and
     * root/SCALE/123_-45 otherwise. Exceptions are swallowed so closing always completes.
     */
    private void deleteCachedResources() {
        try {
            AdItem videoAdItem = getCurrentAdBean();

            if (videoAdItem != null) {
                String htmlName = (videoAdItem.webTemplate + responseId).hashCode()
                        + "_" + (videoAdItem.webResource + responseId).hashCode();
                String videoName;
                if (fullScreen) {
                    String htmlDir = FileUtils.getVideoRootPath() +
                            File.separator + "FULL" + File.separator + htmlName;
                    videoName = FileUtils.getVideoRootPath() +
                            File.separator + "FULL" + File.separator + (videoAdItem.videoFile + responseId).hashCode();
                    FileUtils.deleteFile(htmlDir);
                    FileUtils.deleteFile(videoName);
                    Logger.debug("删除了本次的资源 " + htmlDir + " 视频" + videoName);
                } else {
                    String htmlDir = FileUtils.getVideoRootPath() +
                            File.separator + "SCALE" + File.separator + htmlName;
                    videoName = FileUtils.getVideoRootPath() +
                            File.separator + "SCALE" + File.separator + (videoAdItem.videoFile + responseId).hashCode();
                    FileUtils.deleteFile(htmlDir);
                    FileUtils.deleteFile(videoName);
                    Logger.debug("删除了本次的资源 " + htmlDir + " 视频" + videoName);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isFullVideoMode() {
        return fullVideoMode;
    }

    public void setFullVideoMode(boolean fullVideoMode) {
        this.fullVideoMode = fullVideoMode;
    }

    public void setFullScreen(boolean fullscreen) {
        this.fullScreen = fullscreen;
    }

    /**
     * Uses commands 59 and 48, which differ from the 52 and 53 sent by onLandscape and onPortrait.
     */
    public void onScreenRotate(boolean isLandscape) {
        if (isLandscape) {
            executeCommand((byte) 59);
        } else {
            executeCommand((byte) 48);
        }
    }

    /**
     * The bitmap is kept on the ad item so refreshPicture can push it again later. A null bitmap
     * or a missing item leaves everything unchanged.
     */
    private void setPrePicture(Bitmap bitmap) {
        AdItem videoAdBean = getCurrentAdBean();
        if (videoAdBean == null) {
            Logger.error("setPrePicture getCurrentVideoAdBean is null.");
        } else {
            if (bitmap != null) {
                videoAdBean.image = bitmap;
                if (videoWindow != null) {
                    videoWindow.setVideoPicture(videoAdBean.image);
                }
            }
        }
    }

    public void onLandscape() {
        executeCommand((byte) 52);
    }

    public void onPortrait() {
        executeCommand((byte) 53);
    }

    /**
     * Pushes the stored preview again, which is null if no thumbnail was ever decoded.
     */
    public void refreshPicture() {
        if (videoWindow != null) {
            AdItem videoAdBean = getCurrentAdBean();
            if (videoAdBean != null) {
                videoWindow.setVideoPicture(videoAdBean.image);
            }
        }
    }

    /**
     * Off Wi-Fi the pending flag stays raised and isAutoPlayPending reports it. On Wi-Fi, a
     * main-thread runnable clears it and then sends command 45.
     */
    public void autoPlayPrepared() {
        autoPlayPending = true;
        Logger.debug("auto playAlreadyPreparedVideo mCurState: " + this.stateMachine.currentState);
        if (ConnectionUtils.isWifi(AppUtils.appContext)) {
            if (autoPlayPending) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        autoPlayPending = false;
                        executeCommand((byte) 45);
                    }
                });
            }
        } else {
            Logger.debug("wifi网络下才能自动播放");
        }
    }

    public boolean isAutoPlayPending() {
        return this.autoPlayPending;
    }

    /**
     * All four conditions must hold: marked ready, a window, an activity, and the window visible.
     */
    public boolean isReadyToPlay() {
        boolean ready = false;
        if (this.readyToPlay && videoWindow != null && activity != null &&
                videoWindow.getVisibility() == View.VISIBLE) {
            Logger.debug("is ReadyPlay!");
            ready = true;
        } else {
            Logger.debug("is not ReadyPlay!");
        }
        return ready;
    }

    public boolean isScreenRotatable() {
        boolean rotatable = false;
        if (getCurrentAdBean() != null) {
            Logger.debug("全屏模式下，视频播放是否支持屏幕旋转 " + getCurrentAdBean().autoRotate);
            rotatable = getCurrentAdBean().autoRotate;
        } else {
            Logger.debug("getCurrentVideoAdBean is null");
        }
        return rotatable;
    }

    /**
     * onLoadSuccess is always sent first when there is a listener. Readiness also needs
     * loadFailedMode off, a visible window and window mode; only then is readyToPlay raised,
     * onReadyPlay called and command 56 sent.
     */
    public void notifyReady() {
        if (this.adListener != null) {
            this.adListener.onLoadSuccess(this.videoAd);
        }
        if (loadFailedMode) {
            if (this.adListener != null) {
                this.adListener.onPlayError(this.videoAd, 204);
            }
        } else {
            if (this.adListener != null
                    && videoWindow != null && !isFullVideoMode() &&
                    videoWindow.getVisibility() == View.VISIBLE) {
                readyToPlay = true;
                adListener.onReadyPlay(videoAd);
                executeCommand((byte) 56);
            }
        }
    }

    @Override
    public void executeCommand(byte command, Object args) {
        Logger.debug(this.stateMachine.currentState.toString() + " executeCommand " + command);
        this.stateMachine.execute(command, args);
    }

    /**
     * False before any ad is stored, and false once the stored ad has outlived its expiry.
     */
    public boolean isAdValid() {
        return !isAdExpired() && adResponse != null;
    }

    private boolean isAdExpired() {
        if (this.adResponse != null) {
            AdItem adItem = (AdItem) this.adResponse.getFirstItem();
            if (adItem != null) {
                Logger.debug(" ad.expired  " + adItem.expired + "  adResponse.createTime " + adResponse.timestamp);
                // An expiry of 0 or less never expires. For example, expiry 5 with a timestamp
                // 400,000 ms old gives 400,000 > 300,000, so the ad has expired.
                if (adItem.expired > 0 && (System.currentTimeMillis() - this.adResponse.timestamp) > adItem.expired * 60 * 1000) {
                    Logger.debug("广告过期了");
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    public void executeCommand(byte command) {
        Logger.debug(this.stateMachine.currentState.toString() + " executeCommand " + command);
        this.stateMachine.execute(command);
    }
}
