/*
 * Drives one native ad from the request through display, click, download and install, and gives
 * the app the ad's text and images. Most public calls and callbacks from the request task, the
 * downloaders and the ad view become byte commands passed through executeCommand to a
 * StateMachine. The machine's current state decides which controller method runs next. A
 * successful response is kept in adResponse and its first item's images are downloaded. When image
 * preloading is on, they are decoded into imageCache before the listener's onReceiveAd is called.
 * The getters read the first item of adResponse and throw NativeAdException when there is none, so
 * they belong after onReceiveAd.
 */
package com.nordaza.ads.nativead.core;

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
import com.nordaza.ads.data.BaseAdResponse;
import com.nordaza.ads.data.JsonAdResponse;
import com.nordaza.ads.data.ReportTask;
import com.nordaza.ads.data.RequestListener;
import com.nordaza.ads.download.AdResourceDownloader;
import com.nordaza.ads.download.ApkInstallTask;
import com.nordaza.ads.download.DownloadManager2;
import com.nordaza.ads.download.DownloadResult;
import com.nordaza.ads.download.ResultCallback;
import com.nordaza.ads.nativead.video.BitmapCache;
import com.nordaza.ads.nativead.NativeAdException;
import com.nordaza.ads.nativead.NativeAdView;
import com.nordaza.ads.nativead.video.NativeImage;
import com.nordaza.ads.nativead.listener.AdViewListener;
import com.nordaza.ads.nativead.listener.NativeAdListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NativeAdController extends BaseAdController implements ResultCallback,
		RequestListener, AdViewListener {
	
	private NativeAdView nativeAdView;
	private NativeAdListener nativeAdListener;

	/**
	 * The same object as the provider, cast once so that listener callbacks can hand it back to
	 * the app.
	 */
	private NativeAd nativeAd = null;
	// 广告请求返回的数据
	JsonAdResponse adResponse = null;
	
	/**
	 * First item of the last response, set in onSuccess. Install events are matched against its
	 * deepUrl.
	 */
	private AdBean adResponseData = null;

	// 标识广告是否被展示过
	private boolean firstDisplayed = false;

	// 图片缓存
	private BitmapCache imageCache;
	// 状态机
	private StateMachine stateMachine;

	/**
	 * Casting the provider to NativeAd throws ClassCastException for any other provider type. The
	 * new state machine starts in StateIdle.
	 */
	public NativeAdController(AdProvider provider) {
		super(provider);

		this.nativeAd = (NativeAd) provider;
		this.imageCache = new BitmapCache();
		this.stateMachine = new StateMachine(this);
	}

	// 设置广告视图
	public void setNativeAdView(NativeAdView adView) {
		nativeAdView = adView;
		if (nativeAdView != null) {
			// Registers this controller for the view's callbacks, which arrive as onAdShow,
			// onAdClick and onAdDismiss.
			nativeAdView.setNativeAdListener(this);
			// 使NativeAdView可以响应点击事件
			nativeAdView.setOnClickListener(nativeAdView);
		} else {
			Logger.e("NativeAdView maybe is null");
		}
	}

	public void setNativeAdListener(NativeAdListener nativeListener) {
		nativeAdListener = nativeListener;
	}

	public void showAdView() {
		if (nativeAdView != null)
			nativeAdView.setVisibility(View.VISIBLE);
	}

	public void hideAdView() {
		if (nativeAdView != null)
			nativeAdView.setVisibility(View.GONE);
	}

	public void loadAd() {
		// The slot id is the third dash-separated part of the ad unit id, so an id like "x-y-42"
		// requests slot 42. An id with fewer than three parts throws
		// ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
		// This controller is the request listener, so the result comes back to onSuccess or
		// onError.
		int slotId = Integer.parseInt(adProvider.getAdUnitID().split("-")[2]);
		AdRequest request = createAdRequest(this);
		new AdRequestTask(AppUtils.appContext, slotId, request).execute();
	}

	public AdConfig buildAdRequestParams() {
		AdConfig config = new AdConfig(AppUtils.appContext);
		config.setAdType(adProvider.getAdType());
		// The provider's width and height are sent as video dimensions whatever the ad type.
		config.setVideoWidth(adProvider.getAdWidth());
		config.setVideoHeight(adProvider.getAdHeight());

		return config;
	}
	
	public AdRequest createAdRequest(RequestListener listener) {
		AdRequest.Builder builder = new AdRequest.Builder(AppUtils.appContext);
		builder.setListener(listener);
		builder.setParams(buildAdRequestParams());
		return builder.build();
	}

	// 将缓存的广告投放给App展示
	public void showCachedAd() {
		// A cached, unexpired response is replayed through onSuccess instead of a new request. The
		// machine is forced into the request state first because only StateRequestAd acts on the
		// resulting command 4. Otherwise command 2 is sent, which starts a load only when the
		// machine is idle; every other state ignores it.
		if(adResponse != null && !isAdExpired()){
			Logger.i("popResponse!");

			stateMachine.toRequestAd();

			onSuccess(adResponse);
		}else{
			// 重新加载广告
			executeCommand((byte) 2, null);
		}
	}

	// 检查广告是否有效
	public boolean hasValidAd(){
		// Both checks are needed because isAdExpired returns false when there is no response at
		// all.
		return !isAdExpired() && adResponse!=null ;
	}
	
	
	/**
	 * Age is measured from the response timestamp, and expiredTime is in minutes. For example, 30
	 * means a response older than 1,800,000 ms is expired. An expiredTime of 0 or less, a missing
	 * response, or a response without items never counts as expired.
	 */
	public boolean isAdExpired(){
		if(null != adResponse){
			AdBean ad = adResponse.getFirstItem();
			if(null != ad) {
				Logger.i(" ad.expired  " + ad.expiredTime + "  adResponse.createTime " + adResponse.timestamp);
				// 过期时间以分钟为单位
				if(ad.expiredTime >0 && (System.currentTimeMillis() - adResponse.timestamp ) > ad.expiredTime *60 *1000) {
					Logger.i("广告过期了");
					return true;
				}
			}
		}
		
		return false;
	}
	
	// 缓存广告资源
	public void preloadAd() {
		// With no item nothing is downloaded, so no preload command and no onReceiveAd follow.
		if (adResponse != null && adResponse.getFirstItem() != null) {
			Logger.i("NativeAdController preLoadAd mAdResponse "
					+ adResponse + " mAdResponse.getAD "
					+ adResponse.getFirstItem());

			AdBean ad = (AdBean) adResponse.getItems().get(0);
			
			// The logo is always queued, while the icon and content images are added only when
			// image preloading is enabled. The downloader reports back to onDownloadDone or
			// onDownloadFailed on this controller, which turn the result into command 5 or 10.
			AdResourceDownloader.Builder builder = new AdResourceDownloader.Builder().
					setCallback(NativeAdController.this).
					setResourceType(AdType.NATIVE_AD).
					setCacheDir(FileUtils.getSspRootPath()).
					addPictureUrl(ad.logoUrl);
			
			if(adProvider != null){
				if(((NativeAd)adProvider).isPreloadImageResource()){
					builder.addPictureUrl(ad.icon);
					builder.addPictureUrls(ad.imageUrls);
				}
			}
			
			builder.build().start();

		}
	}

	/**
	 * Reached through command 5 when no DownloadResult is attached, so cacheAdImages rebuilds each
	 * file path from the URL hash. When no listener is set, nothing happens, not even the image
	 * caching.
	 */
	public void onPreloadDone() {
		Logger.i("AdController preloadDone " + nativeAdListener);
		if (nativeAdListener != null) {
			if(adProvider != null){
				if(((NativeAd)adProvider).isPreloadImageResource()){
					cacheAdImages(null);
				}
			}
			nativeAdListener.onReceiveAd(nativeAd);
		}
	}

	/**
	 * Same as onPreloadDone, except that file paths come from the download result instead of being
	 * rebuilt from URL hashes.
	 */
	public void onPreloadComplete(DownloadResult result) {
		Logger.i("AdController preloadDone " + nativeAdListener);
		if (nativeAdListener != null) {
			if(adProvider != null){
				if(((NativeAd)adProvider).isPreloadImageResource()){
					cacheAdImages(result);
				}
			}
			
			nativeAdListener.onReceiveAd(nativeAd);
		}
	}
	
	/**
	 * Decodes each downloaded logo, icon and content image into imageCache. Each is keyed by the
	 * decimal string of its URL's hashCode, which is the key getLogo, getIcon and getImages look
	 * up. Missing files are logged and skipped, and the getters then return images without a
	 * drawable.
	 */
	private void cacheAdImages(DownloadResult result){
		if(adProvider != null){
			if(!((NativeAd)adProvider).isPreloadImageResource()){
				Logger.w("设置了禁用预下载图片，不进行 LoadAndCacheAdImage");
				return;
			}
		}
		
		// Holding the controller's lock keeps two cache passes from interleaving their puts.
		synchronized(this){
			String logoUrl = getLogoUrl();
			String fileName = null;
			if(!TextUtils.isEmpty(logoUrl)){
				if(null == result ){
					// Without a result, the path is rebuilt as cache root, separator, URL hashCode
					// and ".png".
					fileName = FileUtils.getSspRootPath() + File.separator + logoUrl.hashCode() + ".png";
				}else{
					fileName = result.getFilePath(logoUrl);
				}
				
				// 图片没有下载下来，停止把图片放入内存缓存
				if(TextUtils.isEmpty(fileName) || !FileUtils.fileExists(fileName)){
					Logger.i("getDrawable image:" + fileName + " not existed, you maybe execute disableImageResourcePreload()");
				}else{
					Bitmap bitmap= BitmapLoader.decodeSampledFile(fileName, -1, -1);
					imageCache.put(String.valueOf(logoUrl.hashCode()), bitmap);
				}
			}
			
			String iconUrl = getIconUrl();
			fileName = null;
			if(!TextUtils.isEmpty(iconUrl)){
				if(null == result ){
					fileName = FileUtils.getSspRootPath() + File.separator + iconUrl.hashCode() + ".png";
				}else{
					fileName = result.getFilePath(iconUrl);
				}
				// 图片没有下载下来，停止把图片放入内存缓存
				if(TextUtils.isEmpty(fileName) || !FileUtils.fileExists(fileName)){
					Logger.i("getDrawable image:" + fileName + " not existed, you maybe execute disableImageResourcePreload()");
				}else{
					Bitmap bitmap = BitmapLoader.decodeSampledFile(fileName, -1, -1);
					imageCache.put(String.valueOf(iconUrl.hashCode()), bitmap);
				}
			}
			
			List<String> imageUrls = getImageUrls();
			fileName = null;
			if(imageUrls != null && !imageUrls.isEmpty()){
				for(String imageUrl : imageUrls){
					if(null == result ){
						fileName = FileUtils.getSspRootPath() + File.separator + imageUrl.hashCode() + ".png";
					}else{
						fileName = result.getFilePath(imageUrl);
					}
					// 图片没有下载下来，停止把图片放入内存缓存
					if(TextUtils.isEmpty(fileName) || !FileUtils.fileExists(fileName)){
						Logger.i("getDrawable image:" + fileName + " not existed, you maybe execute disableImageResourcePreload()");
					}else{
						Bitmap bitmap = BitmapLoader.decodeSampledFile(fileName, -1, -1);
						imageCache.put(String.valueOf(imageUrl.hashCode()), bitmap);
					}
				}
			}
		}
	}
	
	private void onAdDisplayed() {
		// Every show moves the machine to the display state.
		stateMachine.toDisplay();

		// The impression is reported only on the first show in this controller's life, because
		// firstDisplayed is never reset.
		if (!firstDisplayed) {
			Logger.i("NativeAdView First onDisplayed");
			// 上报展示
			new ReportTask(adResponse).reportImpression();

			firstDisplayed = true;
		}
	}

	/**
	 * Builds one NativeImage per content URL and attaches the cached bitmap when one was decoded.
	 * An empty URL list throws NativeAdException, the same as a missing response.
	 */
	public List<NativeAd.Image> getImages() {
		if (adResponse != null && adResponse.getFirstItem() != null
				&& !adResponse.getFirstItem().imageUrls.isEmpty()) {

			List<NativeAd.Image> imageList = new ArrayList<NativeAd.Image>();
			for (String url : adResponse.getFirstItem().imageUrls) {
				if(imageCache != null){
					Bitmap bitmap = imageCache.get(String.valueOf(url.hashCode()));
					if(bitmap != null){
						imageList.add(new NativeImage(url, new BitmapDrawable(bitmap)));
					}else{
						imageList.add(new NativeImage(url));
					}
				}else{
					imageList.add(new NativeImage(url));
				}
			}

			return imageList;
		} else {
			// sneakyThrow throws on its own; writing throw here only tells the compiler that the
			// branch ends.
			throw sneakyThrow(new NativeAdException("NativeAd images not found"));
		}
	}
	
	private List<String> getImageUrls(){
		if(adResponse != null && adResponse.getFirstItem() != null){
			return adResponse.getFirstItem().imageUrls;
		}else
			return null;
	}

	public String getTitle() {
		if (adResponse != null && adResponse.getFirstItem() != null) {
			return adResponse.getFirstItem().title;
		} else {
			throw sneakyThrow(new NativeAdException("NativeAd title not found"));
		}
	}

	public String getDescription() {
		if (adResponse != null && adResponse.getFirstItem() != null) {
			return adResponse.getFirstItem().description;
		} else {
			throw sneakyThrow(new NativeAdException("NativeAd description not found"));
		}
	}

	/**
	 * Falls back to a URL-only image when the icon was not preloaded or could not be found in the
	 * cache.
	 */
	public NativeAd.Image getIcon() {
		if (adResponse != null && adResponse.getFirstItem() != null) {
			if(imageCache != null){
				Bitmap bitmap = imageCache.get(String.valueOf(adResponse.getFirstItem().icon.hashCode()));
				if(bitmap != null){
					return new NativeImage(adResponse.getFirstItem().icon, new BitmapDrawable(bitmap));
				}
			}
			
			return new NativeImage(adResponse.getFirstItem().icon);
		} else {
			throw sneakyThrow(new NativeAdException("NativeAd Icon not found"));
		}
	}

	private String getIconUrl() {
		if (adResponse != null && adResponse.getFirstItem() != null) {
			return adResponse.getFirstItem().icon;
		} else
			return null;
	}
	
	public NativeAd.Image getLogo() {
		if (adResponse != null && adResponse.getFirstItem() != null) {
			if(imageCache != null){
				Bitmap bitmap = imageCache.get(String.valueOf(adResponse.getFirstItem().logoUrl.hashCode()));
				if(bitmap != null){
					return new NativeImage(adResponse.getFirstItem().logoUrl, new BitmapDrawable(bitmap));
				}
			}
			
			return new NativeImage(adResponse.getFirstItem().logoUrl);
		} else {
			throw sneakyThrow(new NativeAdException("NativeAd Logo not found"));
		}
	}

	private String getLogoUrl() {
		if (adResponse != null && adResponse.getFirstItem() != null) {
			return adResponse.getFirstItem().logoUrl;
		} else
			return null;
	}

	public String getButtonContent() {
		if (adResponse != null && adResponse.getFirstItem() != null) {
			return adResponse.getFirstItem().buttonText;
		} else {
			throw sneakyThrow(new NativeAdException("NativeAd buttonContent not found"));
		}
	}

	@Override
	public void onAdClick() {
		// The listener is told first. Then command 7, carrying the first click URL, goes to the
		// current state, which decides whether to launch, download, install or open a page.
		Logger.i("NativeAdView onCLickAd");
		// 调用NativeAdListener接口，通知开发者
		if (nativeAdListener != null) {
			nativeAdListener.onClickAd(nativeAd);
		}

		// 点击事件
		executeCommand((byte) 7, getClickUrl());
		
		// controlFlag为1时上报点击
		if(adResponse.getFirstItem().controlFlag == 1){
			new ReportTask(adResponse).reportDefaultClick();
		}
	}

	@Override
	public void onAdDismiss() {
		// Dismissal resets the machine to idle but keeps adResponse, so showCachedAd can still
		// replay it while it is unexpired.
		stateMachine.toIdle();
	}

	@Override
	public void onAdShow() {
		onAdDisplayed();
	}

	@Override
	public void onEvent(int what, Object obj) {
		// Only event 3 is handled. Command 8 lets StateInstall move back to display. The install
		// is reported when the given String, or the ad's deepUrl if obj is not a String, matches
		// the ad. The listener registered in handleClick or StateDisplay is then dropped.
		Logger.i("onNotify -- + " + what);
		// 应用安装完成
		if (what == 3) {
			executeCommand((byte) 8, obj);
			
			if(obj != null && obj instanceof String)
				handleInstallEvent((String)obj);
			else
				handleInstallEvent(adResponseData.deepUrl);

			// 下载并安装apk完成后，删除监听
			unregister();
		}
	}
	
	private void handleInstallEvent(String deepUrl){
		// 重新加载无广告后 adResponseData 为空
		if(adResponseData != null && deepUrl.equals(adResponseData.deepUrl)){
			// 上报安装
			new ReportTask(adResponse).reportInstall();
		}
	}
	
	@Override
	public void onError(AdRequest request, int error) {
		// 请求错误
		if (nativeAdListener != null) {
			nativeAdListener.onFailed(nativeAd, error);
		}

		// 请求失败
		executeCommand((byte) 3, null);
	}

	@Override
	public void onSuccess(BaseAdResponse response) {
		// 请求成功
		Logger.i("NativeAdController onReceiveResponse");

		// adResponse is replaced even when the response holds no items. Result codes 1 and 2 reach
		// the listener as 201 and 202 and leave the machine in the request state. Any other empty
		// result sends command 3 back to idle, and a non-empty result sends command 4 to start
		// preloading.
		adResponse = (JsonAdResponse) response;
		adResponseData = (AdBean)response.getFirstItem();
		if (response.getItems().size() <= 0) {
			// 没有广告时按结果码通知失败
			switch (response.getResultCode()) {
			case 1:
				if (nativeAdListener != null) {
					nativeAdListener
							.onFailed(nativeAd, 201);
				}
				break;
			case 2:
				if (nativeAdListener != null) {
					nativeAdListener.onFailed(nativeAd,
							202);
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

	@Override
	public void onDownloadFailed(DownloadResult result) {
		// Result type 100 is the APK download, whose failure is only logged. Any other type is an
		// image preload and becomes command 10.
		if(result.getType() == 100){
			Logger.i("Download APK failed!");
		}else{
			Logger.i("fail to nativeAd res");
			// 预加载失败
			executeCommand((byte) 10, result);
		}
	}
	
	/**
	 * 下载APK安装包完成后的回调接口
	 */
	@Override
	public void onDownloadDone(DownloadResult result) {
		// For the APK (type 100), the saved file is installed and the machine moves to
		// StateInstall. Other results are image preloads and become command 5 carrying the result.
		if(result.getType() == 100){

			if (getApkFilePath() == null) {

				Logger.e("StateDownloading can't deal COMMAND_DOWNLOAD_DONE event, because get path error.");

			} else {   


			    String savePath = getApkFilePath();
				
				Logger.i("install apk " + savePath);
				
				installApk(savePath);
				
				stateMachine.toInstalling();
				
			}

		}else{
			// 预加载完成
			executeCommand((byte) 5, result);
		}
	}
	
	public void onPreloadFailed() {
		Logger.i("AdController preloadFailed");
		if (nativeAdListener != null) {
			// Reports code 2 to the listener; the machine stays in the receive state.
			nativeAdListener.onFailed(nativeAd, 2);
		}
	}

	public AdBean getAdData() {
		return adResponseData;
	}
	
	// 拿到完整请求回来的结果
	public JsonAdResponse getAdResponse() {
		return adResponse;
	}
	
	
	/**
	 * 获取APK文件保存路径
	 * @return
	 */
	public String getApkFilePath(){
		String filePath = null;
		if(adResponse != null && adResponse.getFirstItem() != null && adResponse.getFirstItem().clickUrls.size() > 0){
			// The file name is the first click URL's hashCode plus a fixed suffix. The same URL
			// therefore always maps to the same APK file, and a finished download is reused by
			// later clicks.
			filePath = FileUtils.getApkRootPath() + File.separator + adResponse.getFirstItem().clickUrls.get(0).hashCode() + "安装包.apk";
		}else{
			Logger.e("getClickUrlSaveFilePath error");
		}
		return filePath;
	}
	
	/**
	 * 获取ClickUrl
	 * @return
	 */
	public String getClickUrl(){
		String clickUrl = null;
		if(adResponse != null && adResponse.getFirstItem() != null && adResponse.getFirstItem().clickUrls.size() > 0){
			clickUrl = adResponse.getFirstItem().clickUrls.get(0);
		}else{
			Logger.e("getClickUrl error");
		}
		return clickUrl;
	}
	/**
	 * 执行状态机
	 * @param command
	 * @param data
	 */
	@Override
	public void executeCommand(byte command, Object data) {
		
		// A recreated machine starts in StateIdle.
		if(stateMachine ==null){
			stateMachine = new StateMachine(this);
		}
		
		stateMachine.handleEvent(command, data);
	
	}
	
	/**
	 * Used by the downloading and install states for repeat clicks. It reports the click and
	 * download, then takes one of three paths: a toast while the URL is still downloading, a
	 * direct install of a saved APK, or a new download with this controller as callback.
	 */
	public void handleClick() {
		
        if (getApkFilePath() == null) {

			Logger.e("StateDownloading can't deal COMMAND_CLICK_AD event, because get path error.");

		} else {
        	
			String url = getClickUrl();
			if (TextUtils.isEmpty(url)) {
				Logger.e("download apk url is empty.");
				return;
			}
			
			// 上报点击和下载
			new ReportTask(adResponse).reportDownloadAndClick();

			// 根据下载任务判断APK文件是否正在下载
			if (DownloadManager2.getInstance().isDownloading(url)) {
				AppUtils.showToast(AppUtils.appContext, "正在下载中");
				return;
			}
			
			String savePath = getApkFilePath();
			if (FileUtils.fileExists(savePath)) {
				installApk(savePath);
			} else {   
				// register() below runs whether or not a download was started.
				if (ConnectionUtils.isNetworkAvailable(AppUtils.appContext)) {
					if (TextUtils.isEmpty(url)) {
						Logger.e("StateDownloading can't deal COMMAND_CLICK_AD event, because get url error.");
						return;
					}
					
					ApkInstallTask.Builder builder = new ApkInstallTask.Builder(AppUtils.appContext);
					builder.setUrl(url);
					builder.setCallback(this);
					builder.build().start();
				}
				
				//启动下载之后，注册监听
				register();
			}
			
		}
	
	}

	// 抛出受检异常而不声明
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast to T is erased at run time, so the original exception is thrown
		// unchanged and callers need no throws clause.
		throw (T) thrown;
	}

}
