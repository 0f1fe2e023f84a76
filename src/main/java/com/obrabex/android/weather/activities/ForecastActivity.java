/*
 * Shows the multi-day forecast for the postal code saved under pwszip. onCreate records the widget
 * id from the starting intent when there is one, shows a progress dialog and starts run on a new
 * thread. run fetches the ForecastData array with the temperature preference and an international
 * flag, then always sends an empty message to the handler. handleResults builds one table row per
 * entry: astronomy entries get a blank first cell and a sunrise, sunset or moon line, and other
 * entries get a downloaded icon and a text line.
 */
package com.obrabex.android.weather.activities;

import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obrabex.R;
import com.obrabex.android.utilities.JLog;
import com.obrabex.android.utilities.ThemeHelper;
import com.obrabex.android.utilities.weather.ForecastWeatherDAO;
import com.obrabex.android.utilities.weather.data.ForecastData;

import java.io.InputStream;
import java.net.URL;

public class ForecastActivity extends ActivityAdapter {

	private static final String TAG = "ForecastActivity";
    public static final String WIDGET_ACTION = "ForecastInfo";
	private ForecastData[] forecastDays = null;
	private ForecastWeatherDAO dao = null;
	private String zip = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState);

			// Created before the thread starts, since run sends to it in its finally block.
			handler = new PWSHandler(this);
			
			// USING FOR STARTING FROM THE WIDGET
			final Intent intent = getIntent();
			final Bundle extras = intent.getExtras();
			
			// Without extras, mAppWidgetId keeps its prior value; with extras but no widget id it
			// becomes INVALID_APPWIDGET_ID.
			if (extras != null) {
			    mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			}

			// Read on the UI thread before run starts; run only reads it.
			zip = PWSConfig.getPref(this, "pwszip");
			JLog.i(TAG, "ZIP: " + zip);
			dao = new ForecastWeatherDAO();
			pd = ProgressDialog.show(this, "",
					"Retrieving Forecast from the Weather Underground...",
					true);
			Thread thread = new Thread(this);
			thread.start();
		} catch (Exception e) {
			JLog.e(TAG, "An error has occurred: ", e);
		}

	}

	protected void handleResults(Message msg) {
		try {
			// Callback to UI
			pd.dismiss();
			boolean alt = false;
			setContentView(R.layout.forecast);
			TableLayout tl = (TableLayout) findViewById(R.id.flayout);
			tl.setShrinkAllColumns(true);

			// A null forecastDays, as left after a failed fetch, shows the no-response message; an
			// empty array leaves the table empty.
			if (forecastDays != null) {

				// Add a table row for each forecast element
				for (ForecastData forecast : forecastDays) {

					TableRow tr = new TableRow(this);

					// Both branches set the same theme background; alt only flips between rows.
					if (!alt) {
						tr.setBackgroundColor(ThemeHelper.getBackgroundColor(this));
						alt = true;
					} else {
						tr.setBackgroundColor(ThemeHelper.getBackgroundColor(this));
						alt = false;
					}

					tr.setLayoutParams(new TableRow.LayoutParams(
							TableRow.LayoutParams.WRAP_CONTENT,
							TableRow.LayoutParams.WRAP_CONTENT));

					if (forecast.isAstrologyForecast()) {

						// spacer never gets text. It only fills the first column of the row.
						TextView spacer = new TextView(this);
						spacer.setSingleLine(false);
						spacer.setTextSize(16);
						spacer.setTypeface(Typeface.DEFAULT_BOLD);
						spacer.setTextColor(ThemeHelper.getForegroundColor(this));
						TableRow.LayoutParams params = new TableRow.LayoutParams(
								TableRow.LayoutParams.WRAP_CONTENT,
								TableRow.LayoutParams.WRAP_CONTENT);
						params.gravity = Gravity.CENTER_VERTICAL;
						params.leftMargin = 0;
						spacer.setLayoutParams(params);

						TextView tv = new TextView(this);
						tv.setSingleLine(false);
						tv.setTextSize(16);
						tv.setTypeface(Typeface.DEFAULT_BOLD);
						tv.setTextColor(ThemeHelper.getForegroundColor(this));
						params = new TableRow.LayoutParams(
								TableRow.LayoutParams.WRAP_CONTENT,
								TableRow.LayoutParams.WRAP_CONTENT);
						params.gravity = Gravity.CENTER_VERTICAL;
						params.leftMargin = 0;
						tv.setLayoutParams(params);

						// Types 1, 2 and 3 pick sunrise, sunset and moon; any other value leaves
						// tv without text, but the row is still added.
						switch (forecast.getAstrologyType()) {
						case 1:

							tv.setText("Sunrise:   " + forecast.getSunrise() + " in the Morning.");
							break;
						case 2:

							tv.setText("Sunset:   " + forecast.getSunset() + " this evening.");
							// Bottom padding after sunset and top padding before moon set those
							// lines apart.
							tv.setPadding(0, 0, 0, 10);
							break;

						case 3:

							tv.setText("Moon:    " + forecast.getPercentIlluminated() + " % Illuminated.");
							tv.setPadding(0, 10, 0, 0);
							break;
						}

						// Add to the table row
						tr.addView(spacer);
						tr.addView(tv);

						tl.addView(tr, new TableLayout.LayoutParams(
								TableLayout.LayoutParams.WRAP_CONTENT,
								TableLayout.LayoutParams.WRAP_CONTENT));
					} else {

						// Add Weather image
						ImageView iconView = new ImageView(this);
						Drawable icon = null;

						// set the Drawable
						try {

							// The icon is read here, inside handleResults. Any failure is logged
							// and leaves icon null, so the row shows no image.
							URL url = new URL(forecast.getIconURL());
							InputStream in = url.openStream();
							icon = Drawable.createFromStream(in,
							null);
							in.close();
						} catch (Exception e) {
							JLog.e(TAG, "Error getting image: ", e);
						}

						iconView.setImageDrawable(icon);

						// The icon cell is 100 by 100 with a 48 minimum; when icon is null the
						// cell stays empty but keeps its size.
						TableRow.LayoutParams imageViewLayout = new TableRow.LayoutParams();
						imageViewLayout.width = 100;
						imageViewLayout.height = 100;
						iconView.setLayoutParams(imageViewLayout);
						iconView.setMinimumHeight(48);
						iconView.setMinimumWidth(48);
						tr.addView(iconView);

						TextView tv = new TextView(this);
						tv.setSingleLine(false);
						tv.setTextSize(14);
						tv.setTypeface(Typeface.DEFAULT_BOLD);
						tv.setTextColor(ThemeHelper.getForegroundColor(this));
						TableRow.LayoutParams params = new TableRow.LayoutParams(
								TableRow.LayoutParams.WRAP_CONTENT,
								TableRow.LayoutParams.WRAP_CONTENT);
						params.gravity = Gravity.CENTER_VERTICAL;
						params.leftMargin = 5;
						tv.setLayoutParams(params);

						StringBuilder sb = new StringBuilder();
						sb.append(forecast.getWeekday()).append(": ");

						// Check for the new detailed forecast
						if (forecast.isDetailedForecast()) {
							sb.append(forecast.getDetailedText());
						} else {
							sb.append(forecast.getConditions());
							sb.append(", High: ").append(forecast.getHighTemp());
							sb.append(" Low: ").append(forecast.getLowTemp());
						}

						tv.setText(sb.toString());

						// Add to the table row
						tr.addView(tv);

						tl.addView(tr, new TableLayout.LayoutParams(
								TableLayout.LayoutParams.WRAP_CONTENT,
								TableLayout.LayoutParams.WRAP_CONTENT));

					}
				}
			} else {
				showNoResponseMessage(tl);
			}

		} catch (Exception e) {
			JLog.e(TAG, "An error has occurred: ", e);
		}

	}

	public void run() {

		try {
			Looper.prepare();
			// The last argument is true when the CurrentTypeKey preference starts with INTL. If
			// that preference comes back null, startsWith throws, the catch logs it, and
			// forecastDays stays null.
			this.forecastDays = dao.getForecast(zip,
					Boolean.parseBoolean(PWSConfig.getPref(
							this, "Temperature_Preference")),
							PWSConfig.getPref(this, "CurrentTypeKey").startsWith("INTL"));
		} catch (Exception e) {
			pd.dismiss();
			JLog.e(TAG, "Error getting forecast: ", e);
		} finally {
			// In finally, so the handler is signalled even when the fetch fails.
			handler.sendEmptyMessage(0);
		}

	}

}
