package com.obrabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obrabex.android.weather.activities.PWSConfig;
import com.obrabex.android.weather.activities.StubActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app in Robolectric as a phone would, against the feed stand-in, and prints what
 * the widget shows. Out of the default test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneRun {

    @Test
    public void run() {
        Feed.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Phone.app().getPackageName());
        // The launcher activity finishes in onCreate, so the phone never starts it
        Robolectric.buildActivity(StubActivity.class, launcher).create();
        System.out.println("Launcher says: " + ShadowToast.getTextOfLatestToast());

        // A large widget is added: the phone enables the provider and opens the configure activity
        // that res/xml/widget_info.xml names
        AppWidgetManager widgets = AppWidgetManager.getInstance(Phone.app());
        int id = shadowOf(widgets).createWidget(PWSWidgetProvider.class, R.layout.widget_layout);
        PWSConfig config = (PWSConfig) Phone.startActivity(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(Phone.app(), PWSConfig.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        ((EditText) config.findViewById(R.id.entry)).setText("31807");
        config.findViewById(R.id.ok).performClick();
        Phone.runStartedServices();

        // With no station chosen yet, the first update has no condition icon to fetch and reports
        // it; No closes the report
        Activity report = Phone.startNextActivity();
        System.out.println("Error report: " + report.getIntent().getAction().split("\n")[0]);
        ((TableRow) ((TableLayout) report.findViewById(R.id.errorlayout)).getChildAt(2)).getChildAt(1).performClick();

        // The first update shows what is new in this version; OK closes it
        TableLayout messages = Phone.startNextActivity().findViewById(R.id.msglayout);
        System.out.println(((TextView) ((TableRow) messages.getChildAt(0)).getChildAt(0)).getText());
        ((TableRow) messages.getChildAt(messages.getChildCount() - 1)).getChildAt(0).performClick();

        // The station list opens; the nearest station is chosen
        TableLayout list = Phone.startNextActivity().findViewById(R.id.dlayout);
        TableRow nearest = (TableRow) list.getChildAt(1);
        System.out.println("Station chosen: " + ((TextView) nearest.getChildAt(2)).getText());
        nearest.performClick();
        Phone.runStartedServices();

        View widget = shadowOf(widgets).getViewFor(id);
        int[] views = {R.id.widget_titleview, R.id.timeview, R.id.widget_dateview, R.id.widget_textview, R.id.widget_wind};
        System.out.println("The widget shows:");
        for (int view : views) {
            System.out.println("  " + ((TextView) widget.findViewById(view)).getText());
        }
    }
}
