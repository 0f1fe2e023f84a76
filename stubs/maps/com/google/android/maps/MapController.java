/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), a shared library that a phone
 * supplies and no registry serves. It keeps state and draws nothing.
 */
package com.google.android.maps;

/**
 * Moves and zooms its MapView.
 */
public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Centres the map on the point; with nothing drawn, the move is immediate.
     */
    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    public void setCenter(GeoPoint point) {
        mapView.center = point;
    }

    /**
     * Sets the zoom level, kept between 1 and 21, and returns the level set.
     */
    public int setZoom(int zoomLevel) {
        mapView.zoom = Math.max(1, Math.min(21, zoomLevel));
        return mapView.zoom;
    }
}
