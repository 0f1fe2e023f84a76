/*
 * Inflates every widget theme layout and the screen layouts and checks that the view ids the app
 * looks up are present. It also checks that the manifest sends the launcher intent, the update
 * actions and widget update broadcasts to the expected components. The tests only inflate
 * resources and query the package manager; they start no feed or threads, so they can run in any
 * order.
 */
package com.obrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;

import com.obrabex.android.utilities.ThemeHelper;
import com.obrabex.android.weather.activities.StubActivity;
import com.obrabex.services.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void everyWidgetLayoutInflatesWithTheViewsTheServiceSets() {
        // The loop starts at 1, so THEME_TYPES[0] is never inflated here.
        for (int i = 1; i < ThemeHelper.THEME_TYPES.length; i++) {
            View root = LayoutInflater.from(app).inflate(ThemeHelper.THEME_TYPES[i], null);
            // The index picks the root id by band: 1 to 11 large, 12 to 22 small, 23 and above
            // extra-small. For example, i = 15 fails the first test (15 <= 11) and passes the
            // second, so it expects widget_view_small. Reordering THEME_TYPES moves layouts across
            // these bands.
            int rootId = i <= 11 ? R.id.widget_view : i <= 22 ? R.id.widget_view_small : R.id.widget_view_xsmall;
            assertEquals(rootId, root.getId());
            assertNotNull(root.findViewById(R.id.widget_textview));
            assertNotNull(root.findViewById(R.id.widget_alertview));
            // Only the large and small bands must carry a time view, so extra-small layouts may
            // omit it.
            if (i <= 22) {
                assertNotNull(root.findViewById(R.id.timeview));
            }
            // Date, title and wind views are required only in the large band.
            if (i <= 11) {
                for (int id : new int[] {R.id.widget_dateview, R.id.widget_titleview, R.id.widget_wind}) {
                    assertNotNull(root.findViewById(id));
                }
            }
        }
    }

    @Test
    public void screenLayoutsHoldTheirViews() {
        // Each pair is a layout and one view id that must be found after inflating it.
        int[][] layouts = {
            {R.layout.alerts, R.id.alertlayout}, {R.layout.current, R.id.dlayout}, {R.layout.error, R.id.errorlayout},
            {R.layout.extremes, R.id.extremelayout}, {R.layout.favorites, R.id.favlayout}, {R.layout.forecast, R.id.flayout},
            {R.layout.messages, R.id.msglayout}, {R.layout.radar, R.id.radarlayout}, {R.layout.station_map, R.id.mapview},
            {R.layout.detail_info, android.R.id.tabcontent}, {R.layout.settings, R.id.version_title},
        };
        for (int[] layout : layouts) {
            assertNotNull(LayoutInflater.from(app).inflate(layout[0], null).findViewById(layout[1]));
        }
        // Every control in this list must exist in both the configuration layout and the settings
        // layout, so removing one from either layout fails the test.
        int[] controls = {R.id.station_separator, R.id.ZipLabel, R.id.entry, R.id.include_arpt_pref, R.id.include_madis_pref,
            R.id.location_separator, R.id.auto_sync, R.id.gpsbutton, R.id.appearance_separator, R.id.theme_title,
            R.id.color_spinner, R.id.font_title, R.id.font_color_spinner, R.id.general_separator, R.id.update_title,
            R.id.update_spinner, R.id.alert_checkbox, R.id.mil_time_pref, R.id.unit_separator, R.id.temp_pref,
            R.id.pressure_pref, R.id.precip_pref, R.id.speed_pref, R.id.ok};
        View config = LayoutInflater.from(app).inflate(R.layout.config_layout, null);
        View settings = LayoutInflater.from(app).inflate(R.layout.settings, null);
        // The root ids tell the two inflated layouts apart even though they share all the
        // controls.
        assertEquals(R.id.config_scroll, config.getId());
        assertEquals(R.id.settings_scroll, settings.getId());
        for (int id : controls) {
            assertNotNull(config.findViewById(id));
            assertNotNull(settings.findViewById(id));
        }
    }

    @Test
    public void manifestResolvesTheLauncherAndTheUpdateActions() {
        PackageManager pm = app.getPackageManager();
        // Limiting the intent to the app's package keeps another installed launcher from answering
        // the query.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertEquals(StubActivity.class.getName(), pm.resolveActivity(launcher, 0).activityInfo.name);
        // The three provider class names are used as service actions. Each one, like
        // ACTION_UPDATE, must resolve to UpdateService.
        String[] actions = {UpdateService.ACTION_UPDATE, PWSWidgetProvider.class.getName(),
            PWSWidgetProviderSmall.class.getName(), PWSWidgetProviderExtraSmall.class.getName()};
        for (String action : actions) {
            Intent intent = new Intent(action).setPackage(app.getPackageName());
            assertEquals(UpdateService.class.getName(), pm.resolveService(intent, 0).serviceInfo.name);
        }
        // Exactly three receivers in the package must answer APPWIDGET_UPDATE. Adding or removing
        // one in the manifest changes this count.
        assertEquals(3, pm.queryBroadcastReceivers(new Intent("android.appwidget.action.APPWIDGET_UPDATE")
                .setPackage(app.getPackageName()), 0).size());
    }
}
