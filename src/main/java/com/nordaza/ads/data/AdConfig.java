/*
 * Carries per-request ad settings, the Android Context and HTTP header pairs. Other classes in
 * this package read them through package-private getters. Callers outside the package can set only
 * the video width, the video height and the ad type.
 */
package com.nordaza.ads.data;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;

import com.nordaza.ads.commonlib.core.AdType;

/**
 * Per-request ad settings. Ints start at -1, ratio at 0 and the flags at false. Getters are
 * package-private, for use within com.nordaza.ads.data.
 */
public class AdConfig {
    /**
     * The Context given to the constructor is kept for the life of the config and returned as is
     * by getContext.
     */
    private Context context;

    private int slotType = -1;
    private boolean autoPlay = false;
    private int videoWidth = -1;
    private int videoHeight = -1;
    private int duration = -1;
    private int timeout = -1;
    private boolean skippable = false;
    private float ratio = 0;
    private boolean muted = false;

    /**
     * getHeaderPairs returns this same list, so adding to the result changes the config.
     */
    private ArrayList<Pair<String, String>> headerPairs = new ArrayList<>();
    private int count = -1;

    private AdType adType = null;
    /**
     * Stays null until setAdType is called, so getAdType can return null.
     */
    private int limit = -1;

    public AdConfig(Context context) {
        this.context = context;
    }

    int getSlotType() {
        return slotType;
    }

    Context getContext() {
        return context;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    int getVideoWidth() {
        return videoWidth;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    int getVideoHeight() {
        return videoHeight;
    }

    int getDuration() {
        return duration;
    }

    int getTimeout() {
        return timeout;
    }

    /**
     * Returns the same field as getDuration, with no unit conversion; getTimeoutSeconds likewise
     * returns the same value as getTimeout.
     */
    int getDurationSeconds(){
        return duration;
    }

    int getTimeoutSeconds(){
        return timeout;
    }

    boolean isAutoPlay(){
        return autoPlay;
    }

    float getRatio(){
        return ratio;
    }

    ArrayList<Pair<String, String>> getHeaderPairs(){
        return headerPairs;
    }

    public boolean isSkippable() {
        return skippable;
    }

    public void setAdType(AdType adType) {
        this.adType = adType;
    }

    public AdType getAdType() {
        return adType;
    }
}
