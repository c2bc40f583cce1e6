/*
 * A WebView that renders an interstitial ad page and hands every navigation the page attempts to
 * the controller instead of following it. Load errors are logged and reported to the controller as
 * a show failure. Attaching to or detaching from a window is reported as the view being shown or
 * hidden.
 */
package com.nordaza.ads.interstitial.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.interstitial.core.InterstitialAdController;

/**
 * 插屏广告视图：加载广告页面，页面内的跳转（biddingx://、http、open://、market://）交给控制器处理，
 * 加入窗口时通知展示，移出窗口时通知隐藏
 */
public class InterstitialAdView extends WebView {

    private InterstitialAdController controller;

    @SuppressLint("SetJavaScriptEnabled")
    public InterstitialAdView(Context context, InterstitialAdController controller) {
        super(context);
        this.controller = controller;
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                InterstitialAdView.this.controller.onUrlLoading(url);
                // Returning true cancels the WebView's own navigation, so the page never moves on
                // by itself and the URL only reaches the controller.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.error("InterstitialAdView load error " + errorCode + " " + failingUrl);
                InterstitialAdView.this.controller.notifyShowFailed();
            }
        });
    }

    /**
     * 加载广告页面
     * @param url 广告素材地址
     */
    public void loadContent(String url) {
        Logger.debug("InterstitialAdView loadContent " + url);
        loadUrl(url);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // super runs first, so the view is already attached when the controller is told it is
        // shown.
        controller.onWebViewShown();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The controller hears of the hide on every detach, including when the view is removed
        // after closing.
        controller.onWebViewHidden();
    }
}
