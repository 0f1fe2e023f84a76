/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), a shared library that a phone
 * supplies and no registry serves. It keeps state and draws nothing.
 */
package com.google.android.maps;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay of items that share a marker. A subclass gives createItem and size and calls
 * populate whenever its items change.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /**
     * Reads every item from the subclass.
     */
    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    public final Item getItem(int position) {
        return items.get(position);
    }

    /**
     * Called when the item at the index is tapped.
     */
    protected boolean onTap(int index) {
        return false;
    }

    /**
     * Hands the tap to the topmost item whose marker covers the tapped point.
     */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Point tap = mapView.toPixels(p);
        int halfWidth = defaultMarker == null ? 16 : Math.max(1, defaultMarker.getIntrinsicWidth() / 2);
        int halfHeight = defaultMarker == null ? 16 : Math.max(1, defaultMarker.getIntrinsicHeight() / 2);
        for (int i = items.size() - 1; i >= 0; i--) {
            Point at = mapView.toPixels(items.get(i).getPoint());
            if (Math.abs(at.x - tap.x) <= halfWidth && Math.abs(at.y - tap.y) <= halfHeight) {
                return onTap(i);
            }
        }
        return false;
    }
}
