// Stand-in for the Tencent raster map SDK's Marker (a map renderer, not served): a marker is a clickable view
// on MapView, showing its icon, or the view given with setMarkerView. getView() is that child of MapView.
package com.tencent.mapsdk.raster.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class Marker {
    private final MarkerOptions options;
    private final FrameLayout view;
    private Object tag;

    public Marker(Context context, MarkerOptions options) {
        this.options = options;
        view = new FrameLayout(context);
        view.setClickable(true);
        if (options.getIcon() != null) {
            ImageView icon = new ImageView(context);
            icon.setImageResource(options.getIcon().getResourceId());
            view.addView(icon, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void setMarkerView(View markerView) {
        view.removeAllViews();
        view.addView(markerView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public MarkerOptions getOptions() {
        return options;
    }

    /** The clickable child of MapView that shows this marker. */
    public View getView() {
        return view;
    }
}
