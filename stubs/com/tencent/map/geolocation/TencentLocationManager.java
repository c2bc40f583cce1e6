// Stand-in for the Tencent location SDK's manager (a location device; the served SDK needs native libraries and
// dex plug-ins): requestLocationUpdates reports on the main thread, at once and then every interval of the request,
// the newest last known fix of the platform LocationManager with its address from android.location.Geocoder; no fix
// gives ERROR_NO_FIX. removeUpdates stops a listener's reports.
// One manager per application, with one Geocoder: getGeocoder() lets a test give it addresses (ShadowGeocoder).
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TencentLocationManager {
    private static final int ERROR_NO_FIX = 404;

    private static TencentLocationManager instance;

    private final Context context;
    private final Geocoder geocoder;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<TencentLocationListener, Runnable> updates = new HashMap<>();

    private TencentLocationManager(Context context) {
        this.context = context.getApplicationContext();
        geocoder = new Geocoder(this.context, Locale.getDefault());
    }

    public static synchronized TencentLocationManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new TencentLocationManager(context);
        }
        return instance;
    }

    public Geocoder getGeocoder() {
        return geocoder;
    }

    public int requestLocationUpdates(final TencentLocationRequest request, final TencentLocationListener listener) {
        Runnable update = new Runnable() {
            @Override
            public void run() {
                Location fix = lastKnownFix();
                if (fix == null) {
                    listener.onLocationChanged(null, ERROR_NO_FIX, "no location fix");
                } else {
                    listener.onLocationChanged(withAddress(fix), TencentLocation.ERROR_OK, "OK");
                }
                if (request.getInterval() > 0 && updates.get(listener) == this) {
                    handler.postDelayed(this, request.getInterval());
                }
            }
        };
        updates.put(listener, update);
        handler.post(update);
        return 0;
    }

    public void removeUpdates(TencentLocationListener listener) {
        Runnable update = updates.remove(listener);
        if (update != null) {
            handler.removeCallbacks(update);
        }
    }

    private Location lastKnownFix() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (lm == null) {
            return null;
        }
        for (String provider : lm.getAllProviders()) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission for, or no such, provider: no fix from it
            }
        }
        return best;
    }

    private TencentLocation withAddress(Location fix) {
        Address a = null;
        try {
            List<Address> found = geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            if (found != null && !found.isEmpty()) {
                a = found.get(0);
            }
        } catch (Exception e) {
            // no geocoder answer: a fix without address
        }
        if (a == null) {
            return new TencentLocation(fix, null, null, null, null);
        }
        String district = a.getSubLocality() != null ? a.getSubLocality() : a.getSubAdminArea();
        String address = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
        return new TencentLocation(fix, address, a.getAdminArea(), a.getLocality(), district);
    }
}
