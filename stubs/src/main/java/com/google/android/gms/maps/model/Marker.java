// Stand-in for Google Maps' Marker (com.google.android.gms.maps.model; the Maps SDK needs Google Play services).
package com.google.android.gms.maps.model;

import java.util.Collection;

/** A marker on the map (GoogleMap.addMarker makes it); remove() takes it off. */
public final class Marker {

    private final Collection<Object> shapes;
    private LatLng position;
    private BitmapDescriptor icon;
    private String title;
    private final String snippet;
    private Object tag;
    private boolean infoWindowShown;

    /** Made by GoogleMap, which keeps it in shapes until it is removed. */
    public Marker(MarkerOptions options, Collection<Object> shapes) {
        this.shapes = shapes;
        position = options.getPosition();
        icon = options.getIcon();
        title = options.getTitle();
        snippet = options.getSnippet();
    }

    public void remove() {
        shapes.remove(this);
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
