// Stand-in for the Tencent raster map SDK's BitmapDescriptor (a map renderer, not served): the drawable resource of a marker icon.
package com.tencent.mapsdk.raster.model;

public class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
