/*
 * Builds daily-history page addresses for a station code and fetches two of them, for the current
 * date and the same date one year earlier. Each fetched HTML page is scanned line by line for
 * mean, max and min temperature text. init opens the connection and stores a line reader in an
 * instance field. parseData calls init, consumes that reader, closes it and packs the three
 * strings into an ExtremeData. Index 0 of the result is therefore this year and index 1 is last
 * year.
 */
package com.obrabex.android.utilities.weather;

import com.obrabex.Constants;
import com.obrabex.android.utilities.JLog;
import com.obrabex.android.utilities.weather.data.ExtremeData;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Document;

public class ARPTHistoryDAO extends URLDAO {
    public final static String TAG = "ARPTHistoryDAO";
    public final static String URL = "http://www.wunderground.com/history/airport/apcd/DATE/DailyHistory.html";
    /**
     * The month is not padded and the day is padded to two digits, so month 3, day 5 formats as
     * year/3/05.
     */
    public final static DateFormat FORMATTER = new SimpleDateFormat("yyyy/M/dd");

    private URLConnection conn = null;
    private BufferedReader reader = null;
    protected Document document = null;

    @Override
    protected void init(String sURL) throws Exception {
        URL url = new URL(sURL);
        conn = url.openConnection();
        conn.setConnectTimeout(Constants.TIMEOUT);
        conn.setReadTimeout(Constants.TIMEOUT);
        reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
    }

    /**
     * Returns two entries when both fetches succeed. Any exception is logged and swallowed. If the
     * first fetch fails the method returns null; if only the second fails, it returns a
     * one-element array with this year's values.
     */
    public ExtremeData[] getExtremes(final String arpt) throws Exception {
        ArrayList<ExtremeData> extremesList = new ArrayList<ExtremeData>();
        ExtremeData[] extremes = null;
        try {
            JLog.i(TAG, "entering getExtremes()...");
            JLog.i(TAG, "Station: " + arpt);

            String connURL = URL.replaceAll("apcd", arpt);

            Calendar curr = Calendar.getInstance();
            Date date = curr.getTime();
            String formattedDate = FORMATTER.format(date);
            connURL = connURL.replaceAll("DATE", formattedDate);
            ExtremeData data = this.parseData(connURL);
            extremesList.add(data);

            // Now get last year
            curr.add(Calendar.YEAR, -1);
            date = curr.getTime();
            formattedDate = FORMATTER.format(date);
            // Rebuilt from the template rather than from connURL, because connURL no longer
            // contains the DATE token to replace.
            connURL = URL.replaceAll("DATE", formattedDate).replaceAll("apcd", arpt);
            data = this.parseData(connURL);
            extremesList.add(data);
        } catch(Exception e) {
            JLog.e(TAG, "An error has occurred: ", e);
        }
        if(extremesList.size() > 0) {
            extremes = extremesList.toArray(new ExtremeData[0]);
        }
        return extremes;
    }

    /**
     * Each label sets a flag, and the next line containing the bold-span opening (possibly the
     * label line itself) yields the text up to the following </span>. A value that is never found
     * stays null in the result. If the closing tag is not on the same line, indexOf returns -1 and
     * substring throws, which propagates to getExtremes.
     */
    private ExtremeData parseData(final String connURL) throws Exception {
        String startTemp = "<span class=\"b\">";
        init(connURL);
        String line = null;
        boolean avStarted = false;
        boolean hiStarted = false;
        boolean loStarted = false;
        int nEnd = -1;
        int nStart = -1;
        int nTemp = -1;
        String high = null;
        String low = null;
        String average = null;

        // Each label is followed by a line holding the value in a bold span
        while ((line = reader.readLine()) != null) {
            if (line.indexOf("Mean Temperature") != -1) {
                JLog.i(TAG,"Beginning found");
                avStarted = true;
            }
            if (avStarted && line.indexOf(startTemp) != -1) {
                nTemp = line.indexOf(startTemp);
                nStart = nTemp + startTemp.length();
                String endTemp = "</span>";
                nEnd = line.indexOf(endTemp,nStart);
                average = line.substring(nStart, nEnd);
                avStarted = false;
            }

            if (line.indexOf("Max Temperature") != -1) {
                JLog.i(TAG, "Max found");
                hiStarted = true;
            }
            if (hiStarted && line.indexOf(startTemp) != -1) {
                JLog.i(TAG, "Setting max");
                nTemp = line.indexOf(startTemp);
                nStart = nTemp + startTemp.length();
                String endTemp = "</span>";
                nEnd = line.indexOf(endTemp,nStart);
                high = line.substring(nStart, nEnd);
                hiStarted = false;
            }

            if (line.indexOf("Min Temperature") != -1) {
                JLog.i(TAG, "Min found");
                loStarted = true;
            }
            // Reading the min value ends the scan, so a Max or Mean label that appears after Min
            // in the page is never read.
            if (loStarted) {
                if (line.indexOf(startTemp) == -1) continue;
                JLog.i(TAG, "Setting min");
                nTemp = line.indexOf(startTemp);
                nStart = nTemp + startTemp.length();
                String endTemp = "</span>";
                nEnd = line.indexOf(endTemp,nStart);
                low = line.substring(nStart, nEnd);
                break;
            }
        }
        reader.close();
        ExtremeData data = new ExtremeData();
        data.setHigh(high);
        data.setLow(low);
        data.setAverage(average);
        return data;
    }

    public static void main(String[] args) throws Exception {
    }
}
