/*
 * Initializes the shared SDK settings from the host activity, and provides two setters for flags
 * on the AdSettings singleton. init stores the app key first, so a null activity still keeps the
 * key but skips everything else. With an activity it records the application context, display and
 * device info, package name, user agent, language and time-zone offset, then reloads cached
 * reports and resends them.
 */
package com.nordaza.ads.commonlib;

import android.app.Activity;

import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.DeviceInfo;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.data.ReportCache;
import com.nordaza.ads.data.ReportTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SDK entry: init with the host activity before loading ads. Safe to call again.
 */
public class AdServices {

    public static void init(Activity activity, String appKey) {
        AdSettings settings = AdSettings.getInstance();
        // A null appKey keeps whatever key was already set, so calling init again with null does
        // not clear it.
        if (appKey != null) {
            settings.appKey = appKey;
        }
        if (activity == null) {
            Logger.error("AdServices init activity is null");
            return;
        }
        // Stores the application context, not the activity, in the shared field that
        // BaseAdController and the other SDK classes read.
        AppUtils.appContext = activity.getApplicationContext();
        DeviceInfo.initDisplayInfo(activity);
        DeviceInfo.loadImei(activity);
        settings.packageName = activity.getPackageName();
        try {
            settings.userAgent = AppUtils.getUserAgent(activity);
        } catch (Exception e) {
            // If reading the user agent throws, falls back to the JVM's http.agent system
            // property, which can be null.
            settings.userAgent = System.getProperty("http.agent");
        }
        settings.language = Locale.getDefault().getLanguage();
        // Pattern "Z" with the US locale gives an offset such as +0800 or -0500.
        settings.timeZoneOffset = new SimpleDateFormat("Z", Locale.US).format(new Date());
        // 补发上次发送失败的上报
        ReportCache.getInstance().loadReports();
        // The resend task is built with null because no ad response exists at init time.
        new ReportTask(null).reportLastReports();
    }

    public static void setLocationEnabled(boolean enabled) {
        AdSettings.getInstance().locationEnabled = enabled;
    }

    public static void setIsDebugModel(boolean debug) {
        AdSettings.getInstance().debugModel = debug;
    }
}
