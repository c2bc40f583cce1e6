package com.nordaza.ads.download;

/**
 * Result of an image download: code 100 ok, 101 failed; path of the local file.
 */
public class ImageResult {
    private int code = 0;
    private String path = null;
    private boolean fromCache = false;

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getFilePath() {
        return path;
    }

    public void setFromCache(boolean fromCache) {
        this.fromCache = fromCache;
    }
}
