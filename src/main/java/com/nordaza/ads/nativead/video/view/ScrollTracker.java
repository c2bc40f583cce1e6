/*
 * Keeps a weak map from each tracked view to its scroll listener and starting scroll position, and
 * relays scroll changes to those listeners. One shared OnScrollChangedListener is registered on
 * each tracked view's ViewTreeObserver. track adds it, and untrack removes it only when no other
 * tracked view uses the same observer. On every scroll notification it walks all tracked entries
 * and reports each view's current scroll offsets together with the stored ones.
 */
package com.nordaza.ads.nativead.video.view;

import android.graphics.Point;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 视图滑动跟踪器
 */
public class ScrollTracker {
    /**
     * Weak keys let a view that is no longer referenced elsewhere drop out of the map without an
     * explicit untrack.
     */
    private final WeakHashMap<View, ScrollRecord> trackedViews = new WeakHashMap<View, ScrollRecord>();
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            // The callback carries no view, so every tracked view is reported on each
            // notification, including views registered on a different observer than the one that
            // fired.
            for (final Map.Entry<View, ScrollRecord> entry : trackedViews.entrySet()) {
                int l = Math.round(entry.getKey().getScrollX());
                int t = Math.round(entry.getKey().getScrollY());

                // position is set in track and not changed here, so oldl and oldt stay at the
                // offsets recorded when the view was last tracked.
                final int oldl = entry.getValue().position.x;
                final int oldt = entry.getValue().position.y;

                entry.getValue().listener.onScroll(entry.getKey(), l, t, oldl, oldt);
            }
        }
    };

    public void track(View view, ViewScrollListener listener) {
        if (view == null || listener == null) return;

        // Removing and then adding avoids a second registration when another tracked view already
        // put the listener on this observer. Re-tracking an already tracked view skips this and
        // only replaces its record, which resets its listener and stored position.
        if (!trackedViews.containsKey(view)) {
            view.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            view.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        }
        ScrollRecord scrollRecord = new ScrollRecord(new Point(view.getScrollX(), view.getScrollY()), listener, view.getViewTreeObserver());
        trackedViews.put(view, scrollRecord);
    }

    public void untrack(View view) {
        if (view == null || trackedViews.size() == 0) return;

        // sharesObserver skips the view itself, so the listener stays on an observer that another
        // tracked view still uses; the entry is removed either way.
        if (false == sharesObserver(view)) {
            view.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        }
        trackedViews.remove(view);
    }

    public void untrackAll() {
        // 遍历副本，untrack 会从集合中移除元素
        for (View view : new ArrayList<View>(trackedViews.keySet())) {
            untrack(view);
        }
    }

    // 是否还有其他被跟踪的视图共用同一个 ViewTreeObserver
    private boolean sharesObserver(View view) {
        for (final Map.Entry<View, ScrollRecord> entry : trackedViews.entrySet()) {
            if (entry.getKey() != view && entry.getKey().getViewTreeObserver() == view.getViewTreeObserver()) return true;
        }
        return false;
    }

    private static class ScrollRecord {
        Point position;
        ViewScrollListener listener;
        ViewTreeObserver observer;

        public ScrollRecord(Point position, ViewScrollListener listener, ViewTreeObserver observer) {
            this.position = position;
            this.listener = listener;
            this.observer = observer;
        }
    }

}
