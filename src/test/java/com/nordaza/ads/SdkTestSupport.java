package com.nordaza.ads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.nordaza.ads.commonlib.AdServices;
import com.nordaza.ads.commonlib.AdSettings;
import com.nordaza.ads.commonlib.receiver.InstallReceiver;
import com.nordaza.ads.commonlib.util.BackgroundTask;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.data.ReportCache;
import com.nordaza.ads.video.core.AudioReceiver;

import org.robolectric.RuntimeEnvironment;

import android.support.v4.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import standin.AdServer;

/** Test setup for the ad SDK: the ad stand-in in-process, the SDK pointed at it and initialised. */
public final class SdkTestSupport {
    private SdkTestSupport() {
    }

    /**
     * Starts the ad server on a free port, sets AdSettings.bidUrl and calls AdServices.init. Robolectric gives each
     * test new folders and a new application, so the SDK's per-process caches (folder paths, install and audio
     * receivers, pending reports) are cleared first.
     */
    public static AdServer start(Activity activity) throws Exception {
        for (String root : new String[]{"videoRootPath", "sspRootPath", "apkRootPath"}) {
            setStatic(FileUtils.class, root, null);
        }
        setStatic(InstallReceiver.class, "receiver", null);
        setStatic(AudioReceiver.class, "receiver", null);
        // FileProvider keeps the APK folder of an earlier test in the same JVM; each test has new folders
        ((Map<?, ?>) getStatic(FileProvider.class, "sCache")).clear();
        ReportCache.getInstance().getPendingReports().clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
        AdServer server = AdServer.start(0);
        AdSettings.bidUrl = server.getBidUrl();
        AdServices.init(activity, "appkey");
        return server;
    }

    /** Idles the main looper (where the SDK's callbacks arrive) until done, at most 10 s. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the SDK's background pool and the main looper have nothing left to do. */
    public static void settle() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) getStatic(BackgroundTask.class, "mExecutor");
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
        });
    }

    /** The first view of that type (and with that text, if given) under view. */
    public static <T extends View> T find(View view, Class<T> type, String... text) {
        if (type.isInstance(view) && (text.length == 0 || text[0].contentEquals(((Button) view).getText()))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Object getStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
