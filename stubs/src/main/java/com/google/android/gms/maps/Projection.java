// Stand-in for Google Maps' Projection (com.google.android.gms.maps; the Maps SDK needs Google Play services).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * What the map shows at one camera position (GoogleMap.getProjection). The world is a Web Mercator
 * square 256 dp wide at zoom 0 that doubles with each zoom level; y runs from 0 (north) to 1 (south).
 */
public final class Projection {

    private final VisibleRegion visibleRegion;

    Projection(LatLng target, float zoom, int width, int height, float density) {
        double scale = worldSize(zoom, density);
        double halfWidth = Math.min(width / scale / 2, 0.5);
        double y = y(target.latitude);
        LatLng southwest = new LatLng(latitude(y + height / scale / 2), target.longitude - halfWidth * 360);
        LatLng northeast = new LatLng(latitude(y - height / scale / 2), target.longitude + halfWidth * 360);
        visibleRegion = new VisibleRegion(halfWidth == 0.5
                ? new LatLngBounds(new LatLng(southwest.latitude, -180), new LatLng(northeast.latitude, 180))
                : new LatLngBounds(southwest, northeast));
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }

    static double worldSize(double zoom, float density) {
        return 256 * density * Math.pow(2, zoom);
    }

    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double y) {
        return 90 - 360 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI;
    }
}
