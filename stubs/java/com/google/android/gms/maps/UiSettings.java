// Stand-in for Play services' UiSettings: the plain map view has no controls to show.
package com.google.android.gms.maps;

public class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }
}
