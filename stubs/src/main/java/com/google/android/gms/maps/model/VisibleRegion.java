// Stand-in for Google Maps' VisibleRegion (com.google.android.gms.maps.model; the Maps SDK needs Google Play services).
package com.google.android.gms.maps.model;

/** The part of the world that the map shows. */
public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
