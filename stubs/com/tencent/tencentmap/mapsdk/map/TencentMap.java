// Stand-in for the Tencent raster map SDK's TencentMap (a map renderer, not served): keeps the markers, circles,
// centre and zoom of a MapView; each marker is a child view of the MapView, and a click on it calls the
// OnMarkerClickListener with that marker.
package com.tencent.tencentmap.mapsdk.map;

import android.view.View;
import android.view.ViewGroup;

import com.tencent.mapsdk.raster.model.CircleOptions;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class TencentMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView mapView;
    private final List<Marker> markers = new ArrayList<>();
    private final List<CircleOptions> circles = new ArrayList<>();
    private OnMarkerClickListener onMarkerClickListener;
    private LatLng center = new LatLng(39.906049, 116.398773);
    private int zoom = 15;

    TencentMap(MapView mapView) {
        this.mapView = mapView;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(mapView.getContext(), options);
        marker.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMarkerClickListener != null) {
                    onMarkerClickListener.onMarkerClick(marker);
                }
            }
        });
        markers.add(marker);
        mapView.addView(marker.getView(), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return marker;
    }

    public void addCircle(CircleOptions options) {
        circles.add(options);
        mapView.invalidate();
    }

    public void clearAllOverlays() {
        markers.clear();
        circles.clear();
        mapView.removeAllViews();
        mapView.invalidate();
    }

    public void setCenter(LatLng center) {
        this.center = center;
        mapView.requestLayout();
        mapView.invalidate();
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
        mapView.requestLayout();
        mapView.invalidate();
    }

    public LatLng getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoom;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public List<CircleOptions> getCircles() {
        return circles;
    }
}
