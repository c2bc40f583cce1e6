package com.nordaza.ads.commonlib;

import android.location.Location;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * SDK settings shared by every ad. locationDecimals is the number of decimals the location is
 * rounded to (-1: none), and userAgent is the User-Agent of the tracking requests.
 */
public class AdSettings {
    /**
     * The ad server's bid address (POST).
     */
    public static String bidUrl = "http://localhost:8091/bid";

    private static AdSettings instance = new AdSettings();

    public Location location = null;
    public boolean locationEnabled = false;
    public int locationDecimals = -1;
    public boolean logEnabled = false;
    public String networkOperatorName = null;
    public boolean firstLaunch = false;
    public String userAgent = "";
    public String mobileCountryCode = null;
    public String mobileNetworkCode = null;
    public String language = "";
    public Set<String> visitedUrls = new LinkedHashSet<>();
    public String timeZoneOffset = "";
    public boolean adsEnabled = false;
    public String packageName = null;
    // app id (numeric), key and secret of the ad unit
    public String appId = "";
    public String appKey = "";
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
        this.appId = appId;
        this.appSecret = appSecret;
    }
}
