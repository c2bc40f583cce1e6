/*
 * Runs three video formats end to end on a Robolectric activity against an in-process ad server
 * and prints each callback. Each stage waits through waitFor for its load callback, then drives
 * the views by hand, clicking children and firing the video completion listener itself. Callbacks
 * go into events, which the waits poll, and to standard output, so the run's output shows the
 * order they came in.
 */
package com.nordaza.ads;

import static com.nordaza.ads.SdkTestSupport.find;
import static com.nordaza.ads.SdkTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.nordaza.ads.instreamad.core.InStreamAd;
import com.nordaza.ads.instreamad.listener.InStreamAdListener;
import com.nordaza.ads.nativead.video.MediaView;
import com.nordaza.ads.nativead.video.VideoNativeAd;
import com.nordaza.ads.nativead.video.VideoNativeAdView;
import com.nordaza.ads.nativead.video.listener.VideoNativeAdListener;
import com.nordaza.ads.video.api.VideoAd;
import com.nordaza.ads.video.api.VideoAdListener;
import com.nordaza.ads.video.api.VideoAdService;
import com.nordaza.ads.video.api.WindowVideoAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import standin.AdServer;

/**
 * The SDK's calls for the formats no adapter covers (mvn -B -ntp test -Dtest=SdkExample): video-native in a
 * MediaView, in-stream in its ShowAdView, window video, against the ad stand-in. Prints the callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * Shared by all three stages, so the later waits look for a named event rather than a count.
     */
    private final List<String> events = new ArrayList<>();

    private void print(String event) {
        events.add(event);
        System.out.println("  " + event);
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdServer server = SdkTestSupport.start(activity);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is installed before any load, the condition the in-stream
        // stage's heading names.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));
        // One unit id, built for the landing reply, serves all three formats.
        String unitId = AdServer.unitId(AdServer.LANDING);
        try {
            System.out.println("Video-native: load, show in VideoNativeAdView + MediaView, play, click");
            VideoNativeAd nativeAd = new VideoNativeAd(unitId);
            nativeAd.setNativeAdListener(new VideoNativeAdListener() {
                public void onReceiveAd(VideoNativeAd ad) { print("onReceiveAd: " + ad.getTitle()); }
                public void onDisplayAd(VideoNativeAd ad) { print("onDisplayAd"); }
                public void onClickAd(VideoNativeAd ad) { print("onClickAd"); }
                public void onFailed(VideoNativeAd ad, int error) { print("onFailed " + error); }
            });
            nativeAd.loadAd();
            // The first event may be onReceiveAd or onFailed; the run goes on in both cases and
            // only the printed line tells them apart.
            waitFor(() -> events.size() == 1);
            VideoNativeAdView adView = new VideoNativeAdView(activity);
            MediaView mediaView = new MediaView(activity);
            adView.addView(mediaView);
            mediaView.setNativeAd(nativeAd);
            // registerView ties the ad to the outer view, whose click below opens the landing
            // activity.
            nativeAd.registerView(adView);
            activity.setContentView(adView);
            mediaView.getChildAt(2).performClick(); // the play icon
            // Child 0 of the media view is read as its VideoView; state prints whether the shadow
            // was started and which path or URI it was given.
            System.out.println("  video " + state((VideoView) mediaView.getChildAt(0)));
            adView.performClick();
            // Prints the component of the next activity the click started.
            System.out.println("  opened " + shadowOf(activity.getApplication()).getNextStartedActivity().getComponent());

            System.out.println("In-stream: load (Wi-Fi), show in a ShowAdView, play to the end");
            InStreamAd inStream = new InStreamAd(activity, unitId);
            inStream.setAdListener(new InStreamAdListener() {
                public void onLoadFailed(int code) { print("onLoadFailed " + code); }
                public void onAdError(int code) { print("onAdError " + code); }
                public void onLoadedSuccess() { print("onLoadedSuccess"); }
                public void onAdClick() { print("onAdClick"); }
                public void onAdFinished() { print("onAdFinished"); }
            });
            inStream.loadAd();
            // Only load success ends this wait; an onLoadFailed leaves it running until the
            // ten-second timeout fails the run.
            waitFor(() -> events.contains("onLoadedSuccess"));
            FrameLayout player = new FrameLayout(activity);
            activity.setContentView(player);
            inStream.showAd(activity, player);
            VideoView video = find(player, VideoView.class); // in the ShowAdView it added
            System.out.println("  video " + state(video));
            // Robolectric's VideoView does not play, so the completion listener the SDK set is
            // called directly, with null for the player, to end the ad.
            shadowOf(video).getOnCompletionListener().onCompletion(null);

            System.out.println("Window video: load, play in its window to the end, close");
            FrameLayout window = new FrameLayout(activity);
            activity.setContentView(window);
            // The window video ad is created for the frame it plays in; after loadAd, the wait is
            // for onReadyPlay.
            WindowVideoAd windowAd = VideoAdService.createWindowVideoAd(activity, window, unitId);
            windowAd.setVideoAdListener(new VideoAdListener() {
                public void onLoadSuccess(VideoAd ad) { print("onLoadSuccess"); }
                public void onLoadFailed(VideoAd ad, int code) { print("onLoadFailed " + code); }
                public void onPlayError(VideoAd ad, int code) { print("onPlayError " + code); }
                public void onVideoAdFinished(VideoAd ad, int reason) { print("onVideoAdFinished " + reason); }
                public void onReadyPlay(VideoAd ad) { print("onReadyPlay"); }
                public void onClickAd(int reason) { print("onClickAd " + reason); }
            });
            windowAd.loadAd();
            waitFor(() -> events.contains("onReadyPlay"));
            video = find(window, VideoView.class);
            System.out.println("  video " + state(video));
            shadowOf(video).getOnCompletionListener().onCompletion(null);
            // The close button is found by its text under the window frame; find returns null when
            // no Button carries that text.
            find(window, Button.class, "关闭").performClick();
        } finally {
            // Stopping the server in finally frees it even when a wait times out.
            server.stop();
        }
    }

    private static String state(VideoView video) {
        ShadowVideoView shadow = shadowOf(video);
        // Objects.toString falls back to the URI string when no path was set, so a video given by
        // URI still prints its source.
        return (shadow.getCurrentVideoState() == ShadowVideoView.START ? "playing " : "not playing ")
                + Objects.toString(shadow.getVideoPath(), shadow.getVideoURIString());
    }
}
