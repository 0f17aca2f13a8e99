// Stand-in for Play services' LocationRequest: the interval of the updates.
package com.google.android.gms.location;

public class LocationRequest {
    long interval;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }
}
