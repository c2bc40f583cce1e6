/*
 * Drives each of the four registered adapters (native, interstitial, splash and video) through the
 * host-side flow under Robolectric and checks the reports they send back. setUp starts an AdServer
 * bound to a fresh Activity and registers the four adapter classes in one registry. Each test
 * builds an adapter through adapter(), which fills a Ration and wires in the manager and Activity,
 * then calls handle() and, where needed, showInstl(). The shared listener records each report as
 * "name key" in reports and its detail at the same index in details. Activities the SDK starts are
 * taken from Robolectric's started-activity queue and built by hand.
 */
package com.galribex;

import static com.nordaza.ads.SdkTestSupport.find;
import static com.nordaza.ads.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.galribex.adapters.AdViewAdapter;
import com.galribex.manager.AdViewManager;
import com.galribex.manager.AdViewSpreadManager;
import com.galribex.natives.NativeAdInfo;
import com.galribex.natives.adapters.NordazaAdapter;
import com.galribex.screen.spreadscreen.adapters.NordazaSpreadAdapter;
import com.galribex.util.obj.Ration;
import com.galribex.video.adapters.NordazaVideoAdapter;
import com.nordaza.ads.SdkTestSupport;
import com.nordaza.ads.interstitial.activity.InterstitialActivity;
import com.nordaza.ads.splash.core.AdResponseCache;
import com.nordaza.ads.video.core.VideoActivity;
import com.nordaza.ads.video.widget.VideoDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class GalribexAdaptersTest {
	private AdServer server;
	private Activity activity;
	private final AdViewAdRegistry registry = new AdViewAdRegistry();
	private AdViewManager manager; // adapters hold their manager weakly: the host keeps it
	private final List<String> reports = new ArrayList<>();
	private final List<Object> details = new ArrayList<>();
	/**
	 * Each callback appends to both lists, so details.get(i) is the detail of reports.get(i);
	 * because suffixKey is "feed", every entry ends in " feed".
	 */
	private final AdViewManager.ReportListener listener = (report, key, detail) -> {
		reports.add(report + " " + key);
		details.add(detail);
	};

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		server = SdkTestSupport.start(activity);
		// Two adapter classes are named NordazaAdapter, so the interstitial one is written with
		// its full package.
		NordazaAdapter.load(registry);
		com.galribex.screen.interstitial.adapters.NordazaAdapter.load(registry);
		NordazaSpreadAdapter.load(registry);
		NordazaVideoAdapter.load(registry);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void nativeAdapterReturnsOneNativeAdInfoWithTheServedContent() throws Exception {
		adapter("66_native", AdServer.LANDING, new AdViewManager(listener)).handle();
		waitFor(() -> !reports.isEmpty());
		assertEquals(Arrays.asList("onAdReturned feed"), reports);
		// The cast holds because the native adapter passes its list of results as the detail of
		// onAdReturned.
		List<?> infos = (List<?>) details.get(0);
		assertEquals(1, infos.size());
		NativeAdInfo info = (NativeAdInfo) infos.get(0);
		String base = server.getBaseUrl();
		assertEquals("示例广告", info.title);
		assertEquals("打开示例页面", info.description);
		// Image URLs are absolute and built on the server's base URL, which can change from run to
		// run, so they are compared against getBaseUrl() rather than fixed strings.
		assertEquals(base + "/img/icon.png", info.iconUrl);
		assertEquals(base + "/img/main.png", info.imageUrl);
		assertEquals(base + "/img/logo.png", info.adLogoFlag);
	}

	@Test
	public void interstitialAdapterReportsReceivedShowsOnShowInstlAndAClickReportsClickAndClose() throws Exception {
		AdViewAdapter adapter = adapter("85_instl", AdServer.LANDING, new AdViewManager(listener));
		adapter.handle();
		// showInstl is called only after the receive report, so this test covers an ad that is
		// already loaded when the host asks to show it; the next test covers the reverse order.
		waitFor(() -> !reports.isEmpty());
		adapter.showInstl(activity);
		Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(InterstitialActivity.class.getName(), started.getComponent().getClassName());
		// Robolectric only records the started intent, so the test builds InterstitialActivity
		// from it; onAdDisplyed is expected once that setup has run.
		Robolectric.buildActivity(InterstitialActivity.class, started).setup();
		assertEquals(Arrays.asList("onAdRecieved feed", "onAdDisplyed feed"), reports);

		WebView page = (WebView) InterstitialActivity.controller.getAdView();
		// Calling the page's WebView client with the click scheme acts as a tap inside the ad, and
		// it is expected to report both a click and a close.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "biddingx://click");
		assertEquals(Arrays.asList("onAdRecieved feed", "onAdDisplyed feed", "onAdClick feed", "onAdClosed feed"), reports);
	}

	@Test
	public void interstitialAdapterShowsTheAdWhenItArrivesIfShowInstlCameFirst() throws Exception {
		AdViewAdapter adapter = adapter("85_instl", AdServer.LANDING, new AdViewManager(listener));
		adapter.handle();
		// Here showInstl runs before any report has arrived; the interstitial activity is still
		// expected to start once the ad is loaded.
		adapter.showInstl(activity);
		waitFor(() -> !reports.isEmpty());
		Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(InterstitialActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void spreadAdapterFailsFirstThenShowsTheCachedSplashInTheViewGroupAndReportsTheClose() throws Exception {
		// The private static flag is reset through reflection so that the test starts from a known
		// state in which the first handle() is expected to fail.
		Field loaded = AdResponseCache.class.getDeclaredField("dataLoaded");
		loaded.setAccessible(true);
		loaded.set(null, false);
		FrameLayout container = new FrameLayout(activity);
		// Starting the container as GONE lets the test check below that showing the splash makes
		// it visible.
		container.setVisibility(View.GONE);
		activity.setContentView(container);
		AdViewSpreadManager manager = new AdViewSpreadManager(listener, container);
		adapter("82_spread", AdServer.LANDING, manager).handle();
		// This is checked with no wait, so the failure must be reported synchronously inside
		// handle(); the splash then arrives in the shared preferences, which the wait below polls.
		assertEquals(Arrays.asList("onAdFailed feed"), reports);
		waitFor(() -> activity.getSharedPreferences("nordaza_model_name", Context.MODE_PRIVATE)
				.getString("nordaza_ads_splash", "").contains("splash.png"));

		reports.clear();
		// A second adapter on the same manager now finds the cached splash and reports receive and
		// display at once, again without any wait.
		adapter("82_spread", AdServer.LANDING, manager).handle();
		assertEquals(Arrays.asList("onAdRecieved feed", "onAdDisplyed feed"), reports);
		assertEquals(View.VISIBLE, container.getVisibility());
		assertEquals(1, container.getChildCount());
		// Advancing the main looper's clock by six seconds lets the splash count down; after that
		// the close must be reported and the splash view removed from the container.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(Arrays.asList("onAdRecieved feed", "onAdDisplyed feed", "onAdClosed feed"), reports);
		assertEquals(0, container.getChildCount());
	}

	@Test
	public void videoAdapterPlaysOnShowInstlReportsTheEndAndALoadFailure() throws Exception {
		AdViewAdapter adapter = adapter("90_video", AdServer.LANDING, new AdViewManager(listener));
		adapter.handle();
		waitFor(() -> !reports.isEmpty());
		assertEquals(Arrays.asList("onAdRecieved feed"), reports);
		adapter.showInstl(activity);
		Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
		Activity player = Robolectric.buildActivity(VideoActivity.class, started).setup().get();
		// Idling runs whatever the player posted to the main thread during setup before its views
		// are searched.
		shadowOf(Looper.getMainLooper()).idle();
		// The player's UI is the first child of the content frame; find() searches inside it by
		// type and, for buttons, by label.
		View window = ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		ShadowVideoView video = shadowOf(find(window, VideoView.class));
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// The completion listener is called by hand because Robolectric plays no video. After
		// completion and the close button, the second report must be onAdEndPlay with true as its
		// detail at index 1.
		video.getOnCompletionListener().onCompletion(null);
		find(window, Button.class, "关闭").performClick();
		assertEquals(Arrays.asList("onAdRecieved feed", "onAdEndPlay feed"), reports);
		assertEquals(true, details.get(1));

		reports.clear();
		// A new adapter on the NO_FILL unit reports onAdFailed instead of a receive.
		adapter("90_video", AdServer.NO_FILL, new AdViewManager(listener)).handle();
		waitFor(() -> !reports.isEmpty());
		assertEquals(Arrays.asList("onAdFailed feed"), reports);
	}

	@Test
	public void videoAdapterHearsScreenOffAndTheInstallAndReportsTheClickInEachRound() throws Exception {
		// One adapter serves both rounds, so the second round checks that handle() and showInstl()
		// work again on an adapter that has already been used.
		AdViewAdapter adapter = adapter("90_video", AdServer.APK, new AdViewManager(listener));
		for (int round = 1; round <= 2; round++) {
			// loads copies round into a final local for the lambdas. The server's hit counts are
			// never reset, so round n expects n click hits and n install hits in total, for
			// example 2 of each in round 2.
			final int loads = round;
			reports.clear();
			adapter.handle();
			waitFor(() -> !reports.isEmpty());
			adapter.showInstl(activity);
			Activity player = Robolectric.buildActivity(VideoActivity.class, shadowOf(activity.getApplication()).getNextStartedActivity()).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			View window = ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
			// The screen-off broadcast is delivered once the looper is idled, and it is expected
			// to pause the playing video.
			activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(ShadowVideoView.PAUSE, shadowOf(find(window, VideoView.class)).getCurrentVideoState());

			find(window, Button.class, "立即下载").performClick();
			// Pressing download opens a dialog, and its confirm button starts the download that
			// ends in the install activity awaited below.
			ShadowDialog.getLatestDialog().findViewById(VideoDialog.ID_CONFIRM_DOWNLOAD).performClick();
			waitFor(() -> shadowOf(activity.getApplication()).getNextStartedActivity() != null); // the APK's install
			waitFor(() -> server.countHits("/t/click?") == loads);
			// Announcing the ad's package as added is expected to send one more hit to
			// /t/act?a=2&.
			activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + AdServer.APP_PACKAGE)));
			waitFor(() -> server.countHits("/t/act?a=2&") == loads);
			// Each round must report the click before the play end, and the player is expected to
			// finish on its own.
			assertEquals(Arrays.asList("onAdRecieved feed", "onAdClick feed", "onAdEndPlay feed"), reports);
			assertTrue(player.isFinishing());
		}
	}

	/** The host's part: creates the registered adapter and hands it a Ration for the ad stand-in and the Activity. */
	private AdViewAdapter adapter(String registered, int slot, AdViewManager manager) throws Exception {
		this.manager = manager;
		Ration ration = new Ration();
		// The slot picks which kind of response AdServer gives for this unit, such as LANDING, APK
		// or NO_FILL.
		ration.key = AdServer.unitId(slot);
		ration.key2 = "appkey";
		ration.suffixKey = "feed";
		// The manager is given the Activity for this suffix key before the adapter is created and
		// initialized.
		manager.setAdRationContext(ration.suffixKey, activity);
		AdViewAdapter adapter = registry.create(registered);
		adapter.initAdapter(activity, manager, ration);
		return adapter;
	}
}
