// Stand-in for Play services' FusedLocationProviderApi: hands on to the platform LocationManager's GPS provider.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
    private static LocationManager locationManager(GoogleApiClient client) {
        return client.context.getSystemService(LocationManager.class);
    }

    public Location getLastLocation(GoogleApiClient client) {
        return locationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        // Only the GPS provider here; the library fuses several sources.
        locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, listener);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        locationManager(client).removeUpdates(listener);
    }
}
