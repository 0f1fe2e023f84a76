/*
 * Robolectric tests of the configuration screens: PWSConfig, StationList and SettingsActivity.
 * setUp starts the app, saves PWSWidgetProvider as the widget style and enables the network and
 * GPS providers. Helpers open each activity, type an entry and press OK, and read cells of the
 * dlayout table. Phone.settle is called after a screen opens or OK is pressed so that background
 * lookups finish before the asserts. Tests check saved preferences, the started activity and
 * service intents, dialogs, toasts and whether the screen finishes.
 */
package com.obrabex.android.weather.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obrabex.Constants;
import com.obrabex.Feed;
import com.obrabex.PWSWidgetProvider;
import com.obrabex.Phone;
import com.obrabex.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 5, 6 and 14: configuring the widget, the station list and the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    /**
     * Replaced in setUp before each test.
     */
    private Application app;

    @Before
    public void setUp() {
        app = Phone.startApp();
        // Later asserts expect the started service's action to be this class name.
        PWSConfig.savePref(app, Constants.WIDGET_STYLE, PWSWidgetProvider.class.getName());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Both providers are turned on so the screens see location as available.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private PWSConfig openConfig() {
        // Widget id 7 is checked later in the activity's result intent.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        // setup() runs the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(PWSConfig.class, intent).setup().get();
    }

    /** Types the location into the screen's entry and presses OK. */
    private void enter(Activity screen, String location) {
        ((EditText) screen.findViewById(R.id.entry)).setText(location);
        screen.findViewById(R.id.ok).performClick();
    }

    private String dialogTitle() {
        // Only the title of the most recent dialog is read.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private StationList openStationList(String entry, String action) {
        // ZIP_CODE carries the search text, and the action selects the list's mode, such as
        // "add_favorite".
        Intent intent = new Intent(app, StationList.class).putExtra("ZIP_CODE", entry).setAction(action);
        StationList list = Robolectric.buildActivity(StationList.class, intent).setup().get();
        // Settling lets the station lookup finish, so the table has rows when the list is
        // returned.
        Phone.settle();
        return list;
    }

    /** The Settings tab for zip 31901 on a black theme with white text. */
    private SettingsActivity openSettings() {
        PWSConfig.savePref(app, Constants.ZIP_KEY, "31901");
        PWSConfig.savePref(app, Constants.COLOR_PREF, "2");
        PWSConfig.savePref(app, Constants.FONT_COLOR_PREF, "1");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Phone.settle();
        return settings;
    }

    private TableRow row(Activity activity, int index) {
        // Row 0 is the header; station rows start at index 1.
        return (TableRow) ((TableLayout) activity.findViewById(R.id.dlayout)).getChildAt(index);
    }

    private TableRow rowOf(Activity activity, String station) {
        TableLayout table = activity.findViewById(R.id.dlayout);
        // Starts at 1 to skip the header; column 2 holds the station id.
        for (int i = 1; i < table.getChildCount(); i++) {
            if (cell((TableRow) table.getChildAt(i), 2).equals(station)) {
                return (TableRow) table.getChildAt(i);
            }
        }
        // Failing here names the missing id instead of returning null.
        throw new AssertionError(station + " is not listed");
    }

    private String cell(TableRow row, int index) {
        return ((TextView) row.getChildAt(index)).getText().toString();
    }

    @Test
    public void configurationShowsAndSavesEverySetting() {
        PWSConfig.savePref(app, Constants.ZIP_KEY, "10001");
        PWSConfig.savePref(app, Constants.TEMPERATURE_PREFERENCE, "true");
        PWSConfig.savePref(app, Constants.COLOR_PREF, "3");
        PWSConfig.savePref(app, Constants.SHOW_ALERTS, "true");
        PWSConfig config = openConfig();
        assertTrue(((CheckBox) config.findViewById(R.id.alert_checkbox)).isChecked());
        assertEquals("10001", ((EditText) config.findViewById(R.id.entry)).getText().toString());
        assertTrue(((CheckBox) config.findViewById(R.id.temp_pref)).isChecked());
        assertEquals(3, ((Spinner) config.findViewById(R.id.color_spinner)).getSelectedItemPosition());
        // No interval was saved, yet the update spinner opens at position 2.
        assertEquals(2, ((Spinner) config.findViewById(R.id.update_spinner)).getSelectedItemPosition());

        ((EditText) config.findViewById(R.id.entry)).setText("Columbus, GA");
        config.findViewById(R.id.pressure_pref).performClick();
        config.findViewById(R.id.include_arpt_pref).performClick();
        config.findViewById(R.id.auto_sync).performClick();
        // Clicking pressure, airport, auto-sync and GPS turns on the four preferences checked
        // below; the GPS button also shows an info dialog.
        config.findViewById(R.id.gpsbutton).performClick();
        assertEquals("GPS Usage Info", dialogTitle());
        ((Spinner) config.findViewById(R.id.font_color_spinner)).setSelection(2);
        ((Spinner) config.findViewById(R.id.update_spinner)).setSelection(4);
        config.findViewById(R.id.ok).performClick();

        assertEquals("Columbus, GA", PWSConfig.getPref(app, Constants.ZIP_KEY));
        assertEquals("true", PWSConfig.getPref(app, Constants.TEMPERATURE_PREFERENCE));
        assertEquals("true", PWSConfig.getPref(app, Constants.PRESSURE_PREFERENCE));
        assertEquals("true", PWSConfig.getPref(app, Constants.INCLUDE_ARPT_PREF));
        assertEquals("true", PWSConfig.getPref(app, Constants.USE_LOCATION_SVC));
        assertEquals("true", PWSConfig.getPref(app, Constants.USE_GPS));
        assertEquals("3", PWSConfig.getPref(app, Constants.COLOR_PREF));
        assertEquals("2", PWSConfig.getPref(app, Constants.FONT_COLOR_PREF));
        assertEquals("4", PWSConfig.getPref(app, Constants.UPDATE_INTERVAL));
        assertEquals("true", PWSConfig.getPref(app, Constants.SHOW_ALERTS));
        // The entry is a place name, not a station id, so DIRECT_STATION stays "false" and
        // StationList opens with the entry text.
        assertEquals("false", PWSConfig.getPref(app, Constants.DIRECT_STATION));
        Intent list = shadowOf(app).getNextStartedActivity();
        assertEquals(StationList.class.getName(), list.getComponent().getClassName());
        assertEquals("Columbus, GA", list.getStringExtra("ZIP_CODE"));
        assertEquals(PWSWidgetProvider.class.getName(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        // The result intent echoes the widget id from the launching intent.
        assertEquals(7, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void anEmptyLocationIsRefused() {
        PWSConfig config = openConfig();
        config.findViewById(R.id.ok).performClick();
        assertEquals("Missing Required Field", dialogTitle());
        assertFalse(config.isFinishing());
        // With the entry empty, a dialog is shown, the screen stays open and no service is
        // started.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void aStationIdIsLookedUpAtOnce() {
        // USING_ARPT starts as "true" so the test can see a direct PWS lookup reset it.
        PWSConfig.savePref(app, Constants.USING_ARPT, "true");
        PWSConfig config = openConfig();
        // A lowercase id is stored upper-cased, as KGAELLER2.
        enter(config, "kgaeller2");
        Phone.settle();
        assertEquals("KGAELLER2", PWSConfig.getPref(app, Constants.STATION_PREF));
        assertEquals("false", PWSConfig.getPref(app, Constants.USING_ARPT));
        assertEquals("32.63", PWSConfig.getPref(app, Constants.LAT));
        assertEquals("-84.85", PWSConfig.getPref(app, Constants.LON));
        assertEquals("32.63/-84.85", PWSConfig.getPref(app, Constants.CURRENT_LOCATION));
        // The station's coordinates are stored in two formats: slash-separated for
        // CURRENT_LOCATION and comma-separated as the search entry.
        assertEquals("32.63,-84.85", PWSConfig.getPref(app, Constants.ZIP_KEY));
        assertEquals("Ellerslie", PWSConfig.getPref(app, Constants.CITY));
        assertEquals("true", PWSConfig.getPref(app, Constants.DIRECT_STATION));
        assertEquals("CITY", PWSConfig.getPref(app, Constants.TYPE));
        assertEquals("KCSG", PWSConfig.getPref(app, Constants.ARPT_CODE));
        // A station found directly saves everything at once and opens no StationList.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertEquals(PWSWidgetProvider.class.getName(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(config.isFinishing());
    }

    @Test
    public void aPairOfCoordinatesIsAPlaceNotAStation() {
        PWSConfig config = openConfig();
        enter(config, "32.63,-84.85");
        // A latitude,longitude pair goes to StationList unchanged instead of being looked up as a
        // station.
        assertEquals("32.63,-84.85", shadowOf(app).getNextStartedActivity().getStringExtra("ZIP_CODE"));
        assertEquals("false", PWSConfig.getPref(app, Constants.DIRECT_STATION));
    }

    @Test
    public void stationListSavesTheTappedStation() {
        // Airports are included so KCSG appears among the rows.
        PWSConfig.savePref(app, Constants.INCLUDE_ARPT_PREF, "true");
        StationList list = openStationList("31901", null);
        TableRow first = row(list, 1);
        assertEquals("Location", cell(row(list, 0), 0));
        assertEquals("Columbus, GA", cell(first, 0));
        // A station row holds location, rank and id in columns 0 to 2.
        assertEquals("1", cell(first, 1));
        assertEquals("KGACOLUM5", cell(first, 2));
        assertEquals("KGAELLER2", cell(row(list, 2), 2));
        TableRow airport = rowOf(list, "KCSG");

        // Tapping the airport saves it as both the station and the airport code, sets USING_ARPT
        // and finishes the list.
        airport.performClick();
        assertEquals("KCSG", PWSConfig.getPref(app, Constants.STATION_PREF));
        assertEquals("KCSG", PWSConfig.getPref(app, Constants.ARPT_CODE));
        assertEquals("true", PWSConfig.getPref(app, Constants.USING_ARPT));
        assertEquals("Columbus", PWSConfig.getPref(app, Constants.CITY));
        assertEquals("CITY", PWSConfig.getPref(app, Constants.TYPE));
        assertEquals("32.516", PWSConfig.getPref(app, Constants.LAT));
        assertEquals("-84.939", PWSConfig.getPref(app, Constants.LON));
        assertEquals("true", PWSConfig.getPref(app, Constants.CONFIGURED));
        assertEquals(PWSWidgetProvider.class.getName(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(list.isFinishing());

        // A long press, played as a finger does it, shows the neighbourhood and selects nothing
        StationList again = openStationList("31901", null);
        TableRow pressed = row(again, 1);
        long down = SystemClock.uptimeMillis();
        pressed.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        pressed.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        Phone.settle();
        assertEquals("Midtown", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The station saved by the earlier tap stays "KCSG", showing the long press selected
        // nothing.
        assertEquals("KCSG", PWSConfig.getPref(app, Constants.STATION_PREF));
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertFalse(again.isFinishing());
    }

    @Test
    public void madisStationsAreListedOnlyWhenAsked() {
        StationList list = openStationList("31901", null);
        assertEquals("KGAELLER2", cell(row(list, 2), 2));
        PWSConfig.savePref(app, Constants.INCLUDE_MADIS_PREF, "true");
        // With the MADIS preference on, an MD station takes row 2.
        assertEquals("MD4521", cell(row(openStationList("31901", null), 2), 2));
    }

    @Test
    public void aFavoriteIsAddedKeepingFiveAtMost() {
        // Favorites are stored as id^name^flag entries, each ended by "|"; five are already
        // present.
        PWSConfig.savePref(app, Constants.FAVORITES, "A^a^false|B^b^false|C^c^false|D^d^false|E^e^true|");
        row(openStationList("31901", "add_favorite"), 1).performClick();
        // Adding a sixth drops the first entry, A, and appends the new one, so five remain.
        assertEquals("B^b^false|C^c^false|D^d^false|E^e^true|KGACOLUM5^Columbus, GA^false|",
                PWSConfig.getPref(app, Constants.FAVORITES));
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailedInfo.class.getName(), details.getComponent().getClassName());
        assertEquals("add_favorite", details.getAction());
        // In add_favorite mode the tapped station opens DetailedInfo and is not saved as the
        // widget's station.
        assertEquals("", PWSConfig.getPref(app, Constants.STATION_PREF));
    }

    @Test
    public void backAfterAFailedSearchOpensTheSettings() {
        StationList notFound = openStationList("Atlantis, XX", null);
        assertEquals("Search Not Found", cell(row(notFound, 1), 0));
        notFound.onBackPressed();
        // After a search that finds nothing, back opens the settings through the "CONFIG" action.
        assertEquals("CONFIG", shadowOf(app).getNextStartedActivity().getAction());

        Feed.down();
        StationList failed = openStationList("31901", null);
        // The feed is back up straight away, but the list was already built during the outage and
        // keeps the no-response header.
        Feed.start();
        assertEquals(Constants.NO_RESPONSE_TXT, cell(row(failed, 0), 0));
        failed.onBackPressed();
        assertEquals("CONFIG", shadowOf(app).getNextStartedActivity().getAction());

        StationList found = openStationList("31901", null);
        found.onBackPressed();
        // After a successful search, back starts nothing.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void settingsShowTheThemeAndSaveLikeConfiguration() {
        SettingsActivity settings = openSettings();
        assertEquals("PWS Widget 1.5.2", ((TextView) settings.findViewById(R.id.version_title)).getText().toString());
        assertEquals("31901", ((EditText) settings.findViewById(R.id.entry)).getText().toString());
        // The theme title takes the white font colour saved by openSettings.
        assertEquals(android.graphics.Color.WHITE, ((TextView) settings.findViewById(R.id.theme_title)).getCurrentTextColor());

        settings.findViewById(R.id.gpsbutton).performClick();
        ((Spinner) settings.findViewById(R.id.update_spinner)).setSelection(3);
        settings.findViewById(R.id.ok).performClick();
        // OK in the settings saves the GPS and interval choices the same way the configuration
        // screen does.
        assertEquals("true", PWSConfig.getPref(app, Constants.USE_GPS));
        assertEquals("3", PWSConfig.getPref(app, Constants.UPDATE_INTERVAL));
        assertEquals("31901", shadowOf(app).getNextStartedActivity().getStringExtra("ZIP_CODE"));
        assertEquals(PWSWidgetProvider.class.getName(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void settingsRefuseAThemeOfTheFontColour() {
        SettingsActivity settings = openSettings();
        Spinner theme = settings.findViewById(R.id.color_spinner);
        // Choosing theme 1 while the font is also 1 must be refused.
        theme.setSelection(1, true);
        Phone.settle();
        assertEquals("Duplicate Colors", dialogTitle());
        // The spinner goes back to theme 2 after the duplicate-colours dialog.
        assertEquals(2, theme.getSelectedItemPosition());
    }

    @Test
    public void settingsWithLocationServiceListNoStations() {
        PWSConfig.savePref(app, Constants.USE_LOCATION_SVC, "true");
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.ok).performClick();
        // With the location service on, OK opens no StationList but still starts the update
        // service.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertEquals(PWSWidgetProvider.class.getName(), shadowOf(app).getNextStartedService().getAction());

        PWSConfig.savePref(app, Constants.USING_ARPT, "true");
        SettingsActivity direct = openSettings();
        enter(direct, "KGACOLUM5");
        Phone.settle();
        assertEquals("KGACOLUM5", PWSConfig.getPref(app, Constants.STATION_PREF));
        // A station id typed into the settings is looked up directly, clearing USING_ARPT as on
        // the configuration screen.
        assertEquals("false", PWSConfig.getPref(app, Constants.USING_ARPT));
        assertEquals("Columbus", PWSConfig.getPref(app, Constants.CITY));
        assertTrue(direct.isFinishing());

        // A station that the feed doesn't know is not taken silently
        enter(openSettings(), "nosuch1");
        Phone.settle();
        // The unknown id is reported in a toast, with its name upper-cased.
        assertEquals("Station NOSUCH1 could not be looked up at the Weather Underground.", ShadowToast.getTextOfLatestToast());
    }
}
