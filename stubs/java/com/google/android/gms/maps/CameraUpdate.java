// Stand-in for Play services' CameraUpdate: keeps what the camera moves to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate {
    public LatLng target;
    public LatLngBounds bounds;
}
