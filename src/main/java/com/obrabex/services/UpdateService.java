/*
 * Keeps a home-screen weather widget up to date from a background thread. onStartCommand works out
 * which widget provider class to draw for, brings the single static location listener in line with
 * the preferences, and then starts a new thread that runs update(). update() draws a quick "lite"
 * widget from cached values. When the screen is on and a network is connected, it then fetches
 * temperature and wind on a configurable interval, and conditions and alerts on a fixed interval.
 * It stores the results in static fields and preferences, and it always ends by drawing the full
 * widget. buildUpdate reads those fields and preferences, and also posts or clears the alert
 * notification.
 */
package com.obrabex.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.ArrayAdapter;
import android.widget.RemoteViews;

import com.obrabex.Constants;
import com.obrabex.PWSWidgetProvider;
import com.obrabex.PWSWidgetProviderBase;
import com.obrabex.PWSWidgetProviderExtraSmall;
import com.obrabex.PWSWidgetProviderSmall;
import com.obrabex.R;
import com.obrabex.android.utilities.JLog;
import com.obrabex.android.utilities.PWSBroadcastListener;
import com.obrabex.android.utilities.PWSLocationListener;
import com.obrabex.android.utilities.ThemeHelper;
import com.obrabex.android.utilities.WxAlertHelper;
import com.obrabex.android.utilities.weather.AlertDAO;
import com.obrabex.android.utilities.weather.CurrentWeatherDAO;
import com.obrabex.android.utilities.weather.data.AlertData;
import com.obrabex.android.utilities.weather.data.CurrentData;
import com.obrabex.android.weather.activities.DetailedInfo;
import com.obrabex.android.weather.activities.MessagesActivity;
import com.obrabex.android.weather.activities.PWSConfig;

import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A Service that is also the Runnable for its own worker threads: each start command spawns a
 * fresh thread whose run() calls update(). The static fields below carry the last fetched values
 * across service instances and threads.
 */
public class UpdateService extends Service implements Runnable {
    public static final String TAG = "UpdateService";
    public static final String ACTION_UPDATE = "com.obrabex.pws.action.UPDATE";

    /**
     * Locale short time format, used for the time line when ShowMilTimePref is not true.
     */
    public static final DateFormat format = SimpleDateFormat.getTimeInstance(
            DateFormat.SHORT, Locale.getDefault());
    /**
     * 24-hour clock, used when ShowMilTimePref is true; buildUpdate prefixes it with three spaces,
     * so 14:05 shows as "   14:05".
     */
    public static final DateFormat milDateFormat = new SimpleDateFormat(
            "HH:mm", Locale.getDefault());
    /**
     * Full weekday, month name and day of month with no year, shown only on the large widget.
     */
    public static final DateFormat DAY_FORMAT = new SimpleDateFormat(
            "EEEE, MMMM d", Locale.getDefault());

    /**
     * Created by the first constructor call and reused by every later instance, because both are
     * static.
     */
    private static CurrentWeatherDAO dao = null;
    private static AlertDAO aDAO = null;

    /**
     * Placeholders shown until the first successful fetch; a temperature still equal to "-.-"
     * forces a weather fetch whatever the interval.
     */
    private static String stationID = null;
    private static String currentTemperature = "-.-";
    private static String windDir = "--";
    private static String windSpd = "-.-";
    /**
     * Expected as a two-element array of condition text and icon URL; any other length is ignored
     * by update().
     */
    private static String[] conditions = null;
    private static String city = "         ";
    /**
     * Timestamp that gates the conditions-and-alerts cycle against
     * Constants.CURRENT_CONDITIONS_UPD_INTERVAL; it is set only after the icon downloads and
     * decodes, so a failed download repeats the whole cycle on the next run.
     */
    private static long lastCheckTime = 0;
    /**
     * Timestamp that gates the temperature and wind fetch against weatherCheckUpdateInterval; it
     * is set only when that fetch returns enough data.
     */
    private static long lastWeatherCheckTime = 0;
    /**
     * Milliseconds, compared with a System.currentTimeMillis() difference; 300000 is five minutes.
     */
    private static long weatherCheckUpdateInterval = 300000;
    /**
     * Rebuilt on each conditions cycle and saved as the AlertKey and WarningKey preferences, which
     * buildUpdate reads in place of these fields.
     */
    private static boolean hasAlert = false;
    private static boolean hasWarning = false;

    /**
     * The one registered location listener, if any; currentlyUsingGPS records whether it was
     * registered with the GPS provider or the network provider.
     */
    private static PWSLocationListener locListener = null;
    public static String provider = null;
    private static boolean currentlyUsingGPS = false;

    /**
     * Decoded condition image shown in the alert slot when no alert is displayed; null shows a
     * blank image.
     */
    private static Bitmap conditionIcon = null;

    /**
     * Contains any error thrown in the run() method that has caused it to exit.
     */
    private Throwable threadError = null;

    /**
     * Style of PWS Widget being used.
     */
    private Class widgetStyle = null;

    /**
     * Constructor
     */
    public UpdateService() {
        super();

        try {
            JLog.i(TAG, "entering init...");
            // The null checks mean the DAOs are built once per process and shared by every thread
            // that later runs update().
            if (dao == null)
                dao = new CurrentWeatherDAO();
            if (aDAO == null)
                aDAO = new AlertDAO();

            JLog.i(TAG, "exiting init.");
        } catch (Exception e) {
            JLog.e(TAG, "An error has occurred: ", e);
        }
    }

    /**
     * Sets the last check time to 0 making it eligible for an update.
     */
    public static void updatePrefs() {
        // Zero timestamps make the next update() fetch both weather and conditions, because the
        // time elapsed since 0 exceeds any interval; clearing the icon shows a blank image until
        // it is downloaded again.
        lastCheckTime = 0;
        lastWeatherCheckTime = 0;
        conditionIcon = null;
    }// end updatePrefs()

    /**
     * Sets the preference for station id
     */
    public static void updatePrefs(String stationID) {
        try {
            JLog.i(TAG, "Setting station to: " + stationID);

            // update() reloads station_id from preferences before each weather fetch, so this
            // value lasts only until then.
            UpdateService.stationID = stationID;
            updatePrefs();
        } catch (Exception e) {
            JLog.e(TAG, "An error has occurred: ", e);
        }// end catch
    }// end updatePrefs()

    public static void updatePrefs(int updInterval) {
        try {
            JLog.i(TAG, "Setting upd interval to: " + updInterval);

            // The int widens to long milliseconds; for example 600000 makes update() refetch
            // weather at most every ten minutes.
            UpdateService.weatherCheckUpdateInterval = updInterval;
            updatePrefs();
        } catch (Exception e) {
            JLog.e(TAG, "An error has occurred: ", e);
        }// end catch
    }// end updatePrefs()

    @Override
    /**
     * Called when the PWS service is started for the first time.
     */
    public void onCreate() {
        try {
            JLog.i(TAG, "entering onCreate()...", this);
            super.onCreate();
            JLog.i(TAG, "exiting onCreate()...", this);
        } catch (Exception e) {
            JLog.e(TAG, "An error has occurred: ", e);
        }// end catch
    }// end onCreate()

    /**
     * Called when the service is stopped.
     */
    public void onDestroy() {
        // The static location listener stays registered here; only locationListenerCheck removes
        // it.
        super.onDestroy();

        JLog.i(TAG, "stopping service", this);
    }// end onDestroy()

    /**
     * Called when the service is started by an intent. Used to start service
     * thread to obtain new data.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            JLog.i(TAG, "entering onStartCommand()...");

            // Need to refresh the receiver
            if (intent == null) {
                // A null intent is what the system passes when it restarts this START_STICKY
                // service, so the provider and its receiver are rebuilt from the saved style, and
                // the style doubles as the intent action.
                JLog.i(TAG, "Re-registering receiver....");
                String style = PWSConfig.getPref(getApplicationContext(),
                        "PWSWidgetStyle");
                intent = new Intent(style);
                // Any style naming neither smaller provider falls back to the large one; a null
                // saved style throws here, the catch below logs it, and no update thread starts
                // for this call.
                if (style.indexOf("PWSWidgetProviderExtraSmall") != -1)
                    PWSWidgetProviderBase.lastParent = new PWSWidgetProviderExtraSmall();
                else if (style.indexOf("PWSWidgetProviderSmall") != -1)
                    PWSWidgetProviderBase.lastParent = new PWSWidgetProviderSmall();
                else
                    PWSWidgetProviderBase.lastParent = new PWSWidgetProvider();

                // Registered on the application context, so the receiver is not tied to this
                // service instance.
                PWSBroadcastListener pwsReceiver = new PWSBroadcastListener(
                        this.getApplicationContext(),
                        PWSWidgetProviderBase.lastParent);
                this.getApplicationContext().registerReceiver(pwsReceiver,
                        PWSWidgetProviderBase.pwsListenerFilter);
            }// end if

            super.onStartCommand(intent, flags, startId);

            JLog.i(TAG, "starting service thread for: " + intent.getAction());
            // Any action other than ACTION_UPDATE is taken as a fully qualified provider class
            // name; ACTION_UPDATE keeps the style from the last start. An unknown name throws
            // ClassNotFoundException, which skips starting the thread.
            if (intent.getAction() != null
                    && !intent.getAction().equals(ACTION_UPDATE))
                widgetStyle = Class.forName(intent.getAction());

            // Runs on the calling main thread, whose Looper delivers callbacks for listeners
            // registered without an explicit looper.
            locationListenerCheck(this.getApplicationContext());

            // Each start command makes a new thread, so two close starts can run update() at the
            // same time over the same static fields.
            Thread serviceThread = new Thread(this);
            serviceThread.start();

            JLog.i(TAG, "service thread off and running");
        } catch (Throwable e) {
            JLog.e(TAG, "Error during onStart(): ", e, this);
        }

        JLog.i(TAG, "exiting onStartCommand()");
        // START_STICKY lets the system recreate the service after it is killed, which is how the
        // null-intent branch above is reached.
        return START_STICKY;
    }// end onStartCommand()

    /**
     * Not used in this service.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    /*
     * Actual method that does the work of performing an update.
     */
    private void update() {
        try {
            JLog.i(TAG, "entering update()...", this);
            JLog.i(TAG, "PWS Version: 1.5.2", this);

            // The style saved in preferences replaces the one from the intent on every run; if
            // this lookup throws, the catch and finally still run using the style from
            // onStartCommand.
            this.widgetStyle = Class.forName(PWSConfig.getPref(
                    this.getApplicationContext(), "PWSWidgetStyle"));

            // Show the messages activity first
            if (!Boolean.parseBoolean(PWSConfig.getPref(
                    this.getApplicationContext(),
                    "1.5.2NewFeaturesShown"))) {
                JLog.i(TAG, "Showing messages activity...");
                Intent messageIntent = new Intent(
                        this.getApplicationContext(), MessagesActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because a service has no activity task to start
                // into.
                messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.getApplicationContext().startActivity(messageIntent);
            }// end if

            JLog.i(TAG, "Widget Style: " + this.widgetStyle);
            ComponentName thisWidget = new ComponentName(
                    this.getApplicationContext(), this.widgetStyle);
            // Every style except extra small gets a lite render of the cached values and current
            // time first. In lite mode buildUpdate takes its non-alert branch, so it also cancels
            // any posted notification; the full render in finally posts it again if alerts are
            // still flagged.
            if (this.widgetStyle != null
                    && this.widgetStyle.getName().indexOf(
                    "PWSWidgetProviderExtraSmall") == -1) {
                JLog.i(TAG, "building widget update lite mode.", this);
                RemoteViews updateViews = this.buildUpdate(
                        this.getApplicationContext(), true);
                // A failed lite push is only logged, so the network fetch below still runs.
                try {
                    // Push update for the widget
                    AppWidgetManager manager = AppWidgetManager
                            .getInstance(this);
                    manager.updateAppWidget(thisWidget, updateViews);
                } catch (Exception e) {
                    JLog.e(TAG,
                            "Problem during widget update from light update",
                            e, this);
                }
            }

            // isConnected is false while the screen is off, so no data is fetched then; the
            // finally block still redraws the time.
            if (this.isConnected()) {
                // Looper.prepare throws if the thread already has a looper; each thread started by
                // onStartCommand is new, so it is prepared once.
                Looper.prepare();
                // Cleared here so the finally block logs only an error raised during this run.
                threadError = null;

                // With the default 300000 ms, a last fetch 200000 ms ago skips this block and one
                // 300000 ms ago or more runs it; a placeholder or null temperature runs it
                // regardless.
                if ((System.currentTimeMillis() - lastWeatherCheckTime) >= weatherCheckUpdateInterval
                        || currentTemperature == null
                        || currentTemperature.equals("-.-")) {
                    JLog.i(TAG, "Updating weather", this);
                    // obtain current values specified in settings
                    stationID = PWSConfig.getPref(this.getApplicationContext(),
                            "station_id");
                    city = PWSConfig.getPref(this.getApplicationContext(),
                            "CurrentCityKey");

                    // A blank station skips the fetch but leaves lastWeatherCheckTime alone, so
                    // the next run tries again; the conditions cycle below still runs.
                    if (stationID == null || stationID.trim().length() == 0) {
                        JLog.i(TAG, "Station ID not set.  Skipping...", this);
                    } else {
                        /*
                         * Obtain current
                         * conditions(temperature,pressure,wind, etc)
                         */
                        CurrentData[] currData = dao
                                .getDetails(
                                        stationID,
                                        Boolean.parseBoolean(PWSConfig.getPref(
                                                this.getApplicationContext(),
                                                "Temperature_Preference")),
                                        Boolean.parseBoolean(PWSConfig.getPref(
                                                this.getApplicationContext(),
                                                "Pressure_Preference")),
                                        Boolean.parseBoolean(PWSConfig.getPref(
                                                this.getApplicationContext(),
                                                "Precip_Preference")),
                                        Boolean.parseBoolean(PWSConfig.getPref(
                                                this.getApplicationContext(),
                                                "SpeedPreference")),
                                        Boolean.parseBoolean(PWSConfig.getPref(
                                                this.getApplicationContext(),
                                                "UsingAirport")));

                        // At least five entries are required; the code reads index 1 as
                        // temperature, 3 as wind speed and 4 as wind direction. A short or null
                        // result leaves the cache and timestamp unchanged, so the fetch repeats
                        // next run.
                        if (currData != null && currData.length > 4) {
                            currentTemperature = currData[1].getData();
                            windDir = currData[4].getData();
                            windSpd = currData[3].getData();

                            lastWeatherCheckTime = System.currentTimeMillis();
                        }
                    }// end if/else
                }// end if

                // Conditions and alerts have their own fixed interval, independent of
                // weatherCheckUpdateInterval.
                if ((System.currentTimeMillis() - lastCheckTime) >= Constants.CURRENT_CONDITIONS_UPD_INTERVAL)
                {
                    JLog.i(TAG, "Updating Conditions", this);

                    // Conditions are looked up by AirportCode, not by the station id used for
                    // temperature and wind.
                    conditions = dao.getConditions(PWSConfig.getPref(
                            this.getApplicationContext(),
                            "AirportCode"));

                    // Obtain any alert messages
                    hasAlert = aDAO.hasAlert(PWSConfig.getPref(
                            this.getApplicationContext(), "pwszip"));
                    // Called on every conditions cycle, whether or not an alert was reported.
                    WxAlertHelper.expirationCheck();

                    if (hasAlert) {
                        // Obtain the full message
                        AlertData[] alerts = aDAO.getAlertMessages(PWSConfig
                                .getPref(this.getApplicationContext(),
                                        "pwszip"));
                        // hasAlert is rebuilt from scratch here. It ends true only if at least one
                        // alert is new to WxAlertHelper. hasWarning ends true if any new alert is a
                        // warning.
                        hasAlert = false;
                        hasWarning = false;
                        // A null alert array throws here and lands in the outer catch, which skips
                        // the preference saves and icon download for this run. For example, one
                        // already-seen alert plus one new warning leaves both hasAlert and
                        // hasWarning true.
                        for (AlertData alert : alerts) {
                            if (WxAlertHelper.isNewAlert(
                                    alert.getExpirationTime(),
                                    alert.getDescription())) {
                                WxAlertHelper.addAlert(
                                        alert.getExpirationTime(), alert);
                                hasAlert = true;
                                JLog.i(TAG,
                                        "Checking warning status: "
                                                + alert.isWarning(), this);
                                hasWarning = hasWarning || alert.isWarning();
                            }// end if
                        }// end for
                    }// end if

                    // When aDAO reports no alert, hasWarning is not reset, so WarningKey keeps its
                    // old value; buildUpdate reads WarningKey only while AlertKey is true.
                    JLog.i(TAG, "Saving hasAlert: " + hasAlert, this);
                    PWSConfig.savePref(this.getApplicationContext(),
                            "AlertKey", String.valueOf(hasAlert));
                    PWSConfig.savePref(this.getApplicationContext(),
                            "WarningKey", String.valueOf(hasWarning));

                    // Saved as "text|url" so buildUpdate can split on the bar to choose an
                    // automatic theme.
                    if (conditions != null && conditions.length == 2) {
                        String conditionVal = conditions[0];
                        String conditionIconURL = conditions[1];
                        PWSConfig.savePref(this.getApplicationContext(),
                                "ConditionsKey", conditionVal + "|"
                                        + conditionIconURL);

                        try {
                            // The download is on this worker thread; any failure in opening,
                            // decoding or closing the stream is only logged, and lastCheckTime
                            // stays old.
                            InputStream iconStream = new URL(conditions[1]).openStream();
                            conditionIcon = BitmapFactory.decodeStream(iconStream);
                            iconStream.close();
                            lastCheckTime = System.currentTimeMillis();
                        } catch (Exception e) {
                            JLog.e(TAG, "Unable to update condtionIcon: ", e,
                                    this);
                        }
                    }// end if
                }// end if
            } else
                JLog.i(TAG, "Not connected");
        } catch (Throwable loe) {
            // Throwable is caught so that the finally block still pushes a full widget even after
            // errors such as a missing class.
            JLog.e(TAG, "AN error has occurred running update", loe, this);
            threadError = loe;
        } finally {
            // The full render always runs, whether the device was offline, the fetch was skipped
            // or an error was thrown, so the time and cached values are redrawn every run.
            try {
                JLog.i(TAG, "Widget Styles: " + this.widgetStyle);
                ComponentName thisWidget = new ComponentName(
                        this.getApplicationContext(), this.widgetStyle);
                RemoteViews updateViews = this.buildUpdate(
                        this.getApplicationContext(), false);

                // Push update for the widget
                AppWidgetManager manager = AppWidgetManager.getInstance(this);
                manager.updateAppWidget(thisWidget, updateViews);

                if (threadError != null)
                    JLog.e(TAG, "Error during threaded update", threadError,
                            this);
            } catch (Throwable e) {
                JLog.e(TAG, "Problem during widget update from full update", e,
                        this);
            }// end try/catch
        }// end try/finally

        JLog.i(TAG, "exiting update()", this);
    }// end update()

    /**
     * Method used to determine if the network is available.
     */
    private boolean isConnected() {
        // Returns true only when the screen is on and the active network is both available and
        // connected; any exception yields false.
        boolean goodToGo = false;

        try {

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm.isScreenOn()) {
                JLog.i(TAG, "Screen is on");

                ConnectivityManager cMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                // A null active network info means there is no current network, so false is
                // returned.
                if (cMan.getActiveNetworkInfo() != null) {
                    JLog.i(TAG,
                            "Network Availability: "
                                    + cMan.getActiveNetworkInfo().isAvailable());
                    JLog.i(TAG,
                            "Network Connectivity: "
                                    + cMan.getActiveNetworkInfo().isConnected());

                    if (cMan.getActiveNetworkInfo().isAvailable()
                            && cMan.getActiveNetworkInfo().isConnected())
                        goodToGo = true;
                } else
                    JLog.i(TAG,
                            "Unable to obtain a handle to the connectivity service.");
            } else
                JLog.i(TAG, "Screen is off");
        } catch (Throwable t) {
            JLog.e(TAG, "Error during isConnected()", t, this);
        }// end try/catch

        return goodToGo;
    }// end isConnected()

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // update() already catches Throwable itself, so this catch only covers errors thrown
        // outside its try blocks.
        try {
            this.update();
        } catch (Throwable loe) {
            JLog.e(TAG, "AN error has occurred running update", loe, this);
            this.threadError = loe;
        }
    }// end run()

    /**
     * Method used to build the updated widget.
     */
    private RemoteViews buildUpdate(Context context, boolean liteMode) {
        // Returns the views to push; if an exception is thrown before the RemoteViews is built,
        // updateViews is still null, the finally block throws NullPointerException, and both
        // callers catch and log it.
        RemoteViews updateViews = null;
        boolean isSmallWidget = false;

        // Black is the default font colour; only the night branch of the automatic theme changes
        // it.
        int fontSelection = Color.parseColor("#000000");
        try {
            // The automatic theme picks ColorPreference from the saved conditions before
            // ThemeHelper.getTheme runs. An icon URL containing "/nt_" gives "2" and white text;
            // listed clear or sunny conditions give "1"; anything else gives "9". The night test
            // comes first, so "Sunny" with a "/nt_" icon still gives "2".
            if (Boolean.parseBoolean(PWSConfig.getPref(context,
                    "AutoThemeEnabled"))) {
                JLog.i(TAG, "Auto Theme Enabled, checking time and condtions", this);
                String conditionStr = PWSConfig.getPref(context,
                        "ConditionsKey");
                JLog.i(TAG, "Conditions: " + conditionStr, this);

                if (conditionStr != null && conditionStr.indexOf("|") != -1) {
                    // A value ending in "|" splits to a single element, so index 1 throws and the
                    // outer catch ends the build.
                    String condition = conditionStr.split("\\|")[0];
                    String iconURL = conditionStr.split("\\|")[1];

                    if (iconURL != null && iconURL.indexOf("/nt_") != -1) {// Dark
                        PWSConfig.savePref(context,
                                "ColorPreference", "2");
                        fontSelection = Color.parseColor("#FFFFFF");
                    }// end if
                    else if (condition != null
                            && (condition.equalsIgnoreCase("Clear")
                            || condition.equalsIgnoreCase("Sunny")
                            || condition
                            .equalsIgnoreCase("Partly Cloudy")
                            || condition.equalsIgnoreCase("Partly Sunny") || condition
                            .equalsIgnoreCase("Mostly Sunny"))) {
                        PWSConfig.savePref(context,
                                "ColorPreference", "1");
                    }// end else if
                    else {
                        PWSConfig.savePref(context,
                                "ColorPreference", "9");
                    }
                }// end if
            }// end if
            else {
                // The stored preference is an index into font_color_value_list; missing, empty or
                // "N/A" selects index 0, while a non-numeric value throws NumberFormatException.
                String colorSelection = PWSConfig.getPref(
                        this.getApplicationContext(), "FontColorPreference");
                if (colorSelection == null || colorSelection.length() == 0
                        || colorSelection.equals("N/A"))
                    colorSelection = "0";

                ArrayAdapter<CharSequence> adapter = ArrayAdapter
                        .createFromResource(this
                                        .getApplicationContext(),
                                R.array.font_color_value_list,
                                android.R.layout.simple_spinner_item);
                String colorValue = adapter.getItem(
                        Integer.parseInt(colorSelection)).toString();
                JLog.i(TAG, "Font Color: " + colorValue, this);
                fontSelection = Color.parseColor(colorValue);

                JLog.i(TAG, "Auto Theme Not Enabled", this);
            }// end if/else

            // The layout resource is chosen from the widget style, so every view id set below must
            // exist in that layout.
            int theme = ThemeHelper.getTheme(context, this.widgetStyle);
            updateViews = new RemoteViews(this.getPackageName(), theme);

            /*
             * Populate the update object.
             */
            if (!this.widgetStyle
                    .getName()
                    .equals(PWSWidgetProviderExtraSmall.class
                            .getName())) {
                // Always update the time
                JLog.i(TAG, "Setting time");
                // Styles other than extra small show the time: "   HH:mm" when ShowMilTimePref is
                // true, otherwise the locale short time.
                updateViews
                        .setTextViewText(
                                R.id.timeview,
                                Boolean.parseBoolean(
                                        PWSConfig
                                                .getPref(
                                                        context,
                                                        "ShowMilTimePref")) ? "   "
                                        + milDateFormat.format(new Date(
                                        System.currentTimeMillis()))
                                        : format.format(new Date(System
                                        .currentTimeMillis()))); // set the time
                updateViews.setTextColor(R.id.timeview, fontSelection);
            }

            // Always update the temperature
            updateViews.setTextViewText(R.id.widget_textview,
                    currentTemperature); // set the temperature
            updateViews
                    .setTextColor(R.id.widget_textview, fontSelection);

            // Remembered for the finally block, which uses it to pick which root view gets the
            // click handler.
            isSmallWidget = this.widgetStyle.getName().indexOf(
                    "PWSWidgetProviderSmall") != -1;
            // Only the full-size provider shows the date, the city and the wind line.
            if (this.widgetStyle.getName().equals(
                    PWSWidgetProvider.class.getName())) {
                JLog.i(TAG, "Setting large widget view components: "
                        + this.widgetStyle.getName());

                // Update the text view with the current date
                String sDate = DAY_FORMAT
                        .format(new Date(System.currentTimeMillis()));
                sDate = sDate.trim();
                updateViews.setTextViewText(R.id.widget_dateview, sDate); // set the date
                updateViews.setTextColor(R.id.widget_dateview,
                        fontSelection);

                updateViews.setTextViewText(R.id.widget_titleview, city); // set the station city
                updateViews.setTextColor(R.id.widget_titleview,
                        fontSelection);

                // Update wind direction and speed
                String toWrite = "Wind: ";
                boolean hasDir = false;
                // Trace: windDir "NW" and windSpd "12 mph" give "Wind: NW at 12 mph"; "0 mph"
                // gives "Wind: NW Calm"; the "--" and "-.-" placeholders give "Wind: -- Calm".
                if (windDir != null && windDir.trim().length() > 0) {
                    toWrite += windDir;
                    hasDir = true;
                }

                if (windSpd != null) {
                    String spd = null;
                    String unit = null;
                    // Speed and unit are taken only when the text splits into exactly two words;
                    // otherwise spd stays null, Float.parseFloat throws, and the catch writes "
                    // Calm".
                    if (windSpd.split(" ").length == 2) {
                        spd = windSpd.split(" ")[0];
                        unit = windSpd.split(" ")[1];
                    }// end if
                    try {
                        JLog.i(TAG, "Wind Speed: " + windSpd, this);
                        if (Float.parseFloat(spd) == 0) {
                            toWrite += " Calm";
                        } else {
                            toWrite += (hasDir) ? " at " : "";
                            toWrite += spd;
                            toWrite += " " + unit;
                        }
                    } catch (Exception nfe) {
                        toWrite += " Calm";
                    }// end try/catch
                }// end if

                updateViews.setTextViewText(R.id.widget_wind, toWrite);
                JLog.i(TAG, "Setting wind text", this);
                updateViews.setTextColor(R.id.widget_wind,
                        fontSelection);

            }// end if

            // The notification is posted only when an alert is saved, ShowAlertsPref is true and
            // this is a full render, never in lite mode.
            if (Boolean.parseBoolean(PWSConfig.getPref(
                    this.getApplicationContext(), "AlertKey"))
                    && Boolean.parseBoolean(PWSConfig.getPref(
                    this.getApplicationContext(),
                    "ShowAlertsPref")) && !liteMode) {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                int icon = R.drawable.alert_32_widget;
                if (Boolean.parseBoolean(PWSConfig.getPref(this
                        .getApplicationContext(), "WarningKey")))
                    icon = R.drawable.warn_32_widget;
                CharSequence tickerText = "Weather Alert";
                long when = System.currentTimeMillis();

                // Default notification pushed to the status bar
                Notification notification = new Notification(icon,
                        tickerText, when);
                // Adds the default sound to the notification.
                notification.defaults |= Notification.DEFAULT_SOUND;

                CharSequence contentTitle = "PWS Alert";
                CharSequence contentText = "Weather alert! Click for details.";
                Intent notificationIntent = new Intent(context,
                        DetailedInfo.class);
                PendingIntent contentIntent = PendingIntent.getActivity(
                        context, 0, notificationIntent,
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                notification.setLatestEventInfo(context, contentTitle,
                        contentText, contentIntent);

                if (Boolean.parseBoolean(PWSConfig.getPref(this
                        .getApplicationContext(), "WarningKey"))) {
                    // Change the icon
                    updateViews.setImageViewResource(
                            R.id.widget_alertview,
                            R.drawable.warn_32_widget);
                    notification.icon = R.drawable.warn_32_widget;
                }// end if
                else {
                    // Change the icon
                    updateViews.setImageViewResource(
                            R.id.widget_alertview,
                            R.drawable.alert_32_widget);
                    notification.icon = R.drawable.alert_32_widget;
                }// end else

                // FLAG_AUTO_CANCEL removes the notification once the user taps it.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                // cancelAll clears every notification of this app before the alert is posted under
                // the fixed id PWS_ALERT. Because of DEFAULT_SOUND, each full update while AlertKey is
                // true posts it again with sound.
                mNotificationManager.cancelAll();
                // Notify user of new alert
                mNotificationManager.notify(Constants.PWS_ALERT, notification);
            } else {
                // Reached when there is no alert, alerts are turned off, or this is a lite render;
                // all notifications are cleared and the alert slot shows the condition image.
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancelAll();

                if (conditionIcon != null)
                    updateViews.setImageViewBitmap(
                            R.id.widget_alertview, conditionIcon);
                else
                    // Did not update in time for default weather
                    // condition icon
                    updateViews.setImageViewResource(
                            R.id.widget_alertview,
                            R.drawable.blank_img_32);
            }// end if
        } catch (Throwable e) {
            JLog.e(TAG, "Error during buildUpdate: ", e, this);
        } finally {
            // Create an Intent to launch Detail page
            Intent defineIntent = new Intent(context, DetailedInfo.class);
            // Runs even after an error, so every widget that is built opens DetailedInfo when
            // tapped; request code 0 and the same intent give the same PendingIntent each time.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, 0 /* no requestCode */, defineIntent,
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            // The small check comes first; anything that is neither small nor extra small uses the
            // large root view.
            int viewID = R.id.widget_view;
            if (isSmallWidget)
                viewID = R.id.widget_view_small;
            else if (this.widgetStyle.getName().indexOf(
                    "PWSWidgetProviderExtraSmall") != -1)
                viewID = R.id.widget_view_xsmall;

            updateViews.setOnClickPendingIntent(viewID, pendingIntent); // on clicking first button, launch Detailed Info
        }// end try/catch/finally

        return updateViews;
    }// end buildUpdate()

    /**
     * Keeps at most one location listener registered, held in the static locListener. GPS is
     * chosen when UseGPSPref is true and the GPS provider is enabled, otherwise the network
     * provider if it is enabled, otherwise none. Switching providers removes the old listener and
     * clears the stored location first.
     */
    public void locationListenerCheck(Context context) {
        try {
            boolean gpsOn = Boolean.parseBoolean(PWSConfig.getPref(context,
                    "UseGPSPref"));
            boolean locationSvcOn = Boolean.parseBoolean(PWSConfig.getPref(
                    context, "UseLocSvc"));

            if (locationSvcOn) {
                JLog.i(TAG, "Using location service option");
                LocationManager mngr = (LocationManager) context
                        .getSystemService(Context.LOCATION_SERVICE);

                if (gpsOn && mngr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // A GPS listener already registered is left in place, so repeated start
                    // commands do not stack listeners.
                    if (locListener != null && currentlyUsingGPS) {
                        JLog.i(TAG, "GPS Listener already enabled checking fix status: " + PWSConfig.getPref(context, "FixObtainedFlag"));
                    } else {
                        if (locListener != null) {
                            JLog.i(TAG,
                                    "Listener found, but not the GPS listener, removing it");
                            mngr.removeUpdates(locListener);
                            // Clearing these keeps a position from the previous provider from
                            // standing in as the new provider's fix.
                            PWSConfig.savePref(context, "CurrentAlt", null);
                            PWSConfig.savePref(context, "CurrentLocation", null);
                        }// end if

                        currentlyUsingGPS = true;
                        locListener = null;
                        JLog.i(TAG, "Initializing PWSLocationListener for GPS");
                        locListener = new PWSLocationListener(context);
                        mngr.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER, Constants.MIN_GPS_TIME, Constants.MIN_GPS_DISTANCE,
                                locListener);
                    }// end if
                } else if (locationSvcOn && mngr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    // locationSvcOn is always true here, so this branch depends only on the
                    // network provider being enabled.
                    if (locListener != null && !currentlyUsingGPS) {
                        JLog.i(TAG, "Network Listener already enabled checking fix status: " + PWSConfig.getPref(context, "FixObtainedFlag"));
                    } else {
                        if (locListener != null) {
                            JLog.i(TAG,
                                    "Listener found, but not the NETWORK listener, removing it");
                            mngr.removeUpdates(locListener);
                            PWSConfig.savePref(context, "CurrentAlt", null);
                            PWSConfig.savePref(context, "CurrentLocation", null);
                        }// end if
                        currentlyUsingGPS = false;
                        locListener = null;
                        JLog.i(TAG, "Initializing PWSLocationListener for Network");
                        locListener = new PWSLocationListener(context);
                        mngr.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER, Constants.MIN_GPS_TIME, Constants.MIN_GPS_DISTANCE,
                                locListener);
                    }// end if
                } else {
                    // No provider is enabled, so any listener is removed and the stored position
                    // is cleared.
                    JLog.i(TAG, "No available providers");
                    if (locListener != null) {
                        mngr.removeUpdates(locListener);
                        PWSConfig.savePref(context, "CurrentAlt", null);
                        PWSConfig.savePref(context, "CurrentLocation", null);
                    }// end if

                    locListener = null;
                }// end else
            } else if (locListener != null) {
                // Turning location off also clears FixObtainedFlag, which the provider-switch
                // paths above leave set.
                JLog.i(TAG, "Synching turned off");
                LocationManager mngr = (LocationManager) context
                        .getSystemService(Context.LOCATION_SERVICE);

                mngr.removeUpdates(locListener);
                PWSConfig.savePref(context, "CurrentAlt", null);
                PWSConfig.savePref(context, "FixObtainedFlag", null);
                PWSConfig.savePref(context, "CurrentLocation", null);
                locListener = null;
            }// end if
        } catch (Throwable t) {
            // Location errors are only logged, so onStartCommand still starts the update thread.
            JLog.e(TAG,
                    "An error has occurred with location synchronization: ", t);
        }// end try/catch
    }// end locationListenerCheck()
}
