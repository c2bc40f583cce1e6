/*
 * Handles user actions while the interstitial is on screen: a click (event 7) and a close (event
 * 9). For a click on a download ad it launches the app when it is already installed. Otherwise it
 * hands over to the install state when the APK is already saved, starts a download on Wi-Fi, or
 * asks the user first on other networks. For a jump ad it opens the first landing URL. The
 * cancelled flag decides at the end of a click whether the landing report is sent there, or later
 * from the dialog's confirm button.
 */
package com.nordaza.ads.interstitial.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.nordaza.ads.commonlib.base.AdState;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.ConnectionUtils;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.data.AdBean;
import com.nordaza.ads.data.ReportTask;
import com.nordaza.ads.download.DownloadManager2;

import java.util.List;

public class DisplayState implements AdState {

    private InterstitialAdController controller = null;
    /**
     * Set true only while a non-Wi-Fi download waits on the dialog. It is reset at the start of
     * each click and read at the end of handleEvent to hold back the landing report.
     */
    boolean cancelled = false;

    public DisplayState(InterstitialAdController controller) {
        this.controller = controller;
    }

    @Override
    public String toString() {
        return "StateDisplay";
    }

    @Override
    public void handleEvent(byte event, Object arg) {
        // Event 7 is a click and event 9 a close; any other event is ignored in this state.
        if (event == 7) {
            // 要点击广告
            cancelled = false;
            ReportTask report = new ReportTask(controller.getAdResponse());

            AdBean adData = controller.getAdData();
            // Only the first landing URL is used; an empty list gives an empty string, which the
            // download check and openUrl below then receive.
            List<String> urls = report.buildLandingUrls(report.TYPE_CLICK);
            String clickUrl = urls.isEmpty() ? "" : urls.get(0);
            Logger.debug("  debug " + clickUrl);

            // Per the branches below, clickType 1 is a download ad and 2 a jump ad; any other
            // value skips both, and only the landing report runs.
            int interactType = adData.clickType;
            if (interactType == 1) { //下载类广告
                // deepUrl is used as a package name here: an installed app is reported as started
                // and launched, with no download.
                if (AppUtils.isAppInstalled(AppUtils.appContext, adData.deepUrl)) {
                    report.reportStart();
                    AppUtils.launchApp(AppUtils.appContext, adData.deepUrl);
                } else {
                    String saveFile = controller.getDownloadFilePath();
                    // A null path means the ad has no click URLs, so the early return also skips
                    // register and the landing report.
                    if (saveFile == null) {
                        Logger.error("StateDownloading can't deal COMMAND_DOWNLOAD_DONE event, because get path error.");
                        return;
                    }
                    report.reportDownloadAndClick();
                    // A click during an ongoing download returns early, so neither register nor
                    // the landing report runs.
                    if (DownloadManager2.getInstance().isDownloading(clickUrl)) {
                        Logger.debug(clickUrl + " is downloading.");
                        return;
                    } else {
                        // An APK saved by an earlier download skips the network checks and goes
                        // straight to the install state.
                        if (FileUtils.fileExists(saveFile)) {
                            controller.setState(controller.installState);
                            controller.register();
                            controller.installApk(saveFile);
                        } else {
                            if (ConnectionUtils.isNetworkAvailable(AppUtils.appContext)) {
                                // Downloads start without asking on Wi-Fi; on any other network
                                // the user must confirm.
                                if (ConnectionUtils.isWifiConnected(AppUtils.appContext)) {
                                    controller.startDownload(controller.getClickUrl());
                                    controller.setState(controller.downloadingState);
                                } else {
                                    cancelled = true; // 等用户选择，确定后再上报 LANDING
                                    // The dialog needs the controller's context; if building or
                                    // showing it throws, the error is only logged and cancelled
                                    // stays true, so no landing report is sent.
                                    try {
                                        (new AlertDialog.Builder(controller.getContext())).setCancelable(false).setMessage("非WiFi环境下是否需要继续下载")
                                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Confirming starts the download, moves to the
                                                        // downloading state and sends the landing report
                                                        // that was held back.
                                                        controller.startDownload(controller.getClickUrl());
                                                        controller.setState(controller.downloadingState);
                                                        new ReportTask(controller.getAdResponse()).reportLanding();
                                                    }
                                                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Declining keeps the landing report suppressed.
                                                cancelled = true;
                                            }
                                        }).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Logger.debug(e.toString());
                                    }
                                }
                            } else {
                                // With no network only a toast is shown; cancelled is still false,
                                // so the landing report below is sent.
                                AppUtils.showToast(AppUtils.appContext, "当前网络异常");
                            }
                        }
                        // Runs after every outcome of the saved-file check, including the install
                        // branch that already called register.
                        controller.register();
                    }
                }
            } else if (interactType == 2) { //跳转类广告
                AppUtils.openUrl(AppUtils.appContext, clickUrl);
            }

            // Reached for launched apps, jump ads, Wi-Fi downloads, saved files and the no-network
            // toast, but not while the dialog is pending.
            if (!cancelled) {
                //上报 点击 -> LANDING 页面加载
                new ReportTask(controller.getAdResponse()).reportLanding();
            }

        } else if (event == 9) {
            //要关闭广告
            controller.closeAd();
        }

    }

}
