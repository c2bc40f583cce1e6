package com.nordaza.ads.nativead.video.view;

import android.view.View;

/**
 * 视图滑动监听: the tracked view, its scroll position now and when tracking began.
 */
public interface ViewScrollListener {
    void onScroll(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
}
