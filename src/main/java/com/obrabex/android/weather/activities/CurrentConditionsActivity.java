/*
 * Shows the current conditions of the chosen station as a two-column table. onCreate reads the
 * station and unit preferences into fields and starts run on a worker thread, which passes them to
 * the DAO, stores the resulting array, and always posts an empty message to the handler.
 * handleResults builds the table from that array: an optional Conditions row from a saved
 * preference, one row per data entry, and a closing link row. Tapping the reporting station row
 * opens the station map.
 */
package com.obrabex.android.weather.activities;

import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obrabex.R;
import com.obrabex.android.utilities.JLog;
import com.obrabex.android.utilities.ThemeHelper;
import com.obrabex.android.utilities.weather.CurrentWeatherDAO;
import com.obrabex.android.utilities.weather.data.CurrentData;

/**
 * The screen for displaying the current conditions.
 * 
 */
public class CurrentConditionsActivity extends ActivityAdapter {
	
	private static final String TAG = "CurrentCondtionsActivity";
	
	/**
	 * The action ID the widget will broadcast for the intent to launch this
	 * activity.
	 */
	public static final String WIDGET_ACTION = "CurrentConditions";
	
	/**
	 * The dao.
	 */
	private CurrentWeatherDAO dao = null;
	
	/**
	 * The station reported in.
	 */
	private String station = null;
	
	/**
	 * The current conditions data.
	 */
	private CurrentData[] conditions = null;
	
	/**
	 * Temperature units preferences.
	 */
	private boolean tempPref = false;
	
	/**
	 * Pressure units preferences.
	 */
	private boolean pressurePref = false;
	
	/**
	 * Precip units preferences.
	 */
	private boolean precipPref = false;
	
	/**
	 * Is the reporting station an airport.
	 */
	private boolean isAirport = false;
	
	/**
	 * Use KPH in place of just MPH.
	 */
	private boolean useKPH = false;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {	
			super.onCreate(savedInstanceState);
			
			handler = new PWSHandler(this);
			dao = new CurrentWeatherDAO();
			
			final Intent intent = getIntent();
			final Bundle extras = intent.getExtras();
			
		    if (extras != null) {
		        // The widget id stays INVALID_APPWIDGET_ID unless the launching intent carries
		        // one; the click listener hands it back as the result.
		        mAppWidgetId = extras.getInt(
		        		AppWidgetManager.EXTRA_APPWIDGET_ID, 
		        		AppWidgetManager.INVALID_APPWIDGET_ID);
		    }

			this.station = PWSConfig.getPref(this, "station_id");
			
			// Boolean.parseBoolean gives false for a missing preference or any text other than
			// "true" in any letter case, so each unit flag defaults to false.
			this.tempPref = Boolean.parseBoolean(
					PWSConfig.getPref(this, "Temperature_Preference"));
			
			this.pressurePref = Boolean.parseBoolean(
					PWSConfig.getPref(this, "Pressure_Preference"));
			
			this.precipPref = Boolean.parseBoolean(
					PWSConfig.getPref(this, "Precip_Preference"));
			
			this.useKPH = Boolean.parseBoolean(
					PWSConfig.getPref(this, "SpeedPreference"));
			
			this.isAirport = Boolean.parseBoolean(
					PWSConfig.getPref(this, "UsingAirport"));
			
			// All preferences are read before the thread starts, so run works from a fixed
			// snapshot; a change made while the fetch runs takes effect only on the next onCreate.
			pd = ProgressDialog.show(this, "",
					"Retrieving Conditions from the Weather Underground...", true);
						
			final Thread thread = new Thread(this);
			
			thread.start();
		} catch (Exception e) {
			JLog.e(TAG, "An error has occurred: ", e);
		}
	}
	
	/**
	 * Craft the view for the user.
	 * 
	 * @param message
	 *            The Android message that carries data.
	 */
	@Override
	protected void handleResults(final Message message) {
		try {
			// The table is drawn from the conditions field filled by run, not from the message,
			// which carries no data.
			pd.dismiss();
			setContentView(R.layout.current);
			final TableLayout tl = (TableLayout)findViewById(R.id.dlayout);
			tl.setShrinkAllColumns(true);
			
			boolean alt = false;
			
			if (conditions != null && conditions.length > 0) {
				JLog.i(TAG, "About to populate conditions");
				// The ConditionsKey preference holds pipe-separated values and only the first is
				// shown; for "Cloudy|72" the row reads Cloudy, and a first value of the literal
				// text "null" shows N/A.
				final String conditionString = PWSConfig.getPref(this, 
						"ConditionsKey");
				if (conditionString != null) {
					final String[] currentCond = conditionString.split("\\|");
					final TableRow tr = new TableRow(this);
					tr.setPadding(0, 0, 0, 20);
					alt = false;
					tr.setBackgroundColor(ThemeHelper.getBackgroundColor(this));
					
					tr.setLayoutParams(new TableRow.LayoutParams(
							LayoutParams.WRAP_CONTENT, 
							LayoutParams.WRAP_CONTENT));
					final TextView label = new TextView(this);
					label.setTextColor(ThemeHelper.getForegroundColor(this));
					label.setTypeface(Typeface.DEFAULT_BOLD);
					label.setText("Conditions");
					label.setTextSize(14);
					// Labels use a fixed 235-pixel column so values line up across rows; values
					// wrap their content, sit 10 pixels to the right and take up to three lines.
					TableRow.LayoutParams params = new TableRow.LayoutParams(
							235, TableRow.LayoutParams.WRAP_CONTENT);
					
					params.gravity = Gravity.CENTER_VERTICAL;
					label.setLayoutParams(params);
					tr.addView(label);
					
					final TextView value = new TextView(this);
					value.setMaxLines(3);
					value.setTextColor(ThemeHelper.getForegroundColor(this));
					value.setTextSize(14);
					
					params = new TableRow.LayoutParams(
							TableRow.LayoutParams.WRAP_CONTENT,
							TableRow.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER;
					params.leftMargin = 10;
					value.setLayoutParams(params);
					if ((currentCond[0]) != null && 
							!currentCond[0].equalsIgnoreCase("null")) {
						value.setText(currentCond[0]);
					} else {
						value.setText("N/A");
					}
					tr.addView(value);					
					tl.addView(tr, 
							new TableLayout.LayoutParams(
									LayoutParams.WRAP_CONTENT, 
									LayoutParams.WRAP_CONTENT));
				}	
				
				for (final CurrentData data : conditions) {
										
					final TableRow tr = new TableRow(this);
					tr.setPadding(0, 0, 0, 20);
					if (!alt) {
						tr.setBackgroundColor(
								ThemeHelper.getBackgroundColor(this));
						alt = true;
					} else {
						tr.setBackgroundColor(
								ThemeHelper.getBackgroundColor(this));
						alt = false;
					}
					
					tr.setLayoutParams(new TableRow.LayoutParams(
							LayoutParams.WRAP_CONTENT, 
							LayoutParams.WRAP_CONTENT));
					
					final TextView label = new TextView(this);
					label.setTextColor(ThemeHelper.getForegroundColor(this));
					label.setTypeface(Typeface.DEFAULT_BOLD);
					label.setText(data.getLabel());

					label.setTextSize(14);
					TableRow.LayoutParams params = new TableRow.LayoutParams(
							235, TableRow.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER_VERTICAL;
					label.setLayoutParams(params);
					tr.addView(label);
					
					final TextView value = new TextView(this);
					value.setMaxLines(3);		
					value.setTextColor(ThemeHelper.getForegroundColor(this));
					value.setTextSize(14);
					params = new TableRow.LayoutParams(
							TableRow.LayoutParams.WRAP_CONTENT,
							TableRow.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER;
					params.leftMargin = 10;
					value.setLayoutParams(params);
					// A row whose label starts with Latitude also stores its data under
					// StationLocationKey, so the stored location follows whatever the latest load
					// reported.
					if (data.getLabel().startsWith("Latitude")) {
						JLog.i(TAG, "Saving station location");
						PWSConfig.savePref(this, "StationLocationKey", 
								data.getData());
					}
					// Only the reporting station row is clickable; its value is underlined across
					// its full length and drawn light gray when the background is pure blue, where
					// blue text would vanish, and blue otherwise.
					if (data.getLabel().startsWith("Reporting")) {
						tr.setOnClickListener(listener);
						final SpannableString content = new SpannableString(
								data.getData());
						content.setSpan(new UnderlineSpan(), 0, 
								content.length(), 0);
						value.setText(content);
						value.setTextColor(
								ThemeHelper.getBackgroundColor(this) == 
								Color.parseColor("#0000FF") ? 
										Color.LTGRAY : Color.BLUE);
					} else {
						value.setText(data.getData());
					}
					tr.addView(value);					
					tl.addView(tr, 
							new TableLayout.LayoutParams(
									LayoutParams.WRAP_CONTENT, 
									LayoutParams.WRAP_CONTENT));
				}
				
				// A final row credits the data source with a link to the mobile forecast page for
				// the saved postal code.
				final TextView label = new TextView(this);
				label.setTextColor(ThemeHelper.getForegroundColor(this));
				label.setTypeface(Typeface.DEFAULT_BOLD);
				label.setText("Data Provided By:");
				label.setTextSize(14);
				
				TableRow.LayoutParams params = new TableRow.LayoutParams(
						235, TableRow.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER_VERTICAL;
				label.setLayoutParams(params);
								
				final TableRow tr = new TableRow(this);
				tr.setPadding(0, 0, 0, 20);
				if (!alt) {
					tr.setBackgroundColor(
							ThemeHelper.getBackgroundColor(this));
				} else {
					tr.setBackgroundColor(
							ThemeHelper.getBackgroundColor(this));
				}
				
				tr.addView(label);
				
				final TextView value = new TextView(this);
				value.setMaxLines(3);
				value.setTextColor(ThemeHelper.getForegroundColor(this));
				value.setTextSize(14);
				params = new TableRow.LayoutParams(
						TableRow.LayoutParams.WRAP_CONTENT,
						TableRow.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER;
				params.leftMargin = 10;
				value.setLayoutParams(params);
				
				String linkText = "http://m.wund.com/cgi-bin/findweather/getForecast?brand=mobile&query=";
				linkText += PWSConfig.getPref(this, "pwszip");
				// Spaces are encoded so the code can sit in the URL; a code of "New York" becomes
				// New%20York.
				linkText = linkText.replaceAll(" ", "%20");
				value.setText(Html.fromHtml(
						"<a href='" + linkText + "'>The WeatherUnderground, Inc.</a>"));             
				// LinkMovementMethod lets a tap on the anchor open the link; without it the text
				// would only look like a link.
				value.setMovementMethod(LinkMovementMethod.getInstance());
				
				value.setLinkTextColor(
						ThemeHelper.getBackgroundColor(this) == 
						Color.parseColor("#0000FF") ? Color.LTGRAY : Color.BLUE);
				tr.addView(value);
				
				tl.addView(tr, 
						new TableLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT, 
								LayoutParams.WRAP_CONTENT));
			} else {
				JLog.i(TAG, "About to show empty response.");
				// With no data, because the fetch threw on a first load or returned an empty
				// array, one error row is shown instead.
				showNoResponseMessage(tl);
			}
			
			tl.setFocusable(true);
			tl.requestFocus();
		} catch (Exception e) {
			JLog.e(TAG, "An error has occurred: ", e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() {
		try {
			// Looper.prepare gives this worker thread a message queue and may run only once per
			// thread; each onCreate starts a new one.
			Looper.prepare();
			
			// The DAO call uses the station and flags read in onCreate; if it throws, conditions
			// keeps its earlier value, which is null on a first load.
			this.conditions = dao.getDetails(this.station, this.tempPref,
					this.pressurePref, this.precipPref, this.useKPH, 
					this.isAirport);
			
		} catch (Exception e) {
			JLog.e(TAG, "error getting conditions", e);
		} finally {
			// In finally so the handler is always signalled and the progress dialog can close even
			// after an error.
			handler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Opens the station map when the reporting station row is tapped.
	 */
	private View.OnClickListener listener = new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v) {
	    	try {
	    		JLog.i("CurrentConditionsActivity.onClick", "entering...");
	    		Intent intent = new Intent(
						CurrentConditionsActivity.this, StationMapActivity.class);
				// Request code 2 tags the map launch; the result set next carries the widget id
				// read in onCreate and belongs to this activity, not to the map.
				CurrentConditionsActivity.this.startActivityForResult(intent, 2);
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						mAppWidgetId);
				setResult(RESULT_OK, resultValue);
				JLog.i("CurrentConditionsActivity.onClick", "exiting");
	    	} catch (Exception e) {
	    		JLog.e(TAG, "An error has occurred: ", e);
	    	}
	    }
	};
}
