/*
 * Handles commands while the ad is shown and its video is not playing. A click (7) first sends a
 * report. With control flag 1 it then launches the already installed app, installs an APK already
 * on disk, or dispatches 28 to start a download. With flag 2 it opens the landing URL in a browser
 * activity. Command 26 moves to the playing state and resumes the video, and 8 only logs. Command
 * 28 calls handleClickAd and then register.
 */
package com.nordaza.ads.nativead.video.controller;

import android.content.Intent;
import android.text.TextUtils;

import com.nordaza.ads.commonlib.activity.BrowserAdActivity;
import com.nordaza.ads.commonlib.base.AdState;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.ConnectionUtils;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.data.AdBean;
import com.nordaza.ads.data.ReportTask;
import com.nordaza.ads.download.DownloadManager2;

import java.util.List;

/**
 * 功能描述： 显示视频原生广告
 */
public class StateDisplay implements AdState {
    private boolean active = true;
    private StateMachine machine;

    public StateDisplay(StateMachine machine) {
        this.machine = machine;
    }

    @Override
    public void handleEvent(byte cmd, Object obj) {
        // The controller is fetched from the machine on every event. When it is null, the command
        // is dropped.
        VideoNativeAdController nativeAdController = machine.getController();
        if (nativeAdController == null) {
            Logger.error("StateDisplay VideoNativeAdController is null.");
            return;
        }

        if (cmd == 7) {
            Logger.info("StateDisplay click Ad.");
            ReportTask task = new ReportTask(nativeAdController.getAdResponse());
            AdBean adInfo = nativeAdController.getAdInfo();
            // The first type-6 URL serves as the APK address for adType 1 and as the browser page
            // for adType 2. With none, the address is empty.
            List<String> urls = task.buildLandingUrls(task.TYPE_CLICK);
            String apkUrl = urls.isEmpty() ? "" : urls.get(0);
            if (adInfo.controlFlag == 1) {
                // When the app checked through deepUrl is present, a start is reported and the app
                // is launched, and nothing is downloaded.
                if (AppUtils.isAppInstalled(AppUtils.appContext, adInfo.deepUrl)) {
                    task.reportStart();
                    AppUtils.launchApp(AppUtils.appContext, adInfo.deepUrl);
                } else {
                    String path = nativeAdController.getApkFilePath();
                    // A null APK path ends the click before any download report is sent.
                    if (path == null) {
                        Logger.error("StateDownloading can't deal COMMAND_DOWNLOAD_DONE event, because get path error.");
                        return;
                    }

                    if (TextUtils.isEmpty(apkUrl)) {
                        Logger.error("download apk url is empty.");
                        return;
                    }

                    // The download is reported before the in-progress check, so each click during
                    // a running download reports again.
                    task.reportDownload();
                    if (DownloadManager2.getInstance().isDownloading(apkUrl)) {
                        AppUtils.showToast(AppUtils.appContext, "正在下载中");
                    } else {
                        String filePath = nativeAdController.getApkFilePath();
                        // An APK already on disk is handed to installApk by path instead of being
                        // fetched again.
                        if (FileUtils.fileExists(filePath)) { // 文件存在安装
                            nativeAdController.register();
                            nativeAdController.installApk(filePath);
                        } else if (ConnectionUtils.isNetworkAvailable(AppUtils.appContext)) { // 网络通畅下载
                            // Nothing in this handler changes the state, so the machine routes 28
                            // back to this same state's 28 branch below.
                            machine.dispatch((byte) 28);
                        } else {
                            AppUtils.showToast(AppUtils.appContext, "当前网络异常");
                        }
                    }
                }
            } else if (adInfo.controlFlag == 2) {
                if (ConnectionUtils.isNetworkAvailable(AppUtils.appContext)) {
                    Intent intent = new Intent(AppUtils.appContext, BrowserAdActivity.class);
                    // The URL is handed over through a static field, set before the activity
                    // starts.
                    BrowserAdActivity.url = apkUrl;
                    // Android requires this flag when an activity is started from a context that
                    // is not an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AppUtils.appContext.startActivity(intent);
                } else {
                    AppUtils.showToast(AppUtils.appContext, "当前网络异常");
                }
            }
        } else if (cmd == 26) {
            Logger.info("StateDisplay start play video.");
            // The state switches first, so any command dispatched while resumeVideo() runs reaches the
            // playing state.
            machine.toPlaying();
            nativeAdController.adView.resumeVideo();
        } else if (cmd == 8) {
            Logger.debug("安装成功 " + obj);
        } else if (cmd == 28) {
            // Command 28 leaves the state unchanged.
            nativeAdController.handleClickAd();
            nativeAdController.register();
        }
    }

    @Override
    public String toString() {
        return "StateDisplay";
    }
}
