/*
 * Shows the configured reporting station on a map, plus the device's last known location when one
 * is stored. Both positions come from preference strings in degrees and are scaled to the integer
 * microdegrees that GeoPoint expects. The options menu switches satellite and traffic modes by
 * saving preferences, storing the current map center and relaunching this activity with a reload
 * action. onCreate then applies the saved modes and recenters on the stored point.
 */
package com.obrabex.android.weather.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.obrabex.R;
import com.obrabex.android.utilities.JLog;
import com.obrabex.android.weather.overlays.LocationOverlay;
import com.obrabex.android.weather.overlays.StationOverlay;

import java.util.List;

public class StationMapActivity extends MapActivity {

	private static final String TAG = "StationMapActivity";
	private MapView mapView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {

			super.onCreate(savedInstanceState);
			boolean reload = (null != getIntent().getAction() && getIntent()
					.getAction().equals("reload"));
			setContentView(R.layout.station_map);
			mapView = (MapView) findViewById(R.id.mapview);
			mapView.setBuiltInZoomControls(true);
			List<Overlay> mapOverlays = mapView.getOverlays();
			Drawable drawable = getResources().getDrawable(
					R.drawable.reporting_station);
			final Drawable drawableCurrent = getResources().getDrawable(
					R.drawable.current_location);
			final StationOverlay itemizedOverlay = new StationOverlay(drawable,
					this);
			final LocationOverlay locationOverlay = new LocationOverlay(
					drawableCurrent, this);

			// StationLocationKey holds latitude and longitude separated by the word "and"; "12.5
			// and -3.25" scales and truncates to 12500000 and -3250000 microdegrees.
			String stationCoords = PWSConfig.getPref(this,
					"StationLocationKey");
			JLog.i(TAG, "Station coords: " + stationCoords);
			String[] coords = stationCoords.split("and");
			JLog.i(TAG, "Lat: " + coords[0]);
			JLog.i(TAG, "Lon: " + coords[1]);
			double lat = 1E6 * Double.parseDouble(coords[0].trim());
			double lon = 1E6 * Double.parseDouble(coords[1].trim());
			GeoPoint point = new GeoPoint((int) lat, (int) lon);
			OverlayItem overlayItem = new OverlayItem(point,
					"Your Current Reporting Station",
					PWSConfig.getPref(this, "station_id"));
			itemizedOverlay.addOverlay(overlayItem);
			mapOverlays.add(itemizedOverlay);

			// CurrentLocation uses a slash separator instead; when it is present, its marker is
			// added with the accuracy and altitude folded into the tap text, and point now holds
			// this location rather than the station.
			String loc = PWSConfig.getPref(this, "CurrentLocation");
			if (null != loc && loc.length() > 0) {
				coords = loc.split("\\/");
				lat = 1E6 * Double.parseDouble(coords[0].trim());
				lon = 1E6 * Double.parseDouble(coords[1].trim());
				point = new GeoPoint((int) lat, (int) lon);

				String accuracy = PWSConfig.getPref(this, "FixAccuracy");
				String alt = PWSConfig.getPref(this, "CurrentAlt");
				String title = "Your Approximate Location";
				if (null != accuracy) {
					title += (" Within " + accuracy + " meters.\n");
				}

				if (null != alt && alt.trim().length() > 0) {
					title += (" Last reported altitude: " + alt + " ft.");
				}

				overlayItem = new OverlayItem(point, "Current Location", title);
				locationOverlay.addOverlay(overlayItem);
				mapOverlays.add(locationOverlay);
			}

			MapController mc = mapView.getController();
			// On reload, a well-formed "latE6,lonE6" in MapLstPt sets the center; otherwise the
			// map animates to point, which is the current location if one was added and the
			// station otherwise.
			if (reload) {
				String currentMapCenter = PWSConfig.getPref(this, "MapLstPt");
				if (null != currentMapCenter
						&& currentMapCenter.split("\\,").length == 2) {
					int latE6 = Integer.parseInt(currentMapCenter.split("\\,")[0]);
					int lonE6 = Integer.parseInt(currentMapCenter.split("\\,")[1]);
					point = new GeoPoint(latE6, lonE6);
				}
			}

			mc.animateTo(point);
			mc.setZoom(13);

			boolean satelliteMode = Boolean.parseBoolean(PWSConfig.getPref(this,
					"MapSatMd"));
			mapView.setSatellite(satelliteMode);

			boolean trafficMode = Boolean.parseBoolean(PWSConfig.getPref(this,
					"MapTrfcMd"));
			mapView.setTraffic(trafficMode);

			mapView.invalidate();

		} catch (NumberFormatException nux) {
			JLog.e(TAG, "An error has occurred: ", nux);
		} catch (Resources.NotFoundException rux) {
			JLog.e(TAG, "An error has occurred: ", rux);
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		boolean satelliteMode = Boolean.parseBoolean(PWSConfig.getPref(this,
				"MapSatMd"));
		boolean trafficMode = Boolean.parseBoolean(PWSConfig.getPref(this,
				"MapTrfcMd"));

		// Each title names the mode the item switches to, and onOptionsItemSelected reads the
		// title prefix to decide which value to save.
		menu.add(0, 57, 0, satelliteMode ? "Map Mode" : "Satellite Mode");
		menu.add(0, 58, 0, trafficMode ? "Turn off Traffic Mode"
				: "Turn on Traffic Mode");
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		boolean status = false;

		// Handle item selection
		switch (item.getItemId()) {
		case 57:
			// "Satellite Mode" is shown only while satellite view is off, so that title saves true
			// and "Map Mode" saves false.
			PWSConfig.savePref(this, "MapSatMd", String.valueOf(item.getTitle()
					.toString().startsWith("Satellite")));
			status = true;
			break;
		case 58:
			// In the same way, a title starting "Turn on" saves true and "Turn off" saves false.
			PWSConfig.savePref(this, "MapTrfcMd", String.valueOf(item
					.getTitle().toString().startsWith("Turn on")));
			status = true;
		default:
			break;
		}

		// Every selection, including unknown IDs, saves the current center in microdegrees and
		// restarts this activity with the reload action, so onCreate reads the modes again and
		// restores the view.
		GeoPoint gp = this.mapView.getMapCenter();
		String currentMapCenter = String.valueOf(gp.getLatitudeE6()) + ","
				+ String.valueOf(gp.getLongitudeE6());
		PWSConfig.savePref(this, "MapLstPt", currentMapCenter);
		Intent intent = getIntent();
		intent.setAction("reload");
		startActivity(intent);
		finish();

		return status;
	}

}
