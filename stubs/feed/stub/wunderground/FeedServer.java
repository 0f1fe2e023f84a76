/*
 * Stand-in for the Weather Underground feeds and history pages that the app reads (the service itself
 * can't be had here). It is an HTTP server on a loopback port that the app reaches unchanged through the
 * JVM's standard proxy settings (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT): it answers the
 * absolute-URL requests for the hosts and paths the app uses, computing each answer from the request, its
 * clock and its own small data set (stubs/feed/feed-data.txt).
 *
 * Start: java stubs/feed/stub/wunderground/FeedServer.java [port]   (from the repository's root)
 */
package stub.wunderground;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class FeedServer {

    public static final String DATA = "stubs/feed/feed-data.txt";
    private static final String ICONS = "http://icons.wunderground.com/graphics/conds/";
    private static final Pattern LAT_LON = Pattern.compile("\\s*(-?\\d+(\\.\\d+)?)\\s*,\\s*(-?\\d+(\\.\\d+)?)\\s*");
    private static final Pattern ARPT_HISTORY = Pattern.compile("/history/airport/(\\w+)/(\\d+)/(\\d+)/(\\d+)/DailyHistory\\.html");
    private static final DateTimeFormatter LOCAL_TIME = DateTimeFormatter.ofPattern("MMMM dd, hh:mm a zzz", Locale.US);
    private static final DateTimeFormatter UPDATED = DateTimeFormatter.ofPattern("MMMM d, h:mm a zzz", Locale.US);
    private static final DateTimeFormatter ALERT_TIME = DateTimeFormatter.ofPattern("hh:mm a zzz 'on' MMMM dd, yyyy", Locale.US);

    /** The stand-in's clock, which the answers' times and active alerts follow; a test may fix it. */
    public volatile Clock clock = Clock.systemUTC();

    private final Map<String, List<String[]>> records = new HashMap<>();
    private HttpServer server;

    public FeedServer(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] fields = line.split("\\|", -1);
                records.computeIfAbsent(fields[0], k -> new ArrayList<>()).add(fields);
            }
        }
    }

    /** Starts on a loopback port (0: a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        FeedServer feed = new FeedServer(Paths.get(args.length > 1 ? args[1] : DATA));
        int port = feed.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Weather Underground stand-in on 127.0.0.1:" + port
                + " (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost() == null ? exchange.getRequestHeaders().getFirst("Host") : uri.getHost();
            String path = uri.getPath();
            Map<String, String> query = query(uri.getRawQuery());
            Matcher history = ARPT_HISTORY.matcher(path);
            // Any path ending in .gif, .png or .jpg, and any host starting with radblast, gets a
            // flat one-colour PNG sent as image/png, even for a .gif path. Weather Underground's
            // own icons and radar images are pictures of conditions and radar returns.
            if (path.matches(".*\\.(gif|png|jpg)") || (host != null && host.startsWith("radblast"))) {
                send(exchange, "image/png", image(path));
            } else if (path.equals("/auto/wui/geo/GeoLookupXML/index.xml")) {
                send(exchange, "text/xml", geoLookup(query.get("query")));
            } else if (path.equals("/auto/wui/geo/WXCurrentObXML/index.xml")) {
                send(exchange, "text/xml", observation(find("airport", 1, query.get("query")), true));
            } else if (path.equals("/weatherstation/WXCurrentObXML.asp")) {
                send(exchange, "text/xml", observation(find("pws", 1, query.get("ID")), false));
            } else if (path.equals("/auto/wui/geo/AlertsXML/index.xml")) {
                send(exchange, "text/xml", alerts(query.get("query")));
            } else if (path.equals("/auto/wui/geo/ForecastXML/index.xml")) {
                send(exchange, "text/xml", forecast(query.get("query")));
            } else if (path.equals("/weatherstation/WXDailyHistory.asp")) {
                LocalDate date = LocalDate.of(Integer.parseInt(query.get("year")),
                        Integer.parseInt(query.get("month")), Integer.parseInt(query.get("day")));
                send(exchange, "text/html", pwsHistory(find("pws", 1, query.get("ID")), date));
            } else if (history.matches()) {
                LocalDate date = LocalDate.of(Integer.parseInt(history.group(2)),
                        Integer.parseInt(history.group(3)), Integer.parseInt(history.group(4)));
                send(exchange, "text/html", airportHistory(find("airport", 1, history.group(1)), date));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ------------------------------------------------------------- //
    // The data set
    // ------------------------------------------------------------- //

    private List<String[]> all(String type) {
        return records.getOrDefault(type, new ArrayList<>());
    }

    /** The record of the type whose field (';' separated names) holds the key, in any case. */
    private String[] find(String type, int field, String key) {
        for (String[] record : all(type)) {
            for (String name : record[field].split(";")) {
                if (key != null && name.equalsIgnoreCase(key.trim())) {
                    return record;
                }
            }
        }
        return null;
    }

    /** The point a query names: a "lat,lon" pair, or a place's coordinates; null for an unknown place. */
    private double[] point(String query) {
        Matcher m = query == null ? null : LAT_LON.matcher(query);
        if (m != null && m.matches()) {
            return new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(3))};
        }
        String[] place = find("place", 1, query);
        return place == null ? null : new double[] {num(place[3]), num(place[4])};
    }

    /** The place the query names, or else the one nearest its point. */
    private String[] place(String query, double[] at) {
        String[] named = find("place", 1, query);
        return named != null ? named : nearestPlace(at[0], at[1]);
    }

    /** The place nearest the point. */
    private String[] nearestPlace(double lat, double lon) {
        return all("place").stream().min(Comparator.comparingDouble(p -> miles(lat, lon, num(p[3]), num(p[4])))).get();
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }

    /** Great-circle distance in miles. */
    private static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 3958.8 * 2 * Math.asin(Math.sqrt(a));
    }

    /** The stations of the type nearest the point, nearest first; a station's latitude is at the field given. */
    private List<String[]> nearest(String type, int latField, double lat, double lon, int most) {
        List<String[]> list = new ArrayList<>(all(type));
        list.sort(Comparator.comparingDouble(r -> miles(lat, lon, num(r[latField]), num(r[latField + 1]))));
        return list.subList(0, Math.min(most, list.size()));
    }

    private ZonedDateTime now(String[] place) {
        return ZonedDateTime.now(clock).withZoneSameInstant(ZoneId.of(place[5]));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String el(String name, Object value) {
        return "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
    }

    private static String oneDecimal(double value) {
        return String.format(Locale.US, "%.1f", value);
    }

    private static String celsius(double fahrenheit) {
        return oneDecimal((fahrenheit - 32) * 5 / 9);
    }

    // ------------------------------------------------------------- //
    // The feeds
    // ------------------------------------------------------------- //

    private String geoLookup(String query) {
        double[] at = point(query);
        if (at == null) {
            return "<wui_error><title>No cities match your search query</title></wui_error>";
        }
        String[] place = place(query, at);
        StringBuilder xml = new StringBuilder("<location type=\"" + place[2] + "\">");
        xml.append(el("city", place[6])).append(el("state", place[7]))
                .append(el("lat", place[3])).append(el("lon", place[4])).append("<nearby_weather_stations><airport>");
        for (String[] a : nearest("airport", 4, at[0], at[1], 4)) {
            xml.append("<station>").append(el("city", a[2])).append(el("state", a[3])).append(el("icao", a[1]))
                    .append(el("lat", a[4])).append(el("lon", a[5])).append("</station>");
        }
        xml.append("</airport><pws>");
        for (String[] p : nearest("pws", 5, at[0], at[1], 8)) {
            double mi = miles(at[0], at[1], num(p[5]), num(p[6]));
            xml.append("<station>").append(el("neighborhood", p[2])).append(el("city", p[3])).append(el("state", p[4]))
                    .append(el("id", p[1])).append(el("distance_km", Math.round(mi * 1.609344)))
                    .append(el("distance_mi", Math.round(mi))).append("</station>");
        }
        return xml.append("</pws></nearby_weather_stations></location>").toString();
    }

    /**
     * A station's current observation: record fields 5 to 12 are lat, lon, temperature, humidity, wind,
     * direction, gust and pressure, then the dewpoint, then rainfall (a PWS) or the weather and its icon.
     */
    private String observation(String[] s, boolean airport) {
        if (s == null) {
            return "<current_observation></current_observation>";
        }
        int o = airport ? -1 : 0;
        String[] place = nearestPlace(num(s[5 + o]), num(s[6 + o]));
        ZonedDateTime now = now(place);
        double temp = num(s[7 + o]);
        double humidity = num(s[8 + o]);
        double wind = num(s[9 + o]);
        double dew = num(s[13 + o]);
        String heat = "NA";
        String chill = "NA";
        if (temp >= 80) {
            heat = oneDecimal(0.5 * (temp + 61 + (temp - 68) * 1.2 + humidity * 0.094));
        } else if (temp <= 50 && wind > 3) {
            double v = Math.pow(wind, 0.16);
            chill = oneDecimal(35.74 + 0.6215 * temp - 35.75 * v + 0.4275 * temp * v);
        }
        StringBuilder xml = new StringBuilder("<current_observation>");
        xml.append(airport ? "<display_location>" : "<location>")
                .append(el("full", s[3 + o] + ", " + s[4 + o])).append(el("city", s[3 + o])).append(el("state", s[4 + o]))
                .append(el("latitude", s[5 + o])).append(el("longitude", s[6 + o]))
                .append(airport ? "</display_location>" : "</location>")
                .append(el("station_id", s[1]))
                .append(el("observation_time", "Last Updated on " + UPDATED.format(now.truncatedTo(ChronoUnit.MINUTES))));
        if (airport) {
            xml.append(el("local_time", LOCAL_TIME.format(now))).append(el("weather", s[13]));
        }
        xml.append(el("temp_f", oneDecimal(temp))).append(el("temp_c", celsius(temp)))
                .append(el("relative_humidity", Math.round(humidity) + "%"))
                .append(el("wind_dir", s[10 + o])).append(el("wind_mph", oneDecimal(wind)))
                .append(el("wind_gust_mph", oneDecimal(num(s[11 + o]))))
                .append(el("pressure_in", s[12 + o])).append(el("pressure_mb", Math.round(num(s[12 + o]) * 33.8639)))
                .append(el("dewpoint_f", oneDecimal(dew))).append(el("dewpoint_c", celsius(dew)))
                .append(el("heat_index_f", heat)).append(el("heat_index_c", heat.equals("NA") ? heat : celsius(num(heat))))
                .append(el("windchill_f", chill)).append(el("windchill_c", chill.equals("NA") ? chill : celsius(num(chill))));
        if (airport) {
            xml.append("<icons><icon_set name=\"Default\">").append(el("icon_url", ICONS + s[14] + ".gif"))
                    .append("</icon_set><icon_set name=\"Mobile\">").append(el("icon_url", ICONS + "mobile/" + s[14] + ".gif"))
                    .append("</icon_set></icons>");
        } else {
            xml.append(el("precip_today_in", s[14]));
        }
        return xml.append("</current_observation>").toString();
    }

    /** The alerts of the place the query names that are in force now, their times counted from the hour. */
    private String alerts(String query) {
        double[] at = point(query);
        StringBuilder xml = new StringBuilder("<alerts>");
        if (at != null) {
            String[] place = place(query, at);
            ZonedDateTime hour = now(place).truncatedTo(ChronoUnit.HOURS);
            for (String[] alert : all("alert")) {
                ZonedDateTime issued = hour.minusHours(Long.parseLong(alert[2]));
                ZonedDateTime expires = hour.plusHours(Long.parseLong(alert[3]));
                if (find("place", 1, alert[1]) == place && expires.isAfter(now(place))) {
                    xml.append("<AlertItem>").append(el("description", alert[5]))
                            .append(el("date", ALERT_TIME.format(issued))).append(el("expires", ALERT_TIME.format(expires)))
                            .append(el("message", alert[6])).append(el("significance", alert[4])).append("</AlertItem>");
                }
            }
        }
        return xml.append("</alerts>").toString();
    }

    /** Six days from today in the place's zone, with a text forecast for the first two, the moon and the sun. */
    private String forecast(String query) {
        double[] at = point(query);
        String[] place = at == null ? null : place(query, at);
        String[] forecast = place == null ? null : find("forecast", 1, place[1].split(";")[0]);
        if (forecast == null) {
            return "<forecast></forecast>";
        }
        String[] days = forecast[2].split(";");
        LocalDate today = now(place).toLocalDate();
        StringBuilder xml = new StringBuilder("<forecast><txt_forecast>");
        for (int i = 0; i < 4; i++) {
            String[] day = days[i / 2].split(",");
            String name = i == 0 ? "Today" : i == 1 ? "Tonight"
                    : today.plusDays(1).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US) + (i == 3 ? " Night" : "");
            String text = day[0] + ". " + (i % 2 == 0 ? "High of " + day[2] : "Low of " + day[3]) + "F.";
            xml.append("<forecastday>").append(el("period", i + 1)).append(el("icon", day[1]))
                    .append(el("icon_url", ICONS + (i % 2 == 1 ? "nt_" : "") + day[1] + ".gif"))
                    .append(el("title", name)).append(el("fcttext", text)).append("</forecastday>");
        }
        xml.append("</txt_forecast><simpleforecast>");
        for (int i = 0; i < days.length; i++) {
            String[] day = days[i].split(",");
            xml.append("<forecastday>").append(el("period", i + 1)).append("<date>")
                    .append(el("weekday", today.plusDays(i).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US)))
                    .append("</date><high>").append(el("fahrenheit", day[2]))
                    .append(el("celsius", Math.round((num(day[2]) - 32) * 5 / 9))).append("</high><low>")
                    .append(el("fahrenheit", day[3])).append(el("celsius", Math.round((num(day[3]) - 32) * 5 / 9)))
                    .append("</low>").append(el("conditions", day[0])).append(el("icon", day[1]))
                    .append(el("icon_url", ICONS + day[1] + ".gif")).append("</forecastday>");
        }
        // The moon's age in days since the new moon of 6 January 2000, over a synodic month of 29.53 days
        double age = (ChronoUnit.DAYS.between(LocalDate.of(2000, 1, 6), today) % 29.530589 + 29.530589) % 29.530589;
        long illuminated = Math.round((1 - Math.cos(2 * Math.PI * age / 29.530589)) / 2 * 100);
        String[] rise = place[8].split(":");
        String[] set = place[9].split(":");
        xml.append("</simpleforecast><moon_phase>").append(el("percentIlluminated", illuminated))
                .append(el("ageOfMoon", Math.round(age)))
                .append("<sunset>").append(el("hour", set[0])).append(el("minute", set[1])).append("</sunset>")
                .append("<sunrise>").append(el("hour", rise[0])).append(el("minute", rise[1])).append("</sunrise>");
        return xml.append("</moon_phase></forecast>").toString();
    }

    /** A day's high, low and average, from the station's normals (the last two fields), the season and the date. */
    private static double[] extremes(String[] station, LocalDate date) {
        double season = 12 * Math.sin(2 * Math.PI * (date.getDayOfYear() - 105) / 365.0)
                - 12 * Math.sin(2 * Math.PI * (350 - 105) / 365.0);
        int n = station.length;
        double high = num(station[n - 2]) + season + ((date.getYear() * 31 + date.getDayOfYear()) % 7 - 3);
        double low = num(station[n - 1]) + season + ((date.getYear() * 17 + date.getDayOfYear()) % 5 - 2);
        return new double[] {high, low, (high + low) / 2};
    }

    private String pwsHistory(String[] station, LocalDate date) {
        StringBuilder html = new StringBuilder("<html><body>\n");
        if (station != null) {
            double[] t = extremes(station, date);
            html.append("<h2>Daily history for ").append(station[1]).append(" on ").append(date).append("</h2>\n")
                    .append("<table id=\"historyTable\">\n")
                    .append("<tr><th>&nbsp;</th><th>Current:</th><th>High:</th><th>Low:</th><th>Average:</th></tr>\n")
                    .append("<tr>\n<td>Temperature:</td>\n");
            double current = date.equals(LocalDate.now(clock)) ? num(station[7]) : t[2];
            for (double value : new double[] {current, t[0], t[1], t[2]}) {
                html.append("<td><span class=\"nobr\"><span class=\"b\">").append(oneDecimal(value))
                        .append("</span>&nbsp;&#176;F</span></td>\n");
            }
            html.append("</tr>\n</table>\n");
        }
        return html.append("<p>Statistics for the rest of the month</p>\n</body></html>\n").toString();
    }

    private String airportHistory(String[] airport, LocalDate date) {
        StringBuilder html = new StringBuilder("<html><body>\n");
        if (airport != null) {
            double[] t = extremes(airport, date);
            html.append("<h2>History for ").append(airport[1]).append(" on ").append(date).append("</h2>\n")
                    .append("<table id=\"historyTable\">\n");
            String[] labels = {"Mean Temperature", "Max Temperature", "Min Temperature"};
            long[] values = {Math.round(t[2]), Math.round(t[0]), Math.round(t[1])};
            for (int i = 0; i < labels.length; i++) {
                html.append("<tr><td>").append(labels[i]).append("</td>\n<td><span class=\"nobr\"><span class=\"b\">")
                        .append(values[i]).append("</span>&nbsp;&deg;F</span></td></tr>\n");
            }
            html.append("</table>\n");
        }
        return html.append("</body></html>\n").toString();
    }

    /** A small placeholder image, one solid colour computed from its path. */
    private static byte[] image(String path) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Color colour = new Color(path.hashCode() & 0xFFFFFF);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                image.setRGB(x, y, colour.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
