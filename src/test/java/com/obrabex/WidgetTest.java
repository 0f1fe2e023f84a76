package com.obrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrabex.android.utilities.PWSBroadcastListener;
import com.obrabex.android.weather.activities.DetailedInfo;
import com.obrabex.android.weather.activities.MessagesActivity;
import com.obrabex.android.weather.activities.PWSConfig;
import com.obrabex.android.weather.activities.SettingsActivity;
import com.obrabex.services.UpdateService;

import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;

import stub.wunderground.FeedServer;

/**
 * Jobs 2, 3 and 4: the widget's lifecycle, its update and location following, run as a phone runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * A fresh application from Phone.startApp for each test, with no update timed and no alert
     * seen.
     */
    private Application app;
    private AppWidgetManager widgets;
    /**
     * Always the same server instance, because Feed.start creates it only once per JVM.
     */
    private FeedServer feed;

    /**
     * Phone.startApp already calls Feed.start. The second call returns the same server and resets
     * the proxy port and the system clock. This undoes a Feed.down or a fixed feed.clock left by
     * an earlier test.
     */
    @Before
    public void setUp() {
        app = Phone.startApp();
        feed = Feed.start();
        widgets = AppWidgetManager.getInstance(app);
    }

    /** The settings that configuration leaves for a PWS near Ellerslie, GA. */
    private void configure(String zip) {
        // Writes the preferences directly instead of going through the config screen. With
        // NEW_FEATURES_SHOWN set, the what's-new screen does not open; the large-widget test
        // clears it to see that screen start.
        PWSConfig.savePref(app, Constants.STATION_PREF, "KGAELLER2");
        PWSConfig.savePref(app, Constants.CITY, "Ellerslie");
        PWSConfig.savePref(app, Constants.ZIP_KEY, zip);
        PWSConfig.savePref(app, Constants.ARPT_CODE, "KCSG");
        PWSConfig.savePref(app, Constants.CONFIGURED, "true");
        PWSConfig.savePref(app, Constants.NEW_FEATURES_SHOWN, "true");
        PWSConfig.savePref(app, Constants.COLOR_PREF, "2");
        PWSConfig.savePref(app, Constants.FONT_COLOR_PREF, "1");
    }

    /**
     * Counts receivers that are instances of type, so subclasses match too, and whose filter has
     * the action. A count of exactly 1 shows that a receiver was not registered twice.
     */
    private int receivers(Class<?> type, String action) {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (type.isInstance(wrapper.getBroadcastReceiver()) && wrapper.getIntentFilter().hasAction(action)) {
                count++;
            }
        }
        return count;
    }

    private boolean registered(Class<?> type, String action) {
        return receivers(type, action) > 0;
    }

    /**
     * Casts to TextView, so an id that names another view type throws instead of returning text.
     */
    private String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void providerRegistersListenersSavesItsStyleAndStartsTheUpdate() {
        configure("31901");
        // The phone sends APPWIDGET_ENABLED as the first widget is added
        int id = shadowOf(widgets).createWidget(PWSWidgetProviderSmall.class, R.layout.widget_layout);
        // The provider is built by hand so that screen and lifecycle broadcasts can be delivered
        // straight to onReceive.
        PWSWidgetProviderSmall provider = new PWSWidgetProviderSmall();

        assertTrue(registered(PWSBroadcastListener.class, Intent.ACTION_TIME_TICK));
        assertTrue(registered(PWSWidgetProviderSmall.class, Intent.ACTION_SCREEN_ON));
        // The saved style is the provider's class name, and the same name is the action of the
        // update service it starts.
        assertEquals(PWSWidgetProviderSmall.class.getName(), PWSConfig.getPref(app, Constants.WIDGET_STYLE));
        // peek leaves the intent queued, so runStartedServices on the next line still runs it.
        assertEquals(PWSWidgetProviderSmall.class.getName(), shadowOf(app).peekNextStartedService().getAction());
        Phone.runStartedServices();
        View widget = shadowOf(widgets).getViewFor(id);
        assertEquals(R.id.widget_view_small, widget.getId());
        assertEquals("58.3 F", text(widget, R.id.widget_textview));

        // Screen off removes the tick listener, and screen on adds it back and queues an update.
        provider.onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        assertFalse(registered(PWSBroadcastListener.class, Intent.ACTION_TIME_TICK));
        provider.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(registered(PWSBroadcastListener.class, Intent.ACTION_TIME_TICK));
        // Taking the intent off the queue here means the check after the tick sees only the start
        // that the tick caused.
        assertNotNull(shadowOf(app).getNextStartedService());

        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // Idling delivers the tick broadcast to the listener before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PWSWidgetProviderSmall.class.getName(), shadowOf(app).getNextStartedService().getAction());

        // A large widget added beside it shares one tick listener and one screen receiver
        int large = shadowOf(widgets).createWidget(PWSWidgetProvider.class, R.layout.widget_layout);
        // ENABLED is sent by hand for the second provider. The counts of 1 show that a second
        // enable does not add a duplicate listener or screen receiver.
        new PWSWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        assertEquals(1, receivers(PWSBroadcastListener.class, Intent.ACTION_TIME_TICK));
        // PWSWidgetProviderBase matches the receiver of either provider size.
        assertEquals(1, receivers(PWSWidgetProviderBase.class, Intent.ACTION_SCREEN_ON));

        // They stay while a widget of either size is placed
        WidgetHost host = (WidgetHost) Shadow.extract(widgets);
        // The widget is removed before DISABLED, as the phone does, so the provider sees only the
        // widgets still placed. The small widget's DISABLED must keep the listener while the large
        // one remains.
        host.removeWidget(id);
        provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertTrue(registered(PWSBroadcastListener.class, Intent.ACTION_TIME_TICK));
        host.removeWidget(large);
        new PWSWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertFalse(registered(PWSBroadcastListener.class, Intent.ACTION_TIME_TICK));
        assertFalse(registered(PWSWidgetProviderBase.class, Intent.ACTION_SCREEN_ON));

        // The phone restarts the sticky service with no intent
        Robolectric.buildService(UpdateService.class).create().get().onStartCommand(null, 0, 2);
        // A restart with a null intent registers the tick listener again even with no widget
        // placed.
        assertTrue(registered(PWSBroadcastListener.class, Intent.ACTION_TIME_TICK));
        // Lets the worker threads from that start finish so none run into the next test.
        Phone.settle();
    }

    @Test
    public void updateShowsTheWeatherOnTheLargeWidget() {
        configure("31901");
        // Clearing the flag makes the update start MessagesActivity, which is checked below.
        PWSConfig.savePref(app, Constants.NEW_FEATURES_SHOWN, null);
        PWSConfig.savePref(app, Constants.SHOW_MIL_PREF, "true");
        // The format has three leading spaces, and HH gives 24-hour time because SHOW_MIL_PREF is
        // true. Formatting both before and after the update accepts a minute rollover: if before
        // is "   09:59 ..." and after is "   10:00 ...", either value passes.
        SimpleDateFormat time = new SimpleDateFormat("'   'HH:mm EEEE, MMMM d", Locale.getDefault());
        String before = time.format(new Date());
        int id = shadowOf(widgets).createWidget(PWSWidgetProvider.class, R.layout.widget_layout);
        Phone.runStartedServices();
        String after = time.format(new Date());

        View widget = shadowOf(widgets).getViewFor(id);
        assertEquals(R.id.widget_view, widget.getId());
        assertEquals("58.3 F", text(widget, R.id.widget_textview));
        // The time view and date view, joined by one space, must equal the whole formatted string.
        String shown = text(widget, R.id.timeview) + " " + text(widget, R.id.widget_dateview);
        assertTrue(shown, shown.equals(before) || shown.equals(after));
        assertEquals("Ellerslie", text(widget, R.id.widget_titleview));
        assertEquals("Wind: NW at 5.0 mph", text(widget, R.id.widget_wind));
        assertEquals(Color.WHITE, ((TextView) widget.findViewById(R.id.widget_textview)).getCurrentTextColor());
        assertNotNull(((ImageView) widget.findViewById(R.id.widget_alertview)).getDrawable());

        // The messages activity is taken off the queue first, so the next started activity is the
        // one the click opens.
        assertEquals(MessagesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        widget.performClick();
        assertEquals(DetailedInfo.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withTheFeedDownTheWidgetKeepsItsOwnStationsReading() {
        configure("31901");
        // This station gives a different reading, 61.0 F instead of 58.3 F, so the kept value can
        // be traced to it.
        PWSConfig.savePref(app, Constants.STATION_PREF, "KGACOLUM5");
        int id = shadowOf(widgets).createWidget(PWSWidgetProvider.class, R.layout.widget_layout);
        Phone.runStartedServices();
        assertEquals("61.0 F", text(shadowOf(widgets).getViewFor(id), R.id.widget_textview));

        // Settings saved while the feed is down run the update again
        Feed.down();
        // Feed.down stays in effect until the next Feed.start, so this update runs with the feed
        // unreachable. The widget must still show the earlier reading.
        Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.ok).performClick();
        Phone.runStartedServices();
        assertEquals("61.0 F", text(shadowOf(widgets).getViewFor(id), R.id.widget_textview));
    }

    @Test
    public void anAlertPostsTheNotificationThatOpensTheDetails() {
        configure("31807");
        // With alerts turned on, the update must post the notification and set the widget's alert
        // icon.
        PWSConfig.savePref(app, Constants.SHOW_ALERTS, "true");
        int id = shadowOf(widgets).createWidget(PWSWidgetProvider.class, R.layout.widget_layout);
        Phone.runStartedServices();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by its id, Constants.PWS_ALERT.
        Notification alert = shadowOf(notifications).getNotification(Constants.PWS_ALERT);
        assertEquals("PWS Alert", alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Tapping the notification must open DetailedInfo.
        assertEquals(DetailedInfo.class.getName(), shadowOf(alert.contentIntent).getSavedIntent().getComponent().getClassName());
        ImageView icon = shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_alertview);
        assertEquals(R.drawable.alert_32_widget, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void autoThemeTurnsDarkAtNight() {
        configure("31901");
        PWSConfig.savePref(app, Constants.AUTO_THEME_ENABLED, "true");
        ZoneId eastern = ZoneId.of("America/New_York");
        // Fixes the feed clock at 23:00 today in Eastern time; minutes and seconds keep their
        // current values. The default time zone is also set to Eastern so that the app's local
        // hour matches the feed.
        feed.clock = Clock.fixed(ZonedDateTime.now(eastern).withHour(23).toInstant(), eastern);
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(eastern));
        int id = shadowOf(widgets).createWidget(PWSWidgetProvider.class, R.layout.widget_layout);
        // The finally block restores the JVM's default time zone even if the update fails, so
        // later tests keep their own zone.
        try {
            Phone.runStartedServices();
        } finally {
            TimeZone.setDefault(zone);
        }

        // At night COLOR_PREF stays "2" and the text is white.
        assertEquals("2", PWSConfig.getPref(app, Constants.COLOR_PREF));
        View widget = shadowOf(widgets).getViewFor(id);
        assertEquals(Color.WHITE, ((TextView) widget.findViewById(R.id.widget_textview)).getCurrentTextColor());
    }

    @Test
    public void locationFollowingSavesTheNearerStation() {
        configure("31901");
        // Location service, GPS and airports are all turned on, and the GPS provider is enabled,
        // so the update listens for fixes.
        PWSConfig.savePref(app, Constants.USE_LOCATION_SVC, "true");
        PWSConfig.savePref(app, Constants.USE_GPS, "true");
        PWSConfig.savePref(app, Constants.INCLUDE_ARPT_PREF, "true");
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(widgets).createWidget(PWSWidgetProvider.class, R.layout.widget_layout);
        Phone.runStartedServices();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(32.516);
        fix.setLongitude(-84.939);
        fix.setAccuracy(12f);
        // The fix must lead to airport KCSG being saved as the station, with USING_ARPT set to
        // "true". ZIP_KEY becomes the coordinates joined by a comma, so 32.516 and -84.939 give
        // "32.516,-84.939".
        shadowOf(locations).simulateLocation(fix);
        // Lets the worker thread finish looking up stations before the preferences are read.
        Phone.settle();
        assertEquals("KCSG", PWSConfig.getPref(app, Constants.STATION_PREF));
        assertEquals("true", PWSConfig.getPref(app, Constants.USING_ARPT));
        assertEquals("32.516,-84.939", PWSConfig.getPref(app, Constants.ZIP_KEY));
        assertEquals("true", PWSConfig.getPref(app, Constants.FIX_OBTAINTED));

        // Turning the GPS provider off must set both USE_LOCATION_SVC and USE_GPS to "false".
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Phone.settle();
        assertEquals("false", PWSConfig.getPref(app, Constants.USE_LOCATION_SVC));
        assertEquals("false", PWSConfig.getPref(app, Constants.USE_GPS));
    }
}
