/*
 * Checks NativeAd against a local AdServer under Robolectric. load() creates an ad for a unit
 * kind, records its receive, click and failure callbacks as strings in events and waits for an
 * expected one. show() registers a NativeAdView and attaches it to a fresh FrameLayout set as the
 * Activity's content. bean() reaches the loaded AdBean through the private controller so tests can
 * change its URL lists, and nextInstallIntent() pulls started activities until an APK install
 * appears. Effects on the server are checked by counting request paths.
 */
package com.nordaza.ads;

import static com.nordaza.ads.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.FrameLayout;

import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.data.AdBean;
import com.nordaza.ads.nativead.NativeAdView;
import com.nordaza.ads.nativead.core.NativeAd;
import com.nordaza.ads.nativead.core.NativeAdController;
import com.nordaza.ads.nativead.listener.NativeAdListener;
import com.nordaza.ads.nativead.video.VideoNativeAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {
    /**
     * This MIME type marks the package-installer intent, which is how install intents are picked
     * out from other started activities.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    private AdServer server;
    private Application app;
    private Activity activity;
    private final List<String> events = new ArrayList<>();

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
    public void loadedAdHasTheServedContentWithItsImagesDownloaded() throws Exception {
        NativeAd ad = load(AdServer.LANDING, "received");
        String base = server.getBaseUrl();
        assertEquals("示例广告", ad.getTitle());
        assertEquals("打开示例页面", ad.getDescription());
        assertEquals(base + "/img/icon.png", ad.getIconImage().getUrl());
        assertEquals(base + "/img/logo.png", ad.getLogoImage().getUrl());
        assertEquals(base + "/img/main.png", ad.getImages().get(0).getUrl());
        assertNotNull(ad.getIconImage().getDrawable());
        assertEquals(32, ad.getImages().get(0).getWidth());
        for (String url : new String[]{"/img/icon.png", "/img/logo.png", "/img/main.png"}) {
            // Each image is cached under the SSP root as the String.hashCode of its full URL plus
            // ".png"; hashCode can be negative, so a file name may start with a minus sign.
            assertTrue(url, new File(FileUtils.getSspRootPath(), (base + url).hashCode() + ".png").length() > 0);
        }
    }

    @Test
    public void boundViewReportsTheImpressionOnce() throws Exception {
        NativeAd ad = load(AdServer.LANDING, "received");
        NativeAdView view = show(ad);
        waitFor(() -> server.countHits("/t/imp") == 1 && server.countHits("/t/act?a=5&") == 1);

        // Detaching and reattaching the bound view is the case under test, and it must not send a
        // second impression.
        FrameLayout parent = (FrameLayout) view.getParent();
        parent.removeView(view);
        parent.addView(view);
        // The sleep and the idle give any second report time to reach the server before the count
        // is checked.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, server.countHits("/t/imp"));
    }

    @Test
    public void clickOnLandingAdIsReportedAndOpensTheLandingPage() throws Exception {
        NativeAdView view = show(load(AdServer.LANDING, "received"));
        view.performClick();
        assertTrue(events.contains("click"));
        Intent landing = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals(server.getBaseUrl() + "/landing.html", landing.getDataString());
        waitFor(() -> server.countHits("/t/click") == 1);
    }

    @Test
    public void clickOnAppAdDownloadsAndOffersTheApkAndASecondClickInstallsWithoutDownloading() throws Exception {
        NativeAdView view = show(load(AdServer.APK, "received"));
        view.performClick();
        Intent install = nextInstallIntent();
        assertEquals("sc.com.redenvelopes.fileProvider", install.getData().getAuthority());
        waitFor(() -> server.countHits("/t/act?a=1,6&") == 1);
        // Only one APK is expected, so the first listed file is the download.
        File apk = new File(FileUtils.getApkRootPath()).listFiles()[0];
        // Setting a known old timestamp lets the test see whether the second click rewrites the
        // file.
        assertTrue(apk.setLastModified(1000000L));

        view.performClick();
        // The second click must offer the same file, and the unchanged timestamp and single file
        // show that it was not downloaded again.
        assertEquals(install.getData(), nextInstallIntent().getData());
        assertEquals(1000000L, apk.lastModified());
        assertEquals(1, new File(FileUtils.getApkRootPath()).listFiles().length);
    }

    @Test
    public void clickOnAdWithoutClickOrLandingAddressesIsHandled() throws Exception {
        NativeAd landing = load(AdServer.LANDING, "received");
        // With no click URLs left, the click must still open the landing page.
        bean(landing).clickUrls.clear();
        show(landing).performClick();
        assertEquals(server.getBaseUrl() + "/landing.html", shadowOf(app).getNextStartedActivity().getDataString());

        NativeAd appAd = load(AdServer.APK, "received");
        // An app ad with no landing URLs must still report the click, but it starts no activity.
        bean(appAd).landingUrls.clear();
        show(appAd).performClick();
        assertTrue(events.contains("click"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void noFillAndServerErrorGiveFailedWithTheirCodes() throws Exception {
        load(AdServer.NO_FILL, "failed 201");
        load(AdServer.ERROR, "failed 1");
    }

    @Test
    public void anAdUnitIdWithoutThreePartsOrANumericSlotLoadsNothingAndIsNeverReady() throws Exception {
        for (String id : new String[]{"appkey-secret", "appkey-secret-slot"}) {
            NativeAd ad = new NativeAd(id);
            // A null listener must be accepted without an exception.
            ad.setNativeAdListener(null);
            ad.loadAd();
            assertFalse(ad.isReady());
            VideoNativeAd video = new VideoNativeAd(id);
            video.setNativeAdListener(null);
            video.loadAd();
            assertFalse(video.isReady());
        }
        // settle() lets background work finish, so that the zero /bid count below means something.
        SdkTestSupport.settle();
        assertEquals(0, server.countHits("/bid"));
    }

    private NativeAd load(int kind, final String expected) throws Exception {
        events.clear();
        NativeAd ad = new NativeAd(AdServer.unitId(kind));
        ad.setNativeAdListener(new NativeAdListener() {
            public void onClickAd(NativeAd ad) { events.add("click"); }
            public void onReceiveAd(NativeAd ad) { events.add("received"); }
            public void onFailed(NativeAd ad, int errorCode) { events.add("failed " + errorCode); }
        });
        ad.loadAd();
        waitFor(() -> events.contains(expected));
        return ad;
    }

    private static AdBean bean(NativeAd ad) throws Exception {
        Field controller = NativeAd.class.getDeclaredField("controller");
        controller.setAccessible(true);
        // The tests edit the URL lists of the returned bean before showing the ad.
        return ((NativeAdController) controller.get(ad)).getAdData();
    }

    private NativeAdView show(NativeAd ad) {
        // Each call makes a new parent and sets it as the Activity's content, which replaces the
        // view from any earlier show().
        NativeAdView view = new NativeAdView(activity);
        ad.registerView(view);
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        parent.addView(view);
        return view;
    }

    private Intent nextInstallIntent() throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            // getNextStartedActivity removes each intent it returns, so non-APK intents seen here
            // are dropped, and the wait repeats until an install intent appears.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && APK_TYPE.equals(next.getType())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
