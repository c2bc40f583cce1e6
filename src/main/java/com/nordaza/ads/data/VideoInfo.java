package com.nordaza.ads.data;

/**
 * One entry of an ad's "videos": key is the video zip ("file"), url the screenshot ("shot").
 */
public class VideoInfo {
    public String key;
    public String url;
    public int duration;
}
