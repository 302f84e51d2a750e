// Stand-in for Google Maps' CameraUpdateFactory (com.google.android.gms.maps; the Maps SDK needs Google Play services).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(map -> new CameraPosition(latLng, zoom, 0, 0));
    }

    /** Centres the bounds at the highest zoom that shows them whole, padding pixels inside each edge. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> map.fit(bounds, padding));
    }
}
