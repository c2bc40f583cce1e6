/*
 * Holds device facts in public statics. The build strings are fixed when the class loads. Screen
 * sides, Android ID and IMEI are filled in only when initDisplayInfo and loadImei are called with
 * an Activity. Until then readers see the defaults: 0 for the sides, null for androidId, and an
 * empty string for imei.
 */
package com.nordaza.ads.commonlib.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;

public class DeviceInfo {
    public static final String manufacturer = Build.MANUFACTURER;
    public static final String model = Build.MODEL;
    public static final String brand = Build.BRAND;
    public static int screenShortSide = 0;
    public static int screenLongSide = 0;
    public static String imei = "";
    public static String androidId;

    public static boolean isLargeScreen(Context context) {
        // Keeps only the size bits of screenLayout. The size constants are ordered, so both LARGE
        // and XLARGE pass.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @SuppressLint("HardwareIds")
    public static void initDisplayInfo(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        // The sides are sorted so the result does not depend on orientation. 1080x1920 in portrait
        // and 1920x1080 in landscape both give short 1080 and long 1920.
        if (dm.widthPixels > dm.heightPixels) {
            screenShortSide = dm.heightPixels;
            screenLongSide = dm.widthPixels;
        } else {
            screenShortSide = dm.widthPixels;
            screenLongSide = dm.heightPixels;
        }
        androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 获取手机IMEI
     */
    @SuppressLint("HardwareIds")
    public static void loadImei(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On M and later, without the runtime READ_PHONE_STATE grant the IMEI becomes empty
            // and the telephony service is never queried.
            if (activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
                    PackageManager.PERMISSION_GRANTED) {
                DeviceInfo.imei = "";
                return;
            }
        }
        try {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

            // getDeviceId can return null, for example on devices without telephony, so imei may
            // end up null rather than empty. Any exception resets it to an empty string.
            DeviceInfo.imei = tm.getDeviceId();
        } catch (Exception e) {
            Logger.debug("getIMEI: " + e.toString());
            DeviceInfo.imei = "";
        }
    }

}
