/*
 * Wraps a VideoView with an ImageView stacked above it, which shows the ad picture until the video
 * is prepared. playedMillis keeps the furthest position reached. It is saved on pause, stop and
 * completion, so the reported position never drops back after stopPlayback. A new ad or a new path
 * clears that position and the finished flag. Completion and setPlayFinished raise the flag.
 */
package com.nordaza.ads.video.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.nordaza.ads.data.AdItem;

/**
 * The playing part of the video window: the video, and the ad's picture over it until the video
 * is prepared. Keeps the ad it plays, how far it played and whether it played to the end (or
 * was ended).
 */
public class VideoPlayWindow extends FrameLayout {
    private final VideoView videoView;
    private final ImageView pictureView;
    private AdItem videoAdBean = null;
    private boolean playFinished = false;
    private int playedMillis = 0;

    public VideoPlayWindow(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        pictureView = new ImageView(context);
        pictureView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        pictureView.setVisibility(GONE);
        addView(pictureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Preparing the video hides the picture. showPicture shows it again only when an image has
        // been set.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                pictureView.setVisibility(GONE);
            }
        });
    }

    public void setVideoAdBean(AdItem videoAdBean) {
        this.videoAdBean = videoAdBean;
        // A new ad starts from zero and unfinished.
        this.playFinished = false;
        this.playedMillis = 0;
    }

    AdItem getVideoAdBean() {
        return videoAdBean;
    }

    /**
     * True once the video completed or was ended (skip).
     */
    public boolean isPlayFinished() {
        return playFinished;
    }

    void setPlayFinished() {
        playFinished = true;
    }

    void setListeners(final MediaPlayer.OnCompletionListener completionListener, MediaPlayer.OnErrorListener errorListener) {
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion sets the position to the full length before the controller hears of
                // it. The countdown then reads 0, and the played time covers the whole video.
                playedMillis = getDuration();
                playFinished = true;
                completionListener.onCompletion(mp);
            }
        });
        videoView.setOnErrorListener(errorListener);
    }

    void setVideoPath(String path) {
        playFinished = false;
        playedMillis = 0;
        videoView.setVideoPath(path);
    }

    void start() {
        videoView.start();
    }

    void pause() {
        savePosition();
        videoView.pause();
    }

    void stop() {
        savePosition();
        videoView.stopPlayback();
    }

    boolean isPlaying() {
        return videoView.isPlaying();
    }

    int getCurrentPosition() {
        // Takes the larger of the saved and live positions, because the live one can read 0 after
        // stopPlayback: saved 12000 and live 0 give 12000.
        return Math.max(playedMillis, videoView.getCurrentPosition());
    }

    /**
     * The video's length in ms: the player's, or the ad's v_duration until the player knows it.
     */
    int getDuration() {
        int duration = videoView.getDuration();
        if (duration <= 0 && videoAdBean != null) {
            // The ad's duration is in seconds: 15 gives 15000 ms. With no ad, the player's 0 or
            // negative value is returned unchanged.
            duration = videoAdBean.videoDuration * 1000;
        }
        return duration;
    }

    void setPicture(Bitmap bitmap) {
        pictureView.setImageBitmap(bitmap);
    }

    void showPicture() {
        // Without a drawable the picture stays hidden, so the black background shows instead of an
        // empty image.
        if (pictureView.getDrawable() != null) {
            pictureView.setVisibility(VISIBLE);
        }
    }

    private void savePosition() {
        playedMillis = Math.max(playedMillis, videoView.getCurrentPosition());
    }
}
