/*
 * Reacts to location updates by saving the fix to preferences, asking StationLookupWeatherDAO for
 * stations near the new coordinates, and choosing between the first non-airport station and the
 * first airport, whichever is nearer. The chosen station's details are written to preferences and
 * UpdateService.updatePrefs is called afterwards. Disabling a provider switches off the GPS and
 * location-service preferences, and an out-of-service or temporarily unavailable status clears the
 * fix flag. All state is kept in preferences reached through the stored context.
 */
package com.obrabex.android.utilities;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

import com.obrabex.android.utilities.weather.StationLookupWeatherDAO;
import com.obrabex.android.utilities.weather.data.PWInfo;
import com.obrabex.android.weather.activities.PWSConfig;
import com.obrabex.services.UpdateService;

import java.text.DecimalFormat;

/**
 * This class is used by the PWS Widget to monitor the phone's location.  When
 * a locatin change event occurs, this class looks for and tries to locate the
 * closest available weather station by location.
 * 
 *
 */
public class PWSLocationListener implements LocationListener {
	
	private static final String TAG = "PWSLocationListener";
	private static final DecimalFormat ALT_FORMAT = new DecimalFormat("0.00");
	
	private Context context = null;

	public PWSLocationListener(Context context) {
		
		JLog.i(TAG, "entering PWSLocation Listener <init>");
		
		this.context = context;
		
		JLog.i(TAG, "exiting PWSLocation Listener <init>");
	}

	@Override
	public void onLocationChanged(Location location) {
		
		try {

			JLog.i(TAG, "entering...");

			// The flag is set before the lookup, so a fix is recorded even when the station search
			// fails; onStatusChanged sets it back to "false".
			PWSConfig.savePref(context, "FixObtainedFlag", "true");
			
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			
			double altitude = location.getAltitude();
			
			PWSConfig.savePref(context, "CurrentLocation", latitude + "/" + longitude);
			
			String accuracy = null;
			
			// When the fix carries no accuracy, null is passed to savePref.
			if (location.hasAccuracy()) {
				
				accuracy = String.valueOf(location.getAccuracy());
				
			}
			
			PWSConfig.savePref(context, "FixAccuracy", accuracy);
			
			// Android reports 0.0 when a fix has no altitude, so zero or negative altitudes leave
			// the previous CurrentAlt in place.
			if (altitude > 0) {
				
				// Metres to feet by way of inches: 100 m / 0.0254 = 3937.0 in, / 12 = 328.08 ft,
				// saved as "328.08".
				double altInFeet = (altitude / .0254) / 12;
				PWSConfig.savePref(context, "CurrentAlt", ALT_FORMAT.format(altInFeet));
				
			}
			
			StationLookupWeatherDAO dao = new StationLookupWeatherDAO();

			String lat_long = latitude + "," + longitude;
			
			JLog.i(TAG, "Using Coordinates: " + lat_long);
			
         // parseBoolean gives false for a missing (null) preference or any text other than "true",
         // ignoring case.
         boolean includeArpt = Boolean.parseBoolean(PWSConfig.getPref(context, "IncludeArptPref"));
         boolean includeMadis = Boolean.parseBoolean(PWSConfig.getPref(context, "IncludeMadisPref"));
         
			PWInfo[] stations = dao.getStations(lat_long, includeArpt, includeMadis);
			
			PWInfo closestPWS = null;
			PWInfo closestArpt = null;
			
			if (stations != null && stations.length > 0) {
			   
			   // Each of the two slots keeps the first station of its kind in the order the DAO
			   // returns them; later ones of that kind are ignored.
			   for (PWInfo info : stations) {
			      
			      if (closestPWS == null && !info.isAirport()) {

	               closestPWS = info;
			         
			      }

			      if (closestArpt == null && info.isAirport()) {

               closestArpt = info;
               
            }
			      
			   }
    			
    			PWInfo chosenStation = null;
    			
    			// With only one kind found, that kind wins outright; the distance comparison runs
    			// only when both a PWS and an airport exist.
    			if (closestArpt == null) {
    			   
    			   chosenStation = closestPWS;
    			   
    			} else if (closestPWS == null) {
    			   
    			   chosenStation = closestArpt;
    			   
    			} else {
    			   
    			   // Calculate the distance from the current location to the closest airport so we can decide whether
    			   // to take the pws instead
    			   
               String lat = closestArpt.getLat();
               String lon = closestArpt.getLon();

               // Determine the distance between the two
               float[] results = new float[2];
               // The airport distance is worked out here from its coordinates; the lat/lon strings
               // must parse as doubles, or the NumberFormatException lands in the outer catch and
               // nothing is saved.
               Location.distanceBetween(Double.parseDouble(lat), Double.parseDouble(lon), latitude, longitude, results);
               
               // Convert into miles
               results[0] = (float) (results[0] * 3.2808399); // Convert to feet
               // Metres to feet to miles: 8046.72 m × 3.2808399 = 26400 ft, / 5280 = 5.0 mi.
               results[0] = results[0] / 5280f; // Convert to miles
               
               // The PWS distance string from the DAO is parsed as a whole int and compared
               // directly with the airport miles, which the cast truncates (5.9 becomes 5); a tie
               // goes to the PWS.
               int pwsDistance = Integer.parseInt(closestPWS.getDistance());
               int arptDistance = (int)results[0];
               
               if (pwsDistance <= arptDistance) {
                  
                  chosenStation = closestPWS;
                  
               } else {
                  
                  chosenStation = closestArpt;
                  
               }
    			   
    			}
    				
    				if (chosenStation == null) {
    					
    					JLog.i(TAG, "No available pws or airport in this area");
    					
    				} else {
    					
    					JLog.i(TAG, "Closest station determined to be: " + chosenStation.getNeighborhood());
    					
    					PWSConfig.savePref(context, "station_id", chosenStation.getId());

    					// pwszip is given the "lat,long" pair rather than a postal code.
    					PWSConfig.savePref(context, "pwszip", lat_long);

    					PWSConfig.savePref(context, "StationSet", "true");

    					// This is a value that determines whether the user is using the airport
    					PWSConfig.savePref(context, "UsingAirport", String.valueOf(chosenStation.isAirport()));
    					
    					PWSConfig.savePref(context, "CurrentCityKey", chosenStation.getCity());
    					PWSConfig.savePref(context, "CurrentTypeKey", chosenStation.getType());
    					PWSConfig.savePref(context, "CurrentArptLat", chosenStation.getLat());
    					PWSConfig.savePref(context, "CurrentArptLon", chosenStation.getLon());
    					PWSConfig.savePref(context, "AirportCode", chosenStation.getClosestAirport());
    					
    					// Called only after every preference above is written.
    					UpdateService.updatePrefs();
    					
    				}
				
			}
			
		} catch (Exception e) {

			JLog.e(TAG, "Problem getting station by lat/lon: ", e);
			
		}
		
		JLog.i(TAG, "exiting");
	}

	@Override
	public void onProviderDisabled(String provider) {
		
		try {

			JLog.i(TAG, "entering...");
	
			// Disabling any provider turns off both the GPS and the location-service preferences.
			PWSConfig.savePref(context, "UseGPSPref", "false");
			PWSConfig.savePref(context, "UseLocSvc", "false");
		
			JLog.i(TAG, "exiting");
			
		} catch (Exception e) {
			
			JLog.e(TAG, "Error has occurred: ", e);
			
		}

	}

	@Override
	public void onProviderEnabled(String provider) {

		JLog.i(TAG, "entering...");
		JLog.i(TAG, "exiting");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

		JLog.i(TAG, "entering...");

		// An AVAILABLE status leaves the flag alone; the next onLocationChanged sets it to "true".
		if (status == LocationProvider.OUT_OF_SERVICE ||
				status == LocationProvider.TEMPORARILY_UNAVAILABLE) {

			JLog.i(TAG, "Unable to obtain fix");
			PWSConfig.savePref(context, "FixObtainedFlag", "false");
			
		}
		
		JLog.i(TAG, "exiting");
	}

}
