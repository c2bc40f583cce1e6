/*
 * Hosts the interstitial ad view full-screen and ties this activity's life cycle to the controller
 * set in the static field. onCreate finishes at once if there is no controller or view; otherwise
 * it points the controller's context at this activity and moves the view in. onResume asks the
 * controller to resume display. onDestroy hands the view back, restores the application context
 * and reports the close.
 */
package com.nordaza.ads.interstitial.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.nordaza.ads.commonlib.util.Logger;
import com.nordaza.ads.interstitial.core.InterstitialAdController;

/**
 * 全屏展示插屏广告视图；关闭时通知控制器
 */
public class InterstitialActivity extends Activity {

    public static InterstitialAdController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before any content is set, so it comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (controller == null || controller.getAdView() == null) {
            Logger.error("InterstitialActivity has no ad to show");
            finish();
            return;
        }
        // closeAd() 通过context关闭本页面
        controller.setContext(this);
        View adView = controller.getAdView();
        // A view that still has a parent cannot be added to another, so it is detached from any
        // earlier host first.
        removeFromParent(adView);
        setContentView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (controller != null) {
            controller.resumeDisplayState();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the activity the controller currently points at cleans up, so an older instance
        // destroyed after a newer one took over does not close the ad.
        if (controller != null && controller.getContext() == this) {
            removeFromParent(controller.getAdView());
            // Switching back to the application context leaves the controller no reference to the
            // destroyed activity.
            controller.setContext(getApplicationContext());
            controller.onAdClosed();
        }
    }

    private static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
