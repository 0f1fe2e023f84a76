/*
 * Shows a tabbed screen of weather activities after fetching one tab icon off the UI thread.
 * onCreate sets up the TabHost, shows a progress dialog and starts a thread that runs run(). run()
 * loads the current-conditions icon from a URL stored in the ConditionsKey preference, falls back
 * to a bundled blank image, and in every case posts an empty message to handler. The handler is
 * created with the activity on the UI thread and calls handleResults, which dismisses the dialog,
 * adds the tabs with that icon and picks the starting tab. A menu item e-mails a logcat dump built
 * by dumpLog.
 */
package com.obrabex.android.weather.activities;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

import com.obrabex.Constants;
import com.obrabex.R;
import com.obrabex.android.utilities.EmailHelper;
import com.obrabex.android.utilities.JLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class DetailedInfo extends TabActivity implements Runnable
{
	
	private static final String TAG = "DetailedInfo";
	/**
	 * Written by the worker thread in run() and read by handleResults on the UI thread; the
	 * handler message sent after the write orders the two.
	 */
	private Drawable conditionIcon = null;
    private ProgressDialog pd = null;
    /**
     * Pipe-separated parts of the ConditionsKey preference; only index 1, the icon URL, is read.
     */
    private String[] conditions = null;
    private Resources res = null;
    TabHost tabHost = null;
    TabHost.TabSpec spec = null;
    /**
     * Scratch fields: handleResults overwrites intent and spec for each tab, after onCreate has
     * used intent only to read action.
     */
    Intent intent = null;
    /**
     * Action of the launching intent, saved in onCreate because intent is later reused;
     * handleResults checks it for "add_favorite" and "CONFIG".
     */
    String action = null;
	public static final String WIDGET_ACTION = "DetailedInfo";
    
    /**
     * The Handler for this activity
     */
    private Handler handler = new Handler()
    {
    	
        /*
         * (non-Javadoc)
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        public void handleMessage(Message msg)
        {
        	
    		try
    		{
    			JLog.i("DetailedInfo.Handler", "entering...");
    			// Runs on the UI thread, so building tabs in handleResults may touch views;
    			// exceptions that its own catch does not cover are logged here.
    			handleResults();
    			JLog.i("DetailedInfo.Handler", "exiting");
    			
    		}
    		catch (Exception e)
    		{
    			JLog.e(TAG, "An error has occurred: ", e);
    		}
        	
        }
        
    };
    
	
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
			JLog.i(TAG, "entering...");
			setContentView(R.layout.detail_info);
			res = getResources();
	        tabHost = getTabHost();
	        tabHost.getTabWidget().setDividerDrawable(R.drawable.divider_dark);
	        intent = getIntent();
	        action = intent.getAction();
			// Indeterminate dialog, dismissed in handleResults once run() has posted its message.
			pd = ProgressDialog.show(this, "", "Retrieving Graphics from the Weather Underground...", true);
			// run() does network I/O, so it goes on its own thread instead of the UI thread.
			Thread thread = new Thread(this);
			thread.start();
			JLog.i(TAG, "exiting");
			
		} 
        catch (Exception e) 
		{
			JLog.e(TAG, "An error has occurred: ", e);
		}
		
	}
	
	
	/*
	 * Handles the results and packages them up into the UI
	 */
	private void handleResults()
	{
		
		try 
		{
			JLog.i(TAG, "entering...");
			pd.dismiss();
			intent = new Intent().setClass(this, CurrentConditionsActivity.class);
			// conditionIcon has been set by run() before the message that leads here is sent.
			spec = tabHost.newTabSpec("Conditions").setIndicator(
					" Current ", conditionIcon).setContent(intent);
	        tabHost.addTab(spec);
	        intent = new Intent().setClass(this, ForecastActivity.class);
			spec = tabHost.newTabSpec("Forecast").setIndicator(
					"  5-Day  ", res.getDrawable(R.drawable.forecast_tab)).setContent(intent);
	        tabHost.addTab(spec);
	        intent = new Intent().setClass(this, FavoritesActivity.class);
	        spec = tabHost.newTabSpec("Favorites").setIndicator(
	        		" Favorites ", res.getDrawable(R.drawable.favorites_tab)).setContent(intent);
	        tabHost.addTab(spec);
	        intent = new Intent().setClass(this, AlertsActivity.class);
			spec = tabHost.newTabSpec("Alerts").setIndicator(
					"  Alerts  ", res.getDrawable(R.drawable.alerts_tab)).setContent(intent);
	        tabHost.addTab(spec);
	        // Radar is added only when CurrentTypeKey is set and does not start with "INTL".
	        if (PWSConfig.getPref(this, "CurrentTypeKey").length() != 0  && !(PWSConfig.getPref(this, "CurrentTypeKey").startsWith("INTL")))
	        {
	        	intent = new Intent().setClass(this, RadarActivity.class);
	        	spec = tabHost.newTabSpec("Radar").setIndicator(
					"  Radar  ", res.getDrawable(R.drawable.radar_tab)).setContent(intent);
	        	tabHost.addTab(spec);
	        }
	        intent = new Intent().setClass(this, ExtremesActivity.class);
	        spec = tabHost.newTabSpec("Extremes").setIndicator(
	        		" Extremes ", res.getDrawable(R.drawable.extremes_tab)).setContent(intent);
	        tabHost.addTab(spec);
	        intent = new Intent().setClass(this, SettingsActivity.class);
	        spec = tabHost.newTabSpec("Settings").setIndicator(" Settings ", res.getDrawable(R.drawable.settings_tab))
	        .setContent(intent);
	        tabHost.addTab(spec);
	        setTabConfig(tabHost);
	        // Starting tab: Favorites (index 2) for "add_favorite", else Alerts (index 3) when
	        // AlertKey parses as true, else Settings for "CONFIG", else Current. Indices 0 to 3
	        // are fixed because they come before the optional Radar tab, but Settings moves from
	        // index 5 to 6 when Radar is added, so it is picked by tag.
	        if (action != null && action.equals("add_favorite"))
	        {
	        	tabHost.setCurrentTab(2);
	        }
	        else if (Boolean.parseBoolean(PWSConfig.getPref(this, "AlertKey")))
	        {
	        	tabHost.setCurrentTab(3);
	        }
	        else if (action != null && action.equals("CONFIG"))
	        {
	        	tabHost.setCurrentTabByTag("Settings");
	        }
	        else
	        {
	        	tabHost.setCurrentTab(0);
	        }
	        JLog.i(TAG, "exiting");
		} 
		catch (Resources.NotFoundException e) 
		{
			JLog.e(TAG, "An error has occurred: ", e);
		}
		
	}
	
	private void setTabConfig(TabHost tabhost)
	{
		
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
	        String conditionString = PWSConfig.getPref(this, "ConditionsKey");
	        if (conditionString != null)
	        {
	        	// split takes a regex, so the pipe is escaped; for "a|b" conditions[1] is "b". A
	        	// value with no pipe leaves only index 0, and the resulting
	        	// ArrayIndexOutOfBoundsException falls to the catch below, which uses the blank
	        	// icon.
	        	conditions = conditionString.split("\\|");
	        	JLog.i(TAG, "Getting drawable for url: " + conditions[1]);
	        	URL url = new URL(conditions[1]);
		        URLConnection conn = url.openConnection();
		        // Both timeouts bound the fetch so a stalled server cannot keep the dialog up
		        // indefinitely; a timeout throws and is caught below, giving the blank icon.
		        conn.setConnectTimeout(Constants.TIMEOUT);
		        conn.setReadTimeout(Constants.TIMEOUT);
		        InputStream in = conn.getInputStream();
		        conditionIcon = Drawable.createFromStream(in, null);
		        in.close();
	        }
	        else
	        {
	        	JLog.i(TAG, "Using default drawable");
	        	conditionIcon = res.getDrawable(R.drawable.blank_img_32);
	        }
        }
        catch (Exception e) 
        {
        	JLog.e(TAG, "Error loading icon: ", e);
        	try 
        	{
        		conditionIcon = res.getDrawable(R.drawable.blank_img_32);
			} 
			catch (Resources.NotFoundException e2) 
			{
				e2.printStackTrace();
			}
		}
        finally
        {
        	// Sent whether or not the icon loaded, so handleResults still dismisses the dialog and
        	// builds the tabs after a failure.
        	handler.sendEmptyMessage(0);
        }
        
    }
    
	/**
	 * Offers the e-mail of the diagnostic log that onOptionsItemSelected sends.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		
		menu.add(0, 55, 0, "Email Diagnostic Log");
		return true;
		
	}
	
	/**
	 * Consumes only item 55, the one added in onCreateOptionsMenu; returning false for other items
	 * lets the default handling run.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		
		boolean result = true;
		switch(item.getItemId())
		{
		
		    case 55:
		    	EmailHelper.sendEmail(this, "Diagnostic Log: " + Constants.NL + dumpLog());
		    	break;
		    default:
		    	result = false;
		    	break;
		
		}
		return result;
		
	}
	
	/**
	 * Collects the device log by running logcat with -d, which dumps the buffer and exits so the
	 * read loop ends, and -v time, which prefixes each line with a timestamp. Lines are joined
	 * with Constants.NL; on an IOException the text gathered so far, possibly empty, is returned.
	 */
	private String dumpLog()
	{
		
		StringBuilder log = new StringBuilder();
		BufferedReader bufferedReader = null;
		String line = null;
		try
		{
			JLog.i(TAG, "entering dumpLog()...");
			ArrayList<String> commandLine = new ArrayList<String>();
			commandLine.add("logcat");
			commandLine.add("-d");
			commandLine.add("-v");
			commandLine.add("time");
			Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));
			bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			while ((line = bufferedReader.readLine()) != null) 
			{
				log.append(line);
		        log.append(Constants.NL);
			}	
			bufferedReader.close();
		}
		catch (IOException e)
		{
			JLog.e(TAG, "dumpLog failed", e);
		}
		JLog.i(TAG, "exiting");
		return log.toString();
		
	}
    
}
