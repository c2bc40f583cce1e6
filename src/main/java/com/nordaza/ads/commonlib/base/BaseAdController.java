package com.nordaza.ads.commonlib.base;

import android.content.Context;

import com.nordaza.ads.commonlib.receiver.InstallReceiver;
import com.nordaza.ads.commonlib.util.AppUtils;

/**
 * Shared base of the format controllers: the public ad object, the current state, and the
 * "app installed" event (3, with the package name) from InstallReceiver.
 */
public abstract class BaseAdController {
    protected AdProvider adProvider;
    protected Context context;
    protected AdState state;

    public BaseAdController(AdProvider adProvider) {
        this.adProvider = adProvider;
        this.context = AppUtils.appContext;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setState(AdState state) {
        this.state = state;
    }

    /**
     * Hands the command to the current state.
     */
    public void executeCommand(byte cmd, Object data) {
        if (state != null) {
            state.handleEvent(cmd, data);
        }
    }

    /**
     * Events from EventDispatcher; 3 = app installed (package name).
     */
    public void onEvent(int event, Object arg) {
    }

    /**
     * Listens for "app installed" until unregister.
     */
    public void register() {
        EventDispatcher.getInstance().addListener(this, 3);
        if (!InstallReceiver.isRegistered()) {
            InstallReceiver.register(AppUtils.appContext);
        }
    }

    public void unregister() {
        EventDispatcher.getInstance().removeListener(this);
    }

    /**
     * Installs the APK at apkPath.
     */
    public void installApk(String apkPath) {
        AppUtils.installApk(AppUtils.appContext, apkPath);
    }
}
