/*
 * Handles events after an install has been started: a close (9), the install-done notice (8), and
 * repeated clicks (7). Install-done returns the ad to the display state. A repeat click takes the
 * same steps as in the downloading state, except that a saved file is installed again without a
 * state change. A missing file restarts the download and moves to the downloading state.
 */
package com.nordaza.ads.interstitial.core;

import com.nordaza.ads.commonlib.base.AdState;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.ConnectionUtils;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.data.ReportTask;
import com.nordaza.ads.download.DownloadManager2;

public class InstallState implements AdState {

    private InterstitialAdController controller = null;

    public InstallState(InterstitialAdController controller) {
        this.controller = controller;
    }

    @Override
    public void handleEvent(byte event, Object arg) {
        if (event == 9) {
            //广告页面关闭
            controller.closeAd();
        } else if (event == 8) {
            //安装完成
            Logger.debug("install done " + (String) arg);
            // arg is the package name the controller passes on from the install broadcast; back in
            // the display state, a further click finds the app installed and launches it.
            controller.setState(controller.displayState);  //返回展示状态
        } else if (event == 7) {
            //正在安装过程中可以重新点击
            String saveFile = controller.getDownloadFilePath();
            if (saveFile == null) {
                Logger.error("StateDownloading can't deal COMMAND_CLICK_AD event, because get path error.");
                return;
            }
            //点击同样上报CLICK
            ReportTask report = new ReportTask(controller.getAdResponse());
            report.reportDownloadAndClick();
            String clickUrl = controller.getClickUrl();
            if (DownloadManager2.getInstance().isDownloading(clickUrl)) {
                Logger.debug(clickUrl + " is downloading.");
            } else {
                // The state stays install, so a later install-done event still moves back to
                // display.
                if (FileUtils.fileExists(saveFile)) {
                    controller.register();
                    controller.installApk(saveFile);
                } else {
                    if (ConnectionUtils.isNetworkAvailable(AppUtils.appContext)) {
                        controller.startDownload(clickUrl);
                        // With no network nothing starts and the state is left as install.
                        controller.setState(controller.downloadingState);
                    }
                    controller.register();
                }
            }
        }
    }

    @Override
    public String toString() {
        return "StateInstall";
    }
}
