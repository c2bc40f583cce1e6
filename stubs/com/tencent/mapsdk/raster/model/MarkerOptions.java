// Stand-in for the Tencent raster map SDK's MarkerOptions (a map renderer, not served): what a marker is made of.
package com.tencent.mapsdk.raster.model;

public class MarkerOptions {
    private LatLng position;
    private float anchorU = 0.5f;
    private float anchorV = 1f;
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** Markers are not dragged here. */
    public MarkerOptions draggable(boolean draggable) {
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
