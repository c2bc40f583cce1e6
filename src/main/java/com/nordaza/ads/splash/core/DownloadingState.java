/*
 * Handles commands after a mobile-data download has been confirmed: 9 closes the ad, and 7 repeats
 * the APK click flow without the network-type check or the dialog. A click installs the APK if its
 * file exists. Otherwise it starts the download through the owner, unless one is already running
 * for the same URL. It sends no landing report.
 */
package com.nordaza.ads.splash.core;

import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.ConnectionUtils;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.data.ReportTask;
import com.nordaza.ads.download.DownloadManager2;
import com.nordaza.ads.commonlib.base.AdState;

/**
 * 开屏广告下载状态，实现AdState，用于开屏广告处理
 */
public class DownloadingState implements AdState {
    private SplashController owner = null;

    public DownloadingState(SplashController owner) {
        this.owner = owner;
    }

    @Override
    public String toString() {
        return "StateDownloading";
    }

    /**
     * 处理下载状态下的命令：结束展示或点击广告.
     * @param cmd
     */
    @Override
    public void handleEvent(byte cmd, Object obj) {
        if (cmd == 9) { // 结束展示
            owner.finishAd();

        } else if (cmd == 7) { // 点击广告
            // A null path means no ad is loaded or the ad has no landing URLs; the click is then
            // only logged.
            if (owner.getInstallFilePath() == null) {
                Logger.error("StateDownloading can't deal COMMAND_CLICK_AD event, because get path error.");
            } else{
                new ReportTask(owner.getAdResponse()).reportDownloadAndClick();

                String filePath = owner.getInstallFilePath();
                if (FileUtils.fileExists(filePath)) {
                    owner.register();
                    owner.installApk(filePath);
                } else {
                    // Uses the raw first landing URL from getClickUrl rather than the
                    // ReportTask-built click URL that DisplayState uses.
                    String landingUrl = owner.getClickUrl();
                    if (DownloadManager2.getInstance().isDownloading(landingUrl)) {
                        Logger.info(landingUrl + " is downloading.");
                    } else {
                        // Without a network nothing is downloaded and no toast is shown, but
                        // register still runs.
                        if (ConnectionUtils.isNetworkAvailable(AppUtils.appContext)) {
                            owner.openClickUrl(landingUrl);
                        }
                        owner.register();
                    }
                }
            }
        }
    }
}
