/*
 * Fetches one APK per URL into the APK root directory and reports the outcome to a ResultCallback.
 * start() first checks for a file named from the URL's hashCode and reports a hit as a cached
 * success. Otherwise it enqueues a download with DownloadManager2, and onDownloadNotify reports
 * success with the file path or reports failure. Because the listener is an ApkInstallTask,
 * DownloadManager2 creates an ApkDownloadTask for it.
 */
package com.nordaza.ads.download;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.Logger;

import java.io.File;

public class ApkInstallTask implements DownloadManager2.DownloadListener {
    private DownloadResult result;
    String url;
    private String apkPath;
    private String apkNamePrefix = "安装包";
    private String apkFileName = "";
    /**
     * Set on every result this task produces, whether the file came from the cache or from a
     * download.
     */
    private int apkResultType = 100;

    private ApkInstallTask() {
    }

    public ApkInstallTask(Builder builder) {
        this.callback = builder.callback;
        this.context = builder.context;
        this.apkNamePrefix = builder.apkNamePrefix;
        // Goes through setUrl so the stored URL has its percent-escapes decoded before start()
        // uses it.
        this.setUrl(builder.url);
    }

    ResultCallback callback = null;
    Context context;

    protected void notifyResult(DownloadResult result) {
        if (callback != null) {
            if (result.getCode() == 100) {
                callback.onDownloadDone(result);
            } else {
                callback.onDownloadFailed(result);
            }
        }
    }

    public void start() {
        result = new DownloadResult();

        result.setType(apkResultType);

        // An empty or null URL is reported as failure 101 without touching the disk.
        if (TextUtils.isEmpty(url)) {
            result.setCode(101);
            notifyResult(result);
        } else {
            // checkApkExists must run here because it also sets apkFileName and apkPath, which the
            // branches below use.
            boolean exists = checkApkExists(url);
            if (exists) {
                result.setCode(100);
                result.addPath(url, apkPath);
                result.setFromCache(true);
                Logger.debug("exist apk path = " + apkPath);
                notifyResult(result);
            } else {
                // Only the bare file name is passed as the target; onDownloadNotify rebuilds the
                // full path under the APK root when it reports success.
                DownloadManager2.getInstance().enqueueTask(this, url, apkFileName);
            }
        }
    }

    /**
     * Builds the file name from the URL's hashCode and then adds the prefix in front. For example,
     * prefix "ad_" with hash 42 gives "ad_42安装包.apk" in the APK root.
     */
    public boolean checkApkExists(String url) {
        // 提前判断是否存在这个文件
        apkFileName = url.hashCode() + "安装包.apk";
        if (!TextUtils.isEmpty(apkNamePrefix)) {
            apkFileName = apkNamePrefix + apkFileName;
        }
        apkPath = FileUtils.getApkRootPath() + File.separator + apkFileName;
        Logger.debug("apk path = " + apkPath);
        return FileUtils.fileExists(apkPath);
    }

    public void setUrl(String url) {
        Logger.debug("decode before " + url);
        this.url = Uri.decode(url);
        Logger.debug("decode after " + url);
    }

    @Override
    public void onDownloadNotify(String url, boolean success) {
        Logger.debug("下载资源任务：onDownloadNotify " + url + " " + success);
        if (success) {
            // result is null if start() never ran, and then nothing is reported.
            if (result != null) {
                Logger.debug("下载Apk任务完成");
                result.setCode(100);
                result.addPath(url, FileUtils.getApkRootPath() + File.separator + apkFileName);
                notifyResult(result);
            }
        } else {
            if (result != null) {
                result.setCode(101);
                notifyResult(result);
            }
        }
    }

    public static class Builder {
        Context context;
        String url;
        String apkNamePrefix;
        ResultCallback callback = null;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setApkNamePrefix(String apkNamePrefix) {
            this.apkNamePrefix = apkNamePrefix;
            return this;
        }

        public Builder setCallback(ResultCallback callback) {
            this.callback = callback;
            return this;
        }

        public ApkInstallTask build() {
            return new ApkInstallTask(this);
        }
    }
}
