/*
 * Callback pair that receives a DownloadResult when an unzip succeeds or fails.
 */
package com.nordaza.ads.data;

import com.nordaza.ads.download.DownloadResult;

/**
 * 解压结果回调
 */
public interface ResultListener {
    void onSuccess(DownloadResult result);

    void onFailure(DownloadResult result);
}
