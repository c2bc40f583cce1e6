/*
 * Static helpers that an ad library calls around its host app. They read the WebView user agent,
 * check, open, launch and install packages and URLs, convert density units, and query screen-lock
 * and external storage state. installApk is the longest path: on Android N and later it finds the
 * support-library FileProvider by reflection, builds a content URI through invokeReflectMethod,
 * then starts the installer; earlier releases get a plain file URI. sessionState and appContext
 * are shared mutable statics, and FileUtils reads appContext to find its storage roots.
 */
package com.nordaza.ads.commonlib.util;

import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.nordaza.ads.commonlib.AdSettings;

import java.io.File;
import java.lang.reflect.Method;

public class AppUtils {
    /**
     * Starts at 1, and resetState puts it back to 1.
     */
    public static int sessionState = 1;
    /**
     * The FileUtils root-path getters call getExternalFilesDir on this context. While it is null
     * they catch the resulting exception and return an empty string.
     */
    public static Context appContext = null;

    public static void resetState() {
        sessionState = 1;
    }

    public static String getUserAgent(Context context) {
        String ua;
        // From KITKAT the static WebSettings call gives the default agent without building a view.
        // Older releases create a throwaway WebView just to read its settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ua = WebSettings.getDefaultUserAgent(context);
        } else {
            ua = new WebView(context).getSettings().getUserAgentString();
        }
        return ua;
    }

    public static boolean isApkValid(Context context, String filePath) {
        boolean isValid = true;
        try {
            PackageManager packageManager = context.getPackageManager();
            Logger.debug("APK filePath:" + filePath);
            // getPackageArchiveInfo returns null when the archive cannot be parsed, so null marks
            // the file invalid. Any exception also yields false.
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
            isValid = packageInfo != null;
        } catch (Exception e) {
            Logger.debug("解析未安装的apk 出现异常: " + e.getMessage());
            isValid = false;
        }
        return isValid;
    }

    public static void showToast(Context context, String info) {
        // Toasts appear only while debugModel is on in AdSettings; otherwise the call does
        // nothing.
        if (AdSettings.getInstance().debugModel) {
            Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isAppInstalled(Context context, String appPackage) {
        // A null or empty package name returns false without querying PackageManager.
        if (appPackage == null || "".equals(appPackage)) {
            return false;
        }
        try {
            // GET_UNINSTALLED_PACKAGES also matches packages that were uninstalled but kept their
            // data, so those count as installed here.
            context.getPackageManager().getApplicationInfo(appPackage, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean openUrl(Context context, String url) {
        Logger.debug("openurl " + url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context such as the
        // application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException is turned into false; other exceptions from
            // startActivity reach the caller.
            Logger.error("openNativeIntent ActivityNotFoundException");
        }

        return false;
    }

    public static void launchApp(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        // getLaunchIntentForPackage returns null when the package is absent or has no launcher
        // entry, and then the method only logs.
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            System.out.println("APP not found!");
            Logger.debug("打开应用失败");
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static int dpToPx(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds non-negative values to the nearest pixel. For
        // example, 10 dp at density 2.625 gives 26.25 + 0.5 = 26.75, which casts to 26.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int spToPx(Context context, float spValue) {
        // Uses the same rounding, but with scaledDensity, which also follows the user's font-size
        // setting.
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * scale + 0.5f);
    }

    public static boolean isSdCardMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static void installApk(Context context, String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Logger.debug("Android 7.0 installApk need FileProvider");
            File file = new File(filePath);
            if (null == file || null == context) {
                Logger.debug("installApk file is null: " + filePath);
                return;
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Class<?> fileProviderClass = null;
            try {
                // Only the support-library class name is tried. If that class is absent the
                // install logs and returns without starting anything.
                fileProviderClass = Class.forName("android.support.v4.content.FileProvider");
            } catch (ClassNotFoundException e) {
                Logger.error("ClassNotFoundException FileProvider");
            }
            if (fileProviderClass == null) {
                Logger.error("can't find class android.support.v4.content.FileProvider");
                return;
            }

            String fileProviderAuthorities = "";
            // A null or empty authority in AdSettings falls back to the package name plus
            // ".fileProvider". The chosen authority must match a provider declared for the host
            // app, or getUriForFile fails.
            if (TextUtils.isEmpty(AdSettings.getInstance().fileProviderAuthorities)) {
                // 使用默认的
                fileProviderAuthorities = context.getPackageName() + ".fileProvider";
            } else {
                // 使用客户自定义的
                fileProviderAuthorities = AdSettings.getInstance().fileProviderAuthorities;
            }
            // target is null because getUriForFile is static. Any failure inside it is caught by
            // invokeReflectMethod and shows up here as a null URI.
            Uri contentUri = (Uri) invokeReflectMethod("android.support.v4.content.FileProvider", "getUriForFile", null,
                    new Class[]{Context.class, String.class, File.class},
                    new Object[]{context, fileProviderAuthorities, file});

            if (contentUri == null) {
                Logger.debug("file location is " + file.toString());
                Logger.error("install failed, contentUri is null, please check FileProvider setting.");
                return;
            } else {
                Logger.debug("contentUri is " + contentUri.toString());
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            }
        } else {
            intent.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns null on any failure; pass target null for a static method.
     */
    public static Object invokeReflectMethod(String className, String methodName, Object target,
                                             Class<?>[] paramTypes, Object[] params) {
        try {
            Class<?> targetClass = Class.forName(className);
            // getDeclaredMethod sees only methods declared on that class itself, not inherited
            // ones. setAccessible lets private methods be called. Exceptions thrown by the invoked
            // method arrive wrapped in InvocationTargetException and, like lookup failures, end in
            // a logged null.
            Method method = targetClass.getDeclaredMethod(methodName, paramTypes);
            method.setAccessible(true);
            return method.invoke(target, params);
        } catch (Exception exception) {
            Logger.error("invokeReflectMethod: " + Log.getStackTraceString(exception));
        }
        return null;
    }

    public static boolean isScreenLocked(Context context) {
        if (context == null) {
            Logger.error("isScreenLocked context is null");
            return false;
        }
        KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);

        // The result is true while the keyguard is showing and restricting input.
        return keyguardManager.inKeyguardRestrictedInputMode();
    }
}
