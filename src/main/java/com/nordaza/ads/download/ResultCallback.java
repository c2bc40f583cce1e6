package com.nordaza.ads.download;

/**
 * 下载结果回调
 */
public interface ResultCallback {
    void onSuccess(DownloadResult result);

    void onFailure(DownloadResult result);
}
