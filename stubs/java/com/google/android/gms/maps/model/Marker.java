// Stand-in for Play services' Marker: its options; the plain map view shows no info window.
package com.google.android.gms.maps.model;

public class Marker {
    public final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    /**
     * Shows nothing here, unlike Play services.
     */
    public void showInfoWindow() {
    }
}
