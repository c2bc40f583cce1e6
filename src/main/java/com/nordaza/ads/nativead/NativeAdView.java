/*
 * A FrameLayout container for a native ad that forwards its window attach, window detach and its
 * own clicks to a single AdViewListener as show, dismiss and click. The listener can be bound
 * before or after the view is on screen, and binding late still reports a show.
 */
package com.nordaza.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.nativead.listener.AdViewListener;

/**
 * 原生广告的容器视图：显示（加入窗口）时通知展示，移除时通知关闭，点击时通知点击
 */
public class NativeAdView extends FrameLayout implements View.OnClickListener {

	private AdViewListener adViewListener;

	public NativeAdView(Context context) {
		this(context, null);
	}

	public NativeAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setNativeAdListener(AdViewListener listener) {
		adViewListener = listener;
		// 绑定时视图已经显示
		if (listener != null && getWindowToken() != null) {
			listener.onAdShow();
		}
	}

	@Override
	public void onClick(View view) {
		if (adViewListener == null) {
			Logger.e("NativeAdView not register to NativeAd");
		} else {
			adViewListener.onAdClick();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (adViewListener != null) {
			adViewListener.onAdShow();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (adViewListener != null) {
			adViewListener.onAdDismiss();
		}
	}
}
