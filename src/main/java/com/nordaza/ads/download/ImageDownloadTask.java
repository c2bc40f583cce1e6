/*
 * Fetches one image as a PNG named by the URL's hashCode inside a given directory, and reports
 * through an ImageCallback. start() calls loadImage directly on the caller's thread. A file
 * already on disk is reported at once; otherwise the download is enqueued with DownloadManager2
 * and onDownloadNotify reports later. On success the callback receives the ImageResult, and on
 * failure it receives this task.
 */
package com.nordaza.ads.download;

import android.net.Uri;
import android.text.TextUtils;

import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.Logger;

import java.io.File;

public class ImageDownloadTask implements DownloadManager2.DownloadListener {
    ImageCallback callback = null;
    // 文件夹路径
    private String directory = "";
    private String url = "";
    // 文件地址
    private String pngPath = "";


    private ImageResult result = null;


    private ImageDownloadTask() {
    }

    public ImageDownloadTask(Builder builder) {
        this.callback = builder.callback;
        this.directory = builder.directory;
        this.setUrl(builder.url);
    }

    protected void notifyResult(ImageResult imageResult) {
        if (callback != null) {
            if (imageResult.getCode() == 100) {
                callback.notifyResult(imageResult);
            } else {
                callback.notifyResult(this);
            }
        }
    }

    public void start() {
        runInBackground(new Void[0]);
    }

    protected ImageResult runInBackground(Void... voids) {
        return loadImage();
    }

    private ImageResult loadImage() {

        result = new ImageResult();
        // An empty URL sets code 101 in the returned result, and no callback is made.
        if (url.isEmpty()) {
            result.setCode(101);
        } else {
            try {
                String pngFileName = url.hashCode() + ".png";
                pngPath = directory + File.separator + pngFileName;
                Logger.debug("png path = " + pngPath);
                boolean pngExist = FileUtils.fileExists(pngPath);
                if (pngExist) {
                    result.setCode(100);
                    result.setPath(pngPath);
                    result.setFromCache(true);
                    Logger.debug("exist png path = " + pngPath);
                    notifyResult(result);
                    return result;
                } else {
                    // Unlike AdResourceDownloader, this enqueues the final PNG path itself,
                    // without a ".temp" step.
                    DownloadManager2.getInstance().enqueueTask(this, url, pngPath);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug(e.toString());
                // result was assigned above, so this always marks the failure before reporting it.
                if (result != null) {
                    result.setCode(101);
                }
                notifyResult(result);
            }
        }

        return result;
    }

    public String getUrl() {
        return url;
    }

    private void setUrl(String url) {
        Logger.debug("decode before " + url);
        this.url = Uri.decode(url);
        Logger.debug("decode after " + url);
    }

    @Override
    public void onDownloadNotify(String url, boolean success) {
        Logger.debug("onDownloadNotify " + url + " " + success);
        // result is null only if loadImage never ran. An empty pngPath also counts as failure.
        if (result != null) {
            if (success && !TextUtils.isEmpty(pngPath)) {
                result.setCode(100);
                result.setPath(pngPath);
            } else {
                result.setCode(101);
            }
            notifyResult(result);
        }
    }

    public static class Builder {
        /**
         * Directory and URL default to empty strings, so an unset URL leads to the code-101 path
         * in loadImage.
         */
        private String directory = "";
        private String url = "";
        private ImageCallback callback = null;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setDirectory(String directory) {
            this.directory = directory;
            return this;
        }

        public Builder setCallback(ImageCallback callback) {
            this.callback = callback;
            return this;
        }

        public ImageDownloadTask build() {
            return new ImageDownloadTask(this);
        }
    }
}
