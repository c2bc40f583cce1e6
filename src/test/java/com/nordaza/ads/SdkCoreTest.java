package com.nordaza.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.nordaza.ads.SdkTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.nordaza.ads.commonlib.AdServices;
import com.nordaza.ads.commonlib.AdSettings;
import com.nordaza.ads.commonlib.core.AdType;
import com.nordaza.ads.commonlib.base.BaseAdController;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.SignUtils;
import com.nordaza.ads.data.AdBean;
import com.nordaza.ads.data.AdConfig;
import com.nordaza.ads.data.AdRequest;
import com.nordaza.ads.data.AdResourceTask;
import com.nordaza.ads.data.AdResponse;
import com.nordaza.ads.data.BaseAdResponse;
import com.nordaza.ads.data.JsonAdResponse;
import com.nordaza.ads.data.ReportCache;
import com.nordaza.ads.data.ReportTask;
import com.nordaza.ads.data.RequestListener;
import com.nordaza.ads.data.ResultListener;
import com.nordaza.ads.download.AdResourceDownloader;
import com.nordaza.ads.download.ApkInstallTask;
import com.nordaza.ads.download.DownloadResult;
import com.nordaza.ads.download.ResultCallback;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {
    private AdServer server;
    private Activity activity;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = SdkTestSupport.start(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void adRequestPostsDeviceAppFieldsAndSignAndReturnsParsedAd() throws Exception {
        Recorder r = request(AdType.SPLASH, AdServer.LANDING);
        AdBean ad = ((JsonAdResponse) r.response).getFirstItem();
        assertEquals(server.getBaseUrl() + "/img/splash.png", ad.resourceUrl);
        assertEquals(server.getBaseUrl() + "/landing.html", ad.labels.get(0));
        assertTrue(r.response.getRequestId().startsWith("ad-"));

        JSONObject bid = new JSONObject(server.getLastBid());
        JSONObject slot = bid.getJSONArray("adslot").getJSONObject(0);
        assertEquals(AdType.SPLASH.getType(), slot.getInt("adslot_type"));
        assertEquals(100, slot.getInt("ad_block_key"));
        JSONObject mobile = bid.getJSONObject("mobile");
        assertEquals(2, mobile.getInt("platform"));
        assertTrue(mobile.getInt("screen_width") > 0);
        JSONObject mobileApp = mobile.getJSONObject("mobile_app");
        assertEquals("sc.com.redenvelopes", mobileApp.getString("app_bundle_id"));
        assertEquals(1001, mobileApp.getInt("app_id"));
        assertEquals(SignUtils.sign("appkey" + "s3cret" + bid.getLong("detected_time")), mobileApp.getString("sign"));
    }

    @Test
    public void videoSlotTypesAreReadAsVideoRepliesAndOthersAsJsonAds() throws Exception {
        for (AdType type : AdType.values()) {
            BaseAdResponse response = request(type, AdServer.LANDING).response;
            boolean video = type == AdType.VIDEO_AD || type == AdType.INSTREAM_AD;
            assertEquals(type.name(), video ? AdResponse.class : JsonAdResponse.class, response.getClass());
            assertEquals(1, response.getItems().size());
        }
    }

    @Test
    public void noNetworkServerErrorAndNoFillGiveTheirCodes() throws Exception {
        assertEquals(Integer.valueOf(1), request(AdType.NATIVE_AD, AdServer.ERROR).error);

        Recorder noFill = request(AdType.NATIVE_AD, AdServer.NO_FILL);
        assertEquals(1, noFill.response.getResultCode());
        assertNull(noFill.response.getFirstItem());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(Integer.valueOf(-1), request(AdType.NATIVE_AD, AdServer.LANDING).error);
    }

    @Test
    public void adResourcesAreDownloadedIntoSdkFoldersAndTheVideoZipUnpacked() throws Exception {
        final JsonAdResponse response = (JsonAdResponse) request(AdType.NATIVE_AD_VIDEO, AdServer.LANDING).response;
        final AdBean ad = response.getFirstItem();
        final DownloadResult[] downloaded = new DownloadResult[1];
        new AdResourceDownloader.Builder()
                .setCacheDir(FileUtils.getSspRootPath())
                .setResourceType(AdType.NATIVE_AD_VIDEO)
                .addZipUrl(ad.icon)
                .addZipUrl(ad.videos.get(0).url)
                .addPictureUrl(ad.videos.get(0).key)
                .setCallback(new ResultCallback() {
                    public void onDownloadDone(DownloadResult result) { downloaded[0] = result; }
                    public void onDownloadFailed(DownloadResult result) { }
                }).build().start();
        waitFor(() -> downloaded[0] != null);
        assertEquals(102, downloaded[0].getType());
        String icon = downloaded[0].getFilePath(ad.icon);
        assertEquals(new File(FileUtils.getSspRootPath(), ad.icon.hashCode() + ".png").getPath(), icon);
        assertTrue(new File(icon).length() > 0);
        assertTrue(new File(downloaded[0].getFilePath(ad.videos.get(0).key)).getName().endsWith(".zip"));

        final DownloadResult[] unzipped = new DownloadResult[1];
        new AdResourceTask.Builder().setResultState(downloaded[0]).setAdData(ad)
                .setAdType(AdType.NATIVE_AD_VIDEO).setHashKey(response.getRequestId())
                .setResultListener(new ResultListener() {
                    public void onSuccess(DownloadResult result) { unzipped[0] = result; }
                    public void onFailure(DownloadResult result) { }
                }).build().execute();
        waitFor(() -> unzipped[0] != null);
        File video = new File(unzipped[0].getFilePath(ad.videos.get(0).key));
        assertEquals("video.mp4", video.getName());
        assertTrue(video.getPath().startsWith(FileUtils.getVideoRootPath()));
        assertTrue(video.exists());
    }

    @Test
    public void apkDownloadEndsInInstallIntentThroughFileProviderAndTheInstallIsReported() throws Exception {
        final String url = server.getBaseUrl() + "/app.apk";
        final List<String> installed = new ArrayList<>();
        final BaseAdController controller = new BaseAdController(null) {
            @Override
            public void onEvent(int event, Object arg) {
                installed.add(event + ":" + arg);
            }
        };
        controller.register();
        final DownloadResult[] done = new DownloadResult[1];
        new ApkInstallTask.Builder(app).setUrl(url).setCallback(new ResultCallback() {
            public void onDownloadDone(DownloadResult result) {
                done[0] = result;
                controller.openUrl(result.getFilePath(url));
            }
            public void onDownloadFailed(DownloadResult result) { }
        }).build().start();
        waitFor(() -> done[0] != null);
        assertEquals(100, done[0].getType());
        assertTrue(new File(done[0].getFilePath(url)).getParent().equals(FileUtils.getApkRootPath()));

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("sc.com.redenvelopes.fileProvider", install.getData().getAuthority());

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + AdServer.APP_PACKAGE)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("3:" + AdServer.APP_PACKAGE), installed);
    }

    @Test
    public void impressionAndClickReportsAreSentWithPlaceholdersFilled() throws Exception {
        BaseAdResponse response = request(AdType.NATIVE_AD, AdServer.LANDING).response;
        new ReportTask(response).reportImpression();
        new ReportTask(response).reportDefaultClick();
        waitFor(() -> server.countHits("/t/") == 4);
        assertEquals(1, server.countHits("/t/act?a=5&ts="));
        assertEquals(1, server.countHits("/t/act?a=6&ts="));
        assertEquals(1, server.countHits("/t/imp?ts="));
        assertEquals(1, server.countHits("/t/click?ts="));
        for (String hit : server.getHits()) {
            assertFalse(hit, hit.contains("{") || hit.contains("%7B"));
        }
    }

    @Test
    public void failedReportsAreCachedAndSentAgainAtNextInit() throws Exception {
        BaseAdResponse response = request(AdType.INTERSTITIAL, AdServer.LANDING).response;
        server.setTrackingDown(true);
        new ReportTask(response).reportImpression();
        waitFor(() -> ReportCache.getInstance().getPendingReports().size() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, app.getSharedPreferences("nordaza_ads_instreamad_file", 0).getStringSet("report", null).size());
        assertEquals(0, server.countHits("/t/"));

        server.setTrackingDown(false);
        AdServices.init(activity, "appkey");
        waitFor(() -> ReportCache.getInstance().getPendingReports().isEmpty());
        assertEquals(1, server.countHits("/t/act?a=5"));
        assertEquals(1, server.countHits("/t/imp"));
    }

    private Recorder request(AdType type, int kind) throws Exception {
        AdSettings.getInstance().setCustomParams("1001", "s3cret");
        AdConfig config = new AdConfig(app);
        config.setListener(type);
        final Recorder r = new Recorder();
        new AdRequest.Builder(app).setSlotId(100 + kind).setParams(config).setListener(r).build().execute();
        waitFor(() -> r.response != null || r.error != null);
        return r;
    }

    private static class Recorder implements RequestListener {
        BaseAdResponse response;
        Integer error;

        public void onSuccess(BaseAdResponse response) { this.response = response; }

        public void onError2(AdRequest request, int errorCode) { error = errorCode; }
    }
}
