/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), a shared library that a phone
 * supplies and no registry serves. It keeps state and draws nothing.
 */
package com.google.android.maps;

/**
 * Something laid over a MapView.
 */
public abstract class Overlay {

    /**
     * Called with the point of a tap on the map; returns whether this overlay handled it.
     */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
