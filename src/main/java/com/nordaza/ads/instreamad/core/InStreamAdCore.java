/*
 * Drives one in-stream ad from request to playback, click and teardown, and keeps the state for
 * InStreamAd. startRequest sends an AdRequest. onSuccess stores the first item, resets the
 * StateMachine and issues a command. Resource downloads, unzipping and image decoding then come
 * back through the callback methods, which fill in the item and issue further commands. Media
 * completion or error sets finished, which makes isPlayable false until a new response arrives.
 * executeCommand is the one path into the StateMachine apart from direct calls in play and
 * onEvent. Reports for clicks, downloads, opens and play time are sent through ReportTask using
 * the stored response.
 */
package com.nordaza.ads.instreamad.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.nordaza.ads.commonlib.core.AdType;
import com.nordaza.ads.commonlib.base.BaseAdController;
import com.nordaza.ads.commonlib.callback.CloseListener;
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
import com.nordaza.ads.instreamad.listener.AdNotifyListener;
import com.nordaza.ads.instreamad.listener.InStreamAdListener;
import com.nordaza.ads.instreamad.view.ShowAdView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InStreamAdCore extends BaseAdController 
							implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, ResultCallback, ImageCallback, RequestListener,CloseListener ,AdNotifyListener{
	
	AdResponse adResponse = null;
	AdItem currentVideoAd = null;
	InStreamAd inStreamAd = null;
	Activity activity = null;
	/**
	 * Set false on the pause event and true on the resume event in onAppStateChange.
	 */
	boolean resumed = true;
	/**
	 * One-shot flag. Because it is never cleared, reportAppOpened sends the open report at most
	 * once for this instance.
	 */
	private boolean openReported = false;
	/**
	 * Set by media completion or error and cleared only in onSuccess. While it is true, displayAd
	 * is ignored and isPlayable returns false.
	 */
	private boolean finished = false;
	private String responseId = null;
	private boolean playTimeReported = false;	
	private String apkPath = "";
	/**
	 * The item's expiry converted from minutes to milliseconds in onSuccess; for example, 10
	 * minutes gives 600000.
	 */
	long expireMillis = 0;
	long requestTime = 0;
	Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Set by InStreamAd; InStreamAd.showAd treats a non-null value as an ad already on screen.
	 */
	public ShowAdView videoView;

	private StateMachine stateMachine;
	public Context appContext;
	private InStreamAdListener adListener;//原生贴片广告listener
	
	private AdRequest adRequest = null;
	public InStreamAdCore(Context context,InStreamAd inStreamAd) {
		super(inStreamAd);
		
		this.inStreamAd = inStreamAd;
		appContext = context.getApplicationContext();
		stateMachine = new StateMachine(this);
	}
	
	public void setActivity(Activity activity){
		this.activity = activity;
	}
	
	public void setListener(InStreamAdListener listener){
		this.adListener = listener;
	}
	
	public void setVideoView(ShowAdView videoView){
		this.videoView = videoView;
		this.videoView.setListeners(this);
		this.videoView.setVideoViewClickListener(this);	
	}
	
	/**
	 * 获取当前需要展示的素材中的第一个
	 */
	AdItem getCurrentVideoAd() {
		if (adResponse == null) {
			Logger.error("getCurrentVideoAdBean mCurAdResponse is null");
			return null;
		}
		return currentVideoAd;
	}

	void onAppInstalled(String packageName) {
		if (packageName.equals(getCurrentVideoAd().deepUrl.replace("open://", ""))) {
			new ReportTask(adResponse).reportInstall();
			if (activity != null) {
				AppUtils.showToast(activity.getApplicationContext(), "安装成功");
			}
		}
	}

	void reportPlayTime() {
		if (!playTimeReported) {
			// Falls back to 15 when no view exists. Because the flag is never cleared, the play
			// time is reported at most once for this instance.
			int playTime = videoView != null ? videoView.getPlayTime() : 15;
			new ReportTask(adResponse).reportVideoAndImage(playTime);
			playTimeReported = true;
		}
	}

	protected void flushReports() {
		// Cached reports are loaded before they are sent, and the null response passed to
		// ReportTask here is used only for reporting earlier reports.
		ReportCache.getInstance().loadReports();
		new ReportTask(null).reportLastReports();
	}

	/**
	 * 点击时处理url：已安装则打开应用，否则下载并安装apk
	 */
	void handleClickUrl(String url) {
		// If the app is installed, open it and report the open once. Otherwise, a true
		// isDownloading result is treated as a download in progress. A valid cached apk is
		// installed, and an incomplete one only gets a toast. A new download starts only when the
		// network is up.
		String appPackageName = getCurrentVideoAd().deepUrl.replace("open://", "");
		if (AppUtils.isAppInstalled(AppUtils.appContext, appPackageName)) {
			AppUtils.showToast(context, "应用已存在");
			if(videoView != null){
				videoView.showOpenApp();
			}
			reportAppOpened();
			AppUtils.launchApp(AppUtils.appContext, appPackageName);
		} else {
			String dlUrl = url.replace("download://", "");
			String existedApkPath = FileUtils.getApkPath(dlUrl);
			if (DownloadManager2.getInstance().isDownloading(dlUrl)) {
				AppUtils.showToast(AppUtils.appContext, "正在下载中");
				reportDownloadStart();
			} else if (existedApkPath != null) {
				if (AppUtils.isApkValid(AppUtils.appContext, existedApkPath)) {
					reportDownloadStart();
					apkPath = existedApkPath;
					AppUtils.installApk(activity, apkPath);					
				} else {
					Logger.info("已经存在安装文件，但是文件并不完整，apk正在下载中");
					AppUtils.showToast(AppUtils.appContext, "正在下载中");
				}
			} else {
				if (ConnectionUtils.isNetworkAvailable(AppUtils.appContext)) {
					startApkDownload(dlUrl);
				} else{
					AppUtils.showToast(AppUtils.appContext, "当前网络不可用，请检查网络");
				}
			}
		}
	}

	private void reportDownloadStart() {
		//上报下载开始
		new ReportTask(adResponse).reportClickEvent();
	}
	
	
	private void startApkDownload(String url) {
		// The product name is used as the apk file name prefix. Completion comes back through
		// onDownloadDone and onDownloadFailed with a code other than 102.
		String appName = getCurrentVideoAd().productName;
		new ApkInstallTask.Builder(appContext)
		.setUrl(url)
		.setApkNamePrefix(appName)
		.setCallback(this)
		.build().start();
	}

	private void reportAppOpened() {
		if(!openReported){
			openReported = true;
			//上报应用开启
			new ReportTask(adResponse).reportStart();
		}
	}
	
	/**
	 * Logs the current state and the command byte, then passes the command to the StateMachine.
	 */
	public void executeCommand(byte cmd) {
		Logger.info( stateMachine.state.toString() + " executeCommand " + cmd);
		stateMachine.handleCommand(cmd);
	}

	public AdConfig createAdParams() {
		// Needs activity to be set, because the config is built from its Application.
		AdConfig config = new AdConfig(activity.getApplication());
		config.setAdType(AdType.INSTREAM_AD);
		return config;
	}
	
	protected int parseAdId() {
		// Returns -1 when the id is empty, does not have three parts, or has a non-numeric third
		// part. For example, "a-b-12" gives 12 and "a-b" gives -1.
		int adId = -1;
		String adUnitIdStr = inStreamAd.getAdUnitID();
		if (TextUtils.isEmpty(adUnitIdStr)) {
			Logger.error("adUnitID or appSecret is null");
		} else {
			String[] array = adUnitIdStr.split("-");
			if (array.length != 3) {
				Logger.error("AdUnitID maybe not right");
			} else {
				try {
					adId = Integer.parseInt(array[2]);
				} catch (NumberFormatException e) {
					Logger.error("AdUnitID maybe not right");
				}
			}
		}
		return adId;
		
	}
	
	/**
	 * 下载zip包的资源
	 */
	void startDownload(BaseAdResponse adResponse) {
		Logger.info("startDownload ");
		// A logo URL is requested only when at least one zip URL exists. With no items at all,
		// collectVideoUrls has already reported failure 204.
		List<String> videoUrls = collectVideoUrls(adResponse);
		if (videoUrls.isEmpty()) {
			Logger.info("startDownloadZip no resource.");
		} else {
			new AdResourceDownloader.Builder()
					.addZipUrls(videoUrls)
					.addPictureUrls(collectLogoUrls(adResponse))
					.setCacheDir(FileUtils.getVideoRootPath())
					.setCallback(this)
					.build().start();
		}
	}

	private List<String> collectVideoUrls(BaseAdResponse adResponse) {
		List<String> videoUrls = new ArrayList<String>();
		// Only the first item is used. Each non-empty field among videoFile, webResource and
		// webTemplate adds one zip URL, in that order.
		if (adResponse.getItems().size() > 0) {
			AdItem bean = (AdItem) adResponse.getItems().get(0);
			if (!TextUtils.isEmpty(bean.videoFile)) videoUrls.add(bean.videoFile);
			if (!TextUtils.isEmpty(bean.webResource)) videoUrls.add(bean.webResource);
			if (!TextUtils.isEmpty(bean.webTemplate)) videoUrls.add(bean.webTemplate);
		} else {
			Logger.info("startDownloadZip no videoAds!! ");
			if(adListener!=null){
				adListener.onLoadFailed(204);
			}
		}
		return videoUrls;
	}
	
	private List<String> collectLogoUrls(BaseAdResponse adResponse) {
		List<String> logoUrls = new ArrayList<String>();
		if (adResponse.getItems().size() > 0) {
			AdItem bean = (AdItem) adResponse.getItems().get(0);
			// A logo position of 9 skips the logo download.
			if (bean.logoPosition != 9) {
				if (!TextUtils.isEmpty(bean.logoUrl)) logoUrls.add(bean.logoUrl);
			} else {
				Logger.info("无需下载logo ");
			}
		} else {
			Logger.info("startDownloadPictures no picture!! ");
		}
		return logoUrls;
	}

	/**
	 * 下载预展示图片
	 */
	void downloadPicture(BaseAdResponse baseAdResponse) {
		String pictureUrl = getPictureUrl(baseAdResponse);
		if(TextUtils.isEmpty(pictureUrl)) {
			Logger.error("startDownloadPicture no pictureUrl!! ");
		} else {
			// On success the decoded file goes to setPreviewPicture through
			// notifyResult(ImageResult). The overload that takes the task only logs an error.
			new ImageDownloadTask.Builder()
			.setUrl(pictureUrl)
			.setDirectory(FileUtils.getVideoRootPath())
			.setCallback(this)
			.build().start();
		}
	}

	private String getPictureUrl(BaseAdResponse adResponse) {
		String pictureUrl = null;
		if (adResponse.getItems().size() > 0) {
			AdItem bean = (AdItem) adResponse.getItems().get(0);
			pictureUrl = bean.videoImage;
		} else {
			Logger.error("startDownloadPicture no videoAds!! ");
		}
		return pictureUrl;
	}
	
	@Override
	public void onEvent(int eventType, Object obj) {
		// NOTIFICATION_APP_INSTALL_DONE
		if (eventType == 3) {
			Logger.info("mCurState" + stateMachine.state + " onNotify NOTIFICATION_APP_INSTALL_DONE: " + obj);
			// COMMAND_LAUNCH_APP
			stateMachine.handleCommand((byte) 8, obj);
			Logger.info("COMMAND_LAUNCH_APP");
			unregister();
		}
	}

	public String getApkFilePath() {
		String apkPath = null;
		if (currentVideoAd != null
				&& currentVideoAd.landingUrls.size() > 0) {
			// The file name comes from the hashCode of the first landing URL, so the same URL
			// always maps to the same path. With no landing URLs the method returns null.
			apkPath = FileUtils.getApkRootPath() + File.separator + currentVideoAd.landingUrls.get(0).hashCode() + "安装包.apk";
		} else {
			Logger.error("getClickUrlSaveFilePath error");
		}
		return apkPath;
	}
	
	public boolean isReadyPlay() {
		// All three conditions must hold: a view exists, an activity is set, and the view is
		// VISIBLE.
		if(videoView != null && activity != null && videoView.getVisibility() == View.VISIBLE){
			Logger.info("is ReadyPlay!");
			return true;
		}
		Logger.info("is not ReadyPlay!");
		return false;
	}
	
	private void setPreviewPicture(Bitmap preBitmap) {
		AdItem bean = getCurrentVideoAd();
		if (bean == null) {
			Logger.error("setPrePicture getCurrentVideoAdBean is null.");
		} else {
			// BitmapFactory.decodeFile returns null for an unreadable file. In that case any
			// earlier image is kept and the view is left unchanged.
			if(preBitmap!=null){
				bean.image =preBitmap ;
			}
			if(videoView!=null&&preBitmap!=null){
				videoView.setVideoPicture(bean.image);
			}
		}
	}
	
	private void deleteCachedVideo() {
		try {
			AdItem bean = getCurrentVideoAd();
			if(bean != null){
				// The path is rebuilt as the video root plus "SCALE" plus the hashCode of
				// videoFile joined with the request id. Any exception is logged and swallowed, so
				// teardown continues.
				String videoPath = FileUtils.getVideoRootPath()+File.separator+"SCALE"+File.separator+(bean.videoFile+responseId).hashCode();
				FileUtils.deleteFile(videoPath);
				Logger.info("删除了本次的视频"+videoPath);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public CloseListener getCallback() {
        return this;
    }
	
	public void play(){
		if(isPlayable()){
			// In the READY state, play() on the StateMachine is followed by a re-delivery of the
			// stored response to onSuccess. That resets the state machine, issues command 4 again
			// and clears finished. In any other playable state the call only logs.
			if(this.stateMachine.state==this.stateMachine.READY){
				this.stateMachine.play();
				onSuccess(adResponse);
			}else{
				Logger.info("InStreamAd is already!");
			}			
		}else{
			// With nothing playable, the state machine is prepared before the command that starts
			// a new request.
			stateMachine.prepare();
			//继续请求
			this.executeCommand((byte) 2);
		}
	}
	
	public boolean isPlayable(){
		if(adResponse!=null&&!finished&&!isExpired()){
			return true;
		}else{
			Logger.info("you need to load a new ad.");
			return false;
		}
	}
	
	
	private boolean isExpired(){
		if(adResponse!=null){
			AdItem item = (AdItem) adResponse.getFirstItem();
			if(item!=null){
				Logger.info( " ad.expired " + " " +item.expired +"  adResponse.createTime " + adResponse.timestamp);
				// The expiry is in minutes; 0 or less means the item never expires. For example,
				// expired 30 gives 1800000 ms, so a response with a timestamp 31 minutes old
				// counts as expired.
				if(item.expired>0&&System.currentTimeMillis()- adResponse.timestamp > item.expired*60*1000){
					Logger.info("广告过期了");
				    return true;
				}
			}
		}
		return false;
	}
	
	public void displayAd(){
		// Once playback has finished or failed, display is refused until onSuccess clears the
		// flag.
		if(!finished){
			executeCommand((byte) 1);
		}else{
			Logger.info("this Splash has been used,or not loaded");
		}
	}
	
	public void downloadAdResources(){
	    //preview picture
		this.downloadPicture(adResponse);
		//video and web resources, plus the logo
		this.startDownload(adResponse);
	}
	
	public void notifyLoadSuccess(){
		if(adListener!=null){
			adListener.onLoadedSuccess();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The command is issued before play time is reported and finished is set.
		this.executeCommand((byte) 22);
		this.reportPlayTime();
		finished  = true;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if(adListener!=null){
			adListener.onAdError(401);
		}
		finished = true;
		((InStreamAd)adProvider).release();
		// Returning true tells MediaPlayer the error was handled, so it does not go on to call
		// onCompletion.
		return true;
	}

	@Override
	public void notifyResult(ImageDownloadTask imageDownloadTask) {
		Logger.error("视频预展示缩略图下载失败 " + imageDownloadTask.getUrl());
	}
	
	@Override	
	public void notifyResult(ImageResult result) {
		Logger.info("预展示缩略图path " + result.getFilePath());
		this.setPreviewPicture(BitmapFactory.decodeFile(result.getFilePath()));
	}
	
	@Override
	public void onDownloadFailed(DownloadResult res) {
		// Error code 102 marks the ad's own resources, and their failure is reported to the
		// listener as 400. Any other code comes from the apk download and is only logged.
		if (res.getErrorCode() == 102) {			
			Logger.info("下载视频资源失败");
			if (adListener != null) {
				adListener.onLoadFailed(400);
			}
		} else {
			Logger.info("下载apk失败");			
		}
	}

	/**
	 * 资源下载成功
	 */
	@Override
	public void onDownloadDone(DownloadResult res) {		
		// The same 102 split as onDownloadFailed sends zip resources to be unzipped and everything
		// else to apk installation.
		if (res.getErrorCode() == 102) {
			unzipVideoResource(res);			
		}else{
			saveApkResource(res);
		}
	}

	private void unzipVideoResource(DownloadResult res) {
		Logger.info("下载视频广告资源 zip 成功 ");
		if(getCurrentVideoAd() != null){
			new AdResourceTask.Builder()
			.setAdData(getCurrentVideoAd())
			.setResultState(res)
			.setAdType(AdType.INSTREAM_AD)
			.setHashKey(adResponse.getRequestId())
			.setResultListener(new ResultListener() {
	
					@Override
					public void onSuccess(DownloadResult result) {
						Logger.info("dealReceiveAdResourceZip onUnzipAdResSuccess ");
						getCurrentVideoAd().vendorName = "file://"+ (result.resolvePath(getCurrentVideoAd().webResource));
						getCurrentVideoAd().productUrl = "file://"+ (result.resolvePath(getCurrentVideoAd().videoFile));
						executeCommand((byte) 5);
					}
	
					@Override
					public void onFailure(DownloadResult result) {
						Logger.error("dealReceiveAdResourceZip onUnzipAdResFail ");
						if(adListener!=null){
							adListener.onLoadFailed(400);
						}
					}
				})
				.build().execute();
			Logger.info("start unzipAdResRequest");
		}
	}

	private void saveApkResource(DownloadResult res) {
		String clickUrl = getCurrentVideoAd().landingUrls.get(0).replace("download://", "");
		// A download served from cache is not reported again as completed.
		if (!res.isCached()) {
			// 第一次下载的报告下载完成
			new ReportTask(adResponse).reportDownload();
			Logger.info("报告下载成功 " + clickUrl);
		}
		apkPath = res.resolvePath(clickUrl);
		installApk(apkPath);
	}

	// 加载出错
	@Override
	public void onError(AdRequest adRequest, int errorCode) {
		Logger.info("AdRequest error "+ errorCode);
		if(adListener!=null){
			adListener.onLoadFailed(204);
		}
	}

	@Override
	public void onSuccess(BaseAdResponse res) {
		AdResponse response = (AdResponse) res;
		// With no items, result code 1 maps to 201, 2 maps to 202, and 0 or any other code keeps
		// 204.
		if (response.getItems().size() <= 0) {
			Logger.info("接收到广告内容为空");
			int errorCode = 204;
			switch (response.getResultCode()) {
				case 0:
					Logger.info("response result code is 0, request resources success.");
					break;
				case 1:
					Logger.info("response result code is 1, bidding fail and return blank resources.");
					errorCode = 201;
					break;
				case 2:
					Logger.info("response result code is 2, bidding fail and back amount.");
					errorCode = 202;
					break;
				default:
					Logger.info("response result unknown.");
					break;
			}
			if(adListener!=null){
				adListener.onLoadFailed(errorCode);
			}
		}else{
			//成功接收广告
			adResponse = response;
			responseId = adResponse.getRequestId();
			currentVideoAd =  (AdItem) adResponse.getItems().get(0);
			ReportTask.sendStartTime = System.currentTimeMillis();
			this.expireMillis = getCurrentVideoAd().expired *60*1000;
			this.requestTime  = System.currentTimeMillis();
			Logger.info("成功接收到广告，开始计算物料保质期 ："+ expireMillis);
			// The state machine is reset before command 4 so the command starts from the initial
			// state. finished is cleared afterwards, which makes the response playable again.
			stateMachine.reset();
			this.executeCommand((byte) 4);
			finished = false;
		}
	}

	@Override
	public void onAdClick() {
		if(adListener!=null){
			adListener.onAdClick();
		}
		handleAdClick();
	}
	
	private void handleAdClick(){
		// Needs adResponse to be set, because its first item's clickType is read. A clickType of 1
		// also sends the default-click report.
		this.executeCommand((byte) 7);
		this.reportPlayTime();
		if (adResponse.getFirstItem().clickType == 1) {
			new ReportTask(adResponse).reportDefaultClick();
		}
	}

	@Override
	public void onAdClosed() {
	}
	
	public void onAppStateChange(int eventId) {
		// pause event
		if (eventId == 23) {
			resumed = false;
			// The pause and resume event ids are passed on unchanged as command bytes.
			this.executeCommand((byte) 23);

		// resume event
		} else if (eventId == 24) {
			resumed = true;
			this.executeCommand((byte) 24);
		}
	}

	@Override
	public void onAdImpression() {		
	}

	public void onVideoFinished() {
		// Stops playback, detaches the view through InStreamAd, deletes the cached video file and
		// then tells the listener. The provider is cast to InStreamAd.
		videoView.stopVideo();
		((InStreamAd) adProvider).release();
		deleteCachedVideo();
		if (adListener != null) {
			adListener.onAdFinished();
		}
	}

	public void notifyAdError() {
		if(adListener!=null){
			adListener.onAdError(401);
		}		
	}
	
	public void startRequest() {
		int adId = parseAdId();
		// The request is skipped when parseAdId returns -1. The listener is this object, so
		// results arrive at onSuccess or onError.
		if (adId != -1) {
			adRequest = new AdRequest.Builder(super.context)
					.setSlotId(adId)
					.setListener(this)
					.setParams(createAdParams())
					.build();
			adRequest.execute();
		}		
	}
	
}
