/*
 * Install-wait splash state: command 8 returns to the display state, and every other command is
 * passed to the downloading state's handler, so both states react the same way to them.
 */
package com.nordaza.ads.splash.core;

import com.nordaza.ads.commonlib.base.AdState;

/**
 * 开屏广告安装状态，实现AdState：安装完成后返回展示状态，结束展示和点击与下载状态相同
 */
public class InstalledState implements AdState {
    private SplashController owner = null;

    public InstalledState(SplashController owner) {
        this.owner = owner;
    }

    @Override
    public String toString() {
        return "StateInstalled";
    }

    /**
     * 处理安装状态下的命令：安装完成、结束展示或点击广告.
     * @param cmd
     */
    @Override
    public void handleEvent(byte cmd, Object obj) {
        if (cmd == 8) { // 安装完成
            owner.setState(owner.displayState);
        } else {
            owner.downloadingState.handleEvent(cmd, obj);
        }
    }
}
