/*
 * Plays a native ad's video inside a frame that stacks three children: the video view, a snapshot
 * image over it, and a play icon on top. VideoNativeAd.bindMediaView supplies the video path and
 * snapshot, and VideoNativeAdView.setMediaView installs the prepare, completion and play-click
 * listeners. startVideo and pauseVideo share savedPosition: a pause stores the position in
 * milliseconds, and the next start seeks there. Playback then resumes in the seek-complete
 * listener that prepareVideo installs. playTime holds the watched time in whole seconds for
 * VideoNativeAd.getPlayTime, and the two visibility checks feed the visible and invisible reports
 * of VideoNativeAdView.
 */
package com.nordaza.ads.nativead.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nordaza.ads.commonlib.util.BitmapLoader;
import com.nordaza.ads.commonlib.util.FileUtils;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.nativead.video.view.AdaptiveVideoView;

import java.io.File;

public class MediaView extends FrameLayout {

    private final AdaptiveVideoView videoView;
    private final Bitmap playIconBitmap;
    private final ImageView playIconView;
    private final ImageView splashImageView;

    // 记录视频在暂停播放的时候视频播放的位置
    private int savedPosition = 0;
    /**
     * Seconds of video watched, as read by getPlayTime; it starts at 15, is set back to 15 by each
     * start from the beginning, and is overwritten from the player position by updatePlayTime.
     */
    private int playTime = 15;


    public MediaView(Context context) {
        this(context, null);
    }

    public MediaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The same params object is reused for the video and snapshot views, so the CENTER gravity
        // set below applies to both of them as well.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(params);

        // Loaded once from the app assets and reused each time the play icon is shown again after
        // a pause or completion.
        playIconBitmap = BitmapLoader.loadAsset(context, "v_play.png");

        // 初始化VideoView
        videoView = new AdaptiveVideoView(context);
        videoView.setLayoutParams(params);
        videoView.setBackgroundColor(Color.TRANSPARENT);
        videoView.setFocusable(false);

        params.gravity = Gravity.CENTER;
        // Children are added bottom to top, so the snapshot covers the video and the play icon
        // covers both until startVideo hides them.
        addView(videoView, params);

        // 初始化视频快照的View
        splashImageView = new ImageView(context);
        splashImageView.setLayoutParams(params);
        splashImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(splashImageView, params);

        // 初始播放按钮
        playIconView = new ImageView(context);
        LayoutParams playIconLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        playIconView.setLayoutParams(playIconLayoutParams);
        playIconView.setImageBitmap(playIconBitmap);
        playIconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        playIconLayoutParams.gravity = Gravity.CENTER;
        addView(playIconView, playIconLayoutParams);
    }

    /**
     * The ad pushes its video path and snapshot into this view and keeps a reference to it, which
     * it later hands to the ad view in registerView.
     */
    public void setNativeAd(VideoNativeAd videoNativeAd) {
        if (videoNativeAd == null) {
            Logger.error("MediaView setNativeAd is null");
            return;
        }
        videoNativeAd.bindMediaView(this);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {

        if(onPreparedListener == null){
            Logger.error("MediaView setOnPreparedListener is null");
            return;
        }

        videoView.setOnPreparedListener(onPreparedListener);
    }

    public void setOnCompletionListener(final MediaPlayer.OnCompletionListener onCompletionListener) {

        if(onCompletionListener == null){
            Logger.error("MediaView setOnPreparedListener is null");
            return;
        }
        videoView.setOnCompletionListener(onCompletionListener);
    }

    /**
     * Clicks on the play icon go to the given listener; onInterceptTouchEvent lets touches inside
     * the visible icon reach it.
     */
    public void setOnClickPlayListener(OnClickListener onClickPlayListener) {
        if(playIconView != null) {
            playIconView.setOnClickListener(onClickPlayListener);
        }else{
            this.setOnClickListener(onClickPlayListener);
        }
    }


    public void setVideoPath(String videoPath) {
        // The path may be given as a file:// address; the file it names must exist.
        if(!TextUtils.isEmpty(videoPath) && FileUtils.fileExists(Uri.parse(videoPath).getPath())){
            videoView.setVideoPath(videoPath);
        }else{
            Logger.error("NativeAd video file not found " + videoPath);
        }
    }

    /**
     * Fills the snapshot from the image's drawable, else from the cached file named by the URL's
     * hash code plus .png under the SSP root; a null image leaves a gray background instead.
     */
    public void setSplashImage(VideoNativeAd.Image videoSplashImage) {
        if (videoSplashImage != null) {
            Drawable splashDrawable = videoSplashImage.getDrawable();
            if (splashDrawable != null) {
                splashImageView.setImageDrawable(splashDrawable);
            } else {
                Logger.debug("initVideoSplashImage splashDrawable is null");
                if (!TextUtils.isEmpty(videoSplashImage.getUrl())) {
                    String imagePath = FileUtils.getSspRootPath() + File.separator + videoSplashImage.getUrl().hashCode() + ".png";
                    if (FileUtils.fileExists(imagePath)) {
                        // The -1 sizes are the same values NativeImage passes when no target size
                        // is given.
                        Bitmap bitmap = BitmapLoader.decodeSampledFile(imagePath, -1, -1);
                        splashImageView.setImageBitmap(bitmap);
                    } else {
                        Logger.debug("initVideoSplashImage image:" + imagePath + " not existed");
                    }
                }
            }

        } else {
            Logger.debug("initVideoSplashImage image is null");
            splashImageView.setBackgroundColor(Color.GRAY);
        }
    }

    /**
     * A saved position above zero means the video was paused: seekTo is issued and playback begins
     * in the seek-complete listener set by prepareVideo. Otherwise playback starts at the
     * beginning and playTime goes back to its default of 15.
     */
    public void startVideo() {
        Logger.debug("startVideo CurPosition = " + savedPosition);
        // 启动VideoView，根据是否暂停过，恢复之前的播放位置
        if (savedPosition > 0) {
            videoView.seekTo(savedPosition);
        } else {
            savedPosition = 0;
            videoView.start();
            playTime = 15;
        }
        // Overlays are hidden right away in both branches, without waiting for a seek to finish.
        splashImageView.setVisibility(GONE);
        playIconView.setVisibility(GONE);
    }

    /**
     * Stores the current position both as playTime in seconds and as savedPosition in
     * milliseconds, so the next startVideo resumes there; then shows the snapshot and play icon
     * over the paused frame.
     */
    public void pauseVideo() {
        // 获取视频播放的当前位置
        int currentPosition = videoView.getCurrentPosition();
        Logger.debug("pauseVideo currentPosition " + currentPosition);
        updatePlayTime(currentPosition);
        savedPosition = currentPosition;
        // 暂停VideoView
        videoView.pause();

        // 显示播放按钮
        splashImageView.setVisibility(View.VISIBLE);
        playIconView.setImageBitmap(playIconBitmap);
        playIconView.setVisibility(View.VISIBLE);
    }


    /**
     * Must be called from the player's onPrepared callback, as VideoNativeAdView does, because it
     * configures the MediaPlayer that callback passes in. Muting sets both channel volumes to
     * zero.
     */
    public void prepareVideo(boolean mutePlay, MediaPlayer mp) {
        if (mutePlay) {
            mp.setVolume(0, 0);
        }

        // Resuming after a pause goes through seekTo, so playback is started here only once the
        // seek has landed.
        mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                videoView.start();

                // 隐藏splash以及播放按钮
                splashImageView.setVisibility(View.GONE);
                playIconView.setVisibility(View.GONE);
            }
        });

    }

    /**
     * A zero argument means read the position from the video view. Milliseconds are cut to whole
     * seconds: 12500 gives 12 and 999 gives 0.
     */
    public void updatePlayTime(int currentDuration){
        currentDuration  = currentDuration != 0 ? currentDuration : videoView.getCurrentPosition();
        playTime = currentDuration / 1000;
        Logger.debug("Duration : " + playTime);
    }

    public int getPlayTime() {
        return playTime;
    }

    /**
     * VideoNativeAdView calls this after updatePlayTime has recorded the full duration, so
     * playTime keeps the video length while savedPosition is cleared.
     */
    public void onVideoCompleted(MediaPlayer mp){
        Logger.info("MediaView onCompletion ");
        if (splashImageView != null) {
            splashImageView.setVisibility(View.VISIBLE);
        }
        if (playIconView != null) {
            playIconView.setImageBitmap(playIconBitmap);
            playIconView.setVisibility(View.VISIBLE);
        }
        // 重置位置，重新开始播放
        savedPosition = 0;
    }

    /**
     * Each visible dimension must be at least half the measured one. For a 400 by 300 view, a
     * visible 200 by 150 area passes since 400 >= 400 and 300 >= 300, while 199 by 300 fails.
     */
    public boolean isVisibleEnough() {

        Rect rect = new Rect();
        boolean visible = getGlobalVisibleRect(rect);

        // 可见面积超过元素1/2面积
        if (visible && (rect.width() * 2 >= this.getMeasuredWidth()) && (rect.height() * 2 >= this.getMeasuredHeight())) {
            return true;
        }

        return false;
    }

    /**
     * True only when no part of the view is on screen, which is stricter than failing
     * isVisibleEnough.
     */
    public boolean isHidden() {
        Rect rect = new Rect();
        boolean visible = getGlobalVisibleRect(rect);
        return !visible;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (playIconView != null) {
            if (playIconView.getVisibility() == VISIBLE) {
                float x = ev.getRawX();
                float y = ev.getRawY();
                RectF playIconRect = getViewRect(playIconView);
                if (playIconRect.contains(x, y)) {
                    return super.onInterceptTouchEvent(ev);
                }
            }
        }
        return ev.getAction() == MotionEvent.ACTION_DOWN;
    }

    /**
     * Screen coordinates, matching the raw touch coordinates that onInterceptTouchEvent tests
     * against it.
     */
    public RectF getViewRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new RectF(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }




}
