/*
 * Tests InStreamAd under Robolectric against a local AdServer started for each test. The load
 * helper marks the network as connected Wi-Fi, creates the ad with the recording listener, waits
 * for the first event and requires it to be "loaded". The show helper then places the ad's
 * ShowAdView into a fresh FrameLayout set as the activity's content. Tests reach the ShowAdView's
 * children by position and fire the shadowed VideoView's listeners by hand.
 * InStreamAdService.allowNonWifiLoad is a static flag that some tests set and tearDown clears.
 */
package com.nordaza.ads.instreamad.core;

import static com.nordaza.ads.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.nordaza.ads.SdkTestSupport;
import com.nordaza.ads.commonlib.activity.BrowserAdActivity;
import com.nordaza.ads.instreamad.InStreamAdService;
import com.nordaza.ads.instreamad.listener.InStreamAdListener;
import com.nordaza.ads.instreamad.view.ShowAdView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class InStreamAdTest {
	private AdServer server;
	private Activity activity;
	/**
	 * Holds one tag per listener callback in arrival order; the load helper expects "loaded" to be
	 * the first tag.
	 */
	private final List<String> events = new ArrayList<>();
	private final InStreamAdListener listener = new InStreamAdListener() {
		public void onLoadFailed(int code) { events.add("failed " + code); }
		public void onAdError(int code) { events.add("error " + code); }
		public void onLoadedSuccess() { events.add("loaded"); }
		public void onAdClick() { events.add("click"); }
		public void onAdFinished() { events.add("finished"); }
	};

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		server = SdkTestSupport.start(activity);
	}

	@After
	public void tearDown() {
		// The flag is static, so it is cleared here to keep one test's setting from reaching the
		// next.
		InStreamAdService.allowNonWifiLoad = false;
		server.stop();
	}

	@Test
	public void loadDownloadsAndUnpacksTheVideoAndTellsTheListenerItIsReady() throws Exception {
		InStreamAd ad = load(AdServer.LANDING);
		assertTrue(ad.isReady());
		// The bid body is parsed as JSON: the first adslot entry must ask for slot type 5.
		assertEquals(5, new JSONObject(server.getLastBid()).getJSONArray("adslot").getJSONObject(0).getInt("adslot_type"));
		assertEquals(1, server.countHits("/video/v.zip"));
		// impl is reachable because this test sits in the ad's own package. The downloaded zip
		// must have been unpacked to a local video.mp4 that exists.
		String video = ad.impl.getCurrentVideoAd().productUrl;
		assertTrue(video, video.startsWith("file://") && video.endsWith("video.mp4"));
		assertTrue(new File(Uri.parse(video).getPath()).exists());
	}

	@Test
	public void showPlaysTheVideoWithItsCountDownReportsThePlayAndTellsTheEnd() throws Exception {
		InStreamAd ad = load(AdServer.LANDING);
		FrameLayout container = show(ad);
		ShowAdView view = (ShowAdView) container.getChildAt(0);
		VideoView video = (VideoView) view.getChildAt(0);
		ShadowVideoView player = shadowOf(video);
		assertEquals(ad.impl.getCurrentVideoAd().productUrl, player.getVideoURIString());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		// Child positions in ShowAdView: 0 is the VideoView, 1 is hidden once the video is
		// prepared, and 2 is the countdown text, which reads 15 before preparation.
		TextView countDown = (TextView) view.getChildAt(2);
		assertEquals("15", countDown.getText().toString());

		// With a 3000 ms duration and the position at 1000 ms, one second of main-looper time
		// updates the countdown to "2", the whole seconds left.
		player.setDuration(3000);
		player.getOnPreparedListener().onPrepared(null);
		assertEquals(View.GONE, view.getChildAt(1).getVisibility());
		video.seekTo(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("2", countDown.getText().toString());

		// The ad's pause and resume calls are passed through to the player.
		ad.onPause();
		assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
		ad.onResume();
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

		// On completion the ad reports finished, removes its view, stops the player and is no
		// longer ready.
		player.getOnCompletionListener().onCompletion(null);
		assertEquals("finished", events.get(events.size() - 1));
		assertEquals(0, container.getChildCount());
		assertEquals(ShadowVideoView.STOP, player.getCurrentVideoState());
		// Exactly three tracking requests follow the play: vimp with pt=3, act a=4,5 and imp.
		waitFor(() -> server.countHits("/t/") == 3);
		assertEquals(1, server.countHits("/t/vimp?pt=3"));
		assertEquals(1, server.countHits("/t/act?a=4,5&"));
		assertEquals(1, server.countHits("/t/imp?ts="));
		assertFalse(ad.isReady());
	}

	@Test
	public void clickOnALandingAdIsReportedAndOpensTheLandingPage() throws Exception {
		InStreamAd ad = load(AdServer.LANDING);
		ShowAdView view = (ShowAdView) show(ad).getChildAt(0);
		// Child 3 takes the click for a landing ad. It opens BrowserAdActivity, whose static url
		// field holds the landing address, and reports click and vimp.
		view.getChildAt(3).performClick();
		assertTrue(events.contains("click"));
		Intent page = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(BrowserAdActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(server.getBaseUrl() + "/landing.html", BrowserAdActivity.url);
		waitFor(() -> server.countHits("/t/click?ts=") == 1 && server.countHits("/t/vimp") == 1);
	}

	@Test
	public void clickOnAnAppAdIsReportedAndDownloadsAndInstallsTheApp() throws Exception {
		InStreamAd ad = load(AdServer.APK);
		ShowAdView view = (ShowAdView) show(ad).getChildAt(0);
		// For an app ad, a tap on the video itself starts the flow: the click and a=6 reports, one
		// APK download, the a=1 report and then an install intent.
		view.getChildAt(0).performClick();
		assertTrue(events.contains("click"));
		waitFor(() -> server.countHits("/t/act?a=1&") == 1);
		assertEquals(1, server.countHits("/app.apk"));
		assertEquals(1, server.countHits("/t/act?a=6&"));
		assertEquals(1, server.countHits("/t/click?ts="));
		Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());

		// A package-added broadcast for the advertised package leads to the a=2 report.
		activity.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + AdServer.APP_PACKAGE)));
		waitFor(() -> server.countHits("/t/act?a=2&") == 1);
	}

	@Test
	public void loadingWithoutWifiIsRefusedUnlessAllowedAndNoFillIsReported() throws Exception {
		// Without any network setup the Wi-Fi check fails at once: failed 402 is asserted with no
		// wait, and no bid is sent.
		InStreamAd ad = new InStreamAd(activity, AdServer.unitId(AdServer.NO_FILL));
		ad.setAdListener(listener);
		ad.loadAd();
		assertEquals("failed 402", events.get(0));
		assertEquals(0, server.countHits("/bid"));

		// With non-Wi-Fi loading allowed, the same ad does reach the server and fails with 201 for
		// no fill.
		InStreamAdService.allowNonWifiLoad = true;
		ad.loadAd();
		waitFor(() -> events.size() == 2);
		assertEquals("failed 201", events.get(1));
		assertFalse(ad.isReady());
	}

	@Test
	public void anAdUnitIdWithoutThreePartsTakesAListenerButLoadsNothing() throws Exception {
		// An id of only two dash-separated parts is accepted and the listener attaches, but loadAd
		// sends no bid and the ad never becomes ready.
		InStreamAd ad = new InStreamAd(activity, "appkey-secret");
		ad.setAdListener(listener);
		InStreamAdService.allowNonWifiLoad = true;
		ad.loadAd();
		assertFalse(ad.isReady());
		assertEquals(0, server.countHits("/bid"));
	}

	private InStreamAd load(int kind) throws Exception {
		// A connected Wi-Fi network lets loadAd pass the Wi-Fi-only check without touching
		// allowNonWifiLoad.
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		InStreamAd ad = new InStreamAd(activity, AdServer.unitId(kind));
		ad.setAdListener(listener);
		ad.loadAd();
		waitFor(() -> !events.isEmpty());
		assertEquals("loaded", events.get(0));
		return ad;
	}

	/**
	 * The container must end up with exactly one child, the ShowAdView that the other tests read
	 * from.
	 */
	private FrameLayout show(InStreamAd ad) {
		FrameLayout container = new FrameLayout(activity);
		activity.setContentView(container);
		ad.showAd(activity, container);
		assertEquals(1, container.getChildCount());
		return container;
	}
}
