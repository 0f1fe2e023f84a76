/*
 * Drives the weather detail screens under Robolectric and checks what each one lays out and does.
 * setUp starts the app and saves the preferences a configured widget leaves: a station id, a zip,
 * a city type, an airport code, coordinates, cached conditions and colours. Most tests then change
 * one or two preferences before opening a screen, so each screen reads them fresh. The open helper
 * builds an activity from an intent with a given action and runs setup, and row, rows and cell
 * read TableLayout rows and TextView cells by position.
 */
package com.obrabex.android.weather.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obrabex.Constants;
import com.obrabex.Feed;
import com.obrabex.PWSWidgetProvider;
import com.obrabex.Phone;
import com.obrabex.R;
import com.obrabex.android.utilities.WxAlertHelper;
import com.obrabex.android.utilities.weather.AlertDAO;
import com.obrabex.android.utilities.weather.data.AlertData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 7 to 13: the detail tabs and their screens, with the preferences that configuration leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailTabsTest {

    /**
     * Set anew before each test. The helpers build their intents against it, and started
     * activities and services are read back from its shadow.
     */
    private Application app;

    @Before
    public void setUp() {
        // Every later savePref, getPref and shadowOf(app) call uses the Application returned here.
        app = Phone.startApp();
        // The alerts test expects the service started after alerts are read to carry this class
        // name as its action.
        PWSConfig.savePref(app, Constants.WIDGET_STYLE, PWSWidgetProvider.class.getName());
        PWSConfig.savePref(app, Constants.STATION_PREF, "KGAELLER2");
        PWSConfig.savePref(app, Constants.ZIP_KEY, "31807");
        // With "false" the extremes screen shows values with a decimal point. Switching to "true"
        // with an airport station gives whole numbers instead.
        PWSConfig.savePref(app, Constants.USING_ARPT, "false");
        // "CITY" keeps the Radar tab. The radar test shows that "INTLCITY" or no type at all drops
        // it.
        PWSConfig.savePref(app, Constants.TYPE, "CITY");
        PWSConfig.savePref(app, Constants.ARPT_CODE, "KCSG");
        // The radar page centres on these two values.
        PWSConfig.savePref(app, Constants.LAT, "32.516");
        PWSConfig.savePref(app, Constants.LON, "-84.939");
        // Condition text and icon URL, joined by '|'.
        PWSConfig.savePref(app, Constants.CONDITIONS_KEY, "Clear|http://icons.wunderground.com/graphics/conds/mobile/clear.gif");
        PWSConfig.savePref(app, Constants.COLOR_PREF, "4");
        PWSConfig.savePref(app, Constants.FONT_COLOR_PREF, "1");
    }

    /**
     * A null action is allowed and opens the screen's default view. Phone.settle is called before
     * returning. Tests that click or pick a menu item call it again before reading results.
     */
    private <T extends Activity> T open(Class<T> screen, String action) {
        T activity = Robolectric.buildActivity(screen, new Intent(app, screen).setAction(action)).setup().get();
        Phone.settle();
        return activity;
    }

    /**
     * Assumes every child of the table is a TableRow. An index past the last row gives null, so a
     * following cell() call fails with a NullPointerException.
     */
    private TableRow row(Activity activity, int table, int index) {
        return (TableRow) ((TableLayout) activity.findViewById(table)).getChildAt(index);
    }

    private int rows(Activity activity, int table) {
        return ((TableLayout) activity.findViewById(table)).getChildCount();
    }

    /**
     * Assumes the child at that index is a TextView. The screens here put a label in column 0 and
     * a value in column 1.
     */
    private String cell(TableRow row, int index) {
        return ((TextView) row.getChildAt(index)).getText().toString();
    }

    /**
     * Builds a new DetailedInfo on each call. A preference saved just before is therefore seen, as
     * with ALERT_KEY in the first test.
     */
    private TabHost tabs(String action) {
        return open(DetailedInfo.class, action).getTabHost();
    }

    /**
     * tags() walks this array, so it reports tabs in this order, whatever order the TabHost holds
     * them in.
     */
    private static final String[] TABS = {"Conditions", "Forecast", "Favorites", "Alerts", "Radar", "Extremes", "Settings"};

    /** The tags of the tabs built, in order. */
    private String tags(TabHost tabs) {
        // A tag missing from the TabHost adds nothing. Each found tag adds itself and a space, and
        // trim drops the last space. A host without Radar gives "Conditions Forecast Favorites
        // Alerts Extremes Settings", and a host with no tabs gives "".
        StringBuilder tags = new StringBuilder();
        for (String tag : TABS) {
            tags.append(shadowOf(tabs).getSpecByTag(tag) == null ? "" : tag + " ");
        }
        return tags.toString().trim();
    }

    /**
     * No action opens Conditions, "CONFIG" opens Settings and "add_favorite" opens Favorites. Once
     * ALERT_KEY is "true", "CONFIG" opens Alerts instead, so a pending alert outranks the asked
     * tab.
     */
    @Test
    public void detailsBuildTheTabsAndOpenTheAskedOne() {
        DetailedInfo details = open(DetailedInfo.class, null);
        TabHost tabs = details.getTabHost();
        assertEquals("Conditions Forecast Favorites Alerts Radar Extremes Settings", tags(tabs));
        assertEquals("Conditions", tabs.getCurrentTabTag());
        assertNotNull(shadowOf(shadowOf(tabs).getSpecByTag("Conditions")).getIndicatorIcon());
        assertEquals("Settings", tabs("CONFIG").getCurrentTabTag());
        assertEquals("Favorites", tabs("add_favorite").getCurrentTabTag());
        PWSConfig.savePref(app, Constants.ALERT_KEY, "true");
        assertEquals("Alerts", tabs("CONFIG").getCurrentTabTag());

        // Menu item 55 starts a chooser wrapping a mail intent whose text begins with the
        // diagnostic log. getNextStartedActivity consumes the intent it returns.
        shadowOf(details).clickMenuItem(55);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Diagnostic Log: "));
    }

    @Test
    public void radarIsOfferedOnlyForAKnownNonInternationalPlace() {
        // An international place loses only the Radar tab. "CONFIG" still lands on Settings.
        PWSConfig.savePref(app, Constants.TYPE, "INTLCITY");
        TabHost international = tabs("CONFIG");
        assertEquals("Conditions Forecast Favorites Alerts Extremes Settings", tags(international));
        assertEquals("Settings", international.getCurrentTabTag());
        // A missing TYPE is treated like an international one for the Radar tab.
        PWSConfig.savePref(app, Constants.TYPE, null);
        assertEquals("Conditions Forecast Favorites Alerts Extremes Settings", tags(tabs(null)));
    }

    @Test
    public void currentConditionsListTheDetailsAndOpenTheStationMap() {
        // The table is counted as one leading row, fourteen detail rows and one closing row, 16 in
        // all. Row 0 pairs the "Conditions" label with the text "Clear", and row 2 holds the
        // temperature.
        CurrentConditionsActivity current = open(CurrentConditionsActivity.class, null);
        assertEquals("Conditions", cell(row(current, R.id.dlayout, 0), 0));
        assertEquals("Clear", cell(row(current, R.id.dlayout, 0), 1));
        assertEquals("58.3 F", cell(row(current, R.id.dlayout, 2), 1));
        assertEquals(1 + 14 + 1, rows(current, R.id.dlayout));
        // Opening the screen saves the station's position as "lat and lon" text. The station map
        // reads that form.
        assertEquals("32.63 and -84.85", PWSConfig.getPref(app, Constants.STATION_LOCATION));
        // Index 15 is the closing row, with the attribution text.
        assertTrue(cell(row(current, R.id.dlayout, 15), 1).startsWith("The WeatherUnderground"));

        // Row 13 is the one that opens the station map when clicked.
        row(current, R.id.dlayout, 13).performClick();
        assertEquals(StationMapActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forecastShowsTextDaysThenDaysFourToSixThenTheSky() {
        // Ten rows. Rows 0 to 3 hold the text forecast periods and rows 4 to 6 the days four to
        // six, each with an icon in column 0. Rows 7 to 9 hold the sky, with the moon in row 7 and
        // the sunrise in row 8.
        ForecastActivity forecast = open(ForecastActivity.class, null);
        assertEquals(4 + 3 + 3, rows(forecast, R.id.flayout));
        assertEquals("Today: Clear. High of 61F.", cell(row(forecast, R.id.flayout, 0), 1));
        assertTrue(cell(row(forecast, R.id.flayout, 4), 1).endsWith("Rain, High: 55 Low: 42"));
        assertNotNull(((ImageView) row(forecast, R.id.flayout, 4).getChildAt(0)).getDrawable());
        assertTrue(cell(row(forecast, R.id.flayout, 7), 1).startsWith("Moon:"));
        assertEquals("Sunrise:   7:32 in the Morning.", cell(row(forecast, R.id.flayout, 8), 1));

        // An international place named by text gets no text forecast. That leaves 6 day rows plus
        // the 3 sky rows, with the first day in row 0.
        PWSConfig.savePref(app, Constants.ZIP_KEY, "London, United Kingdom");
        PWSConfig.savePref(app, Constants.TYPE, "INTLCITY");
        ForecastActivity international = open(ForecastActivity.class, null);
        assertEquals(6 + 3, rows(international, R.id.flayout));
        assertTrue(cell(row(international, R.id.flayout, 0), 1).endsWith("Rain, High: 48 Low: 41"));
    }

    @Test
    public void favoritesShowTheirWeatherAndAreRemovedInOrder() {
        // Entries are separated by '|', each as id^name^true-or-false, with a trailing '|'.
        PWSConfig.savePref(app, Constants.FAVORITES, "KGAELLER2^Mulberry Creek^false|KCSG^Columbus, GA^true|KGACOLUM5^Midtown^false|");
        FavoritesActivity favorites = open(FavoritesActivity.class, null);
        // One leading row, one row per favourite and a last row for adding one. Row 2 is the
        // second entry, KCSG, whose temperature sits in column 1.
        assertEquals(1 + 3 + 1, rows(favorites, R.id.favlayout));
        assertEquals("Mulberry Creek", cell(row(favorites, R.id.favlayout, 1), 0));
        assertEquals("59.0 F", cell(row(favorites, R.id.favlayout, 2), 1));

        row(favorites, R.id.favlayout, 2).performClick();
        assertEquals("Favorite Details", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // A long click asks for confirmation, and the positive button removes that entry from the
        // preference. After Phone.settle the table is rebuilt, so Midtown moves up to row 2.
        row(favorites, R.id.favlayout, 2).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertEquals("KGAELLER2^Mulberry Creek^false|KGACOLUM5^Midtown^false|", PWSConfig.getPref(app, Constants.FAVORITES));
        assertEquals("Midtown", cell(row(favorites, R.id.favlayout, 2), 0));

        // The last row holds an EditText and a Button. The search it starts uses the
        // "add_favorite" action, which opens DetailedInfo on its Favorites tab.
        TableRow add = row(favorites, R.id.favlayout, rows(favorites, R.id.favlayout) - 1);
        ((EditText) add.getChildAt(0)).setText("10001");
        ((Button) add.getChildAt(1)).performClick();
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals("add_favorite", search.getAction());
        assertEquals("10001", search.getStringExtra("ZIP_CODE"));

        // An entry with no row (not well formed, or past the first five) stays when a row is removed
        PWSConfig.savePref(app, Constants.FAVORITES, "bad|KGAELLER2^Mulberry Creek^false|KCSG^Columbus, GA^true|"
                + "KGACOLUM5^Midtown^false|MD4521^Fort Benning Road^false|MBKLN2^Prospect Heights^false|");
        favorites = open(FavoritesActivity.class, null);
        // "bad" gets no row, so row 2 is the second well-formed entry, Columbus, GA. Removing it
        // must drop exactly that entry and keep "bad" and the rest in place.
        assertEquals("Columbus, GA", cell(row(favorites, R.id.favlayout, 2), 0));
        row(favorites, R.id.favlayout, 2).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertEquals("bad|KGAELLER2^Mulberry Creek^false|KGACOLUM5^Midtown^false|MD4521^Fort Benning Road^false|"
                + "MBKLN2^Prospect Heights^false|", PWSConfig.getPref(app, Constants.FAVORITES));
    }

    @Test
    public void noFavoritesYet() {
        // With no FAVORITES saved, row 1 holds the empty-list message.
        assertEquals("No Favorites Yet!", cell(row(open(FavoritesActivity.class, null), R.id.favlayout, 1), 0));
    }

    @Test
    public void alertsAreShownAndMarkedSeen() throws Exception {
        // The first alert for the zip saved in setUp is registered as new, the alert flag is set
        // and a notification is posted. These are the three things opening the screen must undo.
        AlertData alert = new AlertDAO().getAlertMessages("31807")[0];
        WxAlertHelper.addAlert(alert.getExpirationTime(), alert);
        PWSConfig.savePref(app, Constants.ALERT_KEY, "true");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(Constants.PWS_ALERT, new Notification());

        // Opening the screen lists the alert, marks it seen, clears ALERT_KEY and removes every
        // notification. It then starts a service whose action is the saved widget style.
        AlertsActivity alerts = open(AlertsActivity.class, null);
        assertTrue(cell(row(alerts, R.id.alertlayout, 0), 0).startsWith("Wind Advisory in effect"));
        assertFalse(WxAlertHelper.isNewAlert(alert.getExpirationTime(), alert.getDescription()));
        assertEquals("false", PWSConfig.getPref(app, Constants.ALERT_KEY));
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(PWSWidgetProvider.class.getName(), shadowOf(app).getNextStartedService().getAction());

        // A zip with no alerts shows a single message row.
        PWSConfig.savePref(app, Constants.ZIP_KEY, "31901");
        assertEquals("No Current Alerts for This Area", cell(row(open(AlertsActivity.class, null), R.id.alertlayout, 0), 0));
    }

    @Test
    public void radarPageShowsTheImageAroundTheStation() {
        RadarActivity radar = open(RadarActivity.class, null);
        // The WebView sits in column 0 of the first row. Its HTML is read from the last
        // loadDataWithBaseURL call.
        WebView page = (WebView) row(radar, R.id.radarlayout, 0).getChildAt(0);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("centerlat=32.516&centerlon=-84.939"));

        PWSConfig.savePref(app, Constants.LAT, "40.777");
        PWSConfig.savePref(app, Constants.LON, "-73.873");
        // Menu item 56 reloads the page from the current LAT and LON. The row is read again after
        // the reload before its HTML is checked.
        radar.onOptionsItemSelected(new RoboMenuItem(56));
        Phone.settle();
        page = (WebView) row(radar, R.id.radarlayout, 0).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("centerlat=40.777&centerlon=-73.873"));
    }

    @Test
    public void extremesComeFromThePwsOrTheAirportHistory() {
        ExtremesActivity pws = open(ExtremesActivity.class, null);
        // Three rows: a first row, then today's temperatures and those of a year ago.
        assertEquals(3, rows(pws, R.id.extremelayout));
        assertEquals("Temps Today", cell(row(pws, R.id.extremelayout, 1), 0));
        assertEquals("A Year Ago", cell(row(pws, R.id.extremelayout, 2), 0));
        assertTrue(cell(row(pws, R.id.extremelayout, 1), 1).contains("."));

        // Using the airport as station switches the source, and its values carry no decimal point.
        PWSConfig.savePref(app, Constants.STATION_PREF, "KCSG");
        PWSConfig.savePref(app, Constants.USING_ARPT, "true");
        ExtremesActivity airport = open(ExtremesActivity.class, null);
        assertFalse(cell(row(airport, R.id.extremelayout, 1), 1).contains("."));
    }

    @Test
    public void eachScreenSaysSoWhenTheFeedIsDown() {
        Feed.down();
        // screens and tables are parallel arrays, matched by index. asSubclass fits each class to
        // open's Activity bound.
        Class<?>[] screens = {CurrentConditionsActivity.class, ForecastActivity.class, ExtremesActivity.class};
        int[] tables = {R.id.dlayout, R.id.flayout, R.id.extremelayout};
        for (int i = 0; i < screens.length; i++) {
            Activity screen = open(screens[i].asSubclass(Activity.class), null);
            assertEquals(Constants.NO_RESPONSE_TXT, cell(row(screen, tables[i], 0), 0));
        }
        // Brings the feed back for the tests that follow.
        Feed.start();
    }
}
