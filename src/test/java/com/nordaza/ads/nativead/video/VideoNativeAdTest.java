/*
 * Tests VideoNativeAd, MediaView, VideoNativeAdView and VideoNativeAdsManager under Robolectric
 * against a local AdServer started for each test. The load helper waits for the "received"
 * callback. The show helper then builds a vertical list inside a ScrollView: the 300×200 ad view
 * with its MediaView sits at the top, followed by a 5000 px filler so that scrolling can move the
 * ad off screen. The shadow media player reports a 3000 ms length for every source, which the
 * completion test matches. Reflection reaches private state the tests need: the observer's layout
 * listeners, DownloadManager2's task list, the ad's controller, and the hidden scroll dispatch
 * Robolectric never calls.
 */
package com.nordaza.ads.nativead.video;

import static com.nordaza.ads.SdkTestSupport.settle;
import static com.nordaza.ads.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.VideoView;

import com.nordaza.ads.SdkTestSupport;
import com.nordaza.ads.commonlib.activity.BrowserAdActivity;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.data.JsonAdResponse;
import com.nordaza.ads.download.DownloadManager2;
import com.nordaza.ads.download.DownloadTask;
import com.nordaza.ads.nativead.video.controller.VideoNativeAdController;
import com.nordaza.ads.nativead.video.listener.VideoNativeAdListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class VideoNativeAdTest {
    private AdServer server;
    private Activity activity;
    /**
     * Tags from the native ad listener, or from a manager callback, in arrival order.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Set by show, and mediaView by show or directly by a test; the video helper always reads the
     * current mediaView.
     */
    private VideoNativeAdView adView;
    private MediaView mediaView;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = SdkTestSupport.start(activity);
        // Every data source reports a 3000 ms duration, the same position playedPlayer is set to.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loadedAdGivesItsTextImagesShotAndUnpackedVideo() throws Exception {
        VideoNativeAd ad = load(AdServer.LANDING);
        assertTrue(server.getLastBid().contains("\"adslot_type\":2"));
        assertEquals("示例广告", ad.getTitle());
        assertEquals("打开示例页面", ad.getDescription());
        assertEquals("查看", ad.getButtonContent());
        assertEquals(server.getBaseUrl() + "/img/icon.png", ad.getIconImage().getUrl());
        assertNotNull(ad.getIconImage().getDrawable());
        assertNotNull(ad.getLogoImage().getDrawable());
        assertTrue(ad.isReady());

        mediaView = new MediaView(activity);
        mediaView.setNativeAd(ad);
        // MediaView child 1 is an image that receives a drawable from the ad. The video path
        // points under the video root, at an unpacked file of 2048 bytes.
        assertNotNull(((ImageView) mediaView.getChildAt(1)).getDrawable());
        String path = video().getVideoPath();
        assertTrue(path, path.startsWith("file://" + FileUtils.getVideoRootPath()) && path.endsWith("video.mp4"));
        assertEquals(2048, new File(path.substring("file://".length())).length());
    }

    @Test
    public void mediaViewHandsOnlyAVideoFileThatExistsToThePlayer() throws Exception {
        VideoNativeAd ad = load(AdServer.LANDING);
        mediaView = new MediaView(activity);
        mediaView.setNativeAd(ad);
        // The file behind the ad's video path is reused. Passed straight to setVideoPath it
        // reaches the player unchanged, but once deleted, setNativeAd leaves the player with no
        // path at all.
        File file = new File(Uri.parse(video().getVideoPath()).getPath());
        mediaView = new MediaView(activity);
        mediaView.setVideoPath(file.getPath());
        assertEquals(file.getPath(), video().getVideoPath());

        assertTrue(file.delete());
        mediaView = new MediaView(activity);
        mediaView.setNativeAd(ad);
        assertNull(video().getVideoPath());
    }

    @Test
    public void adViewShownAgainInAListKeepsOneLayoutListener() throws Exception {
        // Removing and re-adding the ad view three times must leave the scroll's global layout
        // listener count as it was, so each attach does not add another listener.
        ScrollView scroll = show(load(AdServer.LANDING));
        int before = layoutListeners(scroll);
        LinearLayout list = (LinearLayout) adView.getParent();
        for (int i = 0; i < 3; i++) {
            list.removeView(adView);
            list.addView(adView, 0);
            idle();
        }
        assertEquals(before, layoutListeners(scroll));
    }

    /**
     * Reads ViewTreeObserver's private listener list and calls size on its runtime class. The
     * method is looked up on that class itself, so it must be declared there.
     */
    private static int layoutListeners(View view) throws Exception {
        Field field = ViewTreeObserver.class.getDeclaredField("mOnGlobalLayoutListeners");
        field.setAccessible(true);
        Object listeners = field.get(view.getViewTreeObserver());
        Method size = listeners.getClass().getDeclaredMethod("size");
        size.setAccessible(true);
        return (int) size.invoke(listeners);
    }

    @Test
    public void managerLoadsSeveralAdsAndHandsThemOutInTurn() throws Exception {
        // A manager for three ads returns null before loading. After one callback carrying the
        // unit id and 0 failures it hands out three distinct ads, then starts over: the fourth
        // call gives the first again.
        VideoNativeAdsManager manager = new VideoNativeAdsManager(AdServer.unitId(AdServer.LANDING), 3);
        assertNull(manager.nextCacheAd());
        manager.loadAds((unitId, failed) -> events.add("loaded " + unitId + " failed " + failed));
        waitFor(() -> !events.isEmpty());
        assertEquals("loaded " + AdServer.unitId(AdServer.LANDING) + " failed 0", events.get(0));
        VideoNativeAd first = manager.nextCacheAd();
        VideoNativeAd second = manager.nextCacheAd();
        VideoNativeAd third = manager.nextCacheAd();
        assertFalse(first == second || second == third || first == third);
        assertSame(first, manager.nextCacheAd());
        assertEquals("示例广告", third.getTitle());
        // After release, nothing is handed out.
        manager.release();
        assertNull(manager.nextCacheAd());
    }

    @Test
    public void managerLoadingAgainBeforeTheAnswersReportsTheNewBatchOnce() throws Exception {
        VideoNativeAdsManager manager = new VideoNativeAdsManager(AdServer.unitId(AdServer.LANDING), 2);
        // The second loadAds comes before any answer: only the second callback runs, and only
        // once.
        manager.loadAds((unitId, failed) -> events.add("first batch"));
        manager.loadAds((unitId, failed) -> events.add("loaded, failed " + failed));
        waitFor(() -> !events.isEmpty());
        settle();
        assertEquals(Arrays.asList("loaded, failed 0"), events);
        // Two ads alternate: calls 1 and 2 differ, and calls 3, 4 and 5 give A, B and A, so the
        // third and fifth return the same ad.
        assertFalse(manager.nextCacheAd() == manager.nextCacheAd());
        VideoNativeAd first = manager.nextCacheAd();
        manager.nextCacheAd();
        assertSame(first, manager.nextCacheAd());
    }

    @Test
    public void videoAutoPlaysOnScreenPausesOffScreenAndReportsImpressionOnCompletion() throws Exception {
        VideoNativeAd ad = load(AdServer.LANDING);
        // With autoplay on, the video starts once the ad view is laid out on screen.
        ad.enableAutoPlayVideo();
        ScrollView scroll = show(ad);
        waitFor(() -> video().getCurrentVideoState() == ShadowVideoView.START);

        // Scrolling 3000 px moves the 200 px ad out of view. The scroll notice makes the SDK
        // pause, and child 1 shows again.
        scroll.scrollTo(0, 3000);
        scrollNotice(scroll);
        waitFor(() -> video().getCurrentVideoState() == ShadowVideoView.PAUSE);
        assertEquals(View.VISIBLE, mediaView.getChildAt(1).getVisibility());

        // Completion is passed a player at 3000 ms, so the reports carry pt=3 and the listener
        // gets display.
        video().getOnCompletionListener().onCompletion(playedPlayer());
        waitFor(() -> server.countHits("/t/imp") == 1 && server.countHits("/t/act?a=4,5") == 1);
        assertTrue(server.getHits().toString(), server.getHits().toString().contains("&pt=3&"));
        assertTrue(events.contains("display"));
    }

    @Test
    public void tappingThePlayIconPlaysTheVideoWhenAutoPlayIsOff() throws Exception {
        VideoNativeAd ad = load(AdServer.LANDING);
        show(ad);
        assertFalse(video().getCurrentVideoState() == ShadowVideoView.START);
        // Child 2 of MediaView is the play icon, which starts playback when autoplay is off.
        mediaView.getChildAt(2).performClick();
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
    }

    @Test
    public void clickOnLandingAdOpensItsPage() throws Exception {
        show(load(AdServer.LANDING));
        // A tap anywhere on the registered ad view counts as the click.
        adView.performClick();
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BrowserAdActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.getBaseUrl() + "/landing.html", BrowserAdActivity.url);
        assertTrue(events.contains("click"));
        waitFor(() -> server.countHits("/t/imp") == 1);
    }

    @Test
    public void clickOnAppAdReportsDownloadsAndOffersTheApk() throws Exception {
        show(load(AdServer.APK));
        adView.performClick();
        // Both reports and the install intent come in asynchronously, so each is polled.
        waitFor(() -> server.countHits("/t/act?a=1&") == 1 && server.countHits("/t/act?a=6&") == 1);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(events.contains("click"));

        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + AdServer.APP_PACKAGE));
        RuntimeEnvironment.getApplication().sendBroadcast(added);
        waitFor(() -> server.countHits("/t/act?a=2&") == 1);
    }

    @Test
    public void clickOnAdWithoutClickOrLandingAddressesIsHandled() throws Exception {
        VideoNativeAd landing = load(AdServer.LANDING);
        // With no click URLs, a click still opens the landing page.
        controller(landing).getAdInfo().clickUrls.clear();
        show(landing);
        // Cleared first so the next assertion proves this click set the url.
        BrowserAdActivity.url = null;
        adView.performClick();
        assertEquals(server.getBaseUrl() + "/landing.html", BrowserAdActivity.url);
        assertEquals(BrowserAdActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        events.clear();
        VideoNativeAd appAd = load(AdServer.APK);
        // An app ad with no landing URL still reports the click but starts no activity at all.
        controller(appAd).getAdInfo().landingUrls.clear();
        show(appAd);
        adView.performClick();
        assertTrue(events.contains("click"));
        settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void noFillReportsFailureAndAnExpiredAdIsLoadedAgain() throws Exception {
        VideoNativeAd noFill = newAd(AdServer.NO_FILL);
        noFill.loadAd();
        waitFor(() -> events.contains("failed 201"));
        // A failed load leaves the ad with no title.
        assertNull(noFill.getTitle());

        VideoNativeAd ad = load(AdServer.EXPIRED);
        assertFalse(ad.checkAdIsExpire());
        ((JsonAdResponse) controller(ad).getAdResponse()).timestamp -= 2 * 60 * 1000;
        assertTrue(ad.checkAdIsExpire());
        assertFalse(ad.isReady());
        events.clear();
        ad.loadAd();
        waitFor(() -> events.contains("received"));
        assertEquals(3, server.countHits("/bid"));
    }

    @Test
    public void videoThatCannotBeDownloadedFailsTheAdOnce() throws Exception {
        // The screenshot download is held open so the ad is still waiting for it when the video
        // download fails with code 2. Finishing the held download afterwards must add no second
        // failure.
        DownloadTask shot = hold(server.getBaseUrl() + "/img/shot.png");
        newAd(AdServer.NO_VIDEO).loadAd();
        waitFor(() -> events.contains("failed 2"));
        DownloadManager2.getInstance().onTaskFinished(shot);
        settle();
        assertEquals(Arrays.asList("failed 2"), events);
    }

    @Test
    public void managerWhoseVideosCannotBeDownloadedReportsOnce() throws Exception {
        DownloadTask shot = hold(server.getBaseUrl() + "/img/shot.png");
        // A manager of three reports its failure once, with all three failed.
        new VideoNativeAdsManager(AdServer.unitId(AdServer.NO_VIDEO), 3).loadAds((unitId, failed) -> events.add("failed " + failed));
        waitFor(() -> !events.isEmpty());
        DownloadManager2.getInstance().onTaskFinished(shot);
        settle();
        assertEquals(Arrays.asList("failed 3"), events);
    }

    /** A download of url that is still running (so the SDK waits for it) until the test finishes it as a success. */
    @SuppressWarnings("unchecked")
    private static DownloadTask hold(String url) throws Exception {
        // isSuccess returns true so that onTaskFinished treats the held download as a success, and
        // startDownload does nothing, so the download never actually runs.
        DownloadTask task = new DownloadTask() {
            public String getUrl() { return url; }
            public Boolean isSuccess() { return true; }
            public void startDownload() { }
        };
        // Adding the task to DownloadManager2's private list makes the manager see the url as
        // already downloading.
        Field tasks = DownloadManager2.class.getDeclaredField("tasks");
        tasks.setAccessible(true);
        ((List<DownloadTask>) tasks.get(DownloadManager2.getInstance())).add(task);
        return task;
    }

    /**
     * The controller sits in VideoNativeAd's private adManager field and gives the tests the ad
     * info and the response.
     */
    private static VideoNativeAdController controller(VideoNativeAd ad) throws Exception {
        Field manager = VideoNativeAd.class.getDeclaredField("adManager");
        manager.setAccessible(true);
        return (VideoNativeAdController) manager.get(ad);
    }

    /**
     * Creates the ad without loading it, and records each listener callback as a short tag.
     */
    private VideoNativeAd newAd(int slot) {
        VideoNativeAd ad = new VideoNativeAd(AdServer.unitId(slot));
        ad.setNativeAdListener(new VideoNativeAdListener() {
            @Override
            public void onReceiveAd(VideoNativeAd a) {
                events.add("received");
            }

            @Override
            public void onDisplayAd(VideoNativeAd a) {
                events.add("display");
            }

            @Override
            public void onClickAd(VideoNativeAd a) {
                events.add("click");
            }

            @Override
            public void onFailed(VideoNativeAd a, int error) {
                events.add("failed " + error);
            }
        });
        return ad;
    }

    /**
     * Waits only for "received", so it is used only for slots expected to fill.
     */
    private VideoNativeAd load(int slot) throws Exception {
        VideoNativeAd ad = newAd(slot);
        ad.loadAd();
        waitFor(() -> events.contains("received"));
        return ad;
    }

    /** The app's layout: a scrolling list with the ad view (a MediaView inside) at the top. */
    private ScrollView show(VideoNativeAd ad) throws Exception {
        adView = new VideoNativeAdView(activity);
        mediaView = new MediaView(activity);
        // The MediaView is placed inside the ad view before the ad is bound to it and the ad view
        // is registered.
        adView.addView(mediaView);
        mediaView.setNativeAd(ad);
        ad.registerView(adView);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.addView(adView, new LinearLayout.LayoutParams(300, 200));
        list.addView(new View(activity), new LinearLayout.LayoutParams(300, 5000));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        activity.setContentView(scroll);
        // Runs layout and the attach callbacks before tests look at playback.
        idle();
        return scroll;
    }

    /** Robolectric draws no frames, so the scroll notice the next frame gives the tree observer is sent here. */
    private static void scrollNotice(ScrollView scroll) throws Exception {
        // Calls the observer's hidden dispatch method so that the SDK's scroll listeners run.
        Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(scroll.getViewTreeObserver());
    }

    private ShadowVideoView video() {
        // MediaView child 0 is the VideoView.
        return shadowOf((VideoView) mediaView.getChildAt(0));
    }

    /** A platform player that has played the whole 3 s video. */
    private static MediaPlayer playedPlayer() throws Exception {
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("file:///v.mp4");
        // Preparing and starting puts the shadow player into a playing state before its position
        // is set to the full 3000 ms.
        player.prepare();
        player.start();
        shadowOf(player).setCurrentPosition(3000);
        return player;
    }

    private static void idle() {
        // Gives the main looper 100 ms in five 20 ms steps.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
