package com.nordaza.ads.video.core;

import org.json.JSONObject;

/**
 * What the video window, its end page and VideoActivity tell the video ad's controller
 * (VideoAdPlayer), and what they ask it.
 */
public interface VideoController {
    /**
     * The window is on screen and can play.
     */
    void onSurfaceReady();

    void onAdChanged();

    void onVideoPause();

    void onVideoResume();

    /**
     * The user ended the video before its end (skip).
     */
    void onPlayEnded();

    void onAutoPlayFailed();

    /**
     * Replay: plays again if the video file is still there, otherwise shows the error dialog.
     */
    void checkFileAndPlay();

    void onVideoPlay(Object args);

    /**
     * Opens the ad's click_url (landing page).
     */
    void openLandingPage(Object args);

    /**
     * Sends the click report once (args null) or the landing report (args non-null).
     */
    void onStatClick(Object args);

    void onLaunchApp(Object args);

    /**
     * The user clicked the ad; args is the click URL.
     */
    void onVideoInteract(Object args);

    /**
     * The user (or auto-play) asks a ready window ad to play.
     */
    void onAutoPlayReady();

    boolean isFullScreen();

    boolean isLandscape();

    /**
     * Data for the end page's script: the ads and the request.
     */
    JSONObject getJSData();

    void onJsMessage(String message);

    /**
     * Close pressed: closes the ad if the video has finished.
     */
    void onPlayCheck();

    void onVideoRestart();
}
