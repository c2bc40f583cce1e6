/*
 * Handles the two commands accepted while a splash ad is on screen: 9 closes it through the owner,
 * and 7 runs the click flow. A click picks a path by the ad's clickType. Type 1 launches an
 * installed app, or installs or downloads its APK; type 2 opens the landing URL in
 * BrowserAdActivity. The state shared with the owner is the current ad, the response used for
 * reports and the controller state, which moves to downloadingState once a mobile-data download is
 * confirmed. The landing report is sent at the end of a click unless the confirmation dialog
 * defers it.
 */
package com.nordaza.ads.splash.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.nordaza.ads.commonlib.base.AdState;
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
 * 开屏广告展示状态，实现AdState，用于开屏广告处理
 */
public class DisplayState implements AdState {
    private SplashController owner = null;

    public DisplayState(SplashController owner) {
        this.owner = owner;
    }

    @Override
    public String toString() {
        return "StateDisplay";
    }
    /**
     * Per-click flag that suppresses the landing report at the end of handleEvent; it is reset on
     * each click because the field outlives each call.
     */
    boolean cancelled = false;
    /**
     * 处理展示状态下的命令：结束展示或点击广告.
     * @param cmd
     */
    @Override
    public void handleEvent(final byte cmd, Object obj) {
        if (cmd == 9) { // 结束展示
            owner.finishAd();
            return;
        } else if (cmd != 7) { // 点击广告
            return;
        } else {
            cancelled = false;
            ReportTask submitter = new ReportTask(owner.getAdResponse());

            AdBean ad = owner.getAdInfo();
            List<String> urls = submitter.buildLandingUrls(submitter.TYPE_CLICK);
            // Only the first built click URL is used; with none, landingUrl is empty and
            // openClickUrl only logs an error.
            final String landingUrl = urls.isEmpty() ? "" : urls.get(0);
            Logger.info("  debug " +landingUrl);

            int type = ad.clickType;
            if (type == 1)
            {
                String appDeepUrl = ad.deepUrl;
                // deepUrl is passed as the app identifier both to the installed check and to
                // launchApp.
                if (AppUtils.isAppInstalled(AppUtils.appContext, appDeepUrl)) {
                    submitter.reportStart();
                    AppUtils.launchApp(AppUtils.appContext, appDeepUrl);
                } else {
                    // This early return, like the one for a running download below, skips both
                    // register and the landing report.
                    if (owner.getInstallFilePath() == null) {
                        Logger.error("StateDownloading can't deal COMMAND_DOWNLOAD_DONE event, because get path error.");
                        return;
                    } else{
                        submitter.reportDownloadAndClick();
                        // Download-and-click is reported before this check, so repeated clicks
                        // during a download report again but start nothing new.
                        if (DownloadManager2.getInstance().isDownloading(landingUrl)) {
                            Logger.info(landingUrl + " is downloading");
                            return;
                    }

                        String filePath = owner.getInstallFilePath();
                        // getInstallFilePath derives the file name from the first landing URL's
                        // hash, so an APK already fetched for this ad is installed without
                        // downloading it again.
                        if (FileUtils.fileExists(filePath)) {
                            owner.register();
                            owner.installApk(filePath);
                        } else if (ConnectionUtils.isNetworkAvailable(AppUtils.appContext)) {
                            if (ConnectionUtils.isWifi(AppUtils.appContext)) {
                                owner.openClickUrl(landingUrl);
                            } else {
                                // show() does not block: handleEvent continues with cancelled
                                // true, and the landing report is sent from the positive button
                                // instead.
                                cancelled = true; // 等用户选择，确定后再上报 LANDING
                                try {
                                    // If building or showing the dialog throws, cancelled stays
                                    // true and no landing report is sent for this click.
                                    new AlertDialog.Builder(owner.getContext())
                                            .setCancelable(false)
                                            .setMessage("非WiFi环境下是否需要继续下载")
                                            .setPositiveButton("确定",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface arg0, int arg1) {
                                                            owner.openClickUrl(landingUrl);
                                                            owner.setState(owner.downloadingState);
                                                            new ReportTask(owner.getAdResponse()).reportLanding();
                                                        }
                                                    })
                                            .setNegativeButton("取消",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface arg0, int arg1) {
                                                            cancelled = true;
                                                        }
                                                    }).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Logger.info(e.toString());
                                }
                            }
                        } else {
                            AppUtils.showToast(AppUtils.appContext, "当前网络异常");
                        }
                        // Runs on every path that gets past the download check.
                        owner.register();
                    }
                }
            }
            else if (type == 2)
            {
                if (ConnectionUtils.isNetworkAvailable(AppUtils.appContext)) {
                    Intent intent = new Intent(AppUtils.appContext, BrowserAdActivity.class);
                    // BrowserAdActivity reads its URL and close listener from static fields, so
                    // they are set before the activity starts; its close reaches
                    // SplashController.onAdClosed.
                    BrowserAdActivity.url = landingUrl;
                    BrowserAdActivity.closeListener = owner.getNotifier();
                    // NEW_TASK is required because the activity is started from the application
                    // context rather than from an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AppUtils.appContext.startActivity(intent);
                } else {
                    AppUtils.showToast(AppUtils.appContext, "当前网络异常");
                }
            }

            // Reached for every clickType, including values other than 1 and 2, for which this
            // report is the only action.
            if(cancelled == false )
            {
                new ReportTask(owner.getAdResponse()).reportLanding();
            }
        }
    }
}
