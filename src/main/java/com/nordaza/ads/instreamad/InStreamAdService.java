package com.nordaza.ads.instreamad;

/**
 * 贴片广告的全局设置
 */
public class InStreamAdService {
	
	/**
	 * 非Wi-Fi网络下是否允许加载广告，默认不允许（InStreamAd.loadAd 回调 onLoadFailed(402)）
	 */
	public static boolean allowNonWifiLoad = false;
	
}
