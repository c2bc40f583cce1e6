// Stand-in for the Tencent location SDK's request (a location device; the served SDK needs native libraries).
// The stand-in reports a fix every interval, with province, city and district; the other settings are accepted and not used.
package com.tencent.map.geolocation;

public class TencentLocationRequest {
    private long interval;

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setRequestLevel(int requestLevel) {
        return this;
    }

    public TencentLocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public TencentLocationRequest setAllowDirection(boolean allowDirection) {
        return this;
    }
}
