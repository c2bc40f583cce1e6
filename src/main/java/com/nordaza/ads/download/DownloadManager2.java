/*
 * A process-wide singleton that runs at most one download task per URL and passes the outcome to
 * every listener registered for that URL. enqueueTask builds an ApkDownloadTask or a
 * FileDownloadTask. It starts the task unless one for the same URL is already listed, then
 * registers the listener. When a task calls onTaskFinished, it is removed from the list, and the
 * listeners for its URL are notified and dropped. The listener map and the task list share one
 * lock object.
 */
package com.nordaza.ads.download;

import android.text.TextUtils;

import com.nordaza.ads.commonlib.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 用于管理文件下载
 */
public class DownloadManager2 {
    private static DownloadManager2 instance = null;

    /**
     * Maps each URL to the listeners waiting for it; a given listener appears at most once per
     * URL.
     */
    private HashMap<String, List<DownloadListener>> listeners = new HashMap<>();
    private List<DownloadTask> tasks = new ArrayList<>();

    private Object lock = new Object();

    private DownloadManager2() {

    }

    public static DownloadManager2 getInstance() {
        if (instance == null) {
            synchronized (DownloadManager2.class) {
                if (instance == null) {
                    instance = new DownloadManager2();
                }
            }
        }
        return instance;
    }

    public void addListener(DownloadListener downloadListener, String url) {
        synchronized (lock) {
            List<DownloadListener> downloadListeners = listeners.get(url);
            if (downloadListeners == null) {
                downloadListeners = new ArrayList<>();
                downloadListeners.add(downloadListener);
                listeners.put(url, downloadListeners);
            } else {
                // contains uses equals, so enqueueing the same listener twice for one URL yields a
                // single notification.
                if (!downloadListeners.contains(downloadListener)) {
                    downloadListeners.add(downloadListener);
                }
            }
        }
    }

    public void removeListeners(String url) {
        synchronized (lock) {
            listeners.remove(url);
        }
    }

    /**
     * 入队一个下载任务
     *
     * @param downloadListener 下载监听
     * @param url              地址
     * @param path             保存在哪个路径
     */
    public void enqueueTask(DownloadListener downloadListener, String url, String path) {
        DownloadTask downloadTask;
        // Requests with a null listener, empty URL or empty path are dropped silently, and no
        // listener is registered.
        if (downloadListener == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(path)) {
            Logger.debug("add downloadTask is null");
            return;
        }

        // A plain prefix check that accepts both http and https URLs.
        if (!url.startsWith("http")) {
            Logger.error("bad download url :" + url);
            return;
        }


        if (downloadListener instanceof ApkInstallTask) {
            downloadTask = new ApkDownloadTask(url, path);
        } else {
            downloadTask = new FileDownloadTask(url, path);
        }

        // Duplicates are matched by URL only. A second request for a running URL just adds its
        // listener, and its own path is not used.
        boolean hasTask = getInstance().isTaskDownloading(downloadTask);
        if (!hasTask) {
            Logger.debug("开始下载  " + url);
            synchronized (lock) {
                tasks.add(downloadTask);
            }
            downloadTask.startDownload();
        } else {
            Logger.debug("已有相同的任务在下载中  " + url);
        }
        getInstance().addListener(downloadListener, url);
    }

    /**
     * The task is removed before listeners run, so a listener that enqueues the same URL again
     * starts a new task instead of being treated as a duplicate.
     */
    public void onTaskFinished(DownloadTask task) {
        boolean success = task.isSuccess();
        if (success) {
            Logger.debug("下载成功：" + task.getUrl());
        } else {
            Logger.debug("下载失败：" + task.getUrl());
        }
        removeTask(task);
        getInstance().notifyListeners(task.getUrl(), success);
    }


    public boolean removeTask(DownloadTask task) {
        synchronized (lock) {
            Iterator<DownloadTask> it = tasks.iterator();
            while (it.hasNext()) {
                DownloadTask t = it.next();
                // Compares by identity, not by equals, so only this exact task object is removed.
                if (t == task) {
                    it.remove();
                    return true;
                }
            }
            return false;
        }
    }

    public boolean isTaskDownloading(DownloadTask t) {
        boolean ret = false;
        if (t != null) {
            String url = t.getUrl();
            ret = isDownloading(url);
        }
        return ret;
    }

    /**
     * A listed FileDownloadTask always counts as downloading. An ApkDownloadTask decides for
     * itself through isDownloading(isFinished()).
     */
    public boolean isDownloading(String url) {
        if (!TextUtils.isEmpty(url)) {
            synchronized (lock) {
                for (DownloadTask t : tasks) {
                    if (url.equals(t.getUrl())) {
                        if (t instanceof ApkDownloadTask) {
                            ApkDownloadTask apkTask = (ApkDownloadTask) t;
                            return apkTask.isDownloading(apkTask.isFinished());
                        } else {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    public boolean hasTasks() {
        // Reads the list without taking the lock.
        return !tasks.isEmpty();
    }

    public void notifyListeners(String url, boolean success) {
        synchronized (lock) {
            // 通知前取出监听：通知中同一 url 再次入队的监听登记在新的列表里，等它自己的下载结果
            List<DownloadListener> listeners = this.listeners.remove(url);
            if (listeners != null) {
                for (DownloadListener notifyListener : listeners) {
                    if (notifyListener != null) {
                        // Listeners run while the lock is held. A listener that calls enqueueTask
                        // or addListener re-enters the same monitor on this thread, which Java
                        // monitors allow.
                        notifyListener.onDownloadNotify(url, success);
                    }
                }
            }
        }
    }

    /**
     * 下载完成后，需要再通知下载完成结果
     */
    public interface DownloadListener {
        void onDownloadNotify(String url, boolean success);
    }
}
