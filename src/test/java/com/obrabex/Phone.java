package com.obrabex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.obrabex.android.utilities.WxAlertHelper;
import com.obrabex.services.UpdateService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the phone for the tests: it idles the main looper while the app's worker threads finish, and
 * starts the services and activities that the app asks for, resolving their intents through the manifest.
 */
public final class Phone {

    private Phone() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The app as a new process has it, with the feed stand-in up: no update timed yet and no alert
     * seen.
     */
    public static Application startApp() {
        Feed.start();
        UpdateService.updatePrefs();
        WxAlertHelper.clear();
        return app();
    }

    /** Idles the main looper until no worker thread of the app is left running. */
    public static void settle() {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                busy |= thread.isAlive() && thread.getName().matches("Thread-\\d+");
            }
            if (!busy) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("the app's worker threads did not finish");
    }

    /** Runs every service start the app has asked for, then settles; returns the last service run. */
    public static Service runStartedServices() {
        Service last = null;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
            assertNotNull("no service for " + intent, info);
            try {
                Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
                last = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            settle();
        }
        return last;
    }

    /** Starts the activity that the app asked for last and settles. */
    public static Activity startNextActivity() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        return startActivity(intent);
    }

    public static Activity startActivity(Intent intent) {
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity for " + intent, info);
        try {
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
