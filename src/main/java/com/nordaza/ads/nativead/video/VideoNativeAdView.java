/*
 * Container the app places an ad's views in; it reports show, visible, invisible, dismiss, click
 * and video events to a SplashControlListener. Attach reports a show, starts scroll tracking and,
 * in a posted task, checks visibility and adds a layout listener; detach removes that listener and
 * reports a dismissal. Window visibility, focus, screen state and scrolling all feed notifyVisible
 * and notifyInvisible, judged on the media view's area when one is set. setMediaView routes the
 * MediaView's prepare, completion and play-click events.
 */
package com.nordaza.ads.nativead.video;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.nativead.video.listener.SplashControlListener;
import com.nordaza.ads.nativead.video.view.ScrollTracker;
import com.nordaza.ads.nativead.video.view.ViewScrollListener;

public class VideoNativeAdView extends FrameLayout implements View.OnClickListener{


    /**
     * Created on attach if absent; released on detach only when a listener is set.
     */
    private ScrollTracker scrollMonitor;
    private SplashControlListener innerListener;
    private MediaView mediaView;
    private Context context;

    /**
     * Applied when the player is prepared, since the prepare listener reads this field at that
     * moment rather than when it is installed.
     */
    private boolean mutePlayVideo = false;

    /**
     * Lets scroll events report visible once until the view is seen hidden again; the other
     * visibility callbacks neither check nor change it.
     */
    private boolean notifiedVisible = false;

    // The layout listener of the current attach, removed again on detach.
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public VideoNativeAdView(@NonNull Context context) {
        this(context, null);
    }

    public VideoNativeAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoNativeAdView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        if (mediaView != null) {
            mediaView.updatePlayTime(0);
        }
        if (innerListener == null) {
            Logger.error("VideoNativeAdView not register to VideoNativeAd");
        } else {
            innerListener.onAdClick();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (mediaView != null){
            if (mediaView.getVisibility() == VISIBLE) {
                return mediaView.onInterceptTouchEvent(ev);
            }
        }

        return ev.getActionMasked() == MotionEvent.ACTION_DOWN || super.onInterceptTouchEvent(ev);
    }


    public void setNativeAdInnerListener(SplashControlListener listener) {
        if(listener == null){
            Logger.error("VideoNativeAdView setVideoNativeAdInnerListener param is null");
            return;
        }
        this.innerListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        Logger.debug("VideoNativeAdView " + this.getTag() + " onAttachedToWindow ");
        if (innerListener != null) {
            innerListener.onAdShow();
        } else {
            Logger.debug("VideoNativeAdView onAttachedToWindow VideoNativeAdInnerListener is null");
        }

        if (scrollMonitor == null) {
            scrollMonitor = new ScrollTracker();
        }
        // Scroll events report visible once per visible stretch, guarded by notifiedVisible, and
        // report invisible whenever the view is not VISIBLE or fully off screen.
        scrollMonitor.track(this, new ViewScrollListener() {
            @Override
            public void onScroll(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (getVisibility() == VISIBLE && isVisibleOnScreen() && !notifiedVisible) {
                    notifiedVisible = true;
                    notifyVisible();
                } else if (getVisibility() != VISIBLE || isHidden()) {
                    notifiedVisible = false;
                    notifyInvisible();
                }
            }
        });

        // Posted so the check runs after layout; before that, the measured size and visible rect
        // that isVisibleOnScreen uses may not yet be set.
        this.post(new Runnable() {
            @Override
            public void run() {
                if (getVisibility() == VISIBLE && isVisibleOnScreen()) {
                    notifyVisible();
                }
                // One layout listener is added per attach and removed on detach. Layout changes
                // only report hidden states.
                layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (isHidden()) {
                            notifyInvisible();
                        }
                    }
                };
                getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }
        });

    }

    private void notifyVisible() {
        if (innerListener == null) {
            Logger.debug("VideoNativeAdView notifyVisible NativeAdInnerListener is null");
        } else {
            innerListener.onAdVisible();
        }
    }

    private void notifyInvisible() {
        if (innerListener == null) {
            Logger.debug("VideoNativeAdView notifyInvisible NativeAdInnerListener is null");
        } else {
            innerListener.onAdInvisible();
        }
    }

    public void pauseVideo() {
        if(mediaView != null){
            mediaView.pauseVideo();
        }
    }

    /**
     * Resumes from the saved position if paused, otherwise starts from the beginning.
     */
    public void resumeVideo() {
        if(mediaView != null){
            mediaView.startVideo();
        }
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);

        if (screenState == View.SCREEN_STATE_OFF) {
            Logger.info("onScreenStateChanged SCREEN_STATE_OFF");
            notifyInvisible();
        } else if (screenState == View.SCREEN_STATE_ON) {
            if (AppUtils.isScreenLocked(context)) {
                Logger.info("onScreenStateChanged SCREEN_STATE_ON lock");
            }else{
                Logger.info("onScreenStateChanged SCREEN_STATE_ON not lock");
                if (isVisibleOnScreen()) {
                    Logger.info("onScreenStateChanged SCREEN_STATE_ON notifyVisible ");
                    notifyVisible();
                }else{
                    Logger.info("onScreenStateChanged SCREEN_STATE_ON notifyVisible ");
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes the listener stored by the attach that added it.
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

        if (innerListener == null) {
            Logger.debug("VideoNativeAdView onDetachedFromWindow NativeAdInnerListener is null");
        } else {
            // The dismissal is reported on detach. The scroll tracker is released only inside this
            // branch, when a listener is set.
            innerListener.onAdDismiss();
            if (scrollMonitor != null) {
                scrollMonitor.untrackAll();
                scrollMonitor = null;
            }
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        if (visibility == VISIBLE && (isVisibleOnScreen())) {
            notifyVisible();

        } else if (visibility != VISIBLE || isHidden()) {
            notifyInvisible();
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if (hasWindowFocus && isVisibleOnScreen()) {
            notifyVisible();
        } else if (!hasWindowFocus || isHidden()) {
            notifyInvisible();
        }
    }

    /**
     * Uses the media view's check when one is set; the fallback applies the same
     * half-per-dimension rule to this view, so a 600 by 400 view needs at least 300 by 200 of it
     * on screen.
     */
    private boolean isVisibleOnScreen() {
        if (mediaView != null) {
            return mediaView.isVisibleEnough();
        } else {
            Rect rect = new Rect();
            boolean visible = getGlobalVisibleRect(rect);

            if (visible && (rect.width() * 2 >= this.getMeasuredWidth()) && (rect.height() * 2 >= this.getMeasuredHeight())) {
                return true;
            }

            return false;
        }
    }

    /**
     * True only when nothing of this view, or of the media view when set, is on screen.
     */
    private boolean isHidden() {
        if (mediaView != null) {
            return mediaView.isHidden();
        } else {
            Rect rect = new Rect();
            boolean visible = getGlobalVisibleRect(rect);
            return !visible;
        }
    }


    /**
     * Called from VideoNativeAd.registerView once a media view has been bound.
     */
    protected void setMediaView(MediaView mv) {
        this.mediaView = mv;
        this.mediaView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaView.prepareVideo(mutePlayVideo, mp);
            }
        });

        this.mediaView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Logger.debug("VideoNativeAdView " + VideoNativeAdView.this.getTag() + " onCompletion " + mp.getCurrentPosition());
                // Updating with the full duration first leaves playTime at the video length in
                // seconds, so 30000 ms gives 30, before the position is reset and the listener is
                // told.
                mediaView.updatePlayTime(mp.getDuration());
                mediaView.onVideoCompleted(mp);
                innerListener.onVideoCompleted();
            }
        });

        this.mediaView.setOnClickPlayListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                innerListener.onClickPlay();
            }
        });
    }

    /**
     * Set by VideoNativeAd.registerView from the ad's mute flag.
     */
    protected void setMutePlayVideo(boolean mutePlayVideo) {
        this.mutePlayVideo = mutePlayVideo;
    }

}
