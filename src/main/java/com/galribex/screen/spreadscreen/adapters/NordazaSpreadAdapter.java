/*
 * Adapts the Nordaza splash SDK to the spread-screen flow. initAdapter takes the Activity straight
 * from the passed context, and handle sets up AdServices and builds the SplashAd with its
 * listener. Display goes through showSplash, which renders into the viewGroup of the
 * AdViewSpreadManager behind adViewManagerReference and reports failure when the ad is not ready.
 * A loaded ad triggers the received report, the displayed report and then the show, in that order.
 * A close clears mSplashAd.
 */
package com.galribex.screen.spreadscreen.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.galribex.AdViewAdRegistry;
import com.galribex.adapters.AdViewAdapter;
import com.galribex.manager.AdViewManager;
import com.galribex.manager.AdViewSpreadManager;
import com.galribex.util.Tools;
import com.galribex.util.obj.Ration;
import com.nordaza.ads.commonlib.AdServices;
import com.nordaza.ads.splash.core.SplashAd;
import com.nordaza.ads.splash.listener.SplashAdListener;

/**
 * 开屏启动页
 *
 */
public class NordazaSpreadAdapter extends AdViewAdapter {
	private SplashAd mSplashAd;
	private Activity activity;
	private String key;

	private static int networkType() {
		return 82;
	}

	public static void load(AdViewAdRegistry registry) {
		try {
			Class<?> cls = Class
					.forName("com.nordaza.ads.splash.core.SplashAd");
			if (cls != null) {
				registry.registerClass(networkType() + "_spread",
						NordazaSpreadAdapter.class);
			}
		} catch (ClassNotFoundException e) {

		}
	}

	@Override
	public void initAdapter(Context context, AdViewManager adViewManager,
			Ration ration) {
		super.initAdapter(context, adViewManager, ration);
		key = ration.suffixKey;
		// The cast requires the caller's context to be an Activity; handle later checks only for
		// null.
		activity = (Activity)context;
	}

	@Override
	public void handle() {
		super.handle();
		// A null activity reports failure at once without touching the SDK.
		if (activity == null) {
			super.onAdFailed(activity, key, ration);
		} else {
			
			AdServices.init(activity, ration.key2);
			AdServices.setLocationEnabled(true);
			AdServices.setIsDebugModel(true);
			mSplashAd = new SplashAd(ration.key);
			mSplashAd.setAdListener(new SplashAdListener() {

				@Override
				public void onAdLoaded() {					
					Tools.logInfo("开屏请求成功");
					onAdRecieved(activity, key, ration);
					// Displayed is reported before showSplash actually places the ad.
					onAdDisplyed(activity, key, ration);					
					showSplash();
				}

				@Override
				public void onFailed(int errorCode) {
					Tools.logInfo("开屏请求失败，ErrorCode=" + errorCode);
					onAdFailed(activity, key, ration);
				}

				@Override
				public void onAdShowSuccess() {
					Tools.logInfo("开屏展示成功");
				}

				@Override
				public void onAdClose() {
					// Clearing the reference makes later showSplash or maualSpread calls report
					// failure instead of reusing the closed ad.
					mSplashAd = null;
					Tools.logInfo("onAdDismissed");
					onAdClosed(activity, key, ration);
				}

				@Override
				public void onAdClick() {
					Tools.logInfo("onAdClicked");
					NordazaSpreadAdapter.this.onAdClick(activity, key, ration);
				}
			});

			// Readiness is checked right after the listener is attached; if the ad is not ready,
			// failure is reported immediately.
			if (mSplashAd != null && mSplashAd.isReady()) {
				showSplash();
			} else {
				super.onAdFailed(activity, key, ration);
			}
		}
	}

	public void maualSpread() {
		showSplash();
	}

	private void showSplash() {		
		if (mSplashAd != null && mSplashAd.isReady()) {
			// The manager reference must point to an AdViewSpreadManager; its container is made
			// visible after the ad is placed into it.
			mSplashAd.showAd(((AdViewSpreadManager)adViewManagerReference.get()).viewGroup);
			((AdViewSpreadManager)adViewManagerReference.get()).viewGroup.setVisibility(View.VISIBLE);
		} else {
			Tools.logInfo("开屏未请求完成");
			super.onAdFailed(activity, key, ration);
		}
	}
}
