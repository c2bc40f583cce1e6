package com.nordaza.ads.nativead.video;

/**
 * Thrown by the controller's content getters when no ad (or no video) is loaded; VideoNativeAd
 * turns it into a null return value.
 */
public class VideoNativeAdException extends Exception {
    public VideoNativeAdException(String message) {
        super(message);
    }
}
