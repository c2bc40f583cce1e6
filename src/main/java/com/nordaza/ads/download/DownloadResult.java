package com.nordaza.ads.download;

import java.util.HashMap;

/**
 * Result of a download or unzip. code: 100 ok, 101 failed. Kind (extra code): 100 APK,
 * 102 ad resources (the default). Paths are kept per URL.
 */
public class DownloadResult {
    private int code = 0;
    private int extraCode = 102;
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

    public void setExtraCode(int extraCode) {
        this.extraCode = extraCode;
    }

    public int getType() {
        return extraCode;
    }

    public int getErrorCode() {
        return extraCode;
    }

    public int getStatus() {
        return extraCode;
    }

    public int getStatusCode() {
        return extraCode;
    }

    public synchronized void addPath(String url, String path) {
        paths.put(url, path);
    }

    public void putFilePath(String url, String path) {
        addPath(url, path);
    }

    public synchronized String getFilePath(String url) {
        return paths.get(url);
    }

    public String resolvePath(String url) {
        return getFilePath(url);
    }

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
