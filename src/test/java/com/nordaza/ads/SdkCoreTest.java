/*
 * Tests the ad SDK's request building, reply parsing, tracking reports, report retry cache and
 * downloads against an in-process ad server that each test starts afresh. Most tests go through
 * request, which sets the custom app id and secret, builds an AdRequest for slot 100 plus a reply
 * kind, and idles the main looper until the Recorder holds either a parsed reply or an error code.
 * Assertions then read the reply objects, the last bid body the server received, or the server's
 * count of hits by path prefix. Robolectric supplies the application, activity, network state and
 * shared preferences.
 */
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
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;

import com.nordaza.ads.commonlib.AdServices;
import com.nordaza.ads.commonlib.AdSettings;
import com.nordaza.ads.commonlib.core.AdType;
import com.nordaza.ads.commonlib.util.SignUtils;
import com.nordaza.ads.data.AdBean;
import com.nordaza.ads.data.AdConfig;
import com.nordaza.ads.data.AdRequest;
import com.nordaza.ads.data.AdRequestTask;
import com.nordaza.ads.data.AdResourceTask;
import com.nordaza.ads.data.AdResponse;
import com.nordaza.ads.data.BaseAdResponse;
import com.nordaza.ads.data.JsonAdResponse;
import com.nordaza.ads.data.ReportCache;
import com.nordaza.ads.data.ReportTask;
import com.nordaza.ads.data.RequestListener;
import com.nordaza.ads.data.ResultListener;
import com.nordaza.ads.download.AdResourceDownloader;
import com.nordaza.ads.download.DownloadManager2;
import com.nordaza.ads.download.DownloadResult;
import com.nordaza.ads.download.ImageCallback;
import com.nordaza.ads.download.ImageDownloadTask;
import com.nordaza.ads.download.ImageResult;
import com.nordaza.ads.download.ResultCallback;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {
    /**
     * Replaced in every setUp and stopped in tearDown, so each test sees only its own bids and
     * hits.
     */
    private AdServer server;
    private Activity activity;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // start clears the SDK's static caches, points the bid URL at this server and runs
        // AdServices.init with the key appkey, which the sign check below relies on.
        server = SdkTestSupport.start(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void adRequestPostsDeviceAppFieldsAndSignAndReturnsParsedAd() throws Exception {
        // The resource and landing URLs in the LANDING reply come back on the server's own base
        // URL.
        Recorder r = request(AdType.SPLASH, AdServer.LANDING);
        AdBean ad = ((JsonAdResponse) r.response).getFirstItem();
        assertEquals(server.getBaseUrl() + "/img/splash.png", ad.resourceUrl);
        assertEquals(server.getBaseUrl() + "/landing.html", ad.landingUrls.get(0));
        assertTrue(r.response.getRequestId().startsWith("ad-"));

        // getLastBid is the raw JSON body of the most recent bid request, so each field the SDK
        // filled in can be checked.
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
        // The sign must equal SignUtils.sign over the init app key, the secret from
        // setCustomParams and the bid's own detected_time, joined in that order; changing any part
        // or the order breaks this check.
        assertEquals(SignUtils.sign("appkey" + "s3cret" + bid.getLong("detected_time")), mobileApp.getString("sign"));
    }

    @Test
    public void videoSlotTypesAreReadAsVideoRepliesAndOthersAsJsonAds() throws Exception {
        // Every AdType is requested in turn: VIDEO_AD and INSTREAM_AD replies must become
        // AdResponse and every other type JsonAdResponse, each with exactly one item.
        for (AdType type : AdType.values()) {
            BaseAdResponse response = request(type, AdServer.LANDING).response;
            boolean video = type == AdType.VIDEO_AD || type == AdType.INSTREAM_AD;
            // The type name is the failure message, so a mismatch shows which type broke.
            assertEquals(type.name(), video ? AdResponse.class : JsonAdResponse.class, response.getClass());
            assertEquals(1, response.getItems().size());
        }
    }

    @Test
    public void noNetworkServerErrorAndNoFillGiveTheirCodes() throws Exception {
        // A server error ends in onError with code 1, not in onSuccess.
        assertEquals(Integer.valueOf(1), request(AdType.NATIVE_AD, AdServer.ERROR).error);

        // No fill still arrives through onSuccess, with result code 1 and no first item, so
        // callers must check the code.
        Recorder noFill = request(AdType.NATIVE_AD, AdServer.NO_FILL);
        assertEquals(1, noFill.response.getResultCode());
        assertNull(noFill.response.getFirstItem());

        // The network is removed last, since with no active network the two requests above would
        // also end in -1.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(Integer.valueOf(-1), request(AdType.NATIVE_AD, AdServer.LANDING).error);
    }

    @Test
    public void impressionAndClickReportsAreSentWithPlaceholdersFilled() throws Exception {
        BaseAdResponse response = request(AdType.NATIVE_AD, AdServer.LANDING).response;
        // The impression sends act a=5 and imp and the default click sends act a=6 and click,
        // which is why four /t/ hits are awaited.
        new ReportTask(response).reportImpression();
        new ReportTask(response).reportDefaultClick();
        waitFor(() -> server.countHits("/t/") == 4);
        assertEquals(1, server.countHits("/t/act?a=5&ts="));
        assertEquals(1, server.countHits("/t/act?a=6&ts="));
        assertEquals(1, server.countHits("/t/imp?ts="));
        assertEquals(1, server.countHits("/t/click?ts="));
        // No hit may keep a brace, raw or URL-encoded as %7B, which would mean a tracking URL
        // placeholder went out unfilled.
        for (String hit : server.getHits()) {
            assertFalse(hit, hit.contains("{") || hit.contains("%7B"));
        }
    }

    @Test
    public void failedReportsAreCachedAndSentAgainAtNextInit() throws Exception {
        BaseAdResponse response = request(AdType.INTERSTITIAL, AdServer.LANDING).response;
        // With tracking down both impression URLs fail, and each failure lands in ReportCache's
        // pending list.
        server.setTrackingDown(true);
        new ReportTask(response).reportImpression();
        waitFor(() -> ReportCache.getInstance().getPendingReports().size() == 2);
        // After three seconds of main-looper time the two pending reports are found in the shared
        // preferences under the key report, and no hit reached the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, app.getSharedPreferences("nordaza_ads_instreamad_file", 0).getStringSet("report", null).size());
        assertEquals(0, server.countHits("/t/"));

        server.setTrackingDown(false);
        // A second init replays the stored reports; each URL is sent once and the pending list
        // empties.
        AdServices.init(activity, "appkey");
        waitFor(() -> ReportCache.getInstance().getPendingReports().isEmpty());
        assertEquals(1, server.countHits("/t/act?a=5"));
        assertEquals(1, server.countHits("/t/imp"));
    }

    @Test
    public void aRequestWithoutParametersFailsWithError1() throws Exception {
        Recorder r = new Recorder();
        // No AdConfig is passed, unlike in request, so the builder has only a slot id and the
        // request ends in onError 1.
        new AdRequest.Builder(app).setSlotId(100).setListener(r).build().execute();
        waitFor(() -> r.error != null);
        assertEquals(Integer.valueOf(1), r.error);
    }

    @Test
    public void bidCarriesTheOsMajorVersionAndTheRoundedLocation() throws Exception {
        // The finally block puts the location settings back even when the request fails, so later
        // tests do not send a location.
        AdSettings s = AdSettings.getInstance();
        Location fix = new Location("gps");
        fix.setLatitude(39.90923);
        fix.setLongitude(116.39747);
        s.locationEnabled = true;
        // With two decimals, 39.90923 rounds to 39.91 and 116.39747 to 116.40, which the asserts
        // read as 116.4 within 1e-4.
        s.locationDecimals = 2;
        try {
            // applyLocation stores the fix in the settings before the request is built, so it must
            // come first.
            AdRequestTask.applyLocation(fix);
            request(AdType.NATIVE_AD, AdServer.LANDING);
        } finally {
            s.locationEnabled = false;
            s.locationDecimals = -1;
            s.location = null;
        }
        JSONObject bid = new JSONObject(server.getLastBid());
        assertEquals(39.91, bid.getJSONObject("geo").getDouble("latitude"), 1e-4);
        assertEquals(116.4, bid.getJSONObject("geo").getDouble("longitude"), 1e-4);
        // The expected major version is the part of Build.VERSION.RELEASE before the first dot,
        // such as 9 from 9.0, or the whole string when it has no dot.
        int major = Integer.parseInt(Build.VERSION.RELEASE.split("\\.")[0]);
        assertEquals(major, bid.getJSONObject("mobile").getJSONObject("os_version").getInt("os_version_major"));
    }

    @Test
    public void resourceStepsThatCannotRunReportFailure() throws Exception {
        List<DownloadResult> failed = new ArrayList<>();
        // An AdResourceTask given an empty DownloadResult for a splash must call onFailure, not
        // onSuccess.
        new AdResourceTask.Builder().setResultState(new DownloadResult()).setAdType(AdType.SPLASH)
                .setResultListener(new ResultListener() {
                    public void onSuccess(DownloadResult result) { }

                    public void onFailure(DownloadResult result) { failed.add(result); }
                }).build().execute();
        waitFor(() -> failed.size() == 1);

        // The downloader given only a picture URL for a native ad also fails, here with code 101;
        // failures are added in order, so index 1 is this one.
        new AdResourceDownloader.Builder().addPictureUrl(server.getBaseUrl() + "/img/main.png").setResourceType(AdType.NATIVE_AD)
                .setCallback(new ResultCallback() {
                    public void onDownloadDone(DownloadResult result) { }

                    public void onDownloadFailed(DownloadResult result) { failed.add(result); }
                }).build().start();
        waitFor(() -> failed.size() == 2);
        assertEquals(101, failed.get(1).getCode());
    }

    @Test
    public void theSameFileAskedForAgainWhenItsDownloadEndsIsReportedToo() throws Exception {
        String url = server.getBaseUrl() + "/img/main.png";
        String path = app.getFilesDir() + "/dl/main.png";
        DownloadManager2 manager = DownloadManager2.getInstance();
        List<Boolean> second = new ArrayList<>();
        // The second enqueue runs inside the first one's completion callback, for the same URL and
        // target path, and must still get its own callback with success true.
        manager.enqueueTask((u, ok) -> manager.enqueueTask((u2, ok2) -> second.add(ok2), url, path), url, path);
        waitFor(() -> !second.isEmpty());
        assertTrue(second.get(0));
    }

    @Test
    public void anImageWhoseDownloadBreaksOffIsNotKeptAsCached() throws Exception {
        // Port 0 lets the system choose a free port; the thread below serves one connection only.
        ServerSocket socket = new ServerSocket(0);
        new Thread(() -> {
            try (Socket s = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                // Reads request header lines up to the blank line that ends them, so the reply is
                // written only after the whole request is in.
                while (!in.readLine().isEmpty()) {
                }
                // The chunked reply sends one ten-byte chunk (a is ten in hex) and the connection
                // then closes without the final zero-length chunk, so the body ends early.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\n0123456789\r\n".getBytes());
            } catch (Exception e) {
            }
        }).start();
        String url = "http://localhost:" + socket.getLocalPort() + "/cut.png";
        List<Object> results = new ArrayList<>();
        // ImageCallback has two notifyResult overloads; both are recorded and the one taking the
        // task itself is expected.
        new ImageDownloadTask.Builder().setUrl(url).setDirectory(app.getFilesDir().getPath()).setCallback(new ImageCallback() {
            public void notifyResult(ImageResult imageResult) { results.add(imageResult); }

            public void notifyResult(ImageDownloadTask task) { results.add(task); }
        }).build().start();
        waitFor(() -> !results.isEmpty());
        socket.close();
        assertTrue(results.get(0) instanceof ImageDownloadTask);
        // No file named after the URL's hashCode plus .png may remain in the files directory.
        assertFalse(new File(app.getFilesDir(), url.hashCode() + ".png").exists());
    }

    /**
     * The slot id is 100 plus the reply kind; setCustomParams supplies the app id 1001 and the
     * secret that the sign check uses.
     */
    private Recorder request(AdType type, int kind) throws Exception {
        AdSettings.getInstance().setCustomParams("1001", "s3cret");
        AdConfig config = new AdConfig(app);
        config.setAdType(type);
        final Recorder r = new Recorder();
        new AdRequest.Builder(app).setSlotId(100 + kind).setParams(config).setListener(r).build().execute();
        // Returns on whichever callback arrives first; waitFor fails the test after ten seconds if
        // neither does.
        waitFor(() -> r.response != null || r.error != null);
        return r;
    }

    /**
     * Keeps the last reply or error code, set by SDK callbacks that run while waitFor idles the
     * main looper.
     */
    private static class Recorder implements RequestListener {
        BaseAdResponse response;
        Integer error;

        public void onSuccess(BaseAdResponse response) { this.response = response; }

        public void onError(AdRequest request, int errorCode) { error = errorCode; }
    }
}
