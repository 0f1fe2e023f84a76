/*
 * Checks the launcher activity, the station map, the new-features list and the error report under
 * Robolectric. setUp saves a station position in "lat and lon" text form and a station id, which
 * the map uses for its centre and its marker's text. The map's menu choices save their state,
 * finish the activity and start a reloaded one, which Phone.startNextActivity builds. The error
 * test makes an update fail by naming a widget class that does not exist, so that the stack trace
 * reaches ErrorActivity as its intent action.
 */
package com.obrabex.android.weather.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.obrabex.Constants;
import com.obrabex.Phone;
import com.obrabex.R;
import com.obrabex.services.UpdateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 1 and 15 to 17: the launcher, the station map, the new-features note and the error report.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Application app;

    @Before
    public void setUp() {
        // Takes the app without starting it. Only the error test calls Phone.startApp as well.
        app = Phone.app();
        // "32.63 and -84.85" becomes the GeoPoint (32630000, -84850000), degrees times a million.
        PWSConfig.savePref(app, Constants.STATION_LOCATION, "32.63 and -84.85");
        PWSConfig.savePref(app, Constants.STATION_PREF, "KGAELLER2");
    }

    /**
     * Unlike the detail tests, this calls no Phone.settle after setup.
     */
    private StationMapActivity openMap(String action) {
        return Robolectric.buildActivity(StationMapActivity.class, new Intent(app, StationMapActivity.class).setAction(action))
                .setup().get();
    }

    private MapView map(StationMapActivity activity) {
        return activity.findViewById(R.id.mapview);
    }

    @Test
    public void launcherSendsHomeAndSaysItIsAWidget() {
        // Only create is run. That alone sends the home intent, shows the toast and finishes the
        // activity.
        StubActivity stub = Robolectric.buildActivity(StubActivity.class).create().get();
        Intent home = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(app.getString(R.string.stub), ShadowToast.getTextOfLatestToast());
        assertTrue(stub.isFinishing());
    }

    @Test
    public void mapMarksTheStationAndTheDevice() {
        StationMapActivity station = openMap(null);
        // Without a saved device position there is one overlay, the station's.
        assertEquals(new GeoPoint(32630000, -84850000), map(station).getMapCenter());
        assertEquals(13, map(station).getZoomLevel());
        assertEquals(1, map(station).getOverlays().size());

        // A tap on the station's marker, at the centre of the map, shows its title and text
        MapView view = map(station);
        // A down and an up at the same instant at the view's centre, where the map is centred on
        // the station, make a tap on its marker.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Your Current Reporting Station", dialog.getTitle().toString());
        assertEquals("KGAELLER2", dialog.getMessage().toString());

        // A device position in "lat/lon" form, with fix accuracy and altitude, adds a second
        // overlay. The map then centres on the device, (32500000, -84900000), instead of the
        // station.
        PWSConfig.savePref(app, Constants.CURRENT_LOCATION, "32.5/-84.9");
        PWSConfig.savePref(app, Constants.FIX_ACCURACY, "12.0");
        PWSConfig.savePref(app, Constants.CURRENT_ALT, "820.21");
        MapView withDevice = map(openMap(null));
        assertEquals(2, withDevice.getOverlays().size());
        assertEquals(new GeoPoint(32500000, -84900000), withDevice.getMapCenter());
    }

    @Test
    public void menuSwitchesSatelliteAndTrafficAndReloadsKeepingTheCentre() {
        StationMapActivity station = openMap(null);
        // Moves the centre away from the station so the test can tell whether the reload keeps it.
        map(station).getController().setCenter(new GeoPoint(32000000, -84000000));
        RoboMenu menu = new RoboMenu(station);
        station.onCreateOptionsMenu(menu);
        // Item 57 is titled for the mode it switches to: "Satellite Mode" while satellite is off.
        assertEquals("Satellite Mode", menu.findItem(57).getTitle().toString());
        station.onOptionsItemSelected(menu.findItem(57));
        assertEquals("true", PWSConfig.getPref(app, Constants.MAP_SATELLITE_MODE));
        // The centre is saved as "lat,lon" in millionths of a degree.
        assertEquals("32000000,-84000000", PWSConfig.getPref(app, Constants.MAP_LAST_POINT));
        assertTrue(station.isFinishing());

        // The reload has the "reload" action and centres on the saved point, not on the station.
        StationMapActivity reloaded = (StationMapActivity) Phone.startNextActivity();
        assertEquals("reload", reloaded.getIntent().getAction());
        assertTrue(map(reloaded).isSatellite());
        assertEquals(new GeoPoint(32000000, -84000000), map(reloaded).getMapCenter());

        menu = new RoboMenu(reloaded);
        reloaded.onCreateOptionsMenu(menu);
        assertEquals("Map Mode", menu.findItem(57).getTitle().toString());
        // Item 58 turns traffic on. The reloaded map keeps satellite mode as well.
        reloaded.onOptionsItemSelected(menu.findItem(58));
        StationMapActivity traffic = (StationMapActivity) Phone.startNextActivity();
        assertTrue(map(traffic).isTraffic());
        assertTrue(map(traffic).isSatellite());
    }

    @Test
    public void newFeaturesAreNumberedAndShownOnce() {
        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        TableLayout table = messages.findViewById(R.id.msglayout);
        // Row 0 is a heading. Each feature follows, numbered from 1 with two spaces after the dot,
        // and one closing row ends the table, giving length + 2 rows.
        assertEquals("Version: 1.5.2 Changes", ((TextView) ((TableRow) table.getChildAt(0)).getChildAt(0)).getText());
        assertEquals("1.  " + Constants.NEW_FEATURES_TXT[0], ((TextView) ((TableRow) table.getChildAt(1)).getChildAt(0)).getText());
        assertEquals(Constants.NEW_FEATURES_TXT.length + 2, table.getChildCount());
        // Opening the list records that it has been shown.
        assertEquals("true", PWSConfig.getPref(app, Constants.NEW_FEATURES_SHOWN));
        ((TableRow) table.getChildAt(table.getChildCount() - 1)).getChildAt(0).performClick();
        assertTrue(messages.isFinishing());
    }

    /**
     * The third row of the report holds two buttons: child 0 mails the report and child 1
     * declines.
     */
    private TableRow buttons(ErrorActivity error) {
        TableLayout table = error.findViewById(R.id.errorlayout);
        return (TableRow) table.getChildAt(2);
    }

    @Test
    public void aFailedUpdateOpensTheErrorReportWhoseYesMailsItsStackTrace() {
        Phone.startApp();
        PWSConfig.savePref(app, Constants.WIDGET_STYLE, "com.obrabex.NoSuchWidget");
        // The service intent is limited to the app's own package.
        app.startService(new Intent(UpdateService.ACTION_UPDATE).setPackage(app.getPackageName()));
        Phone.runStartedServices();

        // Started last, the report of the widget push that fails after it, with no style to push to
        Intent pushFailure = shadowOf(app).getNextStartedActivity();
        // The report's action holds the stack trace text: the exception line first, then frames
        // such as UpdateService.update.
        Intent report = shadowOf(app).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), report.getComponent().getClassName());
        assertTrue(report.getAction().startsWith("java.lang.ClassNotFoundException: com.obrabex.NoSuchWidget"));
        assertTrue(report.getAction().contains("at com.obrabex.services.UpdateService.update("));
        // The yes button starts a chooser whose mail text is the whole action, then closes the
        // report.
        ErrorActivity error = (ErrorActivity) Phone.startActivity(report);
        buttons(error).getChildAt(0).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(report.getAction(), mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(error.isFinishing());

        // Any started report intent will do for the decline path.
        ErrorActivity declined = (ErrorActivity) Phone.startActivity(pushFailure);
        buttons(declined).getChildAt(1).performClick();
        // The chooser from the yes button was already consumed, so null here means the no button
        // started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(declined.isFinishing());
    }
}
