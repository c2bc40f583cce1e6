/*
 * run() goes through the four ad types in one sequence that shares a single Activity, registry and
 * report list, so each step waits on the running total of reports rather than a fresh count.
 * start() builds a Ration on the LANDING unit with the placement as suffix key, gives the manager
 * the Activity for that placement and initializes the adapter. Activities the SDK starts are
 * pulled from Robolectric's queue by startedActivity() and set up by hand. The server is stopped
 * in finally, so a failing step does not leave it running.
 */
package com.galribex;

import static com.nordaza.ads.SdkTestSupport.find;
import static com.nordaza.ads.SdkTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
import com.galribex.util.obj.Ration;
import com.nordaza.ads.SdkTestSupport;
import com.nordaza.ads.interstitial.activity.InterstitialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.AdServer;

/**
 * The host's part for the four galribex adapters (mvn -B -ntp test -Dtest=HostExample): registers them, gives
 * each a Ration for the ad stand-in (on a free port) and an Activity, drives them, prints their reports.
 * Robolectric plays the device and starts the activities the SDK asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	private final List<String> reports = new ArrayList<>();
	private AdViewManager manager; // adapters hold their manager weakly: the host keeps it
	/**
	 * Kept in a field for the same reason as manager.
	 */
	private AdViewSpreadManager spreadManager;
	/**
	 * Only the report name goes into reports, so the waits below compare plain names such as
	 * onAdRecieved; the key and the detail are only printed.
	 */
	private final AdViewManager.ReportListener printer = (report, key, detail) -> {
		reports.add(report);
		System.out.println("  report " + report + " from " + key + (detail == null ? "" : ": " + detail));
	};

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdServer server = SdkTestSupport.start(activity);
		try {
			AdViewAdRegistry registry = new AdViewAdRegistry();
			com.galribex.natives.adapters.NordazaAdapter.load(registry);
			com.galribex.screen.interstitial.adapters.NordazaAdapter.load(registry);
			com.galribex.screen.spreadscreen.adapters.NordazaSpreadAdapter.load(registry);
			com.galribex.video.adapters.NordazaVideoAdapter.load(registry);
			manager = new AdViewManager(printer);

			System.out.println("Native (66_native): handle()");
			start(registry, "66_native", "feed", manager, activity).handle();
			// The native ad's single report brings the total to 1; the interstitial step below
			// then waits for 2.
			waitFor(() -> reports.size() == 1);

			System.out.println("Interstitial (85_instl): handle(), showInstl(), the ad's close link");
			AdViewAdapter instl = start(registry, "85_instl", "popup", manager, activity);
			instl.handle();
			waitFor(() -> reports.size() == 2);
			instl.showInstl(activity);
			ActivityController<InterstitialActivity> shown =
					Robolectric.buildActivity(InterstitialActivity.class, startedActivity(activity)).setup();
			WebView page = (WebView) InterstitialActivity.controller.getAdView();
			// Calling the page's client with the close scheme acts as the close link inside the
			// ad.
			shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "biddingx://close");
			shown.pause().stop().destroy(); // the page's close link finished the activity

			System.out.println("Splash (82_spread): handle() caches, handle() again shows, count-down");
			FrameLayout container = new FrameLayout(activity);
			activity.setContentView(container);
			spreadManager = new AdViewSpreadManager(printer, container);
			// The first handle() only starts caching the splash. The wait polls the shared
			// preferences until the cached entry names splash.png, and only then does a second
			// adapter show it.
			start(registry, "82_spread", "opening", spreadManager, activity).handle();
			waitFor(() -> activity.getSharedPreferences("nordaza_model_name", 0)
					.getString("nordaza_ads_splash", "").contains("splash.png"));
			start(registry, "82_spread", "opening", spreadManager, activity).handle();
			System.out.println("  splash views in the manager's viewGroup: " + container.getChildCount());
			// Six seconds of main-looper time let the splash count down and close before the video
			// step starts.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

			System.out.println("Video (90_video): handle(), showInstl() once loaded, play to the end, close");
			AdViewAdapter video = start(registry, "90_video", "reward", manager, activity);
			video.handle();
			// This wait checks the latest report rather than a total.
			waitFor(() -> reports.get(reports.size() - 1).equals("onAdRecieved"));
			video.showInstl(activity);
			Activity player = Robolectric.buildActivity(
					com.nordaza.ads.video.core.VideoActivity.class, startedActivity(activity)).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			View window = ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
			// Playback is ended by calling the completion listener directly, and the button
			// labelled 关闭 then closes the player.
			shadowOf(find(window, VideoView.class)).getOnCompletionListener().onCompletion(null);
			find(window, Button.class, "关闭").performClick();
			System.out.println("Reports received: " + reports);
		} finally {
			server.stop();
		}
	}

	/** The host's part for a placement whose Ration picks this network. */
	private static AdViewAdapter start(AdViewAdRegistry registry, String registered, String placement,
			AdViewManager manager, Activity activity) throws Exception {
		Ration ration = new Ration();
		// Every placement uses the LANDING unit; only the suffix key differs between ad types.
		ration.key = AdServer.unitId(AdServer.LANDING);
		ration.key2 = "appkey";
		ration.suffixKey = placement;
		manager.setAdRationContext(placement, activity);
		AdViewAdapter adapter = registry.create(registered);
		System.out.println("  created " + adapter.getClass().getName());
		adapter.initAdapter(activity, manager, ration);
		return adapter;
	}

	/**
	 * getNextStartedActivity removes the intent from Robolectric's queue, so each call returns the
	 * next activity started, or null if there is none.
	 */
	private static Intent startedActivity(Activity activity) {
		return shadowOf(activity.getApplication()).getNextStartedActivity();
	}
}
