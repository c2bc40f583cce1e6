/*
 * Handles commands while the ad is on screen. A click (command 7) branches on the ad's
 * controlFlag. With 1, it launches the app named by deepUrl when that app is installed; otherwise
 * it reports, then installs a saved APK or starts the download and moves to StateDownloading. With
 * 2, it opens the first click landing URL. Command 9 hides the view, and other commands are
 * ignored.
 */
package com.nordaza.ads.nativead.core;

import android.text.TextUtils;

import com.nordaza.ads.commonlib.base.AdState;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.ConnectionUtils;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.data.AdBean;
import com.nordaza.ads.data.ReportTask;
import com.nordaza.ads.download.ApkInstallTask;
import com.nordaza.ads.download.DownloadManager2;

import java.util.List;

public class StateDisplay implements AdState {
	// 为false时上报落地页
	boolean reported = false;

	// 状态机
	private StateMachine stateMachine;

	public StateDisplay(StateMachine machine) {
		stateMachine = machine;
	}

	@Override
	public void handleEvent(byte command, Object data) {
		NativeAdController controller = stateMachine.getController();

		if (controller == null) {

			Logger.e("StateReceiveAd NativeAdController is null.");

		} else {
			// 9: 广告视图移除, 7: 点击广告
			if (command == 9) {
				controller.hideAdView();
			} else if (command == 7) {
				
				// The landing URL is the first URL built for the click report, or empty when none
				// is built. It is opened for flag 2 and checked by isDownloading, while the
				// download itself uses getClickUrl.
				ReportTask report=new ReportTask(controller.adResponse);
				AdBean ad=controller.getAdData();
				List<String> urls=report.buildLandingUrls(report.TYPE_CLICK);
				String landingUrl=urls.isEmpty() ? "" : urls.get(0);
				Logger.i("  debug "+landingUrl);			
				if(ad.controlFlag==1)
				{
					if(AppUtils.isAppInstalled(AppUtils.appContext,ad.deepUrl))
					{
						report.reportStart();
						AppUtils.launchApp(AppUtils.appContext,ad.deepUrl);
					}else
					{
						if (controller.getApkFilePath() == null) {
							Logger.e("StateDownloading can't deal COMMAND_DOWNLOAD_DONE event, because get path error.");
							return;
						}
						
						
						if (TextUtils.isEmpty(landingUrl)) {
							Logger.e("download apk url is empty.");
							return;
						}
						
						// 上报点击和下载
						report.reportDownloadAndClick();
						
						// 根据下载任务判断APK文件是否正在下载
						if (DownloadManager2.getInstance().isDownloading(landingUrl)) {
							AppUtils.showToast(AppUtils.appContext, "正在下载中");
							return ;
						}
						
						String clickUrlSavePath = controller.getApkFilePath();
						// A saved APK from an earlier download is installed right away without
						// changing state.
						if (FileUtils.fileExists(clickUrlSavePath)) {
						     controller.register();
							controller.installApk(clickUrlSavePath);
						} else {   
							
							if (ConnectionUtils.isNetworkAvailable(AppUtils.appContext)) {
								startDownload(controller.getClickUrl());// 开始下载
								stateMachine.toDownloading();
							} else {
								AppUtils.showToast(AppUtils.appContext, "当前网络异常");
							}
						}
						controller.register();
						
					}
				}else if(ad.controlFlag==2)
				{
					AppUtils.openUrl(AppUtils.appContext, landingUrl);
				}
				
				// The early returns above skip this. The landing report is sent at most once per
				// StateDisplay, and the machine creates that state only once.
				if (!reported) {
				       new ReportTask(controller.getAdResponse()).reportLanding();
				       reported = true;
				 }
				
			}

		}
	}

	/**
	 * The controller is the callback, so the finished APK reaches onDownloadDone, which installs
	 * it and moves to StateInstall.
	 */
	private void startDownload(String url) {
		ApkInstallTask.Builder builder = new ApkInstallTask.Builder(AppUtils.appContext);
		builder.setUrl(url);
		builder.setCallback(stateMachine.getController());
		builder.build().start();
	}

	@Override
	public String toString() {
		return "StateDisplay";
	}

}
