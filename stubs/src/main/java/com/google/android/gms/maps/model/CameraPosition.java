// Stand-in for Google Maps' CameraPosition (com.google.android.gms.maps.model; the Maps SDK needs Google Play services).
package com.google.android.gms.maps.model;

/** Where the camera looks: its target, zoom level, tilt and bearing in degrees. */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
