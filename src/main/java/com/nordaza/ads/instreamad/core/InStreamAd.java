/*
 * Public entry point for an in-stream ad that an app places inside a ViewGroup. The constructor
 * parses the ad unit id and, only when it has three parts, creates the InStreamAdCore that every
 * other call delegates to. The usual order is setAdListener, then loadAd, then showAd, with
 * onPause, onResume and onDestroy forwarded from the host Activity. The ShowAdView is created
 * lazily, registered with the core and added to the container, and release removes it again.
 */
package com.nordaza.ads.instreamad.core;

import android.app.Activity;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.nordaza.ads.commonlib.AdSettings;
import com.nordaza.ads.commonlib.base.AdProvider;
import com.nordaza.ads.commonlib.core.AdType;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.ConnectionUtils;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.instreamad.InStreamAdService;
import com.nordaza.ads.instreamad.listener.InStreamAdListener;
import com.nordaza.ads.instreamad.view.ShowAdView;

public class InStreamAd implements AdProvider{
	
	private InStreamAdListener listener = null;
	protected InStreamAdCore impl = null;
	/**
	 * Uses the form "appId-appSecret-number". The constructor and the core's parseAdId both split
	 * it on "-".
	 */
	protected String adUnitId = "";	
    private ShowAdView adView = null;
    protected ViewGroup container = null;
    
    private Activity activity = null;
    
    /**
     * Stores the application context in the static AppUtils.appContext, which loadAd later uses
     * for the Wi-Fi check.
     */
    public InStreamAd(Activity activity, String adUnitId){        
        this.activity = activity;
        this.adUnitId = adUnitId;
        if(activity != null){
        	AppUtils.appContext = activity.getApplicationContext();
        }
        String[] array = adUnitId.split("-");
        // For "a-b-7" the settings receive appId "a" and secret "b". With any other part count,
        // impl stays null and every impl-guarded method does nothing.
        if (array.length != 3) {
        	Logger.error("Banner init adUnitID maybe not right.");
        } else {
        	String appId = array[0];
        	String appSecret = array[1];
        	AdSettings.getInstance().setCustomParams(appId, appSecret);
			try {
				// The third part is only tested for being numeric. A non-numeric value is logged,
				// but the core is still created, and the core's parseAdId then returns -1 for it.
				Integer.parseInt(array[2]);
			} catch (NumberFormatException e) {    
				Logger.error("Banner init adUnitID maybe not right. NumberFormatException");
			}
			impl = new InStreamAdCore(activity, this);
			impl.setActivity(this.activity);
        }       
    }
    
    /**
     * The listener is kept here for the 402 failure in loadAd and is also forwarded to the core,
     * which reports all other events.
     */
    public void setAdListener(InStreamAdListener listener){
        this.listener = listener;
        if(impl!=null){
        	impl.setListener(listener);
        }
    }
    
	
	/**
	 * setVideoView on the core makes the core the view's listener and click handler. This step
	 * must come before displayAd.
	 */
	private RelativeLayout createVideoView(Activity context, ViewGroup container){
    	Logger.info("createVideoView");
    	adView = new ShowAdView(context);
    	impl.setVideoView(adView);
    	impl.setActivity(context);
        return adView;
    }
	
	/**
	 * 原生贴片广告展示接口	
	 * @param context 需要传入Activity
	 * @param container 传入ViewGroup，广告的View将添加进来
	 */
	public void showAd(Activity context, ViewGroup container){
		// The checks run in order: a missing context, a platform older than Ice Cream Sandwich, a
		// missing core, and a view already handed to the core. Each one aborts before anything is
		// attached.
		if(context == null){
			Logger.error("context is null");
			return;
		}
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			Logger.error("暂时不支持android 4.0以下机型");
			return;
		}
		if(impl==null){
        	Logger.error("当前贴片广告已经被使用，不能重复使用");
        	return;    	
        }
		
		if(impl!=null && impl.videoView != null){
			Logger.info("当前贴片广告处于展示中，不能重复添加");
			return;
		}
		
		attachAdView(context, container);
		impl.displayAd();
	}
	
	private void removeAdView(){
		if(container != null){
			container.removeView(adView);
		}
	}
	
	private void attachAdView(Activity context, ViewGroup container){
		this.container = container;
		// The ad view fills the container in both directions.
		container.addView(getOrCreateView(context, container), new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
 
	/**
	 * An existing adView is reused, and only the core's activity is refreshed.
	 */
	private RelativeLayout getOrCreateView(Activity context, ViewGroup container){
		if(adView == null){
			createVideoView(context, container);
		}
		if(impl!=null){
			impl.setActivity(context);
		}
		
		
		return adView;
    }

	public void onPause(){
		if(impl!=null){
			// pause event
			impl.onAppStateChange(23);
		}
	}
	
	public void onResume(){
		if(impl!=null){
			// resume event
			impl.onAppStateChange(24);
		}
	}
	
	public void onDestroy(){
		release();
	}

	@Override
	public AdType getAdType() {
		return AdType.INSTREAM_AD;
	}

	@Override
	public void loadAd() {
		// Unless InStreamAdService.allowNonWifiLoad is set, a device without Wi-Fi gets
		// onLoadFailed(402) and no request is made.
		if(!InStreamAdService.allowNonWifiLoad&&!ConnectionUtils.isWifiConnected(AppUtils.appContext)){
			Logger.info("未连接Wi-Fi, 不进行加载");
			if(listener!=null){
				listener.onLoadFailed(402);
			}
			return;
		}
		if(impl==null){
			Logger.error("当前贴片广告已经被消耗，不能重复使用");
			return;
		}
		// The core either replays a stored, unexpired response or starts a new request.
		impl.play();
	}

	/**
	 * Reports false when no core exists; otherwise the core's response, finished flag and expiry
	 * decide.
	 */
	public boolean isReady() {
		return impl != null ? impl.isPlayable() : false;
	}

	@Override
	public String getAdUnitID() {
		return adUnitId;
	}

	@Override
	public void setAdUnitID(String adUnitId) {
		this.adUnitId = adUnitId;		
	}

	@Override
	public int getAdWidth() {
		return 0;
	}

	@Override
	public int getAdHeight() {
		return 0;
	}

	
	/**
	 * Only detaches and forgets the view, so the next showAd builds a new one.
	 */
	public void release(){
		removeAdView();
		adView = null;
	}

}
