/*
 * Idle splash state: only command 2 acts, moving to the preload state and then dispatching the ad
 * request.
 */
package com.nordaza.ads.splash.core;

import com.nordaza.ads.commonlib.base.AdState;

/**
 * 开屏广告空闲状态，实现AdState：收到预加载命令时请求广告
 */
public class IdleState implements AdState {
    private SplashController owner = null;

    public IdleState(SplashController owner) {
        this.owner = owner;
    }

    @Override
    public String toString() {
        return "StateIdle";
    }

    /**
     * 处理空闲状态下的命令：预加载广告，其余命令忽略.
     * @param cmd
     */
    @Override
    public void handleEvent(byte cmd, Object obj) {
        if (cmd == 2) { // 预加载广告
            // State changes first, so commands the request produces meet PreloadState.
            owner.setState(owner.preloadState);
            owner.dispatchAdRequest();
        }
    }
}
