// Stand-in for Google Maps' Circle (com.google.android.gms.maps.model; the Maps SDK needs Google Play services).
package com.google.android.gms.maps.model;

import java.util.Collection;

/** A circle on the map (GoogleMap.addCircle makes it); remove() takes it off. */
public final class Circle {

    private final Collection<Object> shapes;
    private final CircleOptions options;

    /** Made by GoogleMap, which keeps it in shapes until it is removed. */
    public Circle(CircleOptions options, Collection<Object> shapes) {
        this.shapes = shapes;
        this.options = options;
    }

    public void remove() {
        shapes.remove(this);
    }

    public LatLng getCenter() {
        return options.getCenter();
    }

    public double getRadius() {
        return options.getRadius();
    }

    public int getFillColor() {
        return options.getFillColor();
    }

    public int getStrokeColor() {
        return options.getStrokeColor();
    }
}
