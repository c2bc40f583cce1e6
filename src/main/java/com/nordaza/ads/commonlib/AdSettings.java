package com.nordaza.ads.commonlib;

import android.location.Location;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * SDK settings shared by every ad. Several names are historical: userAgent caches the network
 * operator name, networkType is the number of decimals the location is rounded to (-1: none),
 * networkAvailable is sent as "first_launch", channelId/appName cache MCC/MNC and deviceInfo is
 * the User-Agent of the tracking requests.
 */
public class AdSettings {
    /**
     * The ad server's bid address (POST).
     */
    public static String bidUrl = "http://localhost:8091/bid";

    private static AdSettings instance = new AdSettings();

    public Location location = null;
    public boolean locationEnabled = false;
    public int networkType = -1;
    public boolean logEnabled = false;
    public String userAgent = null;
    public boolean networkAvailable = false;
    public String deviceInfo = "";
    public String channelId = null;
    public String appName = null;
    public String language = "";
    public Set<String> visitedUrls = new LinkedHashSet<>();
    public String timeZoneOffset = "";
    public boolean adsEnabled = false;
    public String packageName = null;
    // app id (numeric), key and secret of the ad unit
    public String customValue = "";
    public String customKey = "";
    public String appSecret = "";
    public boolean debugModel = false;
    public String fileProviderAuthorities = "";
    public boolean autoReport = false;

    public static AdSettings getInstance() {
        return instance;
    }

    /**
     * The first two parts of an ad unit id "appId-appSecret-slotId".
     */
    public void setCustomParams(String appId, String appSecret) {
        this.customValue = appId;
        this.appSecret = appSecret;
    }
}
