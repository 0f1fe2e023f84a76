/*
 * Shows the stored weather-station favorites with their current readings and lets the user add or
 * remove them. onCreate reads the '|'-separated favorites preference and the unit preferences,
 * shows a progress dialog and starts run on a new thread. run fetches current data for well-formed
 * 'station^neighborhood^airport' entries among the first five, fills favoriteData, then always
 * sends an empty message to the handler. handleResults rebuilds the table from favoriteData.
 * Tapping a row shows its readings, a long press removes it from both arrays and the preference,
 * and the Add button opens the station list for the typed text.
 */
package com.obrabex.android.weather.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obrabex.R;
import com.obrabex.android.utilities.Alert;
import com.obrabex.android.utilities.JLog;
import com.obrabex.android.utilities.ThemeHelper;
import com.obrabex.android.utilities.weather.CurrentWeatherDAO;
import com.obrabex.android.utilities.weather.data.CurrentData;
import com.obrabex.android.utilities.weather.data.FavoriteData;

import java.util.ArrayList;
import java.util.HashMap;

public class FavoritesActivity extends ActivityAdapter {

	private static final String TAG = "FavoritesActivity";
    public static final String WIDGET_ACTION = "FavoritesConfigure";
	/**
	 * The preference string split on '|', including entries that got no row; a removal rewrites it
	 * and joins it back into rawFavorites.
	 */
	private String[] favorites = null;
	ArrayList<HashMap<String, String>> list = null;
	private EditText favoriteChoice = null;
	private ProgressDialog pd = null;
	private PWSHandler handler = null;
	/**
	 * One entry per displayed row, in row order; it stays null when run found nothing usable,
	 * which handleResults shows as the empty state.
	 */
	private FavoriteData[] favoriteData = null;
	/**
	 * Entries separated by '|', each 'station^neighborhood^airport'. After a removal it is rebuilt
	 * with a trailing '|', which String.split drops again on the next read.
	 */
	private String rawFavorites = null;
	private CurrentWeatherDAO dao = null;
	/**
	 * Unit flags parsed in onCreate and passed unchanged to getDetails; Boolean.parseBoolean turns
	 * null or any text other than "true" (any case) into false.
	 */
	private boolean tempPref = false;
	private boolean pressurePref = false;
	private boolean precipPref = false;
	private boolean useKPH = false;

	// Add button starts a station search; a favorite row shows its details
	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			try {
				final Context context = FavoritesActivity.this;

				// The views given this listener are favorite rows and the Add button, so a Button
				// here is always Add and anything else is a row.
				if (v instanceof Button) {
					String zip = favoriteChoice.getText().toString();
					// The typed text is saved under favKey and passed to StationList as ZIP_CODE
					// with action add_favorite and request code 2; this activity then returns
					// RESULT_OK with an empty intent and finishes.
					PWSConfig.savePref(context, "favKey", zip);
					setContentView(R.layout.station_list_layout);
					Bundle bundle = new Bundle();
					bundle.putString("ZIP_CODE", zip);
					Intent mIntent = new Intent(FavoritesActivity.this,
							StationList.class);
					mIntent.putExtras(bundle);
					mIntent.setAction("add_favorite");
					((Activity) context).startActivityForResult(mIntent, 2);

					Intent resultValue = new Intent();
					setResult(Activity.RESULT_OK, resultValue);
					finish();
				} else {
					TableRow tr = (TableRow) v;
					// The key must match the tr.setTag(tr.getId(), favorite) call in
					// handleResults.
					FavoriteData favorite = (FavoriteData) tr.getTag(tr
							.getId());

					// Each line is label, getPad spaces up to 25 characters, then value; e.g.
					// 'Humidity:' (9 chars) with '65%' (3 chars) gets 13 spaces.
					Alert.showOKDialog(context, "Favorite Details",

							"Temperature:"
							+ getPad("Temperature:", favorite
									.getTemperature(), 25)
									+ favorite.getTemperature()

									+ "\nDewpoint:"
									+ getPad("Dewpoint:", favorite
											.getDewPoint(), 25)
											+ favorite.getDewPoint()

											+ "\nHumidity:"
											+ getPad("Humidity:", favorite
													.getHumidity(), 25)
													+ favorite.getHumidity()

													+ "\nPressure:"
													+ getPad("Pressure:", favorite
															.getPressure(), 25)
															+ favorite.getPressure()

															+ "\nWind:"
															+ getPad("Wind:", favorite
																	.getWindDir()
																	+ " "
																	+ favorite
																	.getWindSpeed(), 25)
																	+ favorite
																	.getWindDir() + " " + favorite.getWindSpeed()

																	+ "\nRain Today:"
																	+ getPad("Rain Today:", favorite.getDailyRain(), 25)
																	+ favorite.getDailyRain()
																	);

				}
			} catch (Exception e) {
				JLog.e(TAG, "An error has occurred: ", e);
			}
		}
	};

	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {

			try {
				Log.i(TAG, "entering...");

				new AlertDialog.Builder(FavoritesActivity.this).setIcon(
						android.R.drawable.ic_dialog_alert).setTitle(
								"Remove Favorite?").setMessage(
						"Sure you want to remove this favorite?").setPositiveButton(
								"Yes", new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										Context context = FavoritesActivity.this;
										TableRow tr = (TableRow) v;
										// The plain tag is the row's position among displayed
										// favorites, 0 for the first row, set in handleResults.
										int index = ((Integer) tr.getTag())
										.intValue();

										Log.i(TAG, "Index: " + index);
										// favorites also holds the entries that got no row (not
										// well formed, or past the first five), so the row's own
										// entry is the index-th well-formed one.
										int favIndex = -1;
										// Example: favorites = [a^b^true, bad, c^d^false] and
										// index 1: favIndex 0 counts row 0, favIndex 1 is skipped
										// (not three parts), favIndex 2 counts row 1, so the loop
										// ends with favIndex 2.
										for (int row = -1; row < index; ) {
											if (favorites[++favIndex].split("\\^").length == 3) {
												row++;
											}
										}
										// The new arrays are one shorter. Every entry except the
										// removed one is copied in its original order.
										FavoriteData[] newFavData = new FavoriteData[FavoritesActivity.this.favoriteData.length - 1];
										String[] newFavs = new String[favorites.length - 1];
										int newFavInd = 0;

										// favoriteData is indexed by row, so the row index picks
										// the entry dropped here, while favIndex picks it in
										// favorites below.
										for (int i = 0; i < favoriteData.length; i++) {

											if (i != index) {
												JLog.i(TAG, "adding favorite at: "
														+ newFavInd + " with: " + i
														+ " and: "
														+ favoriteData[i].getNeighborhood());
												newFavData[newFavInd++] = favoriteData[i];
											}
										}
										newFavInd = 0;
										for (int i = 0; i < favorites.length; i++) {
											if (i != favIndex) {
												newFavs[newFavInd++] = favorites[i];
											}
										}

										favoriteData = newFavData;
										favorites = newFavs;

										// UPDATE THE PREFERENCE
										StringBuilder sb = new StringBuilder();
										// Each kept entry is followed by '|'. With no entries
										// left, rawFavorites becomes empty, which run treats as no
										// favorites.
										for (String favorite : favorites) {
											sb.append(favorite).append("|");
										}
										rawFavorites = sb.toString();

										// The preference is saved before redrawing;
										// handleResults(null) then rebuilds from the shortened
										// favoriteData without fetching, so the shown readings are
										// those of the last run.
										PWSConfig.savePref(context, "favorites",
												rawFavorites);
										// UPDATE SCREEN
										handleResults(null);
										Log.i(TAG, "exiting");
									}

								}).setNegativeButton("No", null).show();

			} catch (Exception e) {
				JLog.e(TAG, "An error has occurred: ", e);
			}

			// Returning true consumes the long press, so the row's click listener does not also
			// fire.
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.favorites);

	
			// Get the raw favorites String...
			rawFavorites = PWSConfig.getPref(FavoritesActivity.this, "favorites");

			// GET PREFERENCES FOR THE UNIT OF MEASURE
			tempPref = Boolean.parseBoolean(
					PWSConfig.getPref(this, "Temperature_Preference"));

			pressurePref = Boolean.parseBoolean(
					PWSConfig.getPref(this, "Pressure_Preference"));

			precipPref = Boolean.parseBoolean(
					PWSConfig.getPref(this, "Precip_Preference"));

			useKPH = Boolean.parseBoolean(
					PWSConfig.getPref(this, "SpeedPreference"));

			// Dialog
			pd = ProgressDialog.show(this, "", "Retrieving Favorites...");

			// dao and handler must exist before the thread starts, since run uses dao for every
			// fetch and posts to handler in its finally block; pd, shown just above, is dismissed
			// in handleResults.
			dao = new CurrentWeatherDAO();
			handler = new PWSHandler(this);
			Thread thread = new Thread(this);
			thread.start();
		} catch (Exception e) {
			JLog.e(TAG, "An error has occurred: ", e);
		}
	}

	/**
	 * Rebuilds the whole screen from favoriteData, so it can run again after a removal. A null or
	 * empty favoriteData shows the "No Favorites Yet!" row instead.
	 */
	protected void handleResults(Message msg) {
		try {
			// Callback to UI
			pd.dismiss();
			boolean alt = false;
			// Setting the layout again discards rows from any earlier call, so each call builds
			// the table from scratch.
			setContentView(R.layout.favorites);

			TableLayout tl = (TableLayout) findViewById(R.id.favlayout);
			tl.setShrinkAllColumns(true);
			TableRow tr = new TableRow(this);
			tr.setBackgroundColor(ThemeHelper.getBackgroundColor(this));

			// Title
			TextView tv = new TextView(this);
			tv.setTextSize(18);
			tv.setTextColor(ThemeHelper.getForegroundColor(this));
			TableRow.LayoutParams params = new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.WRAP_CONTENT);

			params.gravity = Gravity.CENTER_HORIZONTAL;
			tv.setLayoutParams(params);
			tv.setText("PWS Favorites");
			tv.setTypeface(Typeface.DEFAULT_BOLD);

			tr.addView(tv);

			tl.addView(tr, new TableLayout.LayoutParams(
					TableLayout.LayoutParams.WRAP_CONTENT,
					TableLayout.LayoutParams.WRAP_CONTENT));

			// Counts displayed rows; each row's plain tag is this position, which the long-press
			// listener maps back to favoriteData and favorites.
			int i = 0;

			if (favoriteData != null && favoriteData.length > 0) {

				// Add a table row for each current favorite
				for (FavoriteData favorite : favoriteData) {

					tr = new TableRow(this);
					tr.setOnClickListener(mOnClickListener);
					tr.setPadding(0, 0, 0, 20);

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

					// TITLE
					tv = new TextView(this);
					tv.setTextSize(16);
					tv.setTextColor(ThemeHelper.getForegroundColor(this));
					params = new TableRow.LayoutParams(
							TableRow.LayoutParams.WRAP_CONTENT,
							TableRow.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER_VERTICAL;
					params.leftMargin = 10;
					tv.setLayoutParams(params);
					tv.setText(favorite.getNeighborhood());
					tv.setTypeface(Typeface.DEFAULT_BOLD);
					tr.addView(tv);

					// VALUE
					tv = new TextView(this);
					tv.setTextSize(12);
					tv.setTextColor(ThemeHelper.getForegroundColor(this));
					params = new TableRow.LayoutParams(
							TableRow.LayoutParams.WRAP_CONTENT,
							TableRow.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER_VERTICAL;
					params.leftMargin = 10;
					tv.setLayoutParams(params);
					tv.setText(favorite.getTemperature());
					tr.addView(tv);

					tr.setLongClickable(true);
					tr.setOnLongClickListener(longClickListener);

					// A row carries two tags: its position as the plain tag for removal, and its
					// FavoriteData under the row id for the details dialog.
					int index = i++;
					tr.setTag(Integer.valueOf(index));
					// SET THE TAG FOR CLICKS HERE...
					tr.setTag(tr.getId(), favorite);

					tl.addView(tr, new TableLayout.LayoutParams(
							TableLayout.LayoutParams.WRAP_CONTENT,
							TableLayout.LayoutParams.WRAP_CONTENT));
				}

			} else {

				tr = new TableRow(this);

				tr.setBackgroundColor(ThemeHelper.getBackgroundColor(this));

				TextView noFavorites = new TextView(this);
				noFavorites.setTextSize(16);
				noFavorites.setTextColor(ThemeHelper.getForegroundColor(this));
				params = new TableRow.LayoutParams(
						TableRow.LayoutParams.WRAP_CONTENT,
						TableRow.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER_HORIZONTAL;
				noFavorites.setLayoutParams(params);
				noFavorites.setText("No Favorites Yet!");

				tr.addView(noFavorites);

				tl.addView(tr, new TableLayout.LayoutParams(
						TableLayout.LayoutParams.WRAP_CONTENT,
						TableLayout.LayoutParams.WRAP_CONTENT));
			}

			// Add Favorites Section
			tr = new TableRow(this);
			tr.setBackgroundColor(ThemeHelper.getBackgroundColor(this));

			// Recreated on every rebuild; the click listener reads the current one. The hint is
			// real text, selected on focus so typing replaces it.
			favoriteChoice = new EditText(this);
			favoriteChoice.setSelectAllOnFocus(true);
			favoriteChoice.setTextSize(14);
			favoriteChoice
			.setText("(Zip Code), (City, State), or (City, Country)");
			params = new TableRow.LayoutParams(
					TableRow.LayoutParams.FILL_PARENT,
					TableRow.LayoutParams.WRAP_CONTENT);
			this.favoriteChoice.setMinimumWidth(280);
			params.gravity = Gravity.LEFT;
			favoriteChoice.setLayoutParams(params);
			tr.addView(favoriteChoice);

			// Add Button
			Button addFav = new Button(this);
			addFav.setText("Add");
			addFav.setOnClickListener(mOnClickListener);
			params = new TableRow.LayoutParams(
					TableRow.LayoutParams.FILL_PARENT,
					TableRow.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			params.width = 120;
			addFav.setLayoutParams(params);
			tr.addView(addFav);

			tl.addView(tr, new TableLayout.LayoutParams(
					TableLayout.LayoutParams.WRAP_CONTENT,
					TableLayout.LayoutParams.WRAP_CONTENT));

		} catch (Exception e) {
			JLog.e(TAG, "An error has occurred: ", e);
		}
	}

	public void run() {
		try {

			// Prepares a message queue for this worker thread; each run gets a fresh thread from
			// onCreate.
			Looper.prepare();

			if (rawFavorites != null && rawFavorites.length() > 0) {
				ArrayList<FavoriteData> favList = new ArrayList<FavoriteData>();
				favorites = rawFavorites.split("\\|");

				// HOW MANY FAVORITES ARE THERE?
				int numFavorites = favorites.length;
				// Only the first five entries are examined, malformed ones included; later entries
				// stay in the preference but are never fetched.
				for (int i = 0; i < numFavorites && i < 5; i++ ) {
					String[] data = favorites[i].split("\\^");

					// An entry must split on '^' into exactly three parts: station id,
					// neighborhood label, and an airport flag where anything but "true" means
					// false.
					if (data != null && data.length == 3) {
						// For each favorite raw value retrieve current data...
						String station = data[0];
						String neighborhood = data[1];
						boolean isAirport = Boolean.parseBoolean(data[2]);
						CurrentData[] currData = dao.getDetails(station,
								tempPref, pressurePref, precipPref, useKPH, isAirport);

						FavoriteData favData = new FavoriteData();
						favData.setNeighborhood(neighborhood);
						// Readings come from fixed positions of the getDetails result: 1
						// temperature, 7 dew point, 2 humidity, 6 pressure, 4 wind direction, 3
						// wind speed, 10 daily rain. A shorter array throws, and the catch leaves
						// favoriteData unchanged.
						favData.setTemperature(currData[1].getData());
						favData.setDewPoint(currData[7].getData());
						favData.setHumidity(currData[2].getData());
						favData.setPressure(currData[6].getData());
						favData.setWindDir(currData[4].getData());
						favData.setWindSpeed(currData[3].getData());
						favData.setDailyRain(currData[10].getData());

						favList.add(favData);
					}
				}

				// Set the current FavoritesData[]
				if (favList.size() > 0) {
					this.favoriteData = favList.toArray(new FavoriteData[0]);
				}
			}
		} catch (Exception e) {
			JLog.e(TAG, "Error pulling favorites data: ", e);
		} finally {
			// In finally, so the handler is signalled after a failure too.
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Returns the spaces that bring label plus value up to size characters, or "" when they
	 * already reach it; e.g. 'Wind:' (5) and 'NW 10 mph' (9) with size 25 gives 11 spaces. A null
	 * value throws inside the try, and "" is returned.
	 */
	private String getPad(String label, String value, int size) {
		String result = null;

		try {
			result = "";

			// pad with spaces so label and value fill the given width
			if (label.length() + value.length() >= size) {
				return result;
			} else {
				int padLength = size - (label.length() + value.length());
				for (int i = 0; i < padLength; i++) {
					result += " ";
				}
			}
		} catch (Exception e) {
			JLog.e(TAG, "An error has occurred: ", e);
		}

		return result;
	}

}
