package com.nordaza.ads.data;

/**
 * One entry of an ad's "videos": fileUrl is the video zip ("file"), shotUrl the screenshot ("shot").
 */
public class VideoInfo {
    public String fileUrl;
    public String shotUrl;
    public int duration;
}
