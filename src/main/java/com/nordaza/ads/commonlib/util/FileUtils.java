/*
 * File-system helpers: existence checks, recursive delete, rename, size totals in whole megabytes,
 * and lazily cached root folders under the app's external files area for video, SSP and APK data.
 * Each root getter reads AppUtils.appContext and caches its first non-empty path in a static
 * field. A failure returns an empty string and is retried on the next call. APK files are named
 * after their URL's hash, which is how getApkPath maps a URL back to a download.
 */
package com.nordaza.ads.commonlib.util;

import android.text.TextUtils;

import java.io.File;

public class FileUtils {

    /**
     * These three stay null until the matching getter first succeeds, and are reused from then on.
     */
    private static String videoRootPath = null;
    private static String sspRootPath = null;
    private static String apkRootPath = null;

    public static boolean fileExists(String filePath) {
        boolean fileExist = false;
        // A null or empty path returns false and logs an error.
        if (TextUtils.isEmpty(filePath)) {
            Logger.error("fileExist path isEmpty");
        } else {
            File file = new File(filePath);
            if (file != null) {
                fileExist = file.exists();
            }
        }
        return fileExist;
    }

    public static void deleteFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            Logger.error("deleteFile path isEmpty");
        } else {
            Logger.debug("删除文件 " + filePath);
            deleteRecursive(new File(filePath));
        }
    }

    public static void deleteRecursive(File fileOrDirectory) {
        try {
            if (fileOrDirectory != null) {
                if (fileOrDirectory.isDirectory()) {
                    File[] files = fileOrDirectory.listFiles();
                    // Children are deleted first so the directory is empty when its own turn
                    // comes.
                    for (File child : files) {
                        deleteRecursive(child);
                    }
                    // The emptied directory is renamed to its absolute path with the current
                    // milliseconds appended, and that renamed entry is deleted. If canWrite is
                    // false, the empty directory stays.
                    if (fileOrDirectory.canWrite()) {
                        File to = new File(fileOrDirectory.getAbsolutePath() + System.currentTimeMillis());
                        fileOrDirectory.renameTo(to);
                        to.delete();
                    }
                } else {
                    fileOrDirectory.delete();
                }
            }
        } catch (Exception e) {
            // Any exception stops the walk and is only logged, so part of the tree may remain.
            Logger.debug("deleteFile " + e.toString());
        }
    }

    public static String getVideoRootPath() {
        String path = "";
        if (!TextUtils.isEmpty(videoRootPath)) {
            return videoRootPath;
        }

        try {
            File videoRootFile = AppUtils.appContext.getExternalFilesDir("SVideo");
            // getExternalFilesDir returns null when external storage is unavailable. toString then
            // throws, and the catch returns an empty string without caching it.
            if (videoRootFile != null && !videoRootFile.exists()) {
                videoRootFile.mkdirs();
            }
            path = videoRootFile.toString();
            videoRootPath = path;

        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("getVideoRootPath error :" + e.toString());
        }
        return path;
    }

    public static String getSspRootPath() {
        String path = "";
        if (!TextUtils.isEmpty(sspRootPath)) {
            return sspRootPath;
        }

        try {
            File sspRootFile = AppUtils.appContext.getExternalFilesDir("SSP");
            // This getter has no null check, so a null directory throws into the catch and yields
            // an empty string.
            if (!sspRootFile.exists()) {
                sspRootFile.mkdirs();
            }
            path = sspRootFile.toString();
            sspRootPath = path;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("getSspRootPath  error :" + e.toString());
        }
        return path;
    }

    public static String getApkRootPath() {
        String path = "";
        if (!TextUtils.isEmpty(apkRootPath)) {
            return apkRootPath;
        }

        try {
            File apkRootFile = AppUtils.appContext.getExternalFilesDir("APK");
            if (!apkRootFile.exists()) {
                apkRootFile.mkdirs();
            }
            path = apkRootFile.toString();
            apkRootPath = path;

        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("getApkRootPath error:" + e.toString());
        }
        return path;
    }

    public static String getApkPath(String apkUrl) {
        // String.hashCode can be negative, which gives a name such as "-123.apk"; the same URL
        // always maps to the same name.
        String fileName = apkUrl.hashCode() + ".apk";
        String apkPath = getApkRootPath() + File.separator + fileName;
        Logger.debug("apk path = " + apkPath);
        // Returns null until a file exists at that name, so a non-null result means the APK is
        // already on disk.
        if (!FileUtils.fileExists(apkPath)) {
            return null;
        }
        return apkPath;
    }

    public static void renameFile(String originalPath, String newPath) {
        if (TextUtils.isEmpty(originalPath) || TextUtils.isEmpty(newPath)) {
            Logger.error("renameFile path isEmpty");
            return;
        }

        File originalFile = new File(originalPath);
        File newFile = new File(newPath);

        originalFile.renameTo(newFile);
    }

    private static long computeSize(File pathFile) {
        long size = 0;
        File[] fileList = pathFile.listFiles();
        // listFiles returns null for a non-directory or on an I/O error, and that entry then adds
        // 0.
        if (fileList != null) {
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    size = size + computeSize(fileList[i]);
                } else {
                    size = size + fileList[i].length();
                }
            }
        }
        return size;
    }

    public static long getDirSizeMb(File pathFile) {
        long size = 0;
        try {
            // Integer division truncates, so a folder of 1.9 MiB reports 1 and anything under 1
            // MiB reports 0.
            size = computeSize(pathFile) / 1024 / 1024;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    public static long getUsableSpaceMb(File pathFile) {
        // Also truncated to whole MiB, based on the space usable by this app on that volume.
        return pathFile.getUsableSpace() / 1024 / 1024;
    }

    public static String getFirstFileName(String dir) {
        if (TextUtils.isEmpty(dir)) {
            Logger.error("hasVideo path isEmpty");
        } else {
            File rootPath = new File(dir);
            if (rootPath.exists() && rootPath.isDirectory()) {
                File[] files = rootPath.listFiles();
                // Returns the first entry in listFiles order, which is not sorted and may be a
                // directory. An empty folder gives null.
                for (File file : files) {
                    if (file != null) {
                        return file.getName();
                    }
                }
            }
        }
        return null;
    }

    public static void clearVideoCache() {
        try {
            String videoRootPath = getVideoRootPath();
            Logger.info("preDeleteVideoRes " + videoRootPath);
            if (TextUtils.isEmpty(videoRootPath)) {
                Logger.info("preDeleteVideoRes path is empty.");
                return;
            }
            File videoRootPathFile = new File(videoRootPath);
            if (videoRootPathFile != null && videoRootPathFile.exists() && videoRootPathFile.canWrite()) {
                // The size is measured before deleting and is used only for logging.
                long size = getDirSizeMb(videoRootPathFile);
                Logger.debug("文件夹大小为 " + size + "mb ");
                // This removes the SVideo folder itself. The cached videoRootPath is kept, so a
                // later getVideoRootPath returns it without recreating the folder.
                deleteRecursive(videoRootPathFile);
                Logger.debug("删除了整个文件夹 " + size + "mb");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("preDeleteVideoRes 删除整个文件夹 exception");
        }

    }
}
