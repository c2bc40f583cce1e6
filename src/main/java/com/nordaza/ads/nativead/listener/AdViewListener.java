/*
 * NativeAdView calls onAdShow on attach, onAdDismiss on detach and onAdClick on click.
 */
package com.nordaza.ads.nativead.listener;

/**
 * NativeAdView通知控制器：点击、显示、移除
 */
public interface AdViewListener {

	void onAdClick();

	void onAdDismiss();

	void onAdShow();
}
