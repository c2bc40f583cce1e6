/*
 * Callbacks for a native ad's click, arrival, and failure with an error code.
 */
package com.nordaza.ads.nativead.listener;

import com.nordaza.ads.nativead.core.NativeAd;

public interface NativeAdListener {

    void onClickAd(NativeAd ad);

    void onReceiveAd(NativeAd ad);

    void onFailed(NativeAd ad, int errorCode);
}
