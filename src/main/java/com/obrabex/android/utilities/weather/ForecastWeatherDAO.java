/*
 * Downloads a forecast XML through URLDAO.init and flattens it into one ForecastData array in a
 * fixed order: text-forecast days, then simple-forecast days, then moon, sunrise and sunset
 * entries. init fills the inherited document field, which getForecast then walks with DOM tag
 * lookups, so init must run first. A failed download leaves document null, and the first lookup
 * then throws. Any exception at any step is logged and the whole call returns null, dropping
 * entries already collected.
 */
package com.obrabex.android.utilities.weather;

import com.obrabex.android.utilities.JLog;
import com.obrabex.android.utilities.weather.data.ForecastData;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ForecastWeatherDAO extends URLDAO {
	
	public final static String TAG = "ForecastWeatherDAO";
	public final static String URL = "http://api.wunderground.com/auto/wui/geo/ForecastXML/index.xml?query=";
	
	/**
	 * metric picks the celsius or fahrenheit child of each high and low element. ultraLimited
	 * drops every text-forecast entry and keeps every simple-forecast day, so the result holds
	 * daily conditions and temperatures plus the three astronomy entries.
	 */
	public ForecastData[] getForecast(String zip, boolean metric, boolean ultraLimited) throws Exception {
		// Assigned only once the whole document has been walked, so a partial list is never
		// returned.
		ForecastData [] forecastResults = null;
		
		try {
			ArrayList<ForecastData> fList = new ArrayList<ForecastData>();
			init(URL + zip);
			
			Element docElem = document.getDocumentElement();
			
			Element textForecast = (Element)docElem.getElementsByTagName("txt_forecast").item(0);
			NodeList forecastDays = textForecast.getElementsByTagName("forecastday");
			for (int i=0; i<forecastDays.getLength(); i++) {
				Element forecastDay = (Element)forecastDays.item(i);
				String weekday = forecastDay.getElementsByTagName("title")
					.item(0).getFirstChild().getNodeValue();
				Element text = (Element)forecastDay.getElementsByTagName("fcttext").item(0);
				String details = text.getFirstChild().getNodeValue();
				
				JLog.i(TAG, "fcttext: " + details);
				
				// Placed after the title and text are read, so in ultraLimited mode the first day
				// is still parsed and logged. A missing title or fcttext there still aborts the
				// call, even though no text entry is added.
				if (ultraLimited) {
					break;
				}
				
				// The icon is optional: a missing icon_url element leaves the URL null instead of
				// throwing, unlike title and fcttext.
				Node icon = forecastDay.getElementsByTagName("icon_url").item(0);
				String sIconURL = null;
				if (icon != null) {
					sIconURL = icon.getFirstChild().getNodeValue();
				}
				
				ForecastData data = new ForecastData();
				data.setWeekday(weekday);
				// Marks the entry as text-only; main branches on this flag to print details
				// instead of conditions and temperatures.
				data.setDetailedForecast(true);
				data.setDetailedText(details);
				data.setIconURL(sIconURL);
				
				fList.add(data);
			}
			
			Element simpleForecast = (Element)docElem.getElementsByTagName("simpleforecast").item(0);
			forecastDays = simpleForecast.getElementsByTagName("forecastday");
			for (int i=0; i<forecastDays.getLength(); i++) {
				Element forecastDay = (Element)forecastDays.item(i);
				NodeList period = forecastDay.getElementsByTagName("period");
				String sPeriod = period.item(0).getFirstChild().getNodeValue();
				
				// In normal mode, periods 1, 2, 3, 4, 5 yield entries only for 4 and 5; in
				// ultraLimited mode every day is added. A period that is not a whole number makes
				// parseInt throw, and the call returns null.
				if ((sPeriod == null) || (ultraLimited) || (Integer.parseInt(sPeriod) >= 4)) {//Skip till day 4
					String weekday = forecastDay.getElementsByTagName("weekday")
					.item(0).getFirstChild().getNodeValue();
					Element high = (Element) forecastDay.getElementsByTagName("high")
						.item(0);
					// The same unit tag is read for high and low, so both temperatures come back
					// as raw text in one scale.
					Element fHigh = (Element) high.getElementsByTagName(metric?"celsius":"fahrenheit")
						.item(0);
					String highTemp = fHigh.getFirstChild().getNodeValue();
					Element low = (Element) forecastDay.getElementsByTagName("low")
						.item(0);
					Element fLow = (Element) low.getElementsByTagName(metric?"celsius":"fahrenheit")
						.item(0);
					String lowTemp = fLow.getFirstChild().getNodeValue();
					String conditions = forecastDay
						.getElementsByTagName("conditions").item(0).getFirstChild().getNodeValue();
					Node icon = forecastDay.getElementsByTagName("icon_url").item(0);
					String sIconURL = null;
					if (icon != null) {
						sIconURL = icon.getFirstChild().getNodeValue();
					}
					
					ForecastData data = new ForecastData();
					data.setWeekday(weekday);
					data.setConditions(conditions);
					data.setHighTemp(highTemp);
					data.setLowTemp(lowTemp);
					data.setIconURL(sIconURL);
					
					fList.add(data);
				}
			}
			
			// Astronomy entries are told apart by astrology type: 3 for the moon, 1 for sunrise, 2
			// for sunset. Only the first percentIlluminated element is read.
			NodeList astrologyList = docElem.getElementsByTagName("percentIlluminated");
			Element moonData = (Element)astrologyList.item(0);
			String moon = moonData.getFirstChild().getNodeValue();
			ForecastData data = new ForecastData();
			data.setAstrologyForecast(true);
			data.setAstrologyType(3);
			data.setPercentIlluminated(moon);
			fList.add(data);
			
			Element sunrise = (Element) docElem.getElementsByTagName("sunrise").item(0);
			String sunriseData = sunrise.getElementsByTagName("hour")
				.item(0).getFirstChild().getNodeValue();
			// A one-digit minute is padded, so hour "6" and minute "5" give "6:05".
			sunriseData += ":";
			String minute = sunrise.getElementsByTagName("minute")
				.item(0).getFirstChild().getNodeValue();
			sunriseData += (minute.length() == 1 ? "0" : "") + minute;
			ForecastData sunriseForecast = new ForecastData();
			sunriseForecast.setAstrologyForecast(true);
			sunriseForecast.setAstrologyType(1);
			sunriseForecast.setSunrise(sunriseData);
			fList.add(sunriseForecast);
			
			Element sunset = (Element) docElem.getElementsByTagName("sunset").item(0);
			String sunsetData = sunset.getElementsByTagName("hour")
				.item(0).getFirstChild().getNodeValue();
			// Same padding as sunrise: hour "19" and minute "7" give "19:07".
			sunsetData += ":";
			minute = sunset.getElementsByTagName("minute")
				.item(0).getFirstChild().getNodeValue();
			sunsetData += (minute.length() == 1 ? "0" : "") + minute;
			ForecastData sunsetForecast = new ForecastData();
			sunsetForecast.setAstrologyForecast(true);
			sunsetForecast.setAstrologyType(2);
			sunsetForecast.setSunset(sunsetData);
			fList.add(sunsetForecast);
			
			if (fList.size() > 0) {
				// toArray fills the presized array in list order, so callers see text days, simple
				// days, moon, sunrise, then sunset.
				forecastResults = new ForecastData[fList.size()];
				forecastResults = fList.toArray(forecastResults);
			}
		} catch (Exception e) {
			// Failures reach the caller only as a null return, despite the throws clause.
			JLog.e(TAG, "An error has occurred: ", e);
		}
		
		return forecastResults;
	}
	
	public static void main(String[] args) throws Exception {
		// Runs one full lookup in Fahrenheit and prints each entry, text entries by their details
		// and the rest by conditions and temperatures.
		ForecastData[] forecast = new ForecastWeatherDAO().getForecast("31807", false, false);
		for (ForecastData data : forecast) {
			System.out.println(data.getWeekday());
			if (data.isDetailedForecast()) {
				System.out.println(data.getDetailedText());
			} else {
				System.out.println(data.getConditions());
				System.out.println(data.getHighTemp());
				System.out.println(data.getLowTemp());
			}
			
			System.out.println(data.getIconURL());
			System.out.println("------------------------------------------------");
		}
	}
	
	
}
