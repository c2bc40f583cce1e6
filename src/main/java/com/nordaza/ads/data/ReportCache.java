/*
 * Keeps report URLs that could not be sent in an in-memory set and mirrors that set into
 * SharedPreferences. addReport adds a URL and restarts a delayed main-thread write of the whole
 * set. loadReports merges a stored set back in and then deletes the key. Adding, removing, loading
 * and writing each lock the set itself.
 */
package com.nordaza.ads.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.Logger;

import java.util.HashSet;
import java.util.Set;

public class ReportCache {

    /**
     * Created eagerly when the class loads; ReportTask reaches it through getInstance.
     */
    private static ReportCache instance = new ReportCache();

    public static ReportCache getInstance() {
        return instance;
    }

    public ReportCache() {

    }

    private final String prefsName = "nordaza_ads_instreamad_file";
    private final String reportKey = "report";
    private Set<String> pendingReports = new HashSet<>();
    private Handler handler = null;

    private Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            persistReports();
        }
    };

    public void addReport(String url) {
        synchronized (pendingReports) {
            pendingReports.add(url);
        }
        scheduleFlush();
    }

    // Debounces writes: persists 3 seconds after the last change.
    public void scheduleFlush() {
        if (handler == null) {
            // Created on first use and bound to the main looper, so flushTask, and with it the
            // preference write, runs on the main thread.
            handler = new Handler(Looper.getMainLooper());
        }
        handler.removeCallbacks(flushTask);
        handler.postDelayed(flushTask, 3000);
    }

    /**
     * Returns the live set itself, not a copy; ReportTask copies it into a list before sending.
     */
    public Set<String> getPendingReports() {
        return pendingReports;
    }

    private void persistReports() {
        // An empty set writes nothing, so the set stored earlier stays as it was.
        if (pendingReports.isEmpty()) {
            return;
        }
        Context context = AppUtils.appContext;
        synchronized (pendingReports) {
            SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putStringSet(reportKey, pendingReports);
            editor.apply();
            Logger.debug("保存发送失败的数据");
        }
    }

    public void loadReports() {
        synchronized (pendingReports) {
            SharedPreferences sp = AppUtils.appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            // The stored set joins the in-memory one, keeping URLs added before the load. The
            // key is then removed, so a stored set is loaded only once.
            Set<String> set = sp.getStringSet(reportKey, null);
            if (set != null) {
                pendingReports.addAll(set);
                SharedPreferences.Editor editor = sp.edit();
                editor.remove(reportKey);
                editor.apply();
            }
            Logger.debug("读取上次发送失败的数据 " + pendingReports);
        }
    }

    /**
     * Removing a URL does not schedule a flush; the stored copy changes only when a later
     * addReport triggers one.
     */
    public void removeReport(String url) {
        synchronized (pendingReports) {
            if (pendingReports.contains(url)) {
                pendingReports.remove(url);
            }
        }
    }
}
