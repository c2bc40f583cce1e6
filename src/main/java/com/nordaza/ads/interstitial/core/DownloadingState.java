/*
 * Handles events while an APK download is under way: a close (9) closes the ad, and a click (7) is
 * first reported as a download click and then checked again. A click while the download still runs
 * only logs. Once the download has stopped, a saved file is installed and the state moves to
 * install, while a missing file restarts the download when a network is present.
 */
package com.nordaza.ads.interstitial.core;

import com.nordaza.ads.commonlib.base.AdState;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.ConnectionUtils;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.data.ReportTask;
import com.nordaza.ads.download.DownloadManager2;

public class DownloadingState implements AdState {

    private InterstitialAdController controller = null;

    public DownloadingState(InterstitialAdController controller) {
        this.controller = controller;
    }

    @Override
    public String toString() {
        return "StateDownloading";
    }

    @Override
    public void handleEvent(byte event, Object arg) {
        if (event == 9) {
            //广告页面关闭
            controller.closeAd();
        } else if (event == 7) {
            String saveFile = controller.getDownloadFilePath();
            // Without click URLs there is no path, so the click is neither reported nor acted on.
            if (saveFile == null) {
                Logger.error("StateDownloading can't deal COMMAND_CLICK_AD event, because get path error.");
                return;
            }
            //上报 正在下载的状态下点击这个事件一样有CLICK
            ReportTask report = new ReportTask(controller.getAdResponse());
            report.reportDownloadAndClick();

            String clickUrl = controller.getClickUrl();
            // The same first click URL names the download and, through its hash, the saved file
            // checked below.
            if (DownloadManager2.getInstance().isDownloading(clickUrl)) {
                Logger.debug(clickUrl + " is downloading.");
            } else {
                if (FileUtils.fileExists(saveFile)) {
                    controller.register();
                    controller.installApk(saveFile);
                    controller.setState(controller.installState);
                } else {
                    if (ConnectionUtils.isNetworkAvailable(AppUtils.appContext)) {
                        controller.startDownload(clickUrl);
                        // Setting this same state again keeps later clicks handled here.
                        controller.setState(controller.downloadingState);
                    }
                    // Also runs when no network is available and no download was started.
                    controller.register();
                }
            }

        }

    }

}
