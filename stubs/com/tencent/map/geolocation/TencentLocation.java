// Stand-in for the Tencent location SDK's fix (a location device; the served SDK needs native libraries):
// a platform Location with the address fields android.location.Geocoder gave for it (null when unknown).
package com.tencent.map.geolocation;

import android.location.Location;

public class TencentLocation {
    public static final int ERROR_OK = 0;

    private final Location location;
    private final String address;
    private final String province;
    private final String city;
    private final String district;

    TencentLocation(Location location, String address, String province, String city, String district) {
        this.location = location;
        this.address = address;
        this.province = province;
        this.city = city;
        this.district = district;
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public float getAccuracy() {
        return location.getAccuracy();
    }

    public String getProvider() {
        return location.getProvider();
    }

    public String getAddress() {
        return address;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }
}
