/*
 * Creates and drives one video ad through its VideoAdPlayer. The constructor checks the ad unit
 * id, creates the player and, when a container is given, a VideoWindow placed in it. A null
 * container makes the ad full-screen. loadAd registers the player for dispatcher events and asks
 * it to load. isReady checks for the downloaded file. showVideo either plays in the window or
 * hands the player to VideoActivity through its static field. Window ads move their VideoWindow
 * between the container and the activity's decor view to enter and leave full screen.
 */
package com.nordaza.ads.video.core;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.nordaza.ads.commonlib.AdSettings;
import com.nordaza.ads.commonlib.base.EventDispatcher;
import com.nordaza.ads.commonlib.core.AdType;
import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.data.AdItem;
import com.nordaza.ads.video.api.FullScreenVideoAd;
import com.nordaza.ads.video.api.VideoAdListener;
import com.nordaza.ads.video.api.WindowVideoAd;

/**
 * The SDK's video ad: owns the VideoAdPlayer that loads and plays it. Without a container it is
 * a full-screen ("full model") ad shown in VideoActivity; with one it is a window ad whose
 * VideoWindow sits in the container and can go full screen over the activity and back.
 */
public class VideoAdImpl implements FullScreenVideoAd, WindowVideoAd {
    private String adUnitId;
    private final VideoAdPlayer player;
    private final ViewGroup container;
    private VideoWindow videoWindow = null;

    public VideoAdImpl(Activity activity, String adUnitId, ViewGroup container) {
        this.adUnitId = adUnitId;
        this.container = container;
        if (activity != null) {
            // Stores the application context rather than the activity, so the shared static holds
            // no reference to the activity.
            AppUtils.appContext = activity.getApplicationContext();
        }
        // A null or empty id gives zero parts. "a-b-c" gives three parts and sets custom params a
        // and b. "a-b" or "a-b-c-d" only logs an error, and construction goes on.
        String[] parts = TextUtils.isEmpty(adUnitId) ? new String[0] : adUnitId.split("-");
        if (parts.length != 3) {
            Logger.error("VideoAd init adUnitID maybe not right.");
        } else {
            AdSettings.getInstance().setCustomParams(parts[0], parts[1]);
        }
        player = new VideoAdPlayer(activity, this);
        player.setActivity(activity);
        // Both flags follow the container. No container means full-video mode, which starts full
        // screen. A window ad starts out of full screen.
        player.setFullVideoMode(container == null);
        player.setFullScreen(container == null);
        if (container != null) {
            videoWindow = new VideoWindow(activity);
            player.setVideoWindow(videoWindow);
            // Added right away. loadAd adds it back if closeWindow has removed it since.
            container.addView(videoWindow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void setVideoAdListener(VideoAdListener listener) {
        player.setAdListener(listener);
    }

    @Override
    public void loadAd() {
        // A window removed by closeWindow has no parent, so it goes back into the container before
        // a new load.
        if (videoWindow != null && videoWindow.getParent() == null) {
            container.addView(videoWindow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // destroy() stops the player's listening; each load listens again as the constructor set it up
        EventDispatcher.getInstance().addListener(player, 3);
        EventDispatcher.getInstance().addListener(player, 4);
        EventDispatcher.getInstance().addListener(player, 13);
        EventDispatcher.getInstance().addListener(player, 5);
        // The listeners are added before the load command, so the player can receive the events
        // the load leads to.
        player.executeCommand((byte) 2);
    }

    @Override
    public boolean isReady() {
        AdItem item = player.getCurrentAdBean();
        return player.isAdValid() && item != null && item.videoPath != null
                && FileUtils.fileExists(item.videoPath.replace("file://", ""));
    }

    @Override
    public void showVideo(Activity activity) {
        if (!isReady()) {
            Logger.error("video ad is not ready");
            return;
        }
        // A window ad plays in place through the player. The activity argument is not used in this
        // case.
        if (container != null) {
            player.onAutoPlayReady();
            return;
        }
        // The handoff must be set before startActivity. VideoActivity reads it in onCreate and
        // closes if it is null.
        VideoActivity.player = player;
        activity.startActivity(new Intent(activity, VideoActivity.class));
    }

    @Override
    public void enterWindowFullScreen(Activity activity) {
        // Only window ads have a window, and a repeat call while already full screen does nothing.
        if (videoWindow == null || player.isFullScreen()) {
            return;
        }
        // The view must leave the container first, because a view can have only one parent. It
        // then covers the activity's whole decor view.
        container.removeView(videoWindow);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(videoWindow, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        player.setFullScreen(true);
        // 窗口转全屏上报
        player.reportWindowToFull();
    }

    @Override
    public void exitWindowFullScreen(Activity activity) {
        exitFullScreen(activity);
    }

    @Override
    public void exitFullScreen(Activity activity) {
        // Full-video ads have no window and return here. A window ad goes back from its current
        // parent into the container at full size.
        if (videoWindow == null || !player.isFullScreen()) {
            return;
        }
        ((ViewGroup) videoWindow.getParent()).removeView(videoWindow);
        container.addView(videoWindow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        player.setFullScreen(false);
    }

    @Override
    public void closeVideoWindow() {
        closeWindow();
    }

    @Override
    public void closeWindow() {
        // Stopping before removing means the detach records it as not playing, so adding it back
        // later does not restart the video.
        if (videoWindow != null && videoWindow.getParent() != null) {
            videoWindow.stopVideo();
            ((ViewGroup) videoWindow.getParent()).removeView(videoWindow);
        }
    }

    @Override
    public void destroy() {
        // Ends the player's event listening too. loadAd registers the player again, so the ad can
        // be loaded after this.
        player.destroyAd();
        player.unregister();
    }

    @Override
    public AdType getAdType() {
        return AdType.VIDEO_AD;
    }

    @Override
    public String getAdUnitID() {
        return adUnitId;
    }

    @Override
    public void setAdUnitID(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    public int getAdWidth() {
        // Video ads report no fixed size.
        return 0;
    }

    @Override
    public int getAdHeight() {
        return 0;
    }
}
