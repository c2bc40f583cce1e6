/*
 * Carries the outcome of a download or unzip: a code, a type, a cache flag and a map from URL to
 * local path. setState and getState read and write the code, while getErrorCode, getStatus and
 * getStatusCode all return the type. Only the path map's methods are synchronized.
 */
package com.nordaza.ads.download;

import java.util.HashMap;

/**
 * Result of a download or unzip. code: 100 ok, 101 failed. Type: 100 APK,
 * 102 ad resources (the default). Paths are kept per URL.
 */
public class DownloadResult {
    /**
     * Starts at 0, which is neither the ok nor the failed code, until a caller sets it.
     */
    private int code = 0;
    private int type = 102;
    private boolean fromCache = false;
    private final HashMap<String, String> paths = new HashMap<>();

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setState(int state) {
        setCode(state);
    }

    public int getState() {
        return getCode();
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getErrorCode() {
        return type;
    }

    public int getStatus() {
        return type;
    }

    public int getStatusCode() {
        return type;
    }

    public synchronized void addPath(String url, String path) {
        // A second path for the same URL replaces the first.
        paths.put(url, path);
    }

    public void putFilePath(String url, String path) {
        addPath(url, path);
    }

    public synchronized String getFilePath(String url) {
        // Null when no path was added for this URL.
        return paths.get(url);
    }

    public String resolvePath(String url) {
        return getFilePath(url);
    }

    /**
     * Clears only the paths; code, type and the cache flag keep their values.
     */
    public synchronized void reset() {
        paths.clear();
    }

    public void setFromCache(boolean fromCache) {
        this.fromCache = fromCache;
    }

    public boolean isCached() {
        return fromCache;
    }
}
