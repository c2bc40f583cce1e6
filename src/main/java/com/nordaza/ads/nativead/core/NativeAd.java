/*
 * Public native ad object: validates a three-part ad unit id, stores its first two parts as custom
 * parameters in the shared AdSettings, and creates a NativeAdController that loads the ad and
 * holds its content. Content getters and registerView delegate straight to the controller, and the
 * ad size is the registered view's size. If the id check fails, no controller is created, and the
 * listener, load and isReady calls then do nothing or return false.
 */
package com.nordaza.ads.nativead.core;

import android.graphics.drawable.Drawable;

import com.nordaza.ads.commonlib.AdSettings;
import com.nordaza.ads.commonlib.base.AdProvider;
import com.nordaza.ads.commonlib.core.AdType;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.nativead.NativeAdException;
import com.nordaza.ads.nativead.NativeAdView;
import com.nordaza.ads.nativead.listener.NativeAdListener;

import java.util.List;

/**
 * 原生广告：解析广告位ID，加载广告，读取广告内容，绑定NativeAdView
 */
public class NativeAd implements AdProvider {

	public static abstract class Image {
		public abstract String getUrl();

		public abstract int getWidth();

		public abstract int getHeight();

		public abstract Drawable getDrawable();
	}

	private NativeAdController controller;
	private NativeAdView adView;
	private String adUnitId;
	// 是否预下载图标和大图
	private boolean preloadImageResource = true;

	/**
	 * @param adUnitId 以"-"分隔的三段式广告位ID
	 */
	public NativeAd(String adUnitId) {
		// Example: "a-b-12" splits into three parts and passes; "a-b" or "a-b-c-d" fails the count
		// check.
		String[] ids = adUnitId.split("-");
		if (ids.length != 3) {
			Logger.error("NativeAd init adUnitId maybe not right.");
			return;
		}
		// Settings are written before the numeric check, so an id like "a-b-x" still sets them
		// even though no controller is created.
		AdSettings.getInstance().setCustomParams(ids[0], ids[1]);
		try {
			// Parsed only to validate; the number itself is discarded.
			Integer.parseInt(ids[2]);
		} catch (NumberFormatException e) {
			Logger.error("NativeAd init adUnitId maybe not right, NumberFormatException");
			return;
		}

		setAdUnitID(adUnitId);

		controller = new NativeAdController(this);
	}

	public void setNativeAdListener(NativeAdListener listener) {
		if (controller != null)
			controller.setNativeAdListener(listener);
	}

	@Override
	public void loadAd() {
		if (controller != null)
			controller.showCachedAd();
	}

	public boolean isReady() {
		return controller != null && controller.hasValidAd();
	}

	// 绑定广告视图，视图显示时上报展示，点击时处理点击
	public void registerView(NativeAdView view) {
		adView = view;
		// Precondition: the constructor accepted the unit id; otherwise controller is null here.
		controller.setNativeAdView(view);
	}

	public void disableImageResourcePreload() {
		preloadImageResource = false;
	}

	public boolean isPreloadImageResource() {
		return preloadImageResource;
	}

	public String getTitle() throws NativeAdException {
		return controller.getTitle();
	}

	public String getDescription() throws NativeAdException {
		return controller.getDescription();
	}

	public String getButtonContent() throws NativeAdException {
		return controller.getButtonContent();
	}

	public Image getIconImage() throws NativeAdException {
		return controller.getIcon();
	}

	public Image getLogoImage() throws NativeAdException {
		return controller.getLogo();
	}

	public List<Image> getImages() throws NativeAdException {
		return controller.getImages();
	}

	@Override
	public AdType getAdType() {
		return AdType.NATIVE_AD;
	}

	@Override
	public String getAdUnitID() {
		return adUnitId;
	}

	@Override
	public void setAdUnitID(String adUnitID) {
		this.adUnitId = adUnitID;
	}

	@Override
	public int getAdWidth() {
		// -1 means no view is registered yet; otherwise this is the view's current width, which
		// Android reports as 0 before layout.
		return adView != null ? adView.getWidth() : -1;
	}

	@Override
	public int getAdHeight() {
		return adView != null ? adView.getHeight() : -1;
	}
}
