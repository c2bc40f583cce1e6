package sc.com.common.service;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import sc.com.common.ScGlobal;
import sc.com.common.util.HttpCilentUtil;
import sc.com.common.util.HttpClientRes;
import sc.com.common.util.StrUtil;
import sc.com.redenvelopes.model.VersionLog;

/**
 * App update: asks the server for the latest version, downloads the APK with DownloadManager and
 * opens it for installing. Messages to the handler: 2 = a newer version (Bundle "path" = APK url),
 * 3 = a download has finished.
 */
public class VersionService extends BroadcastReceiver {

    public static final String APK_MIME = "application/vnd.android.package-archive";

    private Handler handler;

    public VersionService(Handler handler) {
        this.handler = handler;
    }

    /**
     * 检查新版本: the server's vno is compared with the installed versionName; a newer one sends
     * what=2 with the absolute APK url under "path". No reply or the same version sends nothing.
     */
    public static void versionCheck(final Context ctx, final Handler handler) {
        String url = ScGlobal.basePath + "version/latest";
        HttpCilentUtil client = new HttpCilentUtil(ctx, new HttpClientRes() {
            @Override
            public void onSuccess(String res) {
                if (StrUtil.isNullOrEmpty(res)) {
                    return;
                }
                Gson gson = new Gson();
                VersionLog v = gson.fromJson(res, VersionLog.class);
                if (v == null || StrUtil.isNullOrEmpty(v.getVno()) || StrUtil.isNullOrEmpty(v.getFiles())) {
                    return;
                }
                if (compareVersion(v.getVno(), getVersionName(ctx)) > 0) {
                    Message msg = new Message();
                    msg.what = 2;
                    Bundle bundle = new Bundle();
                    bundle.putString("path", ScGlobal.basePath + v.getFiles());
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        }, false);
        client.post(url, new RequestParams());
    }

    public static String getVersionName(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Compares dotted version numbers part by part ("2.0.0" > "1.0", "1.10" > "1.9"); a missing
     * part counts as 0.
     */
    public static int compareVersion(String v1, String v2) {
        String[] a = v1 == null ? new String[0] : v1.trim().split("\\.");
        String[] b = v2 == null ? new String[0] : v2.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? toNum(a[i]) : 0;
            long y = i < b.length ? toNum(b[i]) : 0;
            if (x != y) {
                return x > y ? 1 : -1;
            }
        }
        return 0;
    }

    private static long toNum(String s) {
        String digits = s.replaceAll("[^0-9].*$", "");
        return digits.length() == 0 ? 0 : Long.parseLong(digits);
    }

    /**
     * Enqueues the APK download and returns its DownloadManager id.
     */
    public static long startDownload(Context ctx, String path) {
        DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(path);
        String name = uri.getLastPathSegment();
        if (StrUtil.isNullOrEmpty(name)) {
            name = "update.apk";
        }
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(name);
        request.setDescription("正在下载新版本");
        request.setMimeType(APK_MIME);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(ctx, Environment.DIRECTORY_DOWNLOADS, name);
        Toast.makeText(ctx, "开始下载新版本", Toast.LENGTH_SHORT).show();
        return dm.enqueue(request);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction()) && handler != null) {
            handler.sendEmptyMessage(3);
        }
    }

    /**
     * Opens the downloaded APK for installing, with a read grant on the DownloadManager's uri.
     */
    public static void installApk(Context ctx, long downloadId) {
        DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = dm.getUriForDownloadedFile(downloadId);
        if (uri == null) {
            Toast.makeText(ctx, "下载失败", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, APK_MIME);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
}
