package com.nordaza.ads.instreamad.listener;

/**
 * 原生贴片广告listener，由应用实现
 */
public interface InStreamAdListener {
	
	/**
	 * 加载失败：402 非Wi-Fi，201/202/204 无广告或请求失败，400 资源下载或解压失败
	 */
	void onLoadFailed(int code);
	
	/**
	 * 播放出错：401
	 */
	void onAdError(int code);
	
	/**
	 * 资源准备完毕，可以展示
	 */
	void onLoadedSuccess();
	
	void onAdClick();
	
	/**
	 * 播放结束，广告View已移除
	 */
	void onAdFinished();
	
}
