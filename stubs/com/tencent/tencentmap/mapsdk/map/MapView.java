// Stand-in for the Tencent raster map SDK's MapView (a map renderer, not served): a plain FrameLayout with no map
// tiles. Markers are clickable child views placed around the centre (Web Mercator at the zoom level, drawn at half
// the usual scale so that about 1 km around the centre fits a phone screen at zoom 15); circles are drawn as
// outlines. Usable from a layout XML; the lifecycle calls do nothing.
package com.tencent.tencentmap.mapsdk.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.mapsdk.raster.model.CircleOptions;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;

public class MapView extends FrameLayout {
    private final TencentMap map = new TencentMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(232, 240, 226));
        paint.setStyle(Paint.Style.STROKE);
    }

    public TencentMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    /** Width of the whole world in pixels: a 128-dp world tile doubled at each zoom level. */
    private double worldSize() {
        return 128 * Math.pow(2, map.getZoomLevel()) * getResources().getDisplayMetrics().density;
    }

    private static double mercatorY(double lat) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }

    private float screenX(LatLng p) {
        return (float) (getWidth() / 2.0 + (p.getLongitude() - map.getMapCenter().getLongitude()) / 360 * worldSize());
    }

    private float screenY(LatLng p) {
        double dy = mercatorY(map.getMapCenter().getLatitude()) - mercatorY(p.getLatitude());
        return (float) (getHeight() / 2.0 + dy / (2 * Math.PI) * worldSize());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (Marker marker : map.getMarkers()) {
            View v = marker.getView();
            int x = (int) (screenX(marker.getPosition()) - marker.getOptions().getAnchorU() * v.getMeasuredWidth());
            int y = (int) (screenY(marker.getPosition()) - marker.getOptions().getAnchorV() * v.getMeasuredHeight());
            v.layout(x, y, x + v.getMeasuredWidth(), y + v.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (CircleOptions circle : map.getCircles()) {
            double metresPerPixel = 2 * Math.PI * 6378137 * Math.cos(Math.toRadians(circle.getCenter().getLatitude())) / worldSize();
            paint.setColor(circle.getStrokeColor());
            paint.setStrokeWidth(circle.getStrokeWidth());
            canvas.drawCircle(screenX(circle.getCenter()), screenY(circle.getCenter()), (float) (circle.getRadius() / metresPerPixel), paint);
        }
        super.dispatchDraw(canvas);
    }
}
