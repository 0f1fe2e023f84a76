/*
 * Scrapes a weather station's daily history web page line by line to pull out the temperature
 * high, low and average. It does this for today and for the same date one year earlier.
 * getExtremes builds each dated URL and calls parseData, which calls the overriding init to open a
 * reader on the page and then scans it with a small flag-based state machine. The connection and
 * reader are instance fields that each parseData call replaces, so one instance reads one page at
 * a time.
 */
package com.obrabex.android.utilities.weather;

import com.obrabex.Constants;
import com.obrabex.android.utilities.JLog;
import com.obrabex.android.utilities.weather.data.ExtremeData;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;

import org.w3c.dom.Document;

public class PWSHistoryDAO extends URLDAO {
	public final static String TAG = "PWSHistoryDAO";
	public final static String URL = "http://www.wunderground.com/weatherstation/WXDailyHistory.asp?ID=<station>&month=<month>&day=<day>&year=<year>";
	
	private URLConnection conn = null;
	/**
	 * Opened by init and closed by parseData after its scan.
	 */
	private BufferedReader reader = null;
	
	protected Document document = null;
	
	/**
	 * Errors are logged and swallowed, and reader is then null, so no earlier page is read in its
	 * place. A null reader makes parseData throw, and getExtremes catches that.
	 */
	protected void init(String sURL) throws Exception {
		try {
			URL url = new URL(sURL);
			conn = url.openConnection();
			conn.setConnectTimeout(Constants.TIMEOUT);
			conn.setReadTimeout(Constants.TIMEOUT);
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()), 8);
		} catch (Exception e) {
			reader = null;
			JLog.e(TAG, "An error has occurred: ", e);
		}
	}
	
	/**
	 * Returns up to two entries: index 0 for today, index 1 for the same date last year. An
	 * exception in the first fetch gives null. An exception in the second keeps today's entry
	 * alone, so the array can have length 1.
	 */
	public ExtremeData[] getExtremes(String station) throws Exception {
		ExtremeData[] extremes = null;
		ArrayList<ExtremeData> extremesList = new ArrayList<ExtremeData>();
		
		try {
			JLog.i(TAG, "entering getExtremes()...");
			JLog.i(TAG, "Station: " + station);
			Calendar current = Calendar.getInstance();
			
			String connURL = URL.replaceAll("<station>" , station);
			// Calendar months start at 0, so January becomes "1".
			connURL = connURL.replaceAll("<month>" , String.valueOf(current.get(Calendar.MONTH) + 1));
			connURL = connURL.replaceAll("<day>" , String.valueOf(current.get(Calendar.DAY_OF_MONTH)));
			connURL = connURL.replaceAll("<year>" , String.valueOf(current.get(Calendar.YEAR)));
			
			ExtremeData data = parseData(connURL);
			extremesList.add(data);
			
			// Moves back one year; from February 29 the day becomes February 28, since the earlier
			// year has no such date.
			current.add(Calendar.YEAR, -1);
			connURL = URL.replaceAll("<station>" , station);
			connURL = connURL.replaceAll("<month>" , String.valueOf(current.get(Calendar.MONTH) + 1));
			connURL = connURL.replaceAll("<day>" , String.valueOf(current.get(Calendar.DAY_OF_MONTH)));
			connURL = connURL.replaceAll("<year>" , String.valueOf(current.get(Calendar.YEAR)));
			
			data = parseData(connURL);
			extremesList.add(data);
		} catch (Exception e) {
			JLog.e(TAG, "An error has occurred: ", e);
		}
		
		if (extremesList.size() > 0) {
			extremes = extremesList.toArray(new ExtremeData[0]);
		}
		return extremes;
	}
	
	/**
	 * Reads until the temperature row is complete, until the monthly statistics marker, or to the
	 * end of the page. Bold spans in the temperature row are counted: the first is passed over,
	 * and the second, third and fourth give high, low and average as the raw text between the span
	 * tags. A span without its closing tag on the same line makes substring throw, which
	 * getExtremes catches.
	 */
	private ExtremeData parseData(String connURL) throws Exception {
		init(connURL);
		
		boolean started = false;
		boolean tempSectionStarted = false;
		boolean tempSectionCompleted = false;
		String high = null;
		String low = null;
		String average = null;
		
		String line;
		int extremeIteration = 0;
		ExtremeData tempData = null;

		while ((line = reader.readLine()) != null) {
			if (line.indexOf("id=\"historyTable\"") != -1) {
				JLog.i(TAG, "Beginning found");
				started = true;
			}
			
			// Any later line holding the word reopens the section, and the span counter is not
			// reset.
			if (started && line.indexOf("Temperature") != -1) {
				JLog.i(TAG, "Temperature sec found");
				tempSectionStarted = true;
			}
			
			// Checked before the span test, so a line that both closes the row and holds a span is
			// not counted.
			if (tempSectionStarted && line.indexOf("</tr>") != -1) {
				tempSectionStarted = false;
			}
			
			if (tempSectionStarted && line.indexOf("<span class=\"b\">") != -1) {
				switch(extremeIteration) {
				case(1):
					int start = line.indexOf("<span class=\"b\">")
						+ "<span class=\"b\">".length();
					int end = line.indexOf("</span>", start);
					high = line.substring(start, end);
					break;
				case(2):
					start = line.indexOf("<span class=\"b\">")
						+ "<span class=\"b\">".length();
					end = line.indexOf("</span>", start);
					low = line.substring(start, end);
					break;
				case(3):
					start = line.indexOf("<span class=\"b\">")
						+ "<span class=\"b\">".length();
					end = line.indexOf("</span>", start);
					average = line.substring(start, end);
					tempSectionCompleted = true;
					break;
				}
				
				extremeIteration++;
			} else if (tempSectionCompleted && line.indexOf("</tr>") != -1) {
				JLog.i(TAG, "End of temperature sec found");
				tempData = new ExtremeData();
				tempData.setAverage(average);
				tempData.setLow(low);
				tempData.setHigh(high);
				break;
			}
			
			if (line.indexOf("Statistics for the rest of the month") != -1) {
				break;
			}
		}
		
		reader.close();
		
		// When no complete temperature row was found, all three values are "-", so a normal return
		// always carries an entry.
		if (tempData == null) {
			tempData = new ExtremeData();
			tempData.setAverage("-");
			tempData.setLow("-");
			tempData.setHigh("-");
		}
		
		return tempData;
	}
	
	public static void main(String[] args) throws Exception {
	}
	
	
}
