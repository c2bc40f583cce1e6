/*
 * Preload splash state: command 4 (response in) starts the material preload, 5 switches to the
 * cache state and reports the ad preloaded, 10 reports a failed download and 3 returns to idle.
 */
package com.nordaza.ads.splash.core;

import com.nordaza.ads.commonlib.base.AdState;

/**
 * 开屏广告预加载状态，实现AdState：等待服务端响应并下载广告物料，物料就绪后进入缓存状态
 */
public class PreloadState implements AdState {
    private SplashController owner = null;

    public PreloadState(SplashController owner) {
        this.owner = owner;
    }

    @Override
    public String toString() {
        return "StatePreload";
    }

    /**
     * 处理预加载状态下的命令：响应完成、预加载完成、下载失败或异常.
     * @param cmd
     */
    @Override
    public void handleEvent(byte cmd, Object obj) {
        if (cmd == 4) { // 响应完成
            owner.preloadAdMaterial();
        } else if (cmd == 5) { // 预加载完成
            // The state switches before onAdPreloaded, so a show command raised from that callback
            // reaches CacheState.
            owner.setState(owner.cacheState);
            owner.onAdPreloaded();
        } else if (cmd == 10) { // 下载失败
            owner.onPreloadFailed();
        } else if (cmd == 3) { // 异常
            owner.setState(owner.idleState);
        }
    }
}
