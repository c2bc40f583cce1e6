package com.nordaza.ads.nativead.video.controller;

import com.nordaza.ads.commonlib.base.AdState;

/**
 * 视频原生广告状态基类
 */
public abstract class BaseAdState implements AdState {
}
