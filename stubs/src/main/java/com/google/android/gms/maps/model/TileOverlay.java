// Stand-in for Google Maps' TileOverlay (com.google.android.gms.maps.model; the Maps SDK needs Google Play services).
package com.google.android.gms.maps.model;

import java.util.Collection;

/** Tiles laid over the map (GoogleMap.addTileOverlay makes it); remove() takes it off. */
public final class TileOverlay {

    private final Collection<Object> shapes;
    private final TileOverlayOptions options;

    /** Made by GoogleMap, which keeps it in shapes until it is removed. */
    public TileOverlay(TileOverlayOptions options, Collection<Object> shapes) {
        this.shapes = shapes;
        this.options = options;
    }

    public void remove() {
        shapes.remove(this);
    }

    public TileProvider getTileProvider() {
        return options.getTileProvider();
    }

    public float getZIndex() {
        return options.getZIndex();
    }
}
