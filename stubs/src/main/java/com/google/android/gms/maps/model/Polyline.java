// Stand-in for Google Maps' Polyline (com.google.android.gms.maps.model; the Maps SDK needs Google Play services).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A line on the map (GoogleMap.addPolyline makes it); remove() takes it off. */
public final class Polyline {

    private final Collection<Object> shapes;
    private List<LatLng> points;
    private final int color;
    private final float width;

    /** Made by GoogleMap, which keeps it in shapes until it is removed. */
    public Polyline(PolylineOptions options, Collection<Object> shapes) {
        this.shapes = shapes;
        points = new ArrayList<>(options.getPoints());
        color = options.getColor();
        width = options.getWidth();
    }

    public void remove() {
        shapes.remove(this);
    }

    /** A copy: changing it changes the line only once it is handed to setPoints. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
