package com.obrabex.android.weather.overlays;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * The device's own marker on the station map; it behaves as the station overlay does.
 */
public class LocationOverlay extends StationOverlay {

	public LocationOverlay(Drawable marker, Context context) {
		super(marker, context);
	}
}
