/*
 * Handles commands while the video plays. Command 22 returns to display without touching playback,
 * and 29 returns to display and pauses the video. Command 8 only logs. A click (7) takes the same
 * path as in the display state: report, then launch the installed app, install an APK on disk,
 * dispatch 28 to download, or open the landing page for control flag 2. Command 28 calls
 * handleClickAd and register.
 */
package com.nordaza.ads.nativead.video.controller;

import android.content.Intent;
import android.text.TextUtils;

import com.nordaza.ads.commonlib.activity.BrowserAdActivity;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.ConnectionUtils;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.data.AdBean;
import com.nordaza.ads.data.ReportTask;
import com.nordaza.ads.download.DownloadManager2;

import java.util.List;

/**
 * 功能描述： 视频原生广告视频播放状态，处理播放暂停、点击等事件。
 */
public class StatePlaying extends BaseAdState {
    private boolean active = true;
    private final StateMachine machine;

    public StatePlaying(StateMachine machine) {
        this.machine = machine;
    }

    @Override
    public void handleEvent(byte cmd, Object obj) {
        VideoNativeAdController nativeAdController = machine.getController();
        if (nativeAdController == null) {
            Logger.error("StatePlaying VideoController is null.");
            return;
        }
        // Unlike 29, this switch leaves pauseVideo uncalled.
        if (cmd == 22) {
            machine.toDisplay();
        } else if (cmd == 29) {
            // The state switches before pauseVideo(), so commands raised during it reach the display
            // state.
            machine.toDisplay();
            nativeAdController.adView.pauseVideo();
        } else if (cmd == 8) {
            Logger.debug("安装成功 " + obj);
        } else if (cmd == 7) {
            ReportTask task = new ReportTask(nativeAdController.getAdResponse());
            AdBean adInfo = nativeAdController.getAdInfo();
            // The first type-6 URL is the APK address for adType 1 and the browser page for adType
            // 2. With none, the address is empty.
            List<String> urls = task.buildLandingUrls(task.TYPE_CLICK);
            String apkUrl = urls.isEmpty() ? "" : urls.get(0);
            if (adInfo.controlFlag == 1) {
                // When the app checked through deepUrl is present, a start is reported and the app
                // is launched instead of downloading.
                if (AppUtils.isAppInstalled(AppUtils.appContext, adInfo.deepUrl)) {
                    task.reportStart();
                    AppUtils.launchApp(AppUtils.appContext, adInfo.deepUrl);
                } else {
                    String path = nativeAdController.getApkFilePath();
                    // A null APK path ends the click before any report is sent.
                    if (path == null) {
                        Logger.error("StateDownloading can't deal COMMAND_DOWNLOAD_DONE event, because get path error.");
                        return;
                    }

                    if (TextUtils.isEmpty(apkUrl)) {
                        Logger.error("download apk url is empty.");
                        return;
                    }

                    // The report comes before the in-progress check, so every click during a
                    // running download is reported.
                    task.reportDownload();
                    if (DownloadManager2.getInstance().isDownloading(apkUrl)) {
                        AppUtils.showToast(AppUtils.appContext, "正在下载中");
                    } else {
                        String filePath = nativeAdController.getApkFilePath();
                        // An APK already on disk is installed from its path and not fetched again.
                        if (FileUtils.fileExists(filePath)) { // 文件存在安装
                            nativeAdController.register();
                            nativeAdController.installApk(filePath);
                        } else if (ConnectionUtils.isNetworkAvailable(AppUtils.appContext)) { // 网络通畅下载
                            // The state is still playing, so this dispatch comes back to the 28
                            // branch of this handler.
                            machine.dispatch((byte) 28);
                        } else {
                            AppUtils.showToast(AppUtils.appContext, "当前网络异常");
                        }
                    }
                }
            } else if (adInfo.controlFlag == 2) {
                if (ConnectionUtils.isNetworkAvailable(AppUtils.appContext)) {
                    Intent intent = new Intent(AppUtils.appContext, BrowserAdActivity.class);
                    // The URL goes through a static field that is set before the activity starts.
                    BrowserAdActivity.url = apkUrl;
                    // Android requires this flag when an activity is started from a context that
                    // is not an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AppUtils.appContext.startActivity(intent);
                } else {
                    AppUtils.showToast(AppUtils.appContext, "当前网络异常");
                }
            }
        } else if (cmd == 28) {
            nativeAdController.handleClickAd();
            nativeAdController.register();
        }
    }

    @Override
    public String toString() {
        return "StatePlaying";
    }
}
