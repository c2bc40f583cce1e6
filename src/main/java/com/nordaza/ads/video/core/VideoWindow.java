/*
 * Builds the whole ad view in code as three stacked layers: the VideoPlayWindow at the bottom, the
 * end-page WebView over it and the controls on top. All layers but the video start hidden.
 * setListeners must come first, because the button, end-page and bridge handlers call the
 * controller directly. While the video plays, a ticker on the main handler runs every 500 ms. It
 * updates the remaining seconds and shows skip once the skip time has played. Starting, pausing,
 * stopping, the end page and detaching cancel it. endPageShown blocks resume, skip and
 * tap-to-play, and resumeOnAttach carries the playing state across a detach.
 */
package com.nordaza.ads.video.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.data.AdItem;
import com.nordaza.ads.video.api.VideoAdService;
import com.nordaza.ads.video.api.WindowVideoAd;
import com.nordaza.ads.video.widget.VideoDialog;

import org.json.JSONObject;

/**
 * 视频广告窗口, built in code: the video (VideoPlayWindow), its controls (count down, skip once
 * v_skip seconds have played, close, detail or download button, full screen for window ads),
 * the end page (a WebView on the unzipped android.html) and the dialogs. What the user does goes
 * to the controller.
 */
public class VideoWindow extends FrameLayout {
    private VideoAdPlayer controller = null;
    private View.OnClickListener dialogClickListener = null;
    private final VideoPlayWindow videoPlayWindow;
    private final FrameLayout controls;
    private final TextView countDownView;
    private final Button skipButton;
    private final Button closeButton;
    private final Button actionButton;
    private final Button fullScreenButton;
    private final WebView endPage;
    private VideoDialog videoDialog = null;
    private boolean endPageShown = false;
    private boolean resumeOnAttach = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    // 倒计时与跳过按钮
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            AdItem bean = videoPlayWindow.getVideoAdBean();
            int position = videoPlayWindow.getCurrentPosition();
            // Remaining whole seconds, rounded down: a duration of 30000 at position 12500 gives
            // 17. A negative result is shown as 0.
            int left = (videoPlayWindow.getDuration() - position) / 1000;
            countDownView.setText(Math.max(left, 0) + "秒");
            // Skip appears once the position reaches videoSkip seconds (videoSkip 5 at 5000 ms). A
            // value of 0 or less never shows it, and neither does the end page.
            if (bean != null && bean.videoSkip > 0 && position >= bean.videoSkip * 1000 && !endPageShown) {
                skipButton.setVisibility(VISIBLE);
            }
            // Reposts itself, so it runs until removeCallbacks cancels it.
            handler.postDelayed(this, 500);
        }
    };

    public VideoWindow(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        videoPlayWindow = new VideoPlayWindow(context);
        addView(videoPlayWindow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        videoPlayWindow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 未自动播放时点击视频开始播放
                if (controller != null && !videoPlayWindow.isPlaying() && !endPageShown) {
                    controller.onAutoPlayReady();
                }
            }
        });

        endPage = new WebView(context);
        endPage.setVisibility(GONE);
        endPage.getSettings().setJavaScriptEnabled(true);
        endPage.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The end page's click and close URLs are handled here instead of being loaded.
                // Any other URL loads in the WebView.
                if (url.startsWith("biddingx://click")) {
                    onAdClick();
                    return true;
                } else if (url.startsWith("biddingx://close")) {
                    onCloseClick();
                    return true;
                }
                return false;
            }
        });
        // Exposed to the page's script as adBridge, which needs the JavaScript enabled above.
        endPage.addJavascriptInterface(new JsBridge(), "adBridge");
        addView(endPage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Added last, so the controls sit above both the end page and the video.
        controls = new FrameLayout(context);
        controls.setVisibility(GONE);
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        countDownView = new TextView(context);
        countDownView.setTextColor(Color.WHITE);
        // Half-transparent black behind the countdown text.
        countDownView.setBackgroundColor(0x80000000);
        controls.addView(countDownView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));

        LinearLayout top = new LinearLayout(context);
        controls.addView(top, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        skipButton = addButton(top, "跳过");
        skipButton.setVisibility(GONE);
        skipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onPlayEnded();
            }
        });
        closeButton = addButton(top, "关闭");
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClick();
            }
        });

        LinearLayout bottom = new LinearLayout(context);
        controls.addView(bottom, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        fullScreenButton = addButton(bottom, "全屏");
        fullScreenButton.setVisibility(GONE);
        fullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // setListeners hides this button in full-video mode, so it only appears for window
                // ads and the controller's ad can be used as a WindowVideoAd.
                WindowVideoAd ad = (WindowVideoAd) controller.videoAd;
                if (controller.isFullScreen()) {
                    ad.exitWindowFullScreen(controller.activity);
                } else {
                    ad.enterWindowFullScreen(controller.activity);
                }
                // The label is read after the call, so it reflects the full-screen flag the ad has
                // just changed.
                fullScreenButton.setText(controller.isFullScreen() ? "退出全屏" : "全屏");
            }
        });
        actionButton = addButton(bottom, "查看详情");
        actionButton.setVisibility(GONE);
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdClick();
            }
        });
    }

    private Button addButton(LinearLayout parent, String label) {
        Button button = new Button(getContext());
        button.setText(label);
        parent.addView(button);
        return button;
    }

    /**
     * The controller hears the player's completion and errors and what the user does here.
     */
    public void setListeners(VideoAdPlayer controller) {
        this.controller = controller;
        // The controller serves as both the completion and the error listener of the video.
        videoPlayWindow.setListeners(controller, controller);
        fullScreenButton.setVisibility(controller.isFullVideoMode() ? GONE : VISIBLE);
    }

    /**
     * Gets the clicks on the buttons of the dialogs this window shows.
     */
    public void setDialogClickListener(View.OnClickListener listener) {
        this.dialogClickListener = listener;
    }

    public VideoPlayWindow getVideoPlayWindow() {
        return videoPlayWindow;
    }

    public void setControlsVisible(boolean visible) {
        controls.setVisibility(visible ? VISIBLE : GONE);
        // Close shows on the end page. During play it shows only if the service allows closing a
        // playing video.
        closeButton.setVisibility(endPageShown || VideoAdService.isCloseVideoEnable() ? VISIBLE : GONE);
    }

    public void setVideoPicture(Bitmap bitmap) {
        videoPlayWindow.setPicture(bitmap);
        // While the video plays, the picture is stored but not shown over it.
        if (!videoPlayWindow.isPlaying()) {
            videoPlayWindow.showPicture();
        }
    }

    public void preparePicture() {
        if (controller != null && controller.getCurrentAdBean() != null) {
            // Only stores the picture. showPicture is what makes it visible.
            videoPlayWindow.setPicture(controller.getCurrentAdBean().image);
        }
    }

    public void showPicture() {
        videoPlayWindow.showPicture();
    }

    public void showDetailButton() {
        actionButton.setText("查看详情");
        actionButton.setVisibility(VISIBLE);
    }

    public void showDownloadButton() {
        actionButton.setText("立即下载");
        actionButton.setVisibility(VISIBLE);
    }

    public void showAppInstalled() {
        actionButton.setText("打开应用");
        actionButton.setVisibility(VISIBLE);
    }

    public void setVideoPath(String path) {
        // A new path leaves the end page and hides skip until the ticker shows it again.
        endPageShown = false;
        endPage.setVisibility(GONE);
        skipButton.setVisibility(GONE);
        countDownView.setVisibility(VISIBLE);
        videoPlayWindow.setVisibility(VISIBLE);
        videoPlayWindow.setVideoPath(path);
    }

    public void startVideo() {
        videoPlayWindow.start();
        // Removing before posting keeps a single ticker running when start is called again.
        handler.removeCallbacks(ticker);
        handler.post(ticker);
    }

    /**
     * Starts a paused video again, unless a dialog is up or the video is over.
     */
    public void resumeVideo() {
        // After the exit dialog closes, the dialog check no longer blocks. A finished video stays
        // on its end page.
        if ((videoDialog == null || !videoDialog.isShowing()) && !endPageShown && !videoPlayWindow.isPlayFinished()) {
            startVideo();
        }
    }

    public void pauseVideo() {
        videoPlayWindow.pause();
        handler.removeCallbacks(ticker);
    }

    public void stopVideo() {
        videoPlayWindow.stop();
        handler.removeCallbacks(ticker);
    }

    /**
     * Seconds played.
     */
    public int getPlayTime() {
        // Whole seconds, rounded down: 12999 ms gives 12.
        return videoPlayWindow.getCurrentPosition() / 1000;
    }

    /**
     * 结束页: the unzipped page over the video; openUri is the advertised app's package.
     */
    public void showEndPage(String landingPath, String openUri) {
        endPageShown = true;
        // Marking play finished sends later close presses to onPlayCheck and makes resumeVideo do
        // nothing.
        videoPlayWindow.setPlayFinished();
        handler.removeCallbacks(ticker);
        countDownView.setVisibility(GONE);
        skipButton.setVisibility(GONE);
        // Close is always shown on the end page, whatever the service allows during play.
        closeButton.setVisibility(VISIBLE);
        endPage.setVisibility(VISIBLE);
        endPage.loadUrl(landingPath);
        if (!TextUtils.isEmpty(openUri) && AppUtils.isAppInstalled(getContext(), openUri.replace("open://", ""))) {
            showAppInstalled();
        }
    }

    public void showDialog(Activity activity, String message, VideoDialog.DialogType type, View.OnClickListener listener) {
        // Only one dialog is kept: one already showing is dismissed before the new one replaces
        // it.
        if (videoDialog != null && videoDialog.isShowing()) {
            videoDialog.dismiss();
        }
        videoDialog = new VideoDialog(activity, message, type, listener);
        videoDialog.show();
    }

    public VideoDialog getVideoDialog() {
        return videoDialog;
    }

    /**
     * The user acted on the ad: the controls stay shown.
     */
    public void onInteract() {
        setControlsVisible(true);
    }

    private void onAdClick() {
        AdItem bean = controller.getCurrentAdBean();
        // Only the first landing URL is used. With none, the click does nothing.
        if (bean != null && !bean.landingUrls.isEmpty()) {
            controller.onVideoInteract(bean.landingUrls.get(0));
        }
    }

    // 关闭：播放结束后关闭广告，播放中先询问
    private void onCloseClick() {
        // When closing mid-play is not allowed, close and back do nothing. Otherwise the video is
        // paused before the question, so it does not play on under the dialog.
        if (videoPlayWindow.isPlayFinished()) {
            controller.onPlayCheck();
        } else if (VideoAdService.isCloseVideoEnable()) {
            pauseVideo();
            showDialog(controller.activity, "", VideoDialog.DialogType.EXIT_PLAYING, dialogClickListener);
        }
    }

    /**
     * VideoActivity's back key.
     */
    void onBackPressed() {
        onCloseClick();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A window that was playing when detached, for example while moving to the decor view for
        // full screen, starts again once attached.
        if (resumeOnAttach) {
            resumeOnAttach = false;
            startVideo();
        }
        if (controller != null) {
            // Called on every attach, including each move between the container and the decor
            // view.
            controller.onSurfaceReady();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Read before super, while the view still reports its playing state. The ticker stays
        // stopped until the next start.
        resumeOnAttach = videoPlayWindow.isPlaying();
        handler.removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }

    /**
     * The end page's script: adBridge.getJSData() and adBridge.postMessage("click"|"close"|"replay").
     */
    private class JsBridge {
        @JavascriptInterface
        public String getJSData() {
            JSONObject data = controller.getJSData();
            // A null result reaches the script as an empty JSON object.
            return data == null ? "{}" : data.toString();
        }

        @JavascriptInterface
        public void postMessage(final String message) {
            // Bridge methods run on a WebView thread rather than the main one, so the message is
            // posted to the main handler for the controller to handle.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    controller.onJsMessage(message);
                }
            });
        }
    }
}
