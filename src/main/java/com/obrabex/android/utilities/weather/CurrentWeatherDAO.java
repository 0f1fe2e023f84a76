/*
 * Reads current-observation XML from either an airport feed or a personal weather station feed,
 * chosen by a flag, and turns it into display strings. Each public method calls init with the feed
 * URL plus the station code, then reads elements from the document field. getCurrentTemperature
 * gives one formatted reading. getDetails builds a fixed list of labelled rows in the requested
 * units. getConditions returns the weather text and a Mobile icon URL, switched to a night variant
 * by the feed's local hour. Failures are logged and become a placeholder or null instead of being
 * thrown.
 */
package com.obrabex.android.utilities.weather;

import com.obrabex.android.utilities.Converter;
import com.obrabex.android.utilities.JLog;
import com.obrabex.android.utilities.weather.data.CurrentData;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CurrentWeatherDAO extends URLDAO {
    private static final String TAG = "CurrentWeatherDAO";
    private static final String ARPT_URL = "http://api.wunderground.com/auto/wui/geo/WXCurrentObXML/index.xml?query=";
    private static final String URL_LOCATION = "http://api.wunderground.com/weatherstation/WXCurrentObXML.asp?ID=";

    /**
     * Static, so every instance and every call to getCurrentTemperature writes the same slot. It
     * holds the last formatted reading, or null after a failure.
     */
    private static String currentTemperature = "-.-";
    /**
     * One decimal place for wind speeds and two for rainfall, so 16.09 prints as 16.1 and 12.7
     * prints as 12.70.
     */
    private static final DecimalFormat WIND_FORMATTER = new DecimalFormat("0.0");
    private static final DecimalFormat PRECIP_FORMATTER = new DecimalFormat("0.00");

    /**
     * Picks temp_c or temp_f and appends the unit, so a feed value of 21.5 with celsius true gives
     * 21.5 C. Catching Throwable also covers a missing element or text node, which throws
     * NullPointerException; those paths return the -.- placeholder.
     */
    public String getCurrentTemperature(final String stationID, final boolean celsius, final boolean isAirport) {
        String nodeValue = null;
        String elemName = null;

        if (celsius) {
            elemName = "temp_c";
        } else {
            elemName = "temp_f";
        }
        try {
            init((isAirport ? ARPT_URL : URL_LOCATION) + stationID);
            nodeValue = document.getElementsByTagName(elemName).item(0).getFirstChild().getNodeValue();
            currentTemperature = nodeValue + (celsius ? " C" : " F");
        }
        catch (Throwable t) {
            JLog.e(TAG, "Problem retrieving data: ", t);
            currentTemperature = null;
        }
        return ((currentTemperature == null || currentTemperature.trim().length() == 0) ? "-.-" : currentTemperature);
    }

    /**
     * Always adds the same fourteen rows in the same order, each holding the feed value or N/A
     * when the element or its text is absent, so callers can rely on positions. Only absence is
     * tolerated. A non-numeric wind, gust or rainfall value makes parseFloat throw, and the catch
     * then returns null for the whole list.
     */
    public CurrentData[] getDetails(final String station, final boolean celsius, final boolean mb, final boolean metricPrecip, final boolean kilometers, final boolean arpt) throws Exception {
        CurrentData[] cData = null;
        try {
            ArrayList<CurrentData> cList = new ArrayList<CurrentData>();
            JLog.i(TAG, "Getting current details for station: " + station);
            // The arpt flag chooses both the feed here and whether Daily Rainfall is read further
            // down.
            init((arpt ? ARPT_URL : URL_LOCATION) + station);

            Element root = document.getDocumentElement();
            Node item = root.getElementsByTagName("city").item(0);
            CurrentData data = null;

            if (item != null && item.getFirstChild() != null) {
                data = new CurrentData();
                data.setLabel("City: ");
                data.setData(item.getFirstChild().getNodeValue());
                cList.add(data);
            } else {
                data = new CurrentData();
                data.setLabel("City: ");
                data.setData("N/A");
                cList.add(data);
            }

            // Temperature, dewpoint, heat index and wind chill are never converted. The celsius
            // flag only chooses between the feed's _c and _f elements and the suffix.
            item = root.getElementsByTagName((celsius ? "temp_c" : "temp_f")).item(0);
            if (item != null && item.getFirstChild() != null) {
                data = new CurrentData();
                data.setLabel("Temperature: ");
                data.setData(item.getFirstChild().getNodeValue() + (celsius ? " C" : " F"));
                cList.add(data);
            } else {
                data = new CurrentData();
                data.setLabel("Temperature: ");
                data.setData("N/A");
                cList.add(data);
            }

            item = root.getElementsByTagName("relative_humidity").item(0);
            if (item != null && item.getFirstChild() != null) {
                data = new CurrentData();
                data.setLabel("Humidity: ");
                // Adds a percent sign only when the feed omitted it: 65 becomes 65%, while 65% is
                // kept as it is.
                data.setData(item.getFirstChild().getNodeValue() + (item.getFirstChild().getNodeValue().indexOf("%") == -1 ? "%" : ""));
                cList.add(data);
            } else {
                data = new CurrentData();
                data.setLabel("Humidity: ");
                data.setData("N/A");
                cList.add(data);
            }

            item = root.getElementsByTagName("wind_mph").item(0);
            if (item != null && item.getFirstChild() != null) {
                data = new CurrentData();
                data.setLabel("Wind Speed: ");
                String wind = item.getFirstChild().getNodeValue();
                // Feed speeds are in mph. With kilometers set, 10 mph times 1.609 gives 16.09,
                // shown as 16.1 kph.
                float value = Float.parseFloat(wind);
                if (kilometers) {
                    value = (float) (value * 1.609);
                }
                wind = WIND_FORMATTER.format(value);
                data.setData(wind + (kilometers ? " kph" : " mph"));
                cList.add(data);
            } else {
                data = new CurrentData();
                data.setLabel("Wind Speed: ");
                data.setData("N/A");
                cList.add(data);
            }

            item = root.getElementsByTagName("wind_dir").item(0);
            if (item != null && item.getFirstChild() != null) {
                data = new CurrentData();
                data.setLabel("Wind Direction: ");
                data.setData(item.getFirstChild().getNodeValue());
                cList.add(data);
            } else {
                data = new CurrentData();
                data.setLabel("Wind Direction: ");
                data.setData("N/A");
                cList.add(data);
            }

            item = root.getElementsByTagName("wind_gust_mph").item(0);
            if (item != null && item.getFirstChild() != null) {
                data = new CurrentData();
                data.setLabel("Wind Gust: ");
                String wind = item.getFirstChild().getNodeValue();
                // Same mph-to-kph conversion and formatting as wind speed, applied to the gust
                // value.
                float value = Float.parseFloat(wind);
                if (kilometers) {
                    value = (float) (value * 1.609);
                }
                wind = WIND_FORMATTER.format(value);
                data.setData(wind + (kilometers ? " kph" : " mph"));
                cList.add(data);
            } else {
                data = new CurrentData();
                data.setLabel("Wind Gust: ");
                data.setData("N/A");
                cList.add(data);
            }

            // Like temperature, the mb flag only picks pressure_mb or pressure_in and the matching
            // suffix; no conversion is done.
            item = root.getElementsByTagName((mb ? "pressure_mb" : "pressure_in")).item(0);
            if (item != null && item.getFirstChild() != null) {
                data = new CurrentData();
                data.setLabel("Barometric Pressure: ");
                data.setData(item.getFirstChild().getNodeValue() + (mb ? " mb" : " in"));
                cList.add(data);
            } else {
                data = new CurrentData();
                data.setLabel("Barometric Pressure: ");
                data.setData("N/A");
                cList.add(data);
            }

            item = root.getElementsByTagName((celsius ? "dewpoint_c" : "dewpoint_f")).item(0);
            if (item != null && item.getFirstChild() != null) {
                data = new CurrentData();
                data.setLabel("Dewpoint: ");
                data.setData(item.getFirstChild().getNodeValue() + (celsius ? " C" : " F"));
                cList.add(data);
            } else {
                data = new CurrentData();
                data.setLabel("Dewpoint: ");
                data.setData("N/A");
                cList.add(data);
            }

            item = root.getElementsByTagName((celsius ? "heat_index_c" : "heat_index_f")).item(0);
            // Besides a missing node, the literal values NA and N/A in any letter case count as no
            // reading, so the row shows the single form N/A.
            if (item != null && item.getFirstChild() != null && item.getFirstChild().getNodeValue() != null && !item.getFirstChild().getNodeValue().equalsIgnoreCase("NA") && !item.getFirstChild().getNodeValue().equalsIgnoreCase("N/A")) {
                data = new CurrentData();
                data.setLabel("Heat Index: ");
                data.setData(item.getFirstChild().getNodeValue() + (celsius ? " C" : " F"));
                cList.add(data);
            } else {
                data = new CurrentData();
                data.setLabel("Heat Index: ");
                data.setData("N/A");
                cList.add(data);
            }

            item = root.getElementsByTagName((celsius ? "windchill_c" : "windchill_f")).item(0);
            if (item != null && item.getFirstChild() != null && item.getFirstChild().getNodeValue() != null && !item.getFirstChild().getNodeValue().equalsIgnoreCase("NA") && !item.getFirstChild().getNodeValue().equalsIgnoreCase("N/A")) {
                data = new CurrentData();
                data.setLabel("Wind Chill: ");
                data.setData(item.getFirstChild().getNodeValue() + (celsius ? " C" : " F"));
                cList.add(data);
            } else {
                data = new CurrentData();
                data.setLabel("Wind Chill: ");
                data.setData("N/A");
                cList.add(data);
            }

            // Rainfall is read only from the personal station feed; airport lookups always get an
            // N/A row. With metricPrecip, 0.5 in times 25.4 gives 12.7, shown as 12.70 mm.
            if (!arpt) {
                item = root.getElementsByTagName("precip_today_in").item(0);
                if (item != null && item.getFirstChild() != null) {
                    data = new CurrentData();
                    data.setLabel("Daily Rainfall: ");
                    String precipValue = item.getFirstChild().getNodeValue();
                    float value = Float.parseFloat(precipValue);
                    if (metricPrecip) {
                        value = (float) (value * 25.4);
                    }
                    precipValue = PRECIP_FORMATTER.format(value);
                    data.setData(precipValue + (metricPrecip ? " mm" : " in"));
                    cList.add(data);
                } else {
                    data = new CurrentData();
                    data.setLabel("Daily Rainfall: ");
                    data.setData("N/A");
                    cList.add(data);
                }
            } else {
                data = new CurrentData();
                data.setLabel("Daily Rainfall: ");
                data.setData("N/A");
                cList.add(data);
            }

            item = root.getElementsByTagName("observation_time").item(0);
            if (item != null && item.getFirstChild() != null) {
                data = new CurrentData();
                data.setLabel("Last Updated: ");
                data.setData(item.getFirstChild().getNodeValue());
                cList.add(data);
            } else {
                data = new CurrentData();
                data.setLabel("Last Updated: ");
                data.setData("N/A");
                cList.add(data);
            }

            item = root.getElementsByTagName("station_id").item(0);
            if (item != null && item.getFirstChild() != null) {
                data = new CurrentData();
                data.setLabel("Reporting Station:");
                data.setData(item.getFirstChild().getNodeValue());
                cList.add(data);
            } else {
                data = new CurrentData();
                data.setLabel("Reporting Station: ");
                data.setData("N/A");
                cList.add(data);
            }

            // Latitude alone never produces a row, because the combined row depends on longitude.
            // If latitude is missing, the text starts with the word and followed by the longitude.
            String latLong = "";
            item = root.getElementsByTagName("latitude").item(0);
            if (item != null && item.getFirstChild() != null) {
                latLong = item.getFirstChild().getNodeValue();
            }

            item = root.getElementsByTagName("longitude").item(0);
            if (item != null && item.getFirstChild() != null) {
                data = new CurrentData();
                data.setLabel("Latitude/Longitude: ");
                latLong += (" and " + item.getFirstChild().getNodeValue());
                data.setData(latLong);
                cList.add(data);
            } else {
                data = new CurrentData();
                data.setLabel("Latitude/Longitude: ");
                data.setData("N/A");
                cList.add(data);
            }
            if (cList.size() > 0) {
                cData = cList.toArray(new CurrentData[0]);
            }
        } catch (Exception e) {
            JLog.e(TAG, "An error has occurred: ", e);
        }
        return cData;
    }

    /**
     * Returns a two-element array of condition text and icon URL, either of which may be null when
     * its element is absent. The array itself is null only when an exception is caught, for
     * example when an icon_url element has no text.
     */
    public String[] getConditions(final String airportCode) {
        String[] conditions = null;
        try {
            init(ARPT_URL + airportCode);
            Element root = document.getDocumentElement();
            NodeList conditionList = root.getElementsByTagName("weather");
            Element conditionElement = null;
            Node item = conditionList.item(0);
            String condition = null;
            String conditionIcon = null;
            if (item != null && item.getFirstChild() != null) {
                condition = item.getFirstChild().getNodeValue();
            }
            String localEpoch = null;
            NodeList localTime = root.getElementsByTagName("local_time");
            item = localTime.item(0);
            if (item != null && item.getFirstChild() != null) {
                localEpoch = item.getFirstChild().getNodeValue();
            }
            // Only an icon_url of the Mobile set may be read below.
            item = null;
            NodeList iconList = root.getElementsByTagName("icon_set");
            if (iconList != null) {
                for (int n = 0; n < iconList.getLength(); n++) {
                    conditionElement = (Element) iconList.item(n);
                    String name = conditionElement.getAttribute("name");
                    if (name != null && name.equalsIgnoreCase("Mobile")) {
                        item = conditionElement.getElementsByTagName("icon_url").item(0);
                        break;
                    }
                }
            }

            if (item != null) {
                conditionIcon = item.getFirstChild().getNodeValue();
                // The night rewrite needs both a local time and a slash in the icon URL, because
                // the prefix is inserted right after the last slash.
                if (localEpoch != null && conditionIcon != null && conditionIcon.indexOf("/") != -1) {
                    Calendar current = Calendar.getInstance();
                    JLog.i(TAG, "Local Time from Feed: " + localEpoch);
                    // Converter.convertDateMonthFirst turns the feed's local time text into
                    // milliseconds. The hour is then read in the device's default time zone,
                    // because Calendar.getInstance uses it.
                    current.setTimeInMillis(Converter.convertDateMonthFirst(localEpoch));
                    int nHour = current.get(Calendar.HOUR_OF_DAY);
                    JLog.i(TAG, "Hour: " + nHour);
                    // Use the night variant of the icon after 19:59 and up to 6:59
                    if (nHour > 19 || nHour <= 6) {
                        StringBuilder currentIcon = new StringBuilder(conditionIcon);
                        // For example, an icon path a/b.gif becomes a/nt_b.gif.
                        currentIcon.insert((conditionIcon.lastIndexOf("/") + 1), "nt_");
                        conditionIcon = currentIcon.toString();
                    }
                }
            }
            conditions = new String[2];
            conditions[0] = condition;
            conditions[1] = conditionIcon;
        } catch (Exception e) {
            JLog.e(TAG, "Problem retrieving data: ", e);
        }
        return conditions;
    }

    /**
     * Manual run against a sample personal station and an airport code. It prints the Celsius
     * temperature, the details array reference, and the two condition strings.
     */
    public static void main(String[] args) throws Exception {
        CurrentWeatherDAO dao = new CurrentWeatherDAO();
        System.out.println("DAO: " + dao.getCurrentTemperature("I90579413", true, false));

        CurrentData[] details = dao.getDetails("I90579413", false, false, false, true, false);
        System.out.println(details);

        String[] conditions = dao.getConditions("KCSG");
        System.out.println(conditions[0] + " " + conditions[1]);

        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(1302220260L);
        System.out.println("Local Epoch: " + current.get(Calendar.HOUR) + current.get(Calendar.MINUTE));
    }
}
