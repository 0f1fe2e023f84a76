package com.obrabex.android.weather.overlays;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.obrabex.android.utilities.Alert;

import java.util.ArrayList;

/**
 * The reporting station's marker on the station map. A tap on a marker shows its title and text
 * in a dialog.
 */
public class StationOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();
	private Context context = null;

	public StationOverlay(Drawable marker, Context context) {
		super(marker);
		this.context = context;
	}

	public void addOverlay(OverlayItem overlay) {
		overlays.add(overlay);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return overlays.get(i);
	}

	@Override
	public int size() {
		return overlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		OverlayItem item = overlays.get(index);
		Alert.showOKDialog(context, item.getTitle(), item.getSnippet());
		return true;
	}
}
