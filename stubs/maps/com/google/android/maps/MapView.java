/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), a shared library that a phone
 * supplies and no registry serves. It keeps state and draws nothing.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A map, inflated from a layout. It keeps its centre, zoom, overlays and modes; a tap is handed to
 * its overlays as a point on the map.
 */
public class MapView extends View {

    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 1;
    private boolean satellite = false;
    private boolean traffic = false;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoom;
    }

    /**
     * Nothing is drawn, so there are no zoom controls to show.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    public boolean isSatellite() {
        return satellite;
    }

    public void setSatellite(boolean on) {
        satellite = on;
    }

    public boolean isTraffic() {
        return traffic;
    }

    public void setTraffic(boolean on) {
        traffic = on;
    }

    /**
     * The map's width in degrees per pixel at the current zoom: 256 pixels span the world at
     * zoom 0.
     */
    private double degreesPerPixel() {
        return 360.0 / (256.0 * Math.pow(2, zoom));
    }

    /**
     * Where the point falls on this view, the centre being the middle of the view.
     */
    Point toPixels(GeoPoint p) {
        double scale = 1E6 * degreesPerPixel();
        return new Point(getWidth() / 2 + (int) Math.round((p.getLongitudeE6() - center.getLongitudeE6()) / scale),
                getHeight() / 2 - (int) Math.round((p.getLatitudeE6() - center.getLatitudeE6()) / scale));
    }

    GeoPoint fromPixels(int x, int y) {
        double scale = 1E6 * degreesPerPixel();
        return new GeoPoint(center.getLatitudeE6() - (int) Math.round((y - getHeight() / 2) * scale),
                center.getLongitudeE6() + (int) Math.round((x - getWidth() / 2) * scale));
    }

    /**
     * A tap goes to the overlays, topmost first, until one handles it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            GeoPoint p = fromPixels((int) event.getX(), (int) event.getY());
            for (int i = overlays.size() - 1; i >= 0; i--) {
                if (overlays.get(i).onTap(p, this)) {
                    break;
                }
            }
        }
        return true;
    }
}
