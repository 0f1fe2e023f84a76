/*
 * Checks the preference-driven rules the widget relies on: layout choice by widget class and theme
 * colour, the font colour against the background, the calm-wind text, when an alert counts as new,
 * and which station a location fix selects. setUp calls Phone.startApp before every test. Each
 * test writes preferences through PWSConfig.savePref and reads the outcome back through
 * ThemeHelper, a rendered widget view, WxAlertHelper or PWSConfig.getPref. The location test runs
 * three fixes in sequence, and each later assert depends on the preferences the earlier fixes left
 * behind.
 */
package com.obrabex.android.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.obrabex.Constants;
import com.obrabex.Phone;
import com.obrabex.PWSWidgetProvider;
import com.obrabex.PWSWidgetProviderExtraSmall;
import com.obrabex.PWSWidgetProviderSmall;
import com.obrabex.R;
import com.obrabex.android.utilities.weather.data.AlertData;
import com.obrabex.android.weather.activities.PWSConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the widget's jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

    /**
     * Replaced in setUp before each test.
     */
    private Application app;

    @Before
    public void setUp() {
        app = Phone.startApp();
    }

    @Test
    public void themeLayoutFollowsSizeAndColour() {
        PWSConfig.savePref(app, Constants.COLOR_PREF, "4");
        // With colour "4", each widget class maps to its own layout: full, compact or extra small.
        assertEquals(R.layout.main, ThemeHelper.getTheme(app, PWSWidgetProvider.class));
        assertEquals(R.layout.compact_main, ThemeHelper.getTheme(app, PWSWidgetProviderSmall.class));
        assertEquals(R.layout.xsmall_main, ThemeHelper.getTheme(app, PWSWidgetProviderExtraSmall.class));
        PWSConfig.savePref(app, Constants.COLOR_PREF, "0");
        // Colour "0" switches the compact widget to its white layout.
        assertEquals(R.layout.compact_main_white, ThemeHelper.getTheme(app, PWSWidgetProviderSmall.class));
        PWSConfig.savePref(app, Constants.COLOR_PREF, "red");
        // A colour value that is not a number still yields a layout: main_clear for the
        // extra-small widget.
        assertEquals(R.layout.main_clear, ThemeHelper.getTheme(app, PWSWidgetProviderExtraSmall.class));
    }

    @Test
    public void fontColourStepsAwayFromTheBackground() {
        PWSConfig.savePref(app, Constants.COLOR_PREF, "1");
        PWSConfig.savePref(app, Constants.FONT_COLOR_PREF, "1");
        // Theme and font both set to "1" give black text.
        assertEquals(Color.BLACK, ThemeHelper.getForegroundColor(app));
        PWSConfig.savePref(app, Constants.COLOR_PREF, "2");
        PWSConfig.savePref(app, Constants.FONT_COLOR_PREF, "0");
        // On theme "2", font "0" gives white and font "2" gives red, as the next assert shows.
        assertEquals(Color.WHITE, ThemeHelper.getForegroundColor(app));
        PWSConfig.savePref(app, Constants.FONT_COLOR_PREF, "2");
        assertEquals(Color.RED, ThemeHelper.getForegroundColor(app));
    }

    @Test
    public void noWindReadsCalm() {
        PWSConfig.savePref(app, Constants.STATION_PREF, "KGACOLUM5");
        PWSConfig.savePref(app, Constants.COLOR_PREF, "4");
        // The station, colour, configured and new-features preferences are all saved before the
        // widget exists, so its first update finds a configured station.
        PWSConfig.savePref(app, Constants.CONFIGURED, "true");
        PWSConfig.savePref(app, Constants.NEW_FEATURES_SHOWN, "true");
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // createWidget makes Robolectric call the provider's update; the services that update
        // starts only run at runStartedServices.
        int id = shadowOf(widgets).createWidget(PWSWidgetProvider.class, R.layout.widget_layout);
        Phone.runStartedServices();
        // The feed reports no wind for KGACOLUM5, and the widget shows it as "North Calm".
        assertEquals("Wind: North Calm", ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_wind)).getText());
    }

    @Test
    public void anAlertIsNewUntilSeenAndAgainOnceExpired() {
        AlertData alert = new AlertData();
        alert.setDescription("Wind Advisory");
        // The expiry is one hour (3600000 ms) ahead, so the alert is still live.
        String later = String.valueOf(System.currentTimeMillis() + 3600000);
        alert.setExpirationTime(later);
        // An alert not yet added or marked counts as new.
        assertTrue(WxAlertHelper.isNewAlert(later, "Wind Advisory"));
        WxAlertHelper.addAlert(later, alert);
        WxAlertHelper.markAlert(later, "Wind Advisory");
        // After addAlert and markAlert under the same expiry key, the same description is no
        // longer new.
        assertFalse(WxAlertHelper.isNewAlert(later, "Wind Advisory"));

        String past = String.valueOf(System.currentTimeMillis() - 1000);
        alert.setExpirationTime(past);
        WxAlertHelper.addAlert(past, alert);
        // Once the alert is re-added with an expiry one second in the past, it counts as new again
        // even though it was marked earlier.
        assertTrue(WxAlertHelper.isNewAlert(past, "Wind Advisory"));
    }

    private void fixAt(double lat, double lon) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // The fix goes straight to a new listener, without going through LocationManager.
        new PWSLocationListener(app).onLocationChanged(fix);
    }

    @Test
    public void locationPicksTheNearerOfPwsAndAirport() {
        PWSConfig.savePref(app, Constants.INCLUDE_ARPT_PREF, "true");
        fixAt(32.47, -84.97);
        // At 32.47,-84.97 the PWS is chosen. USING_ARPT stays "false", yet ARPT_CODE still records
        // the nearest airport.
        assertEquals("KGACOLUM5", PWSConfig.getPref(app, Constants.STATION_PREF));
        assertEquals("false", PWSConfig.getPref(app, Constants.USING_ARPT));
        assertEquals("KCSG", PWSConfig.getPref(app, Constants.ARPT_CODE));

        // This fix sits on KCSG's own coordinates, so with airports included the airport is
        // nearer.
        fixAt(32.516, -84.939);
        assertEquals("KCSG", PWSConfig.getPref(app, Constants.STATION_PREF));

        PWSConfig.savePref(app, Constants.INCLUDE_ARPT_PREF, "false");
        fixAt(32.516, -84.939);
        // With airports excluded, the same fix falls back to the PWS.
        assertEquals("KGACOLUM5", PWSConfig.getPref(app, Constants.STATION_PREF));
    }
}
