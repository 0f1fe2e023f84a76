package com.obrabex.android.weather.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.ZoomButtonsController;

import com.obrabex.R;
import com.obrabex.android.utilities.JLog;

public class RadarActivity extends ActivityAdapter {

    private static final String TAG = "RadarActivity";
    private static final String RADAR_URL =
        "http://radblast.wunderground.com/cgi-bin/radar/WUNIDS_composite?centerlat=REPL_LAT&centerlon=REPL_LON&radius=120&type=N0R&frame=0&num=5&delay=15&width=320&height=320&newmaps=1";
    private static final int MENU_REFRESH = 56;
    private String radarURL = null;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) {
        try {
            super.onCreate(icicle);

            setContentView(R.layout.alerts);

            pd = ProgressDialog.show(this, "", "Loading animated radar from the Weather Underground", true);
            handler = new PWSHandler(this);
            Thread thread = new Thread(this);
            thread.start();
        }
        catch(Exception e) {
            JLog.e(TAG, "An error has occurred: ", e);
        }
    }

    /**
     * Build the URL used for obtaining a Weather Underground image of
     * animated radar.
     */
    public void run() {
        try {
            Looper.prepare();

            String lat = PWSConfig.getPref(getApplicationContext(), "CurrentArptLat");
            String lon = PWSConfig.getPref(getApplicationContext(), "CurrentArptLon");

            // replaceAll reads the coordinate as a regex replacement, so a '$' or '\' in it has
            // special meaning. A null value throws before radarURL is assigned, which leaves it at
            // its previous value (null on the first run).
            radarURL = RADAR_URL.replaceAll("REPL_LAT", lat);
            radarURL = radarURL.replaceAll("REPL_LON", lon);

            JLog.i(TAG, "URL for RADAR: " + radarURL);
        }
        catch(Exception e) {
            JLog.e(TAG, "Error pulling alert data: ", e);
        }
        finally {
            // This is sent from finally so the message goes out even when reading the preferences
            // fails. The progress dialog shown in onCreate is dismissed only in handleResults.
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Construct a table row (one row) with a single column (table cell)
     * that contains a WebView, which displays the radar image.
     *
     * The cell contains html code that displays a simple message to
     * the user in a single line, "Loading Radar. Please wait...".
     * Once the image has finished loading, a JavaScript function
     * is called to remove the "...Please wait" text.
     *
     * @param msg Not used.
     */
    protected void handleResults(final Message msg) {
        try {
            /**
             * The table layout and the WebView are built
             * programmatically.
             */
            this.setContentView(R.layout.radar);
            // The content view is set again on every call, so a refresh starts from an empty table
            // and replaces the old radar row instead of adding a second one.
            TableLayout tl = (TableLayout)this.findViewById(R.id.radarlayout);
            TableRow row = new TableRow(this);

            /** Tell the parameters to "stretch" to fill the parent */
            TableRow.LayoutParams params = new TableRow.LayoutParams();
            params.height = TableRow.LayoutParams.FILL_PARENT;
            params.width = TableRow.LayoutParams.FILL_PARENT;
            row.setLayoutParams(params);

            /** Create the WebView */
            WebView view = new WebView(this);
            // The radar URL never changes between refreshes, so the cache is cleared to keep a
            // stored copy of the image from being shown again.
            view.clearCache(true);

            /**
             * The radar image is embedded in a small html page that is
             * handed to the WebView using "loadDataWithBaseURL", which takes
             * it as it is, so the '?' and '&' of the radar URL stay part of the page.
             */
            String html = "<html><head>";
            html += "<script language='javascript'>";
            html += "function imageLoaded(){";
            html += "var element = document.getElementById('loading');";
            html += "element.style.cssText = 'display:none;';}</script>";
            html += "<title>Local Radar</title></head><body>";
            html += "<center><div id='loading'>Loading Radar. Please wait...</div>";
            // radarURL sits inside single quotes, so it must not contain one.
            html += "<img src='" + this.radarURL + "' onLoad='imageLoaded();'/></center></body></html>";

            view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

            params = new TableRow.LayoutParams();
            params.height = TableRow.LayoutParams.WRAP_CONTENT;
            params.width = TableRow.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(params);

            /** Enable zooming and JavaScript in the WebView */
            view.getSettings().setBuiltInZoomControls(true);
            // The img onLoad handler calls imageLoaded(); without JavaScript the "Please wait"
            // line would stay visible.
            view.getSettings().setJavaScriptEnabled(true);
            ZoomButtonsController zbc = new ZoomButtonsController(view);
            zbc.setAutoDismissed(false);

            /**
             * Now attach the table cell (containing a WebView) to
             * the row containing it, and then add the row to the
             * table containing it.
             */
            row.addView(view);
            tl.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
                    TableLayout.LayoutParams.FILL_PARENT));
        }
        catch(Exception e) {
            JLog.e(TAG, "An error occurred constructing radar: ", e);
        }
        finally {
            pd.dismiss();
        }
    }

    /**
     * Create the options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem refreshItem = menu.add(0, MENU_REFRESH, 0, "Refresh");
        refreshItem.setIcon(android.R.drawable.ic_menu_rotate);

        return true;
    }

    /**
     * Enable responding to menu selections
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;
        switch (item.getItemId()) {
        case MENU_REFRESH:
            // A refresh only rebuilds the URL on a new thread. Each run gets its own thread, so
            // Looper.prepare is called once per thread.
            Thread thread = new Thread(this);
            thread.start();
            break;
        default:
            // Returning false leaves other menu items to default handling.
            returnVal = false;
        }

        return returnVal;
    }
}
