package com.obrabex;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's widget host: an update sent for a provider reaches every widget of that provider, as the
 * phone's app widget service does it.
 */
@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    /** Takes a widget off the home screen, as the user does before the phone sends DISABLED. */
    public void removeWidget(int id) {
        ReflectionHelpers.<Map<Integer, ?>>getField(this, "widgetInfos").remove(id);
    }
}
