/*
 * Downloads an APK to a temporary path. On completion it renames the file to its final name on
 * success, or deletes the partial file on failure, before the parent's completion handling runs.
 * finished is volatile so other threads see the change.
 */
package com.nordaza.ads.download;

import com.nordaza.ads.commonlib.util.FileUtils;

import java.io.File;

/**
 * Downloads an APK into the SDK's APK folder under fileName (through a ".temp" file).
 */
public class ApkDownloadTask extends FileDownloadTask {
    private final String apkPath;
    private volatile boolean finished = false;

    public ApkDownloadTask(String url, String fileName) {
        super(url, FileUtils.getApkRootPath() + File.separator + fileName + ".temp");
        // apkPath is the same folder and name without .temp, the name the file gets only after a
        // successful download.
        this.apkPath = FileUtils.getApkRootPath() + File.separator + fileName;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isDownloading(boolean finished) {
        return !finished;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        finished = true;
        // A null result counts as a failure, and the temporary file is deleted.
        if (isSuccess != null && isSuccess) {
            FileUtils.renameFile(path, apkPath);
        } else {
            FileUtils.deleteFile(path);
        }
        super.onPostExecute(isSuccess);
    }
}
