/*
 * Downloads the zip packages and pictures an ad needs into a cache directory and reports one
 * combined result to a ResultCallback, with code 100 for success and any other code for failure.
 * start() decides which list is required for the ad type and reuses files already on disk, named
 * by the URL's hashCode plus an extension. It enqueues the rest with DownloadManager2 under a
 * ".temp" name. Each finished download comes back through onDownloadNotify, which renames the temp
 * file and adds its path to the shared DownloadResult. Success is reported once nothing is
 * pending, while a failure is reported at once. start() creates a fresh result but keeps the ready
 * flags and the pending map from any earlier call.
 */
package com.nordaza.ads.download;

import android.text.TextUtils;

import com.nordaza.ads.commonlib.core.AdType;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AdResourceDownloader implements DownloadManager2.DownloadListener {
    /**
     * The constructor overwrites this default with the builder's value, which stays null if
     * setResourceType was never called; a null type takes the picture branch in start().
     */
    private AdType resourceType = AdType.VIDEO_AD;
    private DownloadResult result = null;
    private ResultCallback callback = null;
    private List<String> pictureUrls = new ArrayList<>();
    private List<String> zipUrls = new ArrayList<>();
    /**
     * Maps each enqueued URL to its final path, without ".temp"; when it becomes empty in
     * onDownloadNotify, every download has finished and success is reported.
     */
    private HashMap<String, String> pendingPaths = new HashMap<>();
    private String cacheDir = "";

    /**
     * Each flag becomes true only when its list was empty or every URL in it was already on disk,
     * so both true means nothing had to be downloaded.
     */
    private boolean zipReady = false;
    private boolean pictureReady = false;

    private AdResourceDownloader(Builder builder) {
        this.callback = builder.callback;
        this.cacheDir = builder.cacheDir;
        // The builder's list objects are shared, not copied, so the removals made by downloadZips
        // and downloadPictures also change the builder's lists.
        pictureUrls.clear();
        zipUrls.clear();
        zipUrls = builder.zipUrls;
        pictureUrls = builder.pictureUrls;
        resourceType = builder.resourceType;
    }


    /**
     * When no DownloadManager2 task is running, this measures the cache directory, or the video
     * root when cacheDir is empty, and deletes it whole if it takes more than an eighth of the
     * usable space.
     */
    private void preDeleteCache() {
        //如果在下载，则先不删除
        boolean isDownloading = DownloadManager2.getInstance().hasTasks();
        try {
            if (!isDownloading) {
                final File file;
                if (TextUtils.isEmpty(cacheDir)) {
                    file = new File(FileUtils.getVideoRootPath());
                } else {
                    file = new File(cacheDir);
                }
                if (file.exists()) {
                    final long dirSizeMb = FileUtils.getDirSizeMb(file);
                    final long usableSpaceMb = FileUtils.getUsableSpaceMb(file);
                    Logger.debug("设备可用容量:" + usableSpaceMb + "MB");
                    Logger.debug("文件夹大小为 " + dirSizeMb + "mb ");
                    // Integer division: with 16000 MB usable the limit is 2000 MB, so a 2500 MB
                    // directory is deleted and a 1500 MB one is kept.
                    if (dirSizeMb > usableSpaceMb / 8) {
                        FileUtils.deleteRecursive(file);
                        Logger.debug("删除了整个文件夹 " + dirSizeMb + "mb ");
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while sizing or deleting is only logged, so start() goes on with the
            // downloads.
            e.printStackTrace();
            Logger.debug("DownloadRequest preDelete 删除了整个文件夹 exception ");
        }

    }

    public void start() {
        result = new DownloadResult();
        // With no URL at all, failure code 101 is reported and nothing is enqueued.
        if (pictureUrls.isEmpty() && zipUrls.isEmpty()) {
            result.setCode(101);
            notifyResult(result);
            Logger.error("executeDownload error：没有任何资源 url 需要下载");
            return;
        }

        //视频类型的广告
        if (resourceType == AdType.VIDEO_AD
                || resourceType == AdType.INSTREAM_AD
                || resourceType == AdType.NATIVE_AD_VIDEO) {
            if (zipUrls.isEmpty()) {
                Logger.error("videoAd 没有 zip 资源可下载");
                result.setCode(101);
                notifyResult(result);
                return;
            }

            if (TextUtils.isEmpty(cacheDir)) {
                preDeleteCache();
            }
            //下载视频相关的包
            downloadZips();

            if (!pictureUrls.isEmpty()) {
                downloadPictures();
            } else {
                Logger.debug("videoAd 没有 picture 需要下载");
                // Without pictures the picture side counts as ready, so only the zips decide the
                // outcome.
                pictureReady = true;
            }
        } else {
            // All other types, including a null type, require pictures; zips are optional here.
            if (pictureUrls.isEmpty()) {
                Logger.error("没有 picture 资源可下载");
                result.setCode(101);
                notifyResult(result);
                return;
            }
            //下载图片资源
            downloadPictures();

            if (!zipUrls.isEmpty()) {
                downloadZips();
            } else {
                Logger.debug("没有 zip 资源需要下载");
                zipReady = true;
            }
        }

        // Reached with both flags true only when every file was found in the cache, so success is
        // reported synchronously and type 102 is set only on this path. If anything was enqueued,
        // the report comes later from onDownloadNotify.
        if (zipReady && pictureReady) {
            result.setCode(100);
            result.setType(102);
            notifyResult(result);
        } else if (result.getCode() == 101) {
            // 没有缓存目录，什么也没下载
            notifyResult(result);
        }
    }

    /**
     * After this loop, zipUrls holds only the URLs that were enqueued, because empty URLs and
     * cached files are removed. For a URL whose hashCode is -12345, the file is "-12345.zip" in
     * cacheDir.
     */
    private void downloadZips() {
        for (Iterator<String> it = zipUrls.iterator(); it.hasNext(); ) {
            String url = it.next();
            if (TextUtils.isEmpty(url)) {
                it.remove();
                Logger.error("downloadVideoAdRes url is empty, remove it.");
                continue;
            }

            String path;
            String fileName = url.hashCode() + ".zip";

            if (TextUtils.isEmpty(cacheDir)) {
                Logger.error("downloadVideoAdRes path not set.");
                zipReady = false;
                result.setCode(101);
                // Stops at the first URL when no cache directory is set, leaving the remaining
                // URLs untouched and the result marked 101.
                break;
            } else {
                path = cacheDir + File.separator + fileName;
            }

            boolean exists = FileUtils.fileExists(path);
            if (exists) {
                Logger.debug("已存在资源：" + path + " 不需要再次下载");
                // A cached file's path is added to the result now, so the final success report
                // also lists files that were never downloaded.
                result.addPath(url, path);
                it.remove();
                if (zipUrls.isEmpty()) {
                    zipReady = true;
                }
            } else {
                Logger.debug("不存在资源，进行下载 " + url);
                zipReady = false;
                // Recorded before enqueueing so that onDownloadNotify can map the URL back to its
                // final path.
                pendingPaths.put(url, path);
                // The download writes to a ".temp" file that is renamed only on success, so
                // fileExists on the final path never sees a partial download.
                DownloadManager2.getInstance().enqueueTask(this, url, path + ".temp");
            }
        }
    }

    /**
     * Works like downloadZips with ".png" names, except that removing an empty URL which empties
     * the list also marks pictures ready.
     */
    private void downloadPictures() {
        for (Iterator<String> it = pictureUrls.iterator(); it.hasNext(); ) {
            String url = it.next();
            if (TextUtils.isEmpty(url)) {
                Logger.error("downloadPicture url is empty, remove it.");
                it.remove();
                if (pictureUrls.isEmpty()) {
                    pictureReady = true;
                }
                continue;
            }
            String path;
            String fileName = url.hashCode() + ".png";

            if (TextUtils.isEmpty(cacheDir)) {
                Logger.error("downloadVideoAdRes path not set.");
                result.setCode(101);
                break;
            } else {
                path = cacheDir + File.separator + fileName;
            }


            boolean exists = FileUtils.fileExists(path);
            if (exists) {
                Logger.debug("已存在资源：" + path + " 不需要再次下载");
                result.addPath(url, path);
                it.remove();
                if (pictureUrls.isEmpty()) {
                    pictureReady = true;
                }
            } else {
                Logger.debug("不存在资源，进行下载 " + url);
                pictureReady = false;
                pendingPaths.put(url, path);
                DownloadManager2.getInstance().enqueueTask(this, url, path + ".temp");
            }
        }
    }

    /**
     * A null callback makes this a no-op; code 100 goes to onDownloadDone and every other code
     * goes to onDownloadFailed.
     */
    protected void notifyResult(DownloadResult result) {
        Logger.debug("postExecute code :" + result.getCode());
        if (callback != null) {
            if (result.getCode() == 100) {
                callback.onDownloadDone(result);
            } else {
                callback.onDownloadFailed(result);
            }
        }
    }

    @Override
    public void onDownloadNotify(String url, boolean success) {
        // Locks on the class object, so notifications for all downloader instances are handled one
        // at a time.
        synchronized (AdResourceDownloader.class) {
            Logger.debug("onDownloadNotify 下载广告资源: " + url + " 任务result：" + success);
            String path = pendingPaths.get(url);
            // Removed before the checks below, so the isEmpty test counts only downloads still
            // outstanding.
            pendingPaths.remove(url);
            // 这次加载已报告失败后不再通知
            if (result != null && result.getCode() != 101) {
                if (success) {
                    FileUtils.renameFile(path + ".temp", path);
                    // Each success sets 100 and adds a path, but the report waits for the last
                    // one. For example, with three files enqueued, only the third notification,
                    // which empties pendingPaths, calls notifyResult.
                    result.setCode(100);
                    result.addPath(url, path);
                    if (pendingPaths.isEmpty()) {
                        notifyResult(result);
                    }
                } else {
                    FileUtils.deleteFile(path + ".temp");
                    // A single failure resets the result and reports right away, even while other
                    // downloads are pending; their later notifications are then skipped by the 101
                    // check above.
                    result.reset();
                    result.setCode(101);
                    // zipUrls still contains the URL because only enqueued URLs remain in the
                    // lists after start().
                    if (zipUrls.contains(url)) {
                        zipReady = false;
                    } else if (pictureUrls.contains(url)) {
                        pictureReady = false;
                    }
                    notifyResult(result);
                }
            }
        }
    }

    /**
     * The list methods skip null or empty lists, but the single add methods accept any string;
     * null or empty entries are dropped later by the download loops.
     */
    public static class Builder {
        List<String> zipUrls = new ArrayList<>();
        List<String> pictureUrls = new ArrayList<>();
        private String cacheDir;
        private AdType resourceType;

        private ResultCallback callback = null;

        public Builder addZipUrl(String zipUrl) {
            zipUrls.add(zipUrl);
            return this;
        }

        public Builder addPictureUrl(String pictureUrl) {
            pictureUrls.add(pictureUrl);
            return this;
        }

        public Builder addZipUrls(List<String> urls) {
            if (urls != null && !urls.isEmpty()) {
                zipUrls.addAll(urls);
            }
            return this;
        }

        public Builder addPictureUrls(List<String> urls) {
            if (urls != null && !urls.isEmpty()) {
                pictureUrls.addAll(urls);
            }
            return this;
        }

        public Builder setCacheDir(String cacheDir) {
            this.cacheDir = cacheDir;
            return this;
        }

        public Builder setCallback(ResultCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setResourceType(AdType resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public AdResourceDownloader build() {
            return new AdResourceDownloader(this);
        }
    }

}
