/*
 * Shows an ad's landing page in a WebView with JavaScript on and reports the close to a listener.
 * Callers set the static url and closeListener before starting the activity. Back steps through
 * the page history first. On destroy the listener is read and cleared before it is called, so one
 * assignment fires once.
 */
package com.nordaza.ads.commonlib.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nordaza.ads.commonlib.callback.CloseListener;

/**
 * In-app browser for an ad's landing page (url); tells closeListener when it is closed.
 */
public class BrowserAdActivity extends Activity {
    public static String url = null;
    public static CloseListener closeListener = null;

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an outside browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // With no url the page stays blank; url is never cleared here, so a later launch without a
        // new url loads the same page.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        CloseListener listener = closeListener;
        closeListener = null;
        if (listener != null) {
            listener.onAdClosed();
        }
        super.onDestroy();
    }
}
