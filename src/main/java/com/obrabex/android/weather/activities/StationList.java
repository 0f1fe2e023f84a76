/*
 * Looks up weather reporting stations near a supplied zip code and lets the user pick one.
 * onCreate shows a progress dialog and starts run on a background thread. run queries the lookup
 * object using two stored inclusion preferences, then posts an empty message to the handler;
 * handleResults, the override meant to receive it, fills a table with one row per station. Each
 * row carries its station data in a pipe-joined tag, which the click and long-click listeners
 * split apart again. A click either appends the station to the favorites preference or saves it as
 * the current station, then starts the widget update service and closes the screen.
 */
package com.obrabex.android.weather.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obrabex.R;
import com.obrabex.android.utilities.Alert;
import com.obrabex.android.utilities.JLog;
import com.obrabex.android.utilities.ThemeHelper;
import com.obrabex.android.utilities.weather.StationLookupWeatherDAO;
import com.obrabex.android.utilities.weather.data.PWInfo;
import com.obrabex.services.UpdateService;

import java.util.Vector;

public class StationList extends ActivityAdapter {

	private static final String TAG = "StationList";
	
    public static final String WIDGET_ACTION = "StationList";
	
	private Context ctx = null;
	private Intent intent = null;
	
	private String zip = null;
	private StationLookupWeatherDAO dao = null;
	/**
	 * Written by the background thread in run and read by handleResults; it stays null when the
	 * lookup throws, which handleResults treats as a search error.
	 */
	private PWInfo[] stations = null;
	/**
	 * Set from each row as the table is built, so after the loop it reflects only the last station
	 * listed; onBackPressed combines it with searchError.
	 */
	private boolean searchNotFound = false;
	private boolean searchError = false;

    /**
     * Long-pressing a row shows the seventh tag field, the raw neighborhood value, in a dialog; a
     * tag with fewer than seven fields shows an empty message.
     */
    View.OnLongClickListener longListener = new View.OnLongClickListener() {
       
        public boolean onLongClick(View v) {		        	
			
        	TableRow tr = (TableRow) v;
			String tag = tr.getTag().toString();
			String[] taggedData = tag.split("\\|");
			String neighborhood = "";
			if(taggedData != null && taggedData.length > 6) {
				neighborhood = taggedData[6];
			}
			Alert.showOKDialog(StationList.this, "Station Neighborhood", neighborhood);
			// Returning true consumes the long press, so the release does not also run the row's click.
			return true;
		}
    };

    View.OnClickListener listener = new View.OnClickListener() {
        
    	// Reads the picked row back: the station ID from the third column, the display text from
    	// the first column, and the airport, airport flag, city, type, latitude and longitude from
    	// tag fields 0 to 5.
    	public void onClick(View view) {
        	
        try {
			
			JLog.i("onClick", "entering...");
			JLog.i(TAG, "Intent: " + getIntent().getAction());
			TableRow tr = (TableRow) view;
			TextView tv = (TextView) tr.getChildAt(2);
			String station = tv.getText().toString();
			JLog.i(TAG, "TR child count: " + tr.getChildCount());
			
			String tag = tr.getTag().toString();
			// The pipe is escaped because split takes a regular expression; fields come in the
			// order handleResults writes them. With fewer than two fields every value,
			// neighborhood included, stays null, and each missing trailing field leaves its own
			// value null.
			String[] taggedData = tag.split("\\|");
			String airport = null;
			boolean isAirport = false;
			String neighborhood = null;
			String city = null;
			String type = null;
			String lat = null;
			String lon = null;
			if(taggedData != null && taggedData.length >= 2) {
				airport = taggedData[0];
				isAirport = Boolean.parseBoolean(taggedData[1]);
				JLog.i(TAG, "Selected Airport: " + airport);
				// Here neighborhood is the first column's text, which is "City, State" or "Search
				// Not Found", not the tag's neighborhood field.
				tv = (TextView) tr.getChildAt(0);
				neighborhood = tv.getText().toString();
				JLog.i(TAG, "Neighborhood: " + neighborhood);
				if(taggedData.length > 2) {
					city = taggedData[2];
				}
				if(taggedData.length > 3) {
					type = taggedData[3];
				}
				if(taggedData.length > 4) {
					lat = taggedData[4];
				}
				if(taggedData.length > 5) {
					lon = taggedData[5];
				}
			}
			
			// The add_favorite action stores the pick in the favorites preference as a
			// pipe-separated list of station^text^airportFlag entries instead of changing the
			// current station.
			if(null != getIntent().getAction() && getIntent().getAction().equals("add_favorite")) {
       			 String favorites = PWSConfig.getPref(ctx, "favorites");
       			 if(null != favorites && favorites.trim().length() > 0) {
       				 String[] favs = favorites.split("\\|");
       				 
       				 Vector<String> revisedFavs = new Vector<String>();
       				 for(String fav : favs) {
       					revisedFavs.add(fav);
       				 }
       				 
       				 // Only a list of exactly five entries is trimmed. For "A|B|C|D|E|" the split
       				 // yields five items because the trailing empty one is dropped; A is removed
       				 // and the new entry appended, giving B to E plus the new one.
       				 if(revisedFavs.size() == 5) {
       					 revisedFavs.remove(0);
       				 }
       				 
       				revisedFavs.add(station + "^" + neighborhood + "^" + isAirport);
       				 
       				 // With five entries the existing array is the right size and is reused; with
       				 // fewer, toArray returns a new array holding every entry.
       				 favs = revisedFavs.toArray(favs);        				 
       				 
       				 StringBuilder sb = new StringBuilder();
       				 // Every entry, including the last, is followed by a pipe, matching the
       				 // single-entry form built below.
       				 for(String f : favs) {
       					 sb.append(f).append("|");
       				 }
       				 favorites = sb.toString();
       			 }
       			 else {
       				favorites = station + "^" + neighborhood + "^" + isAirport + "|";
       			 }
       			 
       			 PWSConfig.savePref(ctx, "favorites", favorites);
       			 
       			 // DetailedInfo is opened with the same action and request code 2 through ctx,
       			 // which onCreate set to this activity.
       			 Intent dIntent = new Intent(ctx, DetailedInfo.class);
   	       		 dIntent.setAction("add_favorite");
   	       		 ((Activity)ctx).startActivityForResult(dIntent, 2);
       		} 
			else {

				// Otherwise the row becomes the configured station, and each value read from the
				// row or tag is saved under its own key; values left null by a short tag are
				// passed through as they are.
				JLog.i(TAG, "Setting station preference: " + station);
				PWSConfig.savePref(StationList.this, "station_id", station);
				JLog.i(TAG, "Setting airport preference: " + airport);
				PWSConfig.savePref(StationList.this, "AirportCode", airport);
				PWSConfig.savePref(StationList.this, "UsingAirport", String.valueOf(isAirport));
				PWSConfig.savePref(StationList.this, "CurrentCityKey", city);
				PWSConfig.savePref(StationList.this, "CurrentTypeKey", type);
				PWSConfig.savePref(StationList.this, "CurrentArptLat", lat);
				PWSConfig.savePref(StationList.this, "CurrentArptLon", lon);
				// UpdateService is told the new station before the configured flag is set, and the
				// launching intent is returned as the result.
				UpdateService.updatePrefs(station);
				PWSConfig.savePref(StationList.this, "PWSConfiguredState", "true");
				setResult(RESULT_OK, intent);
			}
			
			
			// Both paths end by starting the service whose action is stored in PWSWidgetStyle, or
			// the default update action when that is unset; setPackage limits the intent to this
			// app's package.
			String component = PWSConfig.getPref(StationList.this, "PWSWidgetStyle");
			if(component == null) {
				component = "com.obrabex.pws.action.UPDATE";
			}
			startService(new Intent(component).setPackage(getPackageName()));
							
			JLog.i("onItemClick", "exiting");
			// finish comes after the service start on both paths; an exception anywhere earlier is
			// only logged, so the screen stays open.
			finish();
			
        	} catch(Exception exc) {
        		JLog.e(TAG, "An error has occurred: ", exc);        		
        	}
        
        } // onClick
    };
	    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		try {

			super.onCreate(savedInstanceState);
			// The handler is created before the worker thread starts, so the message that run
			// posts has a target.
			handler = new PWSHandler(this);

			intent = getIntent();
			Bundle extras = intent.getExtras();
			// A missing extras bundle throws here and is only logged, so no dialog is shown and no
			// lookup starts.
			zip = extras.getString("ZIP_CODE");
			JLog.i(TAG, "Supplied zip code: " + zip);		
	
			dao = new StationLookupWeatherDAO();
			ctx = this;
			// The dialog is shown before the thread starts so it covers the whole lookup;
			// handleResults dismisses it.
			pd = ProgressDialog.show(this, "", "Loading Stations from the Weather Underground...", true);
			Thread thread = new Thread(this);
			thread.start();
	    	
        	} catch(Exception exc) {
        		JLog.e(TAG, "An error has occurred: ", exc);        		
        	}
        
	}
	
	@Override
	protected void handleResults(Message msg) {
		
		try {
			
			// Replaces the progress dialog with the table layout; when stations is null,
			// searchError is set and a no-response message is shown instead of rows.
			pd.dismiss();
			setContentView(R.layout.current);
			TableLayout tl = (TableLayout) findViewById(R.id.dlayout);
			tl.setShrinkAllColumns(true);
			
			boolean alt = false;
			
			if(null != stations) {
				TableRow tr = new TableRow(this);
				tr.setPadding(0, 0, 0, 10);
				// Subtracting 0x333333 darkens each RGB channel by 0x33 for the header row; for
				// example, a white 0xFFFFFFFF background becomes 0xFFCCCCCC.
				tr.setBackgroundColor(ThemeHelper.getBackgroundColor(this) - 0x333333);
				
				// header row
				{
					tr.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	                
					TextView tv = new TextView(this);
	                tv.setTextColor(ThemeHelper.getForegroundColor(this));
	                tv.setTypeface(Typeface.DEFAULT_BOLD);
	                tv.setText("Location");
	                tv.setTextSize(16f);
	                TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	                params.gravity = Gravity.CENTER_VERTICAL;
	                tv.setLayoutParams(params);
	                tr.addView(tv);
	                
	                tv = new TextView(this);
	                tv.setMaxLines(3);
	                tv.setTypeface(Typeface.DEFAULT_BOLD);
	                tv.setTextColor(ThemeHelper.getForegroundColor(this));
	                tv.setTextSize(16f);
	                params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	                params.gravity = Gravity.CENTER;
	                tv.setLayoutParams(params);
	                tv.setText("Distance");
	                tr.addView(tv);
	            
	                tv = new TextView(this);
	                tv.setTypeface(Typeface.DEFAULT_BOLD);
	                tv.setMaxLines(3);
	                tv.setTextColor(ThemeHelper.getForegroundColor(this));
	                tv.setTextSize(16f);
	                params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	                params.gravity = Gravity.CENTER;
	                params.leftMargin = 10;
	                tv.setLayoutParams(params);
	                tv.setText("Station ID");
	                tr.addView(tv);	                
	                tl.addView(tr, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				}
				
				JLog.i(TAG, "About to list stations");
				for(PWInfo data : stations) {
					
					tr = new TableRow(this);
					tr.setPadding(0, 0, 0, 15);
					
					if(!alt) {
						tr.setBackgroundColor(ThemeHelper.getBackgroundColor(this));
						alt = true;
					} else {
						tr.setBackgroundColor(ThemeHelper.getBackgroundColor(this));
						alt = false;
					}
					
	                tr.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	                
					TextView tv = new TextView(this);
					tv.setTextColor(ThemeHelper.getForegroundColor(this));
					tv.setTypeface(Typeface.DEFAULT_BOLD);
					// A neighborhood starting with "** " marks a placeholder result: the row shows
					// "Search Not Found" with blank distance and station ID columns.
					searchNotFound = (null != data.getNeighborhood() && data.getNeighborhood().startsWith("** "));
					if(searchNotFound) {
						tv.setText("Search Not Found");
					} else {
						tv.setText(data.getCity() + ", " + data.getState());
					}
					tv.setTextSize(14f);
					TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER_VERTICAL;
					tv.setLayoutParams(params);
					tr.addView(tv);
	                
					tv = new TextView(this);
					tv.setMaxLines(3);
					tv.setTextColor(ThemeHelper.getForegroundColor(this));
					tv.setTextSize(14f);
					params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER;
					params.leftMargin = 10;
					tv.setLayoutParams(params);
					tv.setText(searchNotFound ? "" : data.getDistance());
					tr.addView(tv);
	            
					tv = new TextView(this);
					tv.setMaxLines(3);
					tv.setTextColor(ThemeHelper.getForegroundColor(this));
					tv.setTextSize(14f);
					params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER;
					tv.setLayoutParams(params);
					tv.setText(searchNotFound ? "" : data.getId());
					tr.addView(tv);
					
					tr.setOnClickListener(listener);
					tr.setOnLongClickListener(longListener);
					// The tag joins seven fields with pipes in the fixed order the listeners index
					// into, from closest airport at 0 to neighborhood at 6; a null getter value
					// becomes the text "null" through string concatenation.
					tr.setTag(data.getClosestAirport() + "|" + data.isAirport() 
							+ "|" + data.getCity() + "|" + data.getType() + "|"
							+ data.getLat() + "|" + data.getLon() + "|" + data.getNeighborhood());
					tl.addView(tr, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				}
			}
			else {
				searchError = true;
				showNoResponseMessage(tl);
			}
			
        	} catch(Exception exc) {
        		JLog.e(TAG, "An error has occurred: ", exc);        		
        	}
	}
	
	
	@Override
	public void onBackPressed() {
		
		try {
			
			JLog.i(TAG, "entering onBackPressed()...");
			// After a placeholder result or a failed lookup, backing out first opens DetailedInfo
			// with the CONFIG action; after a normal search it only finishes.
			if(searchNotFound || searchError) {
				Intent intent = new Intent(this, DetailedInfo.class);
				intent.setAction("CONFIG");
				startActivityForResult(intent, 2);		
			}
			finish();
			JLog.i(TAG, "exiting onBackPressed()");
			
		} catch(Exception exc) {
    		JLog.e(TAG, "An error has occurred: ", exc);        		
    	}
	}
	
	
	/**
	 * Runs on the worker thread started in onCreate; unset inclusion preferences parse as false.
	 */
	public void run() {
		
		try {
			
			boolean useArpts = Boolean.parseBoolean(PWSConfig.getPref(this, "IncludeArptPref"));
			boolean useMadis = Boolean.parseBoolean(PWSConfig.getPref(this, "IncludeMadisPref"));
			stations = dao.getStations(zip, useArpts, useMadis);
			
		} catch(Exception exc) {
			pd.dismiss();
			JLog.e(TAG, "Error getting stations: ", exc);
		} finally {
			// The message is posted from finally, so the UI side is notified whether the lookup
			// succeeded or threw; on failure stations stays null.
			handler.sendEmptyMessage(0);
		}
		
	}
}
