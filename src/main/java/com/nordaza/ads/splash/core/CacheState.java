/*
 * Handles splash commands once an ad is cached: 4 preloads the material, 5 reports the preload
 * done, 1 attaches the view, 10 reports a failed download and 3 returns to idle. Only command 3
 * changes state here.
 */
package com.nordaza.ads.splash.core;

import com.nordaza.ads.commonlib.base.AdState;

/**
 * 开屏广告缓存状态，实现AdState：响应来自缓存或物料已就绪，可展示广告
 */
public class CacheState implements AdState {
    private SplashController owner = null;

    public CacheState(SplashController owner) {
        this.owner = owner;
    }

    @Override
    public String toString() {
        return "StateCache";
    }

    /**
     * 处理缓存状态下的命令：检查物料、预加载完成、展示广告、下载失败或异常.
     * @param cmd
     */
    @Override
    public void handleEvent(byte cmd, Object obj) {
        if (cmd == 4) { // 响应完成
            owner.preloadAdMaterial();
        } else if (cmd == 5) { // 预加载完成
            // Unlike PreloadState, command 5 here reports the preload without switching state.
            owner.onAdPreloaded();
        } else if (cmd == 1) { // 展示广告
            owner.attachView();
        } else if (cmd == 10) { // 下载失败
            owner.onPreloadFailed();
        } else if (cmd == 3) { // 异常
            owner.setState(owner.idleState);
        }
    }
}
