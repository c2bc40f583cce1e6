/*
 * Exercises InterstitialAd end to end against a local AdServer under Robolectric. load() creates
 * an ad for a unit kind, records each listener callback as a short string in events and waits for
 * an expected one. show() starts and sets up the InterstitialActivity the ad requests, and
 * navigate() feeds a URL to the page's WebView client as if the creative had followed a link.
 * Effects on the server are checked by counting request paths; the server is started in setUp and
 * stopped in tearDown.
 */
package com.nordaza.ads;

import static com.nordaza.ads.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.nordaza.ads.interstitial.activity.InterstitialActivity;
import com.nordaza.ads.interstitial.core.InterstitialAd;
import com.nordaza.ads.interstitial.listener.InterstitialListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {
    private AdServer server;
    private Application app;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = SdkTestSupport.start(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loadedAdIsReadyUntilItExpires() throws Exception {
        InterstitialAd ad = load(AdServer.EXPIRED, "loaded");
        assertTrue(ad.isReady());

        // The controller field is private, so reflection is used to reach the response it holds
        // and age it.
        Field f = InterstitialAd.class.getDeclaredField("controller");
        f.setAccessible(true);
        ((com.nordaza.ads.interstitial.core.InterstitialAdController) f.get(ad)).getAdResponse().timestamp -= 2 * 60 * 1000;
        // Moving the response timestamp back by 2 * 60 * 1000 ms (two minutes) makes the same
        // loaded ad report that it is not ready.
        assertFalse(ad.isReady());
    }

    @Test
    public void showOpensTheFullScreenPageReportsTheImpressionOnceAndCloseFinishesIt() throws Exception {
        InterstitialAd ad = load(AdServer.LANDING, "loaded");
        ActivityController<InterstitialActivity> shown = show(ad);
        WebView page = (WebView) InterstitialActivity.controller.getAdView();
        // The page loads the creative from the server's base URL, and Robolectric records that as
        // the last loaded URL.
        assertEquals(server.getBaseUrl() + "/creative/interstitial.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(events.contains("shown"));
        // Once shown, the ad is expected to be no longer ready.
        assertFalse(ad.isReady());
        // Both the impression hit and the /t/act?a=5& hit must arrive, and each only once.
        waitFor(() -> server.countHits("/t/imp") == 1 && server.countHits("/t/act?a=5&") == 1);

        navigate("biddingx://close");
        // The close link finishes the activity. The test then drives it through pause, stop and
        // destroy, and after that onAdClose must be the last event.
        assertTrue(shown.get().isFinishing());
        shown.pause().stop().destroy();
        assertEquals("close", events.get(events.size() - 1));
        waitFor(() -> server.countHits("/t/act?a=8&") == 1);
        // Closing must not send a second impression.
        assertEquals(1, server.countHits("/t/imp"));
    }

    @Test
    public void clickOnLandingAdIsReportedAndOpensTheLandingPage() throws Exception {
        show(load(AdServer.LANDING, "loaded"));
        navigate("biddingx://click");
        assertTrue(events.contains("click"));
        Intent landing = shadowOf(app).getNextStartedActivity();
        // The landing page opens as an ACTION_VIEW intent for the ad's landing URL.
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals(server.getBaseUrl() + "/landing.html", landing.getDataString());
        waitFor(() -> server.countHits("/t/click") == 1);
    }

    @Test
    public void clickOnAppAdAsksOffWifiThenDownloadsAndOffersTheApk() throws Exception {
        show(load(AdServer.APK, "loaded"));
        navigate("biddingx://click");
        // Off Wi-Fi, a click on an app ad first asks through a dialog, and the positive button
        // accepts the download.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A one-element array lets the lambda keep the intent it finds; started intents of other
        // types are skipped.
        final Intent[] install = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && "application/vnd.android.package-archive".equals(next.getType())) {
                install[0] = next;
            }
            return install[0] != null;
        });
        // The APK is offered through a content URI from the app's file provider, whose authority
        // is checked here.
        assertEquals("sc.com.redenvelopes.fileProvider", install[0].getData().getAuthority());
        assertTrue(events.contains("click"));
        waitFor(() -> server.countHits("/t/act?a=1,6&") == 1 && server.countHits("/app.apk") == 2); // with the landing report
    }

    @Test
    public void cancellingTheOffWifiDownloadReportsNoLandingAndALaterClickOnWifiDoes() throws Exception {
        show(load(AdServer.APK, "loaded"));
        navigate("biddingx://click");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // settle() gives background work time to finish, so that the zero count below means
        // something.
        SdkTestSupport.settle();
        assertEquals(0, server.countHits("/app.apk")); // the app ad's landing report goes to its click URL

        // Making Wi-Fi the active network lets the second click download without asking.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        navigate("biddingx://click");
        waitFor(() -> server.countHits("/app.apk") == 2); // the download and the landing report
    }

    @Test
    public void anAdUnitIdWithoutThreePartsOrANumericSlotLoadsNothingAndIsNeverReady() throws Exception {
        // One id has only two dash-separated parts and the other has a non-numeric third part.
        // Neither may reach /bid, and showAd() on them must not throw.
        for (String id : new String[]{"appkey-secret", "appkey-secret-slot"}) {
            InterstitialAd ad = new InterstitialAd(id);
            ad.loadAd();
            ad.showAd();
            assertFalse(ad.isReady());
        }
        assertEquals(0, server.countHits("/bid"));
    }

    @Test
    public void noFillAndServerErrorGiveShowFailedAndNothingIsReady() throws Exception {
        // The test expects code 201 for no fill and code 1 for a server error, both delivered
        // through onAdShowFailed.
        assertFalse(load(AdServer.NO_FILL, "failed 201").isReady());
        assertFalse(load(AdServer.ERROR, "failed 1").isReady());
    }

    private InterstitialAd load(int kind, final String expected) throws Exception {
        // Clearing events first means the wait only sees callbacks from this load.
        events.clear();
        InterstitialAd ad = new InterstitialAd(AdServer.unitId(kind));
        ad.setListener(new InterstitialListener() {
            public void onAdLoaded() { events.add("loaded"); }
            public void onAdShowFailed(int errorCode) { events.add("failed " + errorCode); }
            public void onAdShowSuccess() { events.add("shown"); }
            public void onAdClose() { events.add("close"); }
            public void onAdClick() { events.add("click"); }
        });
        ad.loadAd();
        waitFor(() -> events.contains(expected));
        return ad;
    }

    private ActivityController<InterstitialActivity> show(InterstitialAd ad) {
        ad.showAd();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(InterstitialActivity.class.getName(), started.getComponent().getClassName());
        // setup() takes the activity through creation to resumed, after which the shown callback
        // and the page can be checked.
        return Robolectric.buildActivity(InterstitialActivity.class, started).setup();
    }

    private void navigate(String url) {
        WebView page = (WebView) InterstitialActivity.controller.getAdView();
        // The client must return true, so the SDK handles the scheme itself instead of letting the
        // WebView load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
    }
}
