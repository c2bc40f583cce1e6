package com.nordaza.ads.download;

/**
 * A download run by DownloadManager2.
 */
public interface DownloadTask {
    String getUrl();

    Boolean isSuccess();

    void startDownload();
}
