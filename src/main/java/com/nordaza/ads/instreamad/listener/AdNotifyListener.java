package com.nordaza.ads.instreamad.listener;

/**
 * ShowAdView 通知 InStreamAdCore 的事件：点击、开始展示
 */
public interface AdNotifyListener {
	
	void onAdClick();
	
	void onAdImpression();
	
}
