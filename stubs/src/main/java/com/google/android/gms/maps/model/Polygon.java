// Stand-in for Google Maps' Polygon (com.google.android.gms.maps.model; the Maps SDK needs Google Play services).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** An area on the map (GoogleMap.addPolygon makes it); remove() takes it off. */
public final class Polygon {

    private final Collection<Object> shapes;
    private final PolygonOptions options;
    private Object tag;

    /** Made by GoogleMap, which keeps it in shapes until it is removed. */
    public Polygon(PolygonOptions options, Collection<Object> shapes) {
        this.shapes = shapes;
        this.options = options;
    }

    public void remove() {
        shapes.remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(options.getPoints());
    }

    public int getFillColor() {
        return options.getFillColor();
    }

    public int getStrokeColor() {
        return options.getStrokeColor();
    }

    public boolean isClickable() {
        return options.isClickable();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
