/*
 * Stand-in for the galribex ad-aggregation host (a host program, not served): the base class of
 * every adapter. It keeps the placement's Ration and manager, and hands every report to the manager.
 */
package com.galribex.adapters;

import android.content.Context;

import com.galribex.manager.AdViewManager;
import com.galribex.natives.NativeAdInfo;
import com.galribex.util.obj.Ration;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class AdViewAdapter {
	protected Ration ration;
	protected boolean isShow;
	protected WeakReference<AdViewManager> adViewManagerReference;
	private boolean recieved;

	public void initAdapter(Context context, AdViewManager adViewManager, Ration ration) {
		this.ration = ration;
		this.adViewManagerReference = new WeakReference<AdViewManager>(adViewManager);
	}

	public void handle() {
	}

	/** The host wants the ad shown: if nothing was received yet, it is shown when it arrives. */
	public void showInstl(Context context) {
		isShow = !recieved;
	}

	public void onAdReturned(Context context, String key, Ration ration, List<NativeAdInfo> infos) {
		report("onAdReturned", key, infos);
	}

	public void onAdRecieved(Context context, String key, Ration ration) {
		recieved = true;
		report("onAdRecieved", key, null);
	}

	public void onAdDisplyed(Context context, String key, Ration ration) {
		report("onAdDisplyed", key, null);
	}

	public void onAdClick(Context context, String key, Ration ration) {
		report("onAdClick", key, null);
	}

	public void onAdClosed(Context context, String key, Ration ration) {
		report("onAdClosed", key, null);
	}

	public void onAdFailed(Context context, String key, Ration ration) {
		report("onAdFailed", key, null);
	}

	public void onAdEndPlay(Context context, String key, Ration ration, boolean finished) {
		report("onAdEndPlay", key, finished);
	}

	private void report(String report, String key, Object detail) {
		AdViewManager manager = adViewManagerReference == null ? null : adViewManagerReference.get();
		if (manager != null) {
			manager.report(report, key, detail);
		}
	}
}
