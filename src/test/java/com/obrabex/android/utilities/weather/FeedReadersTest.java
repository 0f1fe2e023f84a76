/*
 * Runs the feed-reading DAOs over real HTTP against the FeedServer that Feed.start launches before
 * each test. Tests cover station lookup, current details and conditions, alerts, forecasts,
 * station histories and the readers' own main methods. Tests that change process-wide settings
 * (default TimeZone, System.out) restore them in finally; the feed clock is set directly on the
 * server's field. The helper answer instead serves one fixed body from its own HttpServer and
 * repoints http.proxyPort at it, which the next @Before's Feed.start replaces.
 */
package com.obrabex.android.utilities.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obrabex.Feed;
import com.obrabex.android.utilities.weather.data.AlertData;
import com.obrabex.android.utilities.weather.data.CurrentData;
import com.obrabex.android.utilities.weather.data.ExtremeData;
import com.obrabex.android.utilities.weather.data.ForecastData;
import com.obrabex.android.utilities.weather.data.PWInfo;

import com.obrabex.android.utilities.Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;

import stub.wunderground.FeedServer;

/**
 * The feed readers against the Weather Underground stand-in.
 */
public class FeedReadersTest {

    /**
     * Tests set this server's clock field to fix the time the feed reports.
     */
    private FeedServer feed;

    @Before
    public void startFeed() {
        feed = Feed.start();
    }

    @Test
    public void stationLookupListsPwsNearestFirstWithTheClosestAirport() throws Exception {
        // As traced below, the second flag adds the closest airport at the end of the list and the
        // third adds stations whose ids start with M.
        PWInfo[] stations = new StationLookupWeatherDAO().getStations("31901", true, false);
        assertEquals("KGACOLUM5", stations[0].getId());
        assertEquals("CITY", stations[0].getType());
        for (PWInfo info : stations) {
            assertFalse(info.getId().startsWith("M"));
            assertEquals("KCSG", info.getClosestAirport());
            // Every record carries the same closest airport and the latitude "32.516".
            assertEquals("32.516", info.getLat());
        }
        assertTrue(stations[stations.length - 1].isAirport());

        PWInfo[] withMadis = new StationLookupWeatherDAO().getStations("31901", false, true);
        assertEquals("MD4521", withMadis[1].getId());
        assertFalse(withMadis[withMadis.length - 1].isAirport());

        // A latitude,longitude pair outside the US yields an international station whose type
        // starts with "INTL".
        PWInfo[] international = new StationLookupWeatherDAO().getStations("71.326874,-77.6666718", false, false);
        assertEquals("I90579413", international[0].getId());
        assertEquals("Qaanaaq, Greenland", international[0].getNeighborhood());
        assertTrue(international[0].getType().startsWith("INTL"));

        PWInfo[] unknown = new StationLookupWeatherDAO().getStations("Atlantis, XX", true, true);
        // An unknown place gives one record carrying the message in its neighborhood, not an empty
        // array or null.
        assertEquals(1, unknown.length);
        assertEquals("** No cities match your search query **", unknown[0].getNeighborhood());
    }

    @Test
    public void detailsAreInTheChosenUnitsWithTheRainOfAPwsOnly() throws Exception {
        // The five flags select units and the airport mode: all-true except the last gives metric
        // values for a PWS in 14 fixed positions.
        CurrentData[] pws = new CurrentWeatherDAO().getDetails("KGAELLER2", true, true, true, true, false);
        assertEquals(14, pws.length);
        assertEquals("14.6 C", pws[1].getData());
        assertEquals("62%", pws[2].getData());
        assertEquals("8.0 kph", pws[3].getData());
        assertEquals("1020 mb", pws[6].getData());
        // Rain, at index 10, is read only for a PWS; the airport query below gets "N/A" there.
        assertEquals("1.27 mm", pws[10].getData());
        assertEquals("32.63 and -84.85", pws[13].getData());

        CurrentData[] airport = new CurrentWeatherDAO().getDetails("KCSG", false, false, false, false, true);
        // With the unit flags false the airport reads in Fahrenheit, and index 12 holds the
        // station id.
        assertEquals("59.0 F", airport[1].getData());
        assertEquals("N/A", airport[10].getData());
        assertEquals("KCSG", airport[12].getData());

        assertEquals("-8.4 F", new CurrentWeatherDAO().getCurrentTemperature("I90579413", false, false));
        // An id the feed does not know yields "-.-" rather than an exception.
        assertEquals("-.-", new CurrentWeatherDAO().getCurrentTemperature("NOSUCH1", false, false));
    }

    @Test
    public void conditionsTakeTheNightIconAfterDark() {
        // The hour is read on the device's clock, here in the airport's own zone
        ZoneId eastern = ZoneId.of("America/New_York");
        // The default zone is saved so finally can put it back after the test.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(eastern));
        try {
            // Noon Eastern is daytime, so the plain clear icon is expected.
            feed.clock = Clock.fixed(ZonedDateTime.of(2026, 12, 17, 12, 0, 0, 0, eastern).toInstant(), eastern);
            String[] day = new CurrentWeatherDAO().getConditions("KCSG");
            assertEquals("Clear", day[0]);
            assertEquals("http://icons.wunderground.com/graphics/conds/mobile/clear.gif", day[1]);

            // At 23:00 the same condition switches to the "nt_" night icon.
            feed.clock = Clock.fixed(ZonedDateTime.of(2026, 12, 17, 23, 0, 0, 0, eastern).toInstant(), eastern);
            assertEquals("http://icons.wunderground.com/graphics/conds/mobile/nt_clear.gif",
                    new CurrentWeatherDAO().getConditions("KCSG")[1]);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Answers every request with the text given, as a feed would, until the stand-in is started again. */
    private static HttpServer answer(String text) throws IOException {
        // Port 0 lets the system pick any free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            // The length sent is the UTF-8 byte count, which is what the body write sends.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Rewrites http.proxyPort to this server's port, so a request sent through the configured
        // proxy lands here; the property is left as set after the server stops.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    @Test
    public void conditionsWithNoMobileIconHaveNoIcon() throws IOException {
        // The body has only a "Default" icon set and no mobile icon URL, so the icon entry is
        // expected to be null.
        HttpServer server = answer("<current_observation><local_time>December 17, 11:00 PM EST</local_time>"
                + "<weather>Clear</weather><icons><icon_set name=\"Default\">"
                + "<icon_url>http://icons.wunderground.com/graphics/conds/clear.gif</icon_url></icon_set></icons></current_observation>");
        try {
            String[] conditions = new CurrentWeatherDAO().getConditions("KCSG");
            assertEquals("Clear", conditions[0]);
            assertNull(conditions[1]);
        } finally {
            // stop(0) closes at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void alertsTellAWarningFromAnAdvisory() throws Exception {
        AlertDAO dao = new AlertDAO();
        AlertData[] warning = dao.getAlertMessages("10001");
        assertTrue(warning[0].isWarning());
        assertEquals("Winter Storm Warning", warning[0].getDescription());
        // The expiry is parsed as epoch milliseconds and must lie in the future.
        assertTrue(Long.parseLong(warning[0].getExpirationTime()) > System.currentTimeMillis());

        assertTrue(dao.hasAlert("31807"));
        // 31807 has an alert, but it is an advisory, not a warning.
        assertFalse(dao.getAlertMessages("31807")[0].isWarning());

        assertFalse(dao.hasAlert("31901"));
        // With no alert, getAlertMessages returns null rather than an empty array.
        assertNull(dao.getAlertMessages("31901"));
    }

    @Test
    public void forecastKeepsDaysFourToSixUnlessInternational() throws Exception {
        ForecastData[] forecast = new ForecastWeatherDAO().getForecast("31807", false, false);
        // Both flags false give 4 + 3 + 3 = 10 entries; the first is detailed, and entries 8 and 9
        // carry sunrise and sunset times.
        assertEquals(4 + 3 + 3, forecast.length);
        assertTrue(forecast[0].isDetailedForecast());
        assertEquals("Today", forecast[0].getWeekday());
        assertEquals("55", forecast[4].getHighTemp());
        assertEquals("7:32", forecast[8].getSunrise());
        assertEquals("17:29", forecast[9].getSunset());

        ForecastData[] international = new ForecastWeatherDAO().getForecast("London, United Kingdom", true, true);
        // Both flags true, as for London, give 6 + 3 = 9 entries, none detailed at the head.
        assertEquals(6 + 3, international.length);
        assertFalse(international[0].isDetailedForecast());
        assertEquals("9", international[0].getHighTemp());

        // A place the feed cannot match yields null.
        assertNull(new ForecastWeatherDAO().getForecast("Atlantis, XX", false, false));
    }

    @Test
    public void historiesGiveTodayAndAYearAgo() throws Exception {
        ExtremeData[] pws = new PWSHistoryDAO().getExtremes("KGAELLER2");
        assertEquals(2, pws.length);
        double high = Double.parseDouble(pws[0].getHigh());
        double low = Double.parseDouble(pws[0].getLow());
        // The 0.06 tolerance allows a rounded average: a high of 60.1 and a low of 50.0 have a
        // midpoint of 55.05, so either 55.0 or 55.1 passes.
        assertEquals((high + low) / 2, Double.parseDouble(pws[0].getAverage()), 0.06);

        ExtremeData[] airport = new ARPTHistoryDAO().getExtremes("KCSG");
        assertEquals(2, airport.length);
        // Airport history values are whole numbers, and the second entry's high must exceed its
        // low.
        assertTrue(Integer.parseInt(airport[1].getHigh()) > Integer.parseInt(airport[1].getLow()));

        // An unknown PWS still yields entries, with "-" in place of values.
        assertEquals("-", new PWSHistoryDAO().getExtremes("NOSUCH1")[0].getHigh());
    }

    @Test
    public void theReadersOwnMainsRunAgainstTheStandIn() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured as UTF-8 and decoded the same way below, so non-ASCII text survives
        // the round trip.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            CurrentWeatherDAO.main(new String[0]);
            AlertDAO.main(new String[0]);
            ForecastWeatherDAO.main(new String[0]);
            StationLookupWeatherDAO.main(new String[0]);
            Converter.main(new String[0]);
        } finally {
            // System.out is restored even if a main throws.
            System.setOut(out);
        }
        String text = printed.toString("UTF-8");
        // Each check is a substring, so the exact layout of each main's output is not pinned.
        assertTrue(text.contains("DAO: -22.4 C"));
        assertTrue(text.contains("Clear http://icons.wunderground.com/graphics/conds/mobile/"));
        assertTrue(text.contains("Wind Advisory in effect"));
        assertTrue(text.contains("Clear. High of 61F."));
        assertTrue(text.contains("Record: [I90579413, Qaanaaq, Greenland"));
        assertTrue(text.contains("Converted: "));
    }
}
