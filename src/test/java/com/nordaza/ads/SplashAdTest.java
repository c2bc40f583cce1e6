/*
 * Tests the splash ad's whole life against an in-process ad server: fetch and save on a first run,
 * ready at once on a later run, showing, count-down close, skip, landing page, app install,
 * failure codes and the saved reply list. readySplash builds one SplashAd to fetch and save the
 * reply, then calls newProcess so the next SplashAd finds only what was saved in shared
 * preferences, as a new process would. Listener callbacks append fixed strings to events, so each
 * test checks the exact order of callbacks, while tracking is checked through the server's hit
 * counts.
 */
package com.nordaza.ads;

import static com.nordaza.ads.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordaza.ads.commonlib.activity.BrowserAdActivity;
import com.nordaza.ads.data.JsonAdResponse;
import com.nordaza.ads.splash.core.AdResponseCache;
import com.nordaza.ads.splash.core.SplashAd;
import com.nordaza.ads.splash.listener.SplashAdListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {
    private AdServer server;
    private Application app;
    private FrameLayout container;
    /**
     * Filled by the listener from newSplash, one string per callback, with the error code appended
     * on failure.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        server = SdkTestSupport.start(activity);
        // Every test starts with the splash cache as a fresh process finds it.
        newProcess();
    }

    @After
    public void tearDown() throws Exception {
        // waitFor idles the main looper each round, so these 300 ms of real time also run pending
        // callbacks before the server stops.
        final long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end); // lets the prefetch a shown splash starts finish
        server.stop();
    }

    @Test
    public void firstRunFetchesAndCachesTheAdAndTheNextRunIsReadyAndLoaded() throws Exception {
        readySplash(AdServer.LANDING);
        assertEquals(Arrays.asList("loaded"), events);
        // One bid and one image fetch across both runs: the second SplashAd is ready from the
        // saved reply without a new bid.
        assertEquals(1, server.countHits("/bid"));
        assertEquals(1, server.countHits("/img/splash.png"));
    }

    @Test
    public void shownSplashShowsThePictureReportsTheImpressionAndClosesWhenTheCountDownEnds() throws Exception {
        SplashAd ad = readySplash(AdServer.LANDING);
        ad.showAd(container);
        // The second showAd adds nothing; the container still has one child afterwards.
        ad.showAd(container);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, container.getChildCount());
        // The splash view is found by its id 2307686; child 0 is the picture and child 1 the
        // count-down label, which starts at 3.
        ViewGroup view = container.findViewById(2307686);
        assertNotNull(((BitmapDrawable) ((ImageView) view.getChildAt(0)).getDrawable()).getBitmap());
        assertEquals("跳过 3", ((TextView) view.getChildAt(1)).getText().toString());
        assertEquals(Arrays.asList("loaded", "shown"), events);
        // The impression goes out through both the imp URL and act a=5.
        waitFor(() -> server.countHits("/t/imp") == 1 && server.countHits("/t/act?a=5&") == 1);

        // After four seconds the label has lost its number but no close has come; two more seconds
        // bring the close and remove the view, so the close falls between four and six seconds
        // after showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("跳过", ((TextView) view.getChildAt(1)).getText().toString());
        assertEquals(2, events.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("loaded", "shown", "closed"), events);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void skipClosesTheSplashAtOnceAndIsReported() throws Exception {
        // Clicking child 1, the count-down label, closes at once without waiting for the
        // count-down, and act a=7 is reported.
        show(AdServer.LANDING).getChildAt(1).performClick();
        assertEquals(Arrays.asList("loaded", "shown", "closed"), events);
        assertEquals(0, container.getChildCount());
        waitFor(() -> server.countHits("/t/act?a=7&") == 1);
    }

    @Test
    public void clickIsReportedOpensTheLandingPageAndClosingThePageClosesTheSplash() throws Exception {
        // Clicking the picture starts BrowserAdActivity with the landing URL, which the activity
        // keeps in its static url field.
        show(AdServer.LANDING).getChildAt(0).performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserAdActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.getBaseUrl() + "/landing.html", BrowserAdActivity.url);
        waitFor(() -> server.countHits("/t/click") == 1);

        // Ten seconds pass with no close, well past the count-down, because the splash stays until
        // the page ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Arrays.asList("loaded", "shown", "click"), events); // the splash waits for the page
        // Building and destroying the page activity from the started intent brings the close and
        // act a=8.
        Robolectric.buildActivity(BrowserAdActivity.class, page).setup().destroy();
        assertEquals(Arrays.asList("loaded", "shown", "click", "closed"), events);
        assertEquals(0, container.getChildCount());
        waitFor(() -> server.countHits("/t/act?a=8&") == 1);
    }

    @Test
    public void clickOnAnAppAdDownloadsAndInstallsTheAppAndTheInstallIsReported() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The click below leads to an app download, which runs with this connected Wi-Fi network
        // in place.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        show(AdServer.APK).getChildAt(0).performClick();
        assertEquals(Arrays.asList("loaded", "shown", "click"), events);
        final Intent[] install = new Intent[1];
        // The one-slot array lets the lambda keep the intent it polls for; it must carry the APK
        // MIME type.
        waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // Checked with at least one rather than exactly one, so repeats of act a=1,6 pass.
        assertTrue(server.countHits("/t/act?a=1,6&") >= 1);

        // A package-added broadcast for the app's package marks the finished install, which is
        // reported with act a=2.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + AdServer.APP_PACKAGE)));
        waitFor(() -> server.countHits("/t/act?a=2&") == 1);
    }

    @Test
    public void noFillAndServerErrorEndInOnFailedWithTheirCodes() throws Exception {
        // Each load is awaited before the next starts, so events keep the order no fill, then
        // server error.
        newSplash(AdServer.NO_FILL).loadAd();
        waitFor(() -> events.size() == 1);
        newSplash(AdServer.ERROR).loadAd();
        waitFor(() -> events.size() == 2);
        // No fill gives 201 here, while a server error gives 1.
        assertEquals(Arrays.asList("failed 201", "failed 1"), events);
    }

    @Test
    public void aReplyCachedInANewProcessBeforeTheCacheIsReadKeepsTheRepliesSavedEarlier() throws Exception {
        // Building the SplashAd alone starts the fetch; no loadAd call is needed for the reply to
        // be saved.
        assertFalse(newSplash(AdServer.LANDING).isReady());
        waitFor(() -> saved().contains("splash.png"));
        newProcess();
        // A reply added before the saved list is read again must join it, not replace it: both the
        // earlier splash.png reply and the id later must be in the saved text.
        AdResponseCache.getInstance().addResponse(new JsonAdResponse("{\"id\":\"later\",\"ads\":[]}", System.currentTimeMillis()));
        assertTrue(saved(), saved().contains("splash.png") && saved().contains("later"));
    }

    private String saved() {
        // Returns the saved replies as text, or empty when nothing is saved yet, so contains
        // checks work before the first save.
        return app.getSharedPreferences("nordaza_model_name", Context.MODE_PRIVATE).getString("nordaza_ads_splash", "");
    }

    @Test
    public void anAdUnitIdWithANonNumericSlotLoadsNothingAndIsNeverReady() throws Exception {
        // The unit id's last part is not a number: neither loadAd nor showAd sends a bid or adds a
        // view, and isReady stays false.
        SplashAd ad = new SplashAd("appkey-secret-slot");
        assertFalse(ad.isReady());
        ad.loadAd();
        ad.showAd(container);
        assertEquals(0, container.getChildCount());
        assertEquals(0, server.countHits("/bid"));
    }

    private SplashAd newSplash(int slot) {
        // AdServer.unitId builds the unit id that makes the server give the reply of that kind.
        SplashAd ad = new SplashAd(AdServer.unitId(slot));
        ad.setAdListener(new SplashAdListener() {
            public void onAdLoaded() { events.add("loaded"); }
            public void onFailed(int errorCode) { events.add("failed " + errorCode); }
            public void onAdShowSuccess() { events.add("shown"); }
            public void onAdClose() { events.add("closed"); }
            public void onAdClick() { events.add("click"); }
        });
        return ad;
    }

    /** First run: not ready, the ad is fetched and saved; next run (a new process): ready at once. */
    private SplashAd readySplash(int slot) throws Exception {
        // Constructing the first SplashAd starts the fetch; the wait ends once the saved text
        // names the splash image.
        assertFalse(newSplash(slot).isReady());
        waitFor(() -> saved().contains("splash.png"));
        newProcess();
        SplashAd ad = newSplash(slot);
        assertTrue(ad.isReady());
        return ad;
    }

    private ViewGroup show(int slot) throws Exception {
        readySplash(slot).showAd(container);
        // Idling the main looper lets the view be added before it is looked up by id.
        shadowOf(Looper.getMainLooper()).idle();
        return container.findViewById(2307686);
    }

    /** The splash cache as a new process finds it: nothing in memory, the saved replies read again. */
    private static void newProcess() throws Exception {
        // dataLoaded is static and responses belongs to the singleton; resetting both makes the
        // cache read the saved replies again.
        Field loaded = AdResponseCache.class.getDeclaredField("dataLoaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
        Field responses = AdResponseCache.class.getDeclaredField("responses");
        responses.setAccessible(true);
        ((List<?>) responses.get(AdResponseCache.getInstance())).clear();
    }
}
