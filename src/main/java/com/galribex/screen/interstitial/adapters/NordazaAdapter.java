/*
 * Adapts the Nordaza interstitial SDK to the AdView adapter framework. initAdapter resolves the
 * key and Activity and sets up AdServices once, and handle creates the ad and loads it with the
 * shared listener. Loading and showing are decoupled through isRecieved and the inherited isShow
 * flag. showInstl shows an ad that has already loaded, and if a show was requested before loading
 * finished, onAdLoaded shows it at that point. Each listener callback forwards to the base class's
 * report methods.
 */
package com.galribex.screen.interstitial.adapters;

import android.app.Activity;
import android.content.Context;

import com.galribex.AdViewAdRegistry;
import com.galribex.adapters.AdViewAdapter;
import com.galribex.manager.AdViewManager;
import com.galribex.util.Tools;
import com.galribex.util.obj.Ration;
import com.nordaza.ads.commonlib.AdServices;
import com.nordaza.ads.interstitial.core.InterstitialAd;
import com.nordaza.ads.interstitial.listener.InterstitialListener;

public class NordazaAdapter extends AdViewAdapter {
	private InterstitialAd interstitialAd;
	private String key;
	/**
	 * Set when a load completes and cleared when that ad is shown, so these paths show a loaded ad
	 * only once.
	 */
	private boolean isRecieved=false;
	private Activity activity;
	
	private static int networkType() {
		return 85;
	}	
	public static void load(AdViewAdRegistry registry) {
		try {			
				Class<?> clsNordaza = Class.forName("com.nordaza.ads.interstitial.core.InterstitialAd");
				if (clsNordaza != null) {
					registry.registerClass(networkType() + "_instl",
							NordazaAdapter.class);
				}			
		} catch (ClassNotFoundException e) {

		}
	}	

	@Override
	public void initAdapter(Context context, AdViewManager adViewManager,
			Ration ration) {
		super.initAdapter(context, adViewManager, ration);
		key=ration.suffixKey;
		activity=(Activity)adViewManager.getAdRationContext(key);
		// Unlike the native adapter, SDK setup happens here, once per initAdapter, not on each
		// handle call.
		AdServices.init(activity, ration.key2);
		AdServices.setLocationEnabled(true);
		AdServices.setIsDebugModel(true);
	}

	@Override
	public void handle() {
		interstitialAd = new InterstitialAd(ration.key);
		interstitialAd.setListener(interstitialListener);
		interstitialAd.loadAd();
	}

	public void clean() {

	}	
	@Override
	public void showInstl(Context context) {
		Tools.logInfo("showInstl");
		try {
			// The ad is shown only when a load has finished; the base showInstl runs in either
			// case.
			if (isRecieved){
				isRecieved=false;
				show();
			}
			super.showInstl(context);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public void show(){
		Tools.logInfo("show");
		try {
			if (interstitialAd != null && interstitialAd.isReady()) {
				Tools.logInfo("showAdpre");
				interstitialAd.showAd();
				Tools.logInfo("showAdaft");
			} else {				
				Tools.logInfo("插屏请求未完成");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	InterstitialListener interstitialListener = new InterstitialListener() {

		@Override
		public void onAdLoaded() {
			Tools.logInfo("onAdLoaded()");
			isRecieved=true;
			onAdRecieved(activity, key, ration);
			// isShow comes from the base class; if a show was requested before loading finished,
			// both flags are cleared and the ad is shown now.
			if (isShow) {
				isRecieved=false;
				isShow=false;
				show();
			}
		}

		@Override
		public void onAdShowFailed(int errorCode) {
			onAdFailed(activity, key, ration);
			Tools.logInfo("onShowFailed, ErrorCode=" + errorCode);
		}

		@Override
		public void onAdShowSuccess() {
			try {
				Tools.logInfo("onAdShowSuccess");
				onAdDisplyed(activity, key, ration);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onAdClose() {
			Tools.logInfo("onADClosed");
			try {
				onAdClosed(activity, key, ration);
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}

		@Override
		public void onAdClick() {
			try {
				Tools.logInfo("onADClicked");
				NordazaAdapter.this.onAdClick(activity, key, ration);
				// A click is reported both as a click and as a close.
				onAdClosed(activity, key, ration);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
