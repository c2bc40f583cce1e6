/*
 * Callback pair that receives a DownloadResult when a download finishes or fails.
 */
package com.nordaza.ads.download;

/**
 * 下载结果回调
 */
public interface ResultCallback {
    void onDownloadDone(DownloadResult result);

    void onDownloadFailed(DownloadResult result);
}
