/*
 * Shows a table of high, low and average values for the configured station, with one row labelled
 * for today and later rows for a year ago. onCreate reads the station ID and widget ID, shows a
 * progress dialog and starts a thread that runs run(). run() picks the airport or personal-station
 * history source from the UsingAirport preference and stores the array it returns in extremeData.
 * It ends by posting an empty message to handler, a PWSHandler built on this activity, and
 * handleResults(Message) turns extremeData into rows or a no-response message. pd, handler and
 * mAppWidgetId are inherited, not declared here.
 */
package com.obrabex.android.weather.activities;

import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obrabex.R;
import com.obrabex.android.utilities.JLog;
import com.obrabex.android.utilities.ThemeHelper;
import com.obrabex.android.utilities.weather.ARPTHistoryDAO;
import com.obrabex.android.utilities.weather.PWSHistoryDAO;
import com.obrabex.android.utilities.weather.data.ExtremeData;

import java.text.DecimalFormat;

public class ExtremesActivity extends ActivityAdapter
{
	
	private static final String TAG = "ExtremesActivity";
	public static final int CURRENT_TYPE = 0;
	public static final int YEAR_AGO_TYPE = 1;
	public static final DecimalFormat T_FORMAT = new DecimalFormat("0.0");
	public static final String WIDGET_ACTION = "ExtremeInfo";
	/**
	 * Filled by the worker thread in run(); stays null when the lookup throws, which handleResults
	 * shows as a no-response message.
	 */
	private ExtremeData[] extremeData = null;
	private PWSHistoryDAO dao = null;
	private ARPTHistoryDAO adao = null;
	/**
	 * Read in onCreate before the thread starts, so run() queries the station configured at
	 * launch.
	 */
	private String stationID = null;
	
	
	/*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		
		try 
		{
			super.onCreate(savedInstanceState);
			handler = new PWSHandler(this);
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			if (extras != null) 
			{
				// Falls back to INVALID_APPWIDGET_ID when the extra is absent; with no extras at
				// all the inherited value is kept.
				mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
						AppWidgetManager.INVALID_APPWIDGET_ID);
			}
			stationID = PWSConfig.getPref(this, "station_id");
			JLog.i(TAG, "Station: "+stationID);
			// Stays up while run() fetches; dismissed in run()'s finally and again in
			// handleResults.
			pd = ProgressDialog.show(this, "", "Retrieving daily extremes from the Weather Underground...", true);
			Thread thread = new Thread(this);
			thread.start();
		} 
		catch (Exception e)
		{
			JLog.e(TAG, "An error has occurred: ", e);
		}
		
	}


	/*
     * (non-Javadoc)
     * @see com.obrabex.android.weather.activities.ActivityAdapter#handleResults(android.os.Message)
     */
	protected void handleResults(Message msg)
	{
		
		try 
		{
			pd.dismiss();
			setContentView(R.layout.extremes);
			TableLayout tl = (TableLayout) findViewById(R.id.extremelayout);
			tl.setShrinkAllColumns(true);
			if(extremeData != null)
			{
				JLog.i(TAG, "Extremes found");
				int i = 0;
				TextView tview  = null;
				//Print column headers
				TableRow tr = new TableRow(ExtremesActivity.this);
				tr.setBackgroundColor(ThemeHelper.getBackgroundColor(ExtremesActivity.this));
				tr.setLayoutParams(new TableRow.LayoutParams(
						TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
				// Four header cells, Type, Max, Min and Average, each bold, centred and in the
				// theme foreground colour; the first has a left margin of 5 and the rest 15,
				// matching the data cells below. Average uses size 14 instead of 16.
				tview = new TextView(ExtremesActivity.this);
				tview.setTextSize(16);
				tview.setTypeface(Typeface.DEFAULT_BOLD);
				tview.setTextColor(ThemeHelper.getForegroundColor(ExtremesActivity.this));
				TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER;
				params.leftMargin = 5;
				tview.setLayoutParams(params);
				tview.setText("Type");
				tr.addView(tview);
				tview = new TextView(ExtremesActivity.this);
				tview.setTextSize(16);
				tview.setTypeface(Typeface.DEFAULT_BOLD);
				tview.setTextColor(ThemeHelper.getForegroundColor(ExtremesActivity.this));
				params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER;
				params.leftMargin = 15;
				tview.setLayoutParams(params);
				tview.setText("Max");
				tr.addView(tview);
				tview = new TextView(ExtremesActivity.this);
				tview.setTextSize(16);
				tview.setTypeface(Typeface.DEFAULT_BOLD);
				tview.setTextColor(ThemeHelper.getForegroundColor(ExtremesActivity.this));
				params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER;
				params.leftMargin = 15;
				tview.setLayoutParams(params);
				tview.setText("Min");
				tr.addView(tview);
				tview = new TextView(ExtremesActivity.this);
				tview.setTextSize(14);
				tview.setTypeface(Typeface.DEFAULT_BOLD);
				tview.setTextColor(ThemeHelper.getForegroundColor(ExtremesActivity.this));
				params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER;
				params.leftMargin = 15;
				tview.setLayoutParams(params);
				tview.setText("Average");
				tr.addView(tview);
				tl.addView(tr, new TableLayout.LayoutParams(
						TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
				// One row per element in the order the history source returned them; an empty
				// array leaves only the header row.
				for(ExtremeData extreme : extremeData)
				{
					tr = new TableRow(ExtremesActivity.this);
					tr.setBackgroundColor(ThemeHelper.getBackgroundColor(ExtremesActivity.this));
					tr.setLayoutParams(new TableRow.LayoutParams(
							TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
					tview = new TextView(ExtremesActivity.this);
					tview.setTextSize(14);
					tview.setTextColor(ThemeHelper.getForegroundColor(ExtremesActivity.this));
					params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER;
					params.leftMargin = 5;
					tview.setLayoutParams(params);
					// i counts rows: only the first element is labelled "Temps Today" and every
					// later one "A Year Ago", so three elements give Today, Year Ago, Year Ago.
					tview.setText((i++ == 0) ? "Temps Today" : "A Year Ago");
					tr.addView(tview);
					tview = new TextView(ExtremesActivity.this);
					tview.setTextSize(14);
					tview.setTextColor(ThemeHelper.getForegroundColor(ExtremesActivity.this));
					params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER;
					params.leftMargin = 15;
					tview.setLayoutParams(params);
					tview.setText(extreme.getHigh());
					tr.addView(tview);
					tview = new TextView(ExtremesActivity.this);
					tview.setTextSize(14);
					tview.setTextColor(ThemeHelper.getForegroundColor(ExtremesActivity.this));
					params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER;
					params.leftMargin = 15;
					tview.setLayoutParams(params);
					tview.setText(extreme.getLow());
					tr.addView(tview);
					tview = new TextView(ExtremesActivity.this);
					tview.setTextSize(14);
					tview.setTextColor(ThemeHelper.getForegroundColor(ExtremesActivity.this));
					params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER;
					params.leftMargin = 15;
					tview.setLayoutParams(params);
					tview.setText(extreme.getAverage());
					tr.addView(tview);
					tl.addView(tr, new TableLayout.LayoutParams(
							TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
				}
			}
			else
			{
				// Reached when run() left extremeData null, for example after the history lookup
				// threw.
				showNoResponseMessage(tl);
			}
		} 
		catch (Exception e) 
		{
			JLog.e(TAG, "An error has occurred: ", e);
		}
		
	}


	/*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
	public void run() 
	{
		
		try 
		{
			// Prepares a Looper for this worker thread; no loop is started here.
			Looper.prepare();
			// UsingAirport parsed as true selects the airport history source; anything else,
			// including a missing preference, selects the personal-station one. Both are queried
			// with the same stationID.
			if (Boolean.parseBoolean(PWSConfig.getPref(this, "UsingAirport")))
		    {
		    	adao = new ARPTHistoryDAO();
		    	extremeData = adao.getExtremes(stationID);
		    }
			else
			{
				dao = new PWSHistoryDAO();
				extremeData = dao.getExtremes(stationID);
			}
		} 
		catch (Exception e) 
		{
			// The error is only logged; extremeData stays null and the table shows the no-response
			// message.
			JLog.e(TAG, "Error getting extremes: ", e);
		}
		finally
        {
        	// Both steps run on success or failure, so the dialog is closed and the handler is
        	// told to render whatever extremeData holds.
        	pd.dismiss();
        	handler.sendEmptyMessage(0);
        }
		
	}
	
}
