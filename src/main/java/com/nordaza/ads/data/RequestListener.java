package com.nordaza.ads.data;

/**
 * 请求监听类 接收请求成功与失败响应
 */
public interface RequestListener {
	/**
	 * 请求成功调用
	 */
	public void onSuccess(BaseAdResponse response);

	/**
	 * 请求失败调用
	 */
	public void onError(AdRequest request, int errorCode);
}
