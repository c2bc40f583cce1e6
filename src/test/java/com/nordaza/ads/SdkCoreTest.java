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
import android.net.ConnectivityManager;
import android.os.Looper;

import com.nordaza.ads.commonlib.AdServices;
import com.nordaza.ads.commonlib.AdSettings;
import com.nordaza.ads.commonlib.core.AdType;
import com.nordaza.ads.commonlib.util.SignUtils;
import com.nordaza.ads.data.AdBean;
import com.nordaza.ads.data.AdConfig;
import com.nordaza.ads.data.AdRequest;
import com.nordaza.ads.data.AdResponse;
import com.nordaza.ads.data.BaseAdResponse;
import com.nordaza.ads.data.JsonAdResponse;
import com.nordaza.ads.data.ReportCache;
import com.nordaza.ads.data.ReportTask;
import com.nordaza.ads.data.RequestListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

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
