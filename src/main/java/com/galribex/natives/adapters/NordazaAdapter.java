/*
 * Adapts the Nordaza native-ad SDK to the AdView adapter framework. initAdapter stores the
 * ration's suffix key and the Activity the manager holds for that key. handle sets up AdServices,
 * requests one native ad and forwards the outcome. A received ad is wrapped into a NativeAdInfo
 * list for onAdReturned, while a failure goes to onAdFailed and also shows a toast. initAdapter
 * must run before handle, because handle and every callback use activity and key.
 */
package com.galribex.natives.adapters;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.galribex.AdViewAdRegistry;
import com.galribex.adapters.AdViewAdapter;
import com.galribex.manager.AdViewManager;
import com.galribex.natives.NativeAdInfo;
import com.galribex.util.Tools;
import com.galribex.util.obj.Ration;
import com.nordaza.ads.commonlib.AdServices;
import com.nordaza.ads.nativead.core.NativeAd;
import com.nordaza.ads.nativead.listener.NativeAdListener;

import java.util.ArrayList;
import java.util.List;

public class NordazaAdapter extends AdViewAdapter {
	private NativeAd ad;
	private Activity activity;
	private String key;

	private static int networkType() {
		return 66;
	}

	/**
	 * Registers under "66_native" only when the Nordaza native class is on the classpath. If the
	 * SDK is absent, it logs the exception and registers nothing.
	 */
	public static void load(AdViewAdRegistry registry) {
		try {
			Class<?> clsNordaza = Class
					.forName("com.nordaza.ads.nativead.core.NativeAd");
			if (clsNordaza != null) {
				registry.registerClass(networkType() + "_native",
						NordazaAdapter.class);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void initAdapter(Context context, AdViewManager adViewManager,
			Ration ration) {
		super.initAdapter(context, adViewManager, ration);
		key = ration.suffixKey;
		// The cast requires the manager to hold an Activity for this key; any other Context type
		// throws ClassCastException here.
		activity = (Activity)adViewManager.getAdRationContext(key);
	}

	@Override
	public void handle() {
		super.handle();
		// key2 sets up the SDK services and key names the native placement; the setup runs again
		// on every handle call, before the ad object is built.
		AdServices.init(activity, ration.key2);
		AdServices.setLocationEnabled(true);
		AdServices.setIsDebugModel(true);
		ad = new NativeAd(ration.key);
		ad.setNativeAdListener(new NativeAdListener() {
			@Override
			public void onReceiveAd(NativeAd nativeData) {
				// The qualified super call reaches the base-class reporting from inside the
				// anonymous listener; a null from toNativeInfoList is passed on unchanged.
				NordazaAdapter.super.onAdReturned(activity, key,
						ration, toNativeInfoList(nativeData));
			}

			@Override
			public void onFailed(NativeAd nativeAd, int reason) {
				NordazaAdapter.super.onAdFailed(activity, key,
						ration);
				// Failure is reported before the toast; only the default case appends the reason
				// number to its message.
				switch (reason) {
				case 202:
					Toast.makeText(activity, "原生广告返量",
							Toast.LENGTH_SHORT).show();
					break;
				case 201:
					Toast.makeText(activity, "原生广告留白",
							Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(activity, "原生广告展示失败" + reason,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onClickAd(NativeAd nativeData) {
				Tools.logInfo("onAdClicked");
			}
		});
		ad.loadAd();
	}
	
	/**
	 * Wraps the one received ad in a single-element list, keeping the SDK object as its origin. If
	 * any accessor throws, for example getUrl on a null icon or logo image, the result is null
	 * rather than a partial list.
	 */
	private List<NativeAdInfo> toNativeInfoList(NativeAd nativeData) 
	{
		List<NativeAdInfo> nativeAdInfos = new ArrayList<NativeAdInfo>();
		try
		{
        	NativeAdInfo nativeAdInfo = new NativeAdInfo();
            nativeAdInfo.setRation(ration);
            nativeAdInfo.setOrigin(nativeData);
            nativeAdInfo.setTitle(nativeData.getTitle());
            nativeAdInfo.setIconUrl(nativeData.getIconImage().getUrl());
            nativeAdInfo.setDescription(nativeData.getDescription());
            List<NativeAd.Image> images = nativeData.getImages();
            // Only the first image is used; an empty list leaves the image URL unset.
            if(images.size() > 0)
            	nativeAdInfo.setImageUrl(images.get(0).getUrl());
            nativeAdInfo.setAdLogoFlag(nativeData.getLogoImage().getUrl());
            nativeAdInfos.add(nativeAdInfo);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			nativeAdInfos = null;
		}
		
		return nativeAdInfos;
	}
}
