/*
 * The view drives the countdown itself on the UI thread through two Runnables: startTask runs once
 * after the first attach, and tickTask reposts itself each second until elapsed reaches the show
 * duration. Durations, countdown and skip flag are read from the listener on every tick, so the
 * listener must be non-null. Detaching cancels both tasks, and because started stays true, a later
 * re-attach does not restart the countdown.
 */
package com.nordaza.ads.splash.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordaza.ads.commonlib.util.AppUtils;
import com.nordaza.ads.splash.listener.SplashEventListener;

/**
 * 开屏广告视图：全屏广告图片，右上角为倒计时/跳过按钮。
 * 依附到窗口后开始展示（onAdShow），倒计时从 getCountdownValue 秒起每秒减一，
 * 展示 getShowDurationValue 秒后结束（onAdOverTime）；跳过标志为 0 时不显示“跳过”。
 */
public class SplashAdView extends FrameLayout {
    private SplashEventListener listener = null;
    private ImageView imageView = null;
    private TextView skipView = null;
    /**
     * Seconds counted since playback started; also subtracted from the countdown label.
     */
    private int elapsed = 0;
    private boolean started = false;

    private final Runnable startTask = new Runnable() {
        @Override
        public void run() {
            listener.onAdStartPlayback();
            listener.onAdShow();
            updateSkipText();
            // The first tick comes one second after the start, when elapsed becomes 1.
            postDelayed(tickTask, 1000);
        }
    };

    private final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            elapsed++;
            // Example: a duration of 5 gives ticks at seconds 1 to 5; at the fifth, elapsed is 5,
            // onAdOverTime fires and no further tick is posted. A duration of 0 or less ends at
            // the first tick.
            if (elapsed >= listener.getShowDurationValue()) {
                listener.onAdOverTime();
            } else {
                updateSkipText();
                postDelayed(tickTask, 1000);
            }
        }
    };

    public SplashAdView(Context context, SplashEventListener l) {
        super(context);
        listener = l;
        setId(2307686);
        setBackgroundColor(Color.BLACK);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClickAd();
            }
        });
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        int pad = AppUtils.dpToPx(context, 8);
        skipView = new TextView(context);
        skipView.setTextColor(Color.WHITE);
        skipView.setBackgroundColor(0x99000000);
        skipView.setPadding(pad * 2, pad, pad * 2, pad);
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClickSkip();
            }
        });
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        // Margins are left, top, right, bottom: one pad left, three from the top, two from the
        // right.
        lp.setMargins(pad, pad * 3, pad * 2, pad);
        addView(skipView, lp);
    }

    /**
     * 设置广告图片
     * @param drawable 图片
     */
    public void setAdImage(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    /**
     * 停止倒计时
     */
    public void stopCountdown() {
        removeCallbacks(startTask);
        removeCallbacks(tickTask);
    }

    private void updateSkipText() {
        // Clamped at 0 so a countdown shorter than the duration never shows a negative number;
        // countdown 3 with elapsed 4 gives 0.
        int left = Math.max(listener.getCountdownValue() - elapsed, 0);
        if (listener.getSkipFlagValue() == 0) {
            skipView.setText(String.valueOf(left));
        } else {
            skipView.setText(left > 0 ? "跳过 " + left : "跳过");
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!started) {
            started = true;
            post(startTask);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Both pending tasks are removed, so onAdOverTime cannot fire after the view is gone.
        stopCountdown();
        super.onDetachedFromWindow();
    }
}
