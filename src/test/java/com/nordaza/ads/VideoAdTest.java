/*
 * Runs the video ad SDK from start to finish under Robolectric, against a local AdServer started
 * fresh for each test. Each test builds a full-screen or window ad through VideoAdService and
 * loads it until the listener records an event. The test then works the shadowed VideoView, the
 * WebView end page, the buttons found by their label and the dialogs. Listener callbacks append
 * short tags to the shared events list, so assertions compare the exact order of callbacks, and
 * tracking reports are checked by counting request paths the server has seen. show must come after
 * a successful load: it captures the VideoActivity the SDK starts, runs it and keeps it in
 * videoActivity for the later finishing checks.
 */
package com.nordaza.ads;

import static com.nordaza.ads.SdkTestSupport.find;
import static com.nordaza.ads.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.video.api.FullScreenVideoAd;
import com.nordaza.ads.video.api.VideoAd;
import com.nordaza.ads.video.api.VideoAdListener;
import com.nordaza.ads.video.api.VideoAdService;
import com.nordaza.ads.video.api.WindowVideoAd;
import com.nordaza.ads.video.core.VideoActivity;
import com.nordaza.ads.video.core.VideoWindow;
import com.nordaza.ads.video.widget.VideoDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {
    private AdServer server;
    private Activity activity;
    /**
     * The VideoActivity started by the most recent show call; tests that show several ads check
     * only the last one.
     */
    private Activity videoActivity;
    /**
     * Filled in callback order and never cleared by the helpers; tests clear it themselves between
     * phases so that later assertions see only the new ad's callbacks.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Turns each callback into a tag carrying its code, for example "finished:402", so one list
     * comparison checks both the order and the codes.
     */
    private final VideoAdListener listener = new VideoAdListener() {
        public void onLoadSuccess(VideoAd ad) { events.add("loaded"); }
        public void onLoadFailed(VideoAd ad, int code) { events.add("failed:" + code); }
        public void onPlayError(VideoAd ad, int code) { events.add("error:" + code); }
        public void onVideoAdFinished(VideoAd ad, int reason) { events.add("finished:" + reason); }
        public void onReadyPlay(VideoAd ad) { events.add("ready"); }
        public void onClickAd(int reason) { events.add("click:" + reason); }
    };

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = SdkTestSupport.start(activity);
        // Reset in every setUp because one test switches close-video off partway through.
        VideoAdService.setCloseVideoEnable(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fullScreenAdLoadsPlaysToTheEndShowsEndPageAndFinishesOnClose() throws Exception {
        FullScreenVideoAd ad = fullAd(AdServer.LANDING);
        assertFalse(ad.isReady());
        load(ad);
        assertEquals(Arrays.asList("loaded"), events);
        assertTrue(ad.isReady());
        // The bid request is checked as raw JSON text; a full-screen ad asks for slot type 6.
        assertTrue(server.getLastBid().contains("\"adslot_type\":6"));

        VideoWindow window = show(ad);
        ShadowVideoView video = shadowOf(find(window, VideoView.class));
        assertTrue(video.getVideoPath(), video.getVideoPath().endsWith("/video.mp4"));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // Robolectric plays no media, so the end of playback is triggered by calling the
        // completion listener directly, with a null player.
        video.getOnCompletionListener().onCompletion(null);
        WebView endPage = find(window, WebView.class);
        assertEquals(View.VISIBLE, endPage.getVisibility());
        String page = shadowOf(endPage).getLastLoadedUrl();
        assertTrue(page, page.endsWith("/android.html") && new File(page.replace("file://", "")).exists());
        // Reports are sent off the main thread, so they are polled for instead of asserted
        // straight away.
        waitFor(() -> server.countHits("/t/act?a=4,5&") == 1 && server.countHits("/t/vimp?pt=15") == 1);

        // Closing from the end page ends the ad with code 402, finishes VideoActivity, sends the
        // a=8 report and leaves the ad no longer ready.
        button(window, "关闭").performClick();
        assertEquals(Arrays.asList("loaded", "finished:402"), events);
        assertTrue(videoActivity.isFinishing());
        waitFor(() -> server.countHits("/t/act?a=8&") == 1);
        assertFalse(ad.isReady());
    }

    @Test
    public void closingEarlyAsksFirstAndSkipComesOnlyAfterItsDelayEachWithItsReports() throws Exception {
        VideoWindow window = show(load(fullAd(AdServer.LANDING)));
        VideoView video = find(window, VideoView.class);
        // Playback is placed at 3000 ms; the matching play-time report further down is pt=3.
        video.seekTo(3000);
        // Closing before the end does not close the ad. It pauses the video and opens a dialog,
        // and the continue choice resumes playback.
        button(window, "关闭").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        dialog.findViewById(VideoDialog.ID_CONTINUE_PLAY).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        button(window, "关闭").performClick();
        ShadowDialog.getLatestDialog().findViewById(VideoDialog.ID_EXIT_PLAY).performClick();
        assertEquals(Arrays.asList("loaded", "finished:402"), events);
        assertTrue(videoActivity.isFinishing());
        waitFor(() -> server.countHits("/t/act?a=101&") == 1 && server.countHits("/t/vimp?pt=3") == 1);

        // Second phase, with close-video off: both the skip and the close buttons start out
        // hidden.
        VideoAdService.setCloseVideoEnable(false);
        events.clear();
        window = show(load(fullAd(AdServer.LANDING)));
        video = find(window, VideoView.class);
        Button skip = button(window, "跳过");
        assertEquals(View.GONE, skip.getVisibility());
        assertEquals(View.GONE, button(window, "关闭").getVisibility());
        video.seekTo(6000);
        // After seeking to 6000 ms and letting one second of main-looper time pass, the skip
        // button appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        assertEquals(View.VISIBLE, find(window, WebView.class).getVisibility());
        // Skipping shows the end page and reports a=7,5 with pt=6. After the later close, the ad
        // finishes with 212 rather than the 402 of the first phase.
        waitFor(() -> server.getHits().stream().anyMatch(h -> h.startsWith("/t/act?a=7,5&") && h.contains("pt=6&")) && server.countHits("/t/imp?") == 2);
        button(window, "关闭").performClick();
        assertEquals(Arrays.asList("loaded", "finished:212"), events);
    }

    @Test
    public void endPageClickOpensTheLandingPageAndDownloadButtonOffersTheApkBothReported() throws Exception {
        VideoWindow window = show(load(fullAd(AdServer.LANDING)));
        shadowOf(find(window, VideoView.class)).getOnCompletionListener().onCompletion(null);
        WebView endPage = find(window, WebView.class);
        assertTrue(shadowOf(endPage).getWebViewClient().shouldOverrideUrlLoading(endPage, "biddingx://click"));
        assertEquals(Arrays.asList("loaded", "click:208"), events);
        Intent landing = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals(server.getBaseUrl() + "/landing.html", landing.getDataString());
        waitFor(() -> server.countHits("/t/act?a=6&tp=2&") == 1 && server.countHits("/t/click?") == 1);

        events.clear();
        // An app-download ad shows the 立即下载 button, and a tap records click:209 before any
        // download starts.
        window = show(load(fullAd(AdServer.APK)));
        Button download = button(window, "立即下载");
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        assertEquals(Arrays.asList("loaded", "click:209"), events);
        // not on Wi-Fi: the download waits for the user's yes
        ShadowDialog.getLatestDialog().findViewById(VideoDialog.ID_CONFIRM_DOWNLOAD).performClick();
        final Intent[] install = new Intent[1];
        // The install intent appears only after the APK download finishes, so it is polled for.
        // The one-element array lets the lambda hand the intent back.
        waitFor(() -> (install[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals(1, server.countHits("/app.apk"));
        waitFor(() -> server.countHits("/t/act?a=1&") == 1 && server.countHits("/t/act?a=6&tp=1&") == 1);
        // Neither the download nor the install stops the video, which is still playing.
        assertEquals(ShadowVideoView.START, shadowOf(find(window, VideoView.class)).getCurrentVideoState());
    }

    @Test
    public void windowAdPlaysInItsWindowWhenReadyGoesFullScreenAndBackAndIsInItAgainWhenLoadedAfterClosing() throws Exception {
        // The active network is set to a connected Wi-Fi network before this ad is loaded.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        WindowVideoAd ad = VideoAdService.createWindowVideoAd(activity, container, AdServer.unitId(AdServer.LANDING));
        ad.setVideoAdListener(listener);
        load(ad);
        // The ready callback and the start of playback are posted to the main looper, so it is
        // drained before events is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("loaded", "ready"), events);
        // The SDK adds its VideoWindow as the first child of the container it was given.
        VideoWindow window = (VideoWindow) container.getChildAt(0);
        ShadowVideoView video = shadowOf(find(window, VideoView.class));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // Full screen moves the same window under the activity's decor view and sends the a=102
        // report. Leaving full screen puts it back in the container, still playing.
        button(window, "全屏").performClick();
        assertSame(activity.getWindow().getDecorView(), window.getParent());
        waitFor(() -> server.countHits("/t/act?a=102&") == 1);
        button(window, "退出全屏").performClick();
        assertSame(container, window.getParent());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // After playback ends and the ad is closed, loading again places the window back into the
        // original container.
        video.getOnCompletionListener().onCompletion(null);
        button(window, "关闭").performClick();
        load(ad);
        assertSame(container, window.getParent());
    }

    @Test
    public void anInstallReachesOnlyTheShownAdThatIsNotDestroyed() throws Exception {
        // Three APK ads: one shown and then destroyed, one loaded but never shown, and one shown.
        // Only the last one may react to the install.
        FullScreenVideoAd destroyed = load(fullAd(AdServer.APK));
        show(destroyed);
        destroyed.destroy();
        load(fullAd(AdServer.APK)); // loaded, never shown
        show(load(fullAd(AdServer.APK)));
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + AdServer.APP_PACKAGE)));
        waitFor(() -> server.countHits("/t/act?a=2&") > 0);
        // Of the three ads, only the shown, live one finishes, with code 211, and its
        // VideoActivity is finished while the host activity stays open.
        assertEquals(Arrays.asList("loaded", "loaded", "loaded", "finished:211"), events);
        assertTrue(videoActivity.isFinishing());
        assertFalse(activity.isFinishing());
        // The install report is sent exactly once, not once per ad.
        assertEquals(1, server.countHits("/t/act?a=2&"));
    }

    @Test
    public void noFillServerErrorAndResourceDownloadErrorFailTheLoadWithTheirCodes() throws Exception {
        // Each failed load still ends the load helper's wait, because a failure callback adds an
        // event too.
        load(fullAd(AdServer.NO_FILL));
        load(fullAd(AdServer.ERROR));
        // The video zip cannot be saved: a folder stands where its download goes.
        String zip = server.getBaseUrl() + "/video/v.zip";
        // The SDK saves the zip under the video root as the URL's hashCode followed by
        // ".zip.temp". A directory created at that path makes saving fail, giving code 400.
        assertTrue(new File(FileUtils.getVideoRootPath(), zip.hashCode() + ".zip.temp").mkdirs());
        FullScreenVideoAd ad = load(fullAd(AdServer.LANDING));
        // Codes in order: 201 for no fill, 204 for the server error and 400 for the resource that
        // could not be saved.
        assertEquals(Arrays.asList("failed:201", "failed:204", "failed:400"), events);
        assertFalse(ad.isReady());
    }

    /**
     * Builds a full-screen ad for the server slot given and attaches the recording listener.
     */
    private FullScreenVideoAd fullAd(int slot) {
        FullScreenVideoAd ad = VideoAdService.createFullModelVideoAd(activity, AdServer.unitId(slot));
        ad.setVideoAdListener(listener);
        return ad;
    }

    /**
     * Waits for any new event, success or failure alike, so callers must check events themselves.
     * The count taken before loadAd keeps older events from ending the wait.
     */
    private <T extends VideoAd> T load(T ad) throws Exception {
        final int before = events.size();
        ad.loadAd();
        waitFor(() -> events.size() > before);
        return ad;
    }

    /** showVideo starts VideoActivity; this runs it and returns its video window. */
    private VideoWindow show(FullScreenVideoAd ad) {
        ad.showVideo(activity);
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        // The started intent is checked to be for VideoActivity, then handed to Robolectric to
        // build that activity, because nothing runs a started activity by itself.
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        videoActivity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        // Lets the video window's posted setup finish before the window is taken as the first
        // child of the content view.
        shadowOf(Looper.getMainLooper()).idle();
        return (VideoWindow) ((ViewGroup) videoActivity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Finds a Button whose text equals the label, searching the whole view tree.
     */
    private static Button button(View view, String text) {
        return find(view, Button.class, text);
    }
}
