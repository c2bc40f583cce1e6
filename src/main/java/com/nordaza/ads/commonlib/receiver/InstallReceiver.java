/*
 * Turns package-added broadcasts into SDK event 3, carrying the new package name, through
 * EventDispatcher. register creates one runtime receiver on the application context and keeps it
 * in a static field. onReceive ignores other actions and broadcasts with no data. While a runtime
 * receiver exists, it also ignores every instance but that one.
 */
package com.nordaza.ads.commonlib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.nordaza.ads.commonlib.base.EventDispatcher;
import com.nordaza.ads.commonlib.util.Logger;

/**
 * 应用安装广播: posts event 3 with the installed package name.
 */
public class InstallReceiver extends BroadcastReceiver {
    private static InstallReceiver receiver = null;

    public static boolean isRegistered() {
        return receiver != null;
    }

    public static void register(Context context) {
        // A null context or a second call does nothing, so at most one runtime receiver is
        // registered.
        if (context == null || receiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Package broadcasts carry a package: URI, so without this scheme the filter would match
        // none of them.
        filter.addDataScheme("package");
        receiver = new InstallReceiver();
        context.getApplicationContext().registerReceiver(receiver, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        // With the runtime receiver registered, the manifest one stays quiet (one event per install).
        if (receiver != null && receiver != this || !Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) || data == null) {
            return;
        }
        // For a URI package:com.example.app the scheme-specific part is the package name
        // com.example.app.
        String packageName = data.getSchemeSpecificPart();
        Logger.debug("app installed: " + packageName);
        EventDispatcher.getInstance().dispatch(3, packageName);
    }
}
