/*
 * Hosts a full-screen video ad. On create it takes the player handed over through the static
 * field, builds a VideoWindow, gives the player this activity and the window, loads the current ad
 * and its picture, and shows the window. Resume, pause and configuration changes go to the player,
 * and the back key goes to the window. The static handoff must be set before the activity starts.
 * onDestroy clears it only if it still holds this activity's player.
 */
package com.nordaza.ads.video.core;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.nordaza.ads.commonlib.util.Logger;

/**
 * Full-screen player of a full-screen video ad: builds the VideoWindow, binds it to the ad's
 * player and reports pause, resume, rotation and the back key to it. The player finishes it.
 */
public class VideoActivity extends Activity {
    /**
     * The player of the ad to show, set by the ad before it starts this activity.
     */
    static VideoAdPlayer player = null;

    private VideoAdPlayer videoAdPlayer;
    private VideoWindow videoWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in an instance field so later callbacks use this activity's player even if the
        // static field changes meanwhile.
        videoAdPlayer = player;
        // With no player handed over there is nothing to show, so the activity closes at once. The
        // null checks in the other callbacks cover this state.
        if (videoAdPlayer == null) {
            Logger.error("VideoActivity has no video ad to show");
            finish();
            return;
        }
        // Must come before setContentView below, because window features can only be requested
        // before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(videoAdPlayer.isScreenRotatable() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        videoWindow = new VideoWindow(this);
        // The player learns the activity and window before refreshPicture. Setting the ad on the
        // play window also resets its played time and finished flag.
        videoAdPlayer.setActivity(this);
        videoAdPlayer.setVideoWindow(videoWindow);
        videoWindow.getVideoPlayWindow().setVideoAdBean(videoAdPlayer.getCurrentAdBean());
        videoAdPlayer.refreshPicture();
        setContentView(videoWindow);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoAdPlayer != null) {
            videoAdPlayer.onVideoResume();
        }
    }

    @Override
    protected void onPause() {
        if (videoAdPlayer != null) {
            videoAdPlayer.onVideoPause();
        }
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (videoAdPlayer != null) {
            videoAdPlayer.onScreenRotate(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public void onBackPressed() {
        if (videoWindow != null) {
            videoWindow.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (videoWindow != null) {
            // Stops playback and cancels the countdown ticker before the window goes away.
            videoWindow.stopVideo();
        }
        // A player already handed to a newer VideoActivity is left in place.
        if (player == videoAdPlayer) {
            player = null;
        }
        super.onDestroy();
    }
}
