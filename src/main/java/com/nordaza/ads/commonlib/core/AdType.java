package com.nordaza.ads.commonlib.core;

/**
 * 广告类型. getType() is the number sent as "adslot_type" in the ad request.
 */
public enum AdType {
    NATIVE_AD(1),
    NATIVE_AD_VIDEO(2),
    INTERSTITIAL(3),
    SPLASH(4),
    INSTREAM_AD(5),
    VIDEO_AD(6);

    private final int type;

    AdType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
