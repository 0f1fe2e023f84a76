/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), a shared library that a phone
 * supplies and no registry serves. It keeps state and draws nothing.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * An activity that shows a MapView.
 */
public abstract class MapActivity extends Activity {

    /**
     * Whether the activity shows a route; the map service asks this of every map activity.
     */
    protected abstract boolean isRouteDisplayed();
}
