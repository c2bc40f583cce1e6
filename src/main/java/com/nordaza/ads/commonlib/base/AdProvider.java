package com.nordaza.ads.commonlib.base;

import com.nordaza.ads.commonlib.core.AdType;

/**
 * The public ad object of a format, as its controller sees it.
 */
public interface AdProvider {
    AdType getAdType();

    void loadAd();

    String getAdUnitID();

    void setAdUnitID(String adUnitID);

    int getAdWidth();

    int getAdHeight();
}
