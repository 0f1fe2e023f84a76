/*
 * Tests the utility helpers through the same calls their callers make, under Robolectric, with the
 * Application returned by Phone.app(). Each test drives one helper (Alert, EmailHelper,
 * ExceptionHelper, Converter or ThemeHelper). It then checks what that helper leaves behind: a
 * shadowed dialog or toast, a recorded activity intent, a returned string, a timestamp or a
 * colour. The date test briefly swaps the default Locale and reloads Converter in a separate class
 * loader, restoring the locale in finally. The theme test saves preferences between asserts, so
 * each assert depends on the saves before it.
 */
package com.obrabex.android.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;

import com.obrabex.Constants;
import com.obrabex.PWSWidgetProviderSmall;
import com.obrabex.Phone;
import com.obrabex.R;
import com.obrabex.android.weather.activities.PWSConfig;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.Year;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 18: the utilities as their callers use them.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    /**
     * JUnit builds a new instance for each test method, so this field is read afresh per test.
     */
    private final Application app = Phone.app();

    @Test
    public void alertShowsTheDialogAndTheToast() {
        Alert.showOKDialog(app, "Title", "Message");
        // Only the message of the most recent dialog is checked, not its title or buttons.
        assertEquals("Message", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Alert.showToastMessage(app, "Saved", true);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emailGoesThroughAChooser() {
        EmailHelper.sendEmail(app, "trace");
        // getNextStartedActivity removes the recorded intent, so a second call would not see this
        // one again.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent is nested inside the chooser under EXTRA_INTENT, so subject and text are
        // read from it rather than from the chooser.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("PWS Widget Error", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("trace", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fullMessageHoldsTheCause() {
        // The nested IOException must show up as a "Caused by:" line after the outer exception's
        // own header line.
        String trace = ExceptionHelper.getFullMessage(new IllegalStateException("outer", new IOException("inner")));
        assertTrue(trace.startsWith("java.lang.IllegalStateException: outer"));
        assertTrue(trace.contains("Caused by: java.io.IOException: inner"));
    }

    /** The instant plus the hour that the reading adds outside daylight saving time. */
    private long withHour(String instant) {
        long millis = Instant.parse(instant).toEpochMilli();
        // getOffset equals getRawOffset only when daylight saving is not in effect at that
        // instant; then 3600000 ms (one hour) is added, otherwise nothing. In a zone with no
        // daylight saving the hour is always added.
        return millis + (TimeZone.getDefault().getOffset(millis) == TimeZone.getDefault().getRawOffset() ? 3600000 : 0);
    }

    @Test
    public void datesAreReadMonthFirstInThisYearOrInBritishEnglish() throws Exception {
        // The inputs carry no year, so the expected instants are built in the current year.
        Year year = Year.now();
        // 12:51 AM CET is 00:51 at UTC+1, which is 23:51 UTC on January 16; withHour then adds the
        // hour where it applies.
        assertEquals(withHour(year + "-01-16T23:51:00Z"), Converter.convertDateMonthFirst("January 17, 12:51 AM CET"));
        // "Sept" is the four-letter British English abbreviation; GMT has no offset, so 00:51
        // stays 00:51 UTC on September 17.
        assertEquals(withHour(year + "-09-17T00:51:00Z"), Converter.convertDateMonthFirst("Sept 17, 12:51 AM GMT"));
        long before = System.currentTimeMillis();
        // Text that is not a date yields a time no earlier than the moment captured just before
        // the call.
        assertTrue(Converter.convertDateMonthFirst("yesterday") >= before);

        // 3:35 PM EST is 15:35 at UTC-5, which is 20:35 UTC; no extra hour is expected for this
        // format.
        assertEquals(Instant.parse("2026-12-17T20:35:00Z").toEpochMilli(), Converter.convertDate("03:35 PM EST on December 17, 2026"));
        assertTrue(Converter.convertDate("soon") >= before);

        // A phone set to German still reads the feed's English times
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        // A loader with a null parent shares only bootstrap classes, so Converter and its
        // dependencies are loaded and initialised again from target/classes while the German
        // locale is the default.
        try (URLClassLoader german = new URLClassLoader(new URL[] {Paths.get("target/classes").toUri().toURL()}, null)) {
            Method convertDate = german.loadClass(Converter.class.getName()).getMethod("convertDate", String.class);
            assertEquals(Instant.parse("2026-12-17T20:35:00Z").toEpochMilli(), convertDate.invoke(null, "03:35 PM EST on December 17, 2026"));
        } finally {
            // The locale is restored even if an assert fails, so later tests see the original
            // default.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void themeColoursFollowThePreferences() {
        // With no colour preference saved, the small widget gets the white compact layout and a
        // black background.
        assertEquals(R.layout.compact_main_white, ThemeHelper.getTheme(app, PWSWidgetProviderSmall.class));
        assertEquals(Color.BLACK, ThemeHelper.getBackgroundColor(app));
        // Colour preference "11" maps to #3399CC.
        PWSConfig.savePref(app, Constants.COLOR_PREF, "11");
        assertEquals(Color.parseColor("#3399CC"), ThemeHelper.getBackgroundColor(app));
        PWSConfig.savePref(app, Constants.COLOR_PREF, "4");
        // Colour preference "4" gives a blue background, and with it a white foreground.
        assertEquals(Color.BLUE, ThemeHelper.getBackgroundColor(app));
        assertEquals(Color.WHITE, ThemeHelper.getForegroundColor(app));
    }
}
