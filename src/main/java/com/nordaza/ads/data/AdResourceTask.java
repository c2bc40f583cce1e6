/*
 * Unpacks downloaded ad archives in a BackgroundTask and reports the outcome to a ResultListener.
 * A Builder collects the download result, listener, ad data, ad type, full-screen flag and hash
 * key, and execute() starts an UnzipTask. Its background step picks a prepare method by AdType;
 * each one unzips archives into folders named from hashes of their URLs plus hashKey, then
 * rewrites the DownloadResult so the same URL keys point at the extracted files. onPostExecute
 * forces state 101 on a false outcome, and dispatchResult sends 101 to onFailure and any other
 * state to onSuccess.
 */
package com.nordaza.ads.data;

import android.text.TextUtils;

import com.nordaza.ads.commonlib.core.AdType;
import com.nordaza.ads.commonlib.util.BackgroundTask;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.commonlib.util.ZipUtils;
import com.nordaza.ads.download.DownloadResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

/**
 * 解压缩任务，为了不阻塞主线程
 */
public class AdResourceTask {
    /**
     * Shared with the caller: prepare methods read archive paths from it, reset it, store
     * extracted paths in it, and the same object is handed to the listener.
     */
    DownloadResult resultState;
    ResultListener resultListener;
    /**
     * Selects the FULL or SCALE subfolder under the video root for video and page folders;
     * getFolderPath ignores it.
     */
    boolean fullScreen;
    Criteria adData;
    AdType adType;
    /**
     * Appended to each URL before hashing, so the same URL under a different key gets its own
     * folder.
     */
    String hashKey;

    private AdResourceTask(Builder builder) {
        this.resultState = builder.resultState;
        this.resultListener = builder.resultListener;
        this.fullScreen = builder.fullScreen;
        this.adData = builder.adData;
        this.adType = builder.adType;
        this.hashKey = builder.hashKey;
    }

    /**
     * Returns at once; the listener is called later from UnzipTask.onPostExecute with the mutated
     * resultState.
     */
    public void execute() {
        UnzipTask task = new UnzipTask();
        task.execute(new Object[0]);
    }

    /**
     * 其他类型不做解压
     */
    private Boolean handleOtherType() {
        // Returning false makes finish set state 101, so any ad type other than the three video
        // types ends in onFailure.
        return false;
    }

    /**
     * 解压视频文件以及页面模板和页面资源
     */
    private boolean prepareVideoAd() {
        // All three archives (video, page resource, page template) must have download paths; if
        // any is empty nothing is unzipped and false is returned.
        if (resultState != null && adData != null) {
            // The cast assumes VIDEO_AD data is an AdItem; any other Criteria would throw
            // ClassCastException, which runUnzip turns into false.
            AdItem item = (AdItem) adData;
            String videoFilePath = resultState.getFilePath(item.videoFile);
            String resourceFilePath = resultState.getFilePath(item.webResource);
            String templateFilePath = resultState.getFilePath(item.webTemplate);

            if (!TextUtils.isEmpty(videoFilePath) && !TextUtils.isEmpty(resourceFilePath) && !TextUtils.isEmpty(templateFilePath)) {
                String videoFolderPath = getVideoFolderPath();//视频压缩包存储路径
                if (TextUtils.isEmpty(videoFolderPath)) {
                    return false;
                }
                ZipUtils.unzip(videoFilePath, getVideoFolderPath());

                String htmlFolderPath = getHtmlFolderPath();//页面存储路径
                if (TextUtils.isEmpty(htmlFolderPath)) {
                    return false;
                }
                // Resource and template archives are unpacked into the same page folder, so files
                // from both sit side by side.
                ZipUtils.unzip(resourceFilePath, htmlFolderPath);
                ZipUtils.unzip(templateFilePath, htmlFolderPath);
                // Reset happens only after every archive is unpacked and before the new paths are
                // stored, so a failed unzip above leaves the download paths in place.
                resultState.reset();
                Logger.debug("videoFolderPath" + videoFolderPath);
                // The first file found in the video folder is taken as the video; e.g. folder
                // ".../FULL/123" holding "a.mp4" maps videoFile to ".../FULL/123/a.mp4".
                String firstFile = FileUtils.getFirstFileName(videoFolderPath);
                if (firstFile != null) {
                    resultState.setState(100);
                    resultState.putFilePath(item.videoFile, videoFolderPath + File.separator + firstFile);
                    // The webResource key now points at android.html in the page folder, which
                    // must come from the unpacked resource or template archive.
                    resultState.putFilePath(item.webResource, htmlFolderPath + File.separator + "android.html");
                    return true;
                } else {
                    Logger.error("videoFile is error");
                    // An empty video folder marks the result 101 and removes the folder; the
                    // method then falls through to return false.
                    resultState.setState(101);
                    FileUtils.deleteFile(videoFolderPath);
                }
            }
        }
        return false;
    }

    /**
     * 解压贴片广告的视频文件
     */
    private boolean prepareInstreamAd() {
        // Same flow as prepareVideoAd but only the video archive is needed; the page folder is
        // only checked for non-empty, nothing is unzipped into it.
        if (resultState != null && adData != null) {
            AdItem item = (AdItem) adData;
            String videoFilePath = resultState.getFilePath(item.videoFile);

            if (!TextUtils.isEmpty(videoFilePath)) {
                String videoFolderPath = getVideoFolderPath();//视频压缩包存储路径
                if (TextUtils.isEmpty(videoFolderPath)) {
                    return false;
                }
                ZipUtils.unzip(videoFilePath, getVideoFolderPath());

                String htmlFolderPath = getHtmlFolderPath();//页面存储路径
                if (TextUtils.isEmpty(htmlFolderPath)) {
                    return false;
                }
                resultState.reset();
                Logger.debug("videoFolderPath" + videoFolderPath);
                String firstFile = FileUtils.getFirstFileName(videoFolderPath);
                if (firstFile != null) {
                    resultState.setState(100);
                    resultState.putFilePath(item.videoFile, videoFolderPath + File.separator + firstFile);
                    return true;
                } else {
                    Logger.error("videoFile is error");
                    resultState.setState(101);
                    FileUtils.deleteFile(videoFolderPath);
                }
            }
        }
        return false;
    }

    /**
     * 解压原生视频广告的第一个视频
     */
    private boolean prepareNativeVideoAd() {
        if (resultState != null && adData != null) {
            // Native video data is an AdBean, and only the first entry of videos is unpacked; an
            // empty or null list returns false.
            AdBean item = (AdBean) adData;
            if (item.videos != null && item.videos.size() > 0) {
                String videoHref = item.videos.get(0).fileUrl;
                String videoFilePath = resultState.getFilePath(videoHref);
                if (!TextUtils.isEmpty(videoFilePath)) {
                    // Native videos go straight under the video root, named by the hash of their
                    // own URL plus hashKey.
                    String videoFolderPath = getFolderPath(videoHref);//视频压缩包存储路径
                    if (TextUtils.isEmpty(videoFolderPath)) {
                        return false;
                    }
                    ZipUtils.unzip(videoFilePath, videoFolderPath);
                    resultState.reset();
                    Logger.debug("videoFolderPath" + videoFolderPath);
                    String firstFile = FileUtils.getFirstFileName(videoFolderPath);
                    if (firstFile != null) {
                        resultState.setState(100);
                        resultState.putFilePath(videoHref, videoFolderPath + File.separator + firstFile);
                        return true;
                    } else {
                        Logger.error("videoFile is error");
                        resultState.setState(101);
                        FileUtils.deleteFile(videoFolderPath);
                    }
                }
            }
        }
        return false;
    }

    private String getHtmlFolderPath() {
        if (resultState != null && adData != null) {
            // Folder name joins two hashes, e.g. template hash 42 and resource hash -7 in full
            // screen give root/FULL/42_-7; String.hashCode can be negative, so a minus sign may
            // appear.
            int tempHash = (((AdItem) adData).webTemplate + hashKey).hashCode();
            int resHash = (((AdItem) adData).webResource + hashKey).hashCode();
            return fullScreen ? FileUtils.getVideoRootPath() + File.separator + "FULL"
                    + File.separator + tempHash + "_" + resHash
                    : FileUtils.getVideoRootPath() + File.separator + "SCALE"
                    + File.separator + tempHash + "_" + resHash;
        }
        return null;
    }

    private String getVideoFolderPath() {
        if (resultState == null && adData == null) {
            return null;
        }
        // Same videoFile and hashKey always hash to the same folder, so a repeat of the same ad
        // unpacks into the same place.
        int hash = (((AdItem) adData).videoFile + hashKey).hashCode();
        return fullScreen ? FileUtils.getVideoRootPath() + File.separator + "FULL"
                + File.separator + hash
                : FileUtils.getVideoRootPath() + File.separator + "SCALE"
                + File.separator + hash;
    }

    private String getFolderPath(String videoUrl) {
        if (resultState == null && adData == null) {
            return null;
        }
        int hash = (videoUrl + hashKey).hashCode();
        return FileUtils.getVideoRootPath() + File.separator
                + hash;
    }

    /**
     * State 101 is the only failure signal; resultListener and result must be set, as both are
     * dereferenced here.
     */
    private void dispatchResult(DownloadResult result) {
        // 101 表示解压失败
        if (result.getState() == 101) {
            resultListener.onFailure(result);
        } else {
            resultListener.onSuccess(result);
        }
    }

    /**
     * Bridges the background unzip and the result delivery: doInBackground returns the Boolean
     * that onPostExecute passes to finish.
     */
    class UnzipTask extends BackgroundTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return runUnzip(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            finish((Boolean) o);
        }

        protected Boolean runUnzip(Object... params) {
            Boolean result = false;
            try {
                // The ad type chooses which archives are unpacked; a null adType falls to
                // handleOtherType.
                if (adType == AdType.VIDEO_AD) {
                    result = prepareVideoAd();
                } else if (adType == AdType.INSTREAM_AD) {
                    result = prepareInstreamAd();
                } else if (adType == AdType.NATIVE_AD_VIDEO) {
                    result = prepareNativeVideoAd();
                } else {
                    result = handleOtherType();
                }
            } catch (Throwable e) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    e.printStackTrace(new PrintStream(baos));
                } finally {
                    try {
                        baos.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                String error = baos.toString();
                Logger.error("解压出现异常 " + error);
                result = false;
            }
            return result;
        }

        protected void finish(Boolean result) {
            Logger.debug("UnZipTask done ：" + result);
            // A false result gets state 101 here even when the prepare method returned early
            // without setting a state, such as when an archive path was missing.
            if (result) {
                dispatchResult(resultState);
            } else {
                resultState.setState(101);
                dispatchResult(resultState);
            }
        }
    }

    /**
     * Each setter stores its value and returns the builder for chaining; unset fields stay null or
     * false and are copied as-is by build().
     */
    public static class Builder {
        DownloadResult resultState;
        ResultListener resultListener;
        boolean fullScreen;
        Criteria adData;
        AdType adType;
        String hashKey;

        public Builder setResultState(DownloadResult resultState) {
            this.resultState = resultState;
            return this;
        }

        public Builder setResultListener(ResultListener resultListener) {
            this.resultListener = resultListener;
            return this;
        }

        public Builder setFullScreen(boolean fullScreen) {
            this.fullScreen = fullScreen;
            return this;
        }

        public Builder setAdData(Criteria adData) {
            this.adData = adData;
            return this;
        }

        public Builder setAdType(AdType adType) {
            this.adType = adType;
            return this;
        }

        public Builder setHashKey(String hashKey) {
            this.hashKey = hashKey;
            return this;
        }

        public AdResourceTask build() {
            return new AdResourceTask(this);
        }
    }
}
