/*
 * Checked exception carrying only a message string, with no cause or code.
 */
package com.nordaza.ads.nativead;

/**
 * 原生广告内容不存在时抛出
 */
public class NativeAdException extends Exception {

	public NativeAdException(String msg) {
		super(msg);
	}
}
