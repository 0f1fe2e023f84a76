package com.obrabex.android.utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * This class contains various methods for converting from one data type
 * to another.
 *
 */
public class Converter {

	private static final String TAG = "Converter";
	
	/**
	 * Expects the time before the date, with a year. Any " on" text is stripped before parsing.
	 * Month and AM/PM names are read in US English, as the feed writes them, whatever the device's
	 * language.
	 */
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("hh:mm a zzz MMMM dd, yyyy", Locale.US);
	/**
	 * This pattern has no year field, so convertDateMonthFirst puts the parsed date in the current
	 * year. Names are read in US English.
	 */
	private final static SimpleDateFormat MONTH_FIRST_FORMAT = new SimpleDateFormat("MMMM dd, hh:mm a zzz", Locale.US);
	/**
	 * Same pattern as MONTH_FIRST_FORMAT, but month and AM/PM names are read in UK English.
	 */
	private final static SimpleDateFormat EURO = new SimpleDateFormat("MMMM dd, hh:mm a zzz", Locale.UK);
	
	// ------------------------------------------------------------- //
	// Public Methods
	// ------------------------------------------------------------- //
	
	/**
	 * This method is used to convert from a text string retrieved from
	 * a weather entity file to a long epoch value.
	 * 
	 * @param sDate
	 * @return
	 */
	public static long convertDate(String sDate) {
		
		Calendar cal = Calendar.getInstance();
		
		try {
			
			// Removes " on" so text like "12:51 AM CET on January 17, ..." fits FORMAT.
			sDate = sDate.replaceAll(" on", "");
			Date date = FORMAT.parse(sDate);
			
			cal.setTime(date);
		
		} catch (ParseException e) {
		}

		
		// If parsing fails, the calendar still holds the current time, and that is returned.
		return cal.getTimeInMillis();
	}
	
	/**
	 * This method is used to convert from a text string retrieved from
	 * a weather entity file to a long epoch value.
	 * 
	 * @param sDate
	 * @return
	 */
	public final static long convertDateMonthFirst(String sDate) {
		
		Calendar cal = Calendar.getInstance();
		
		Date date = null;

		boolean parsed = false;
		
		try {
		         
			date = MONTH_FIRST_FORMAT.parse(sDate);
			
			parsed = true;
		
		} catch (ParseException e) {

			JLog.e(TAG, "Unable to parse in Western, trying Euro...");
			
			try {
			         
				date = EURO.parse(sDate);
				
				parsed = true;
			
			} catch (ParseException pee) {
				
				JLog.e(TAG, "Unable to parse date in American or European locales", pee);
				
			}

		}
		
		// When neither format parses, the current time is returned unchanged.
		if (parsed) {
		      
			// The text has no year, so the parsed date is moved into the current one.
			int year = cal.get(Calendar.YEAR);
			cal.setTime(date);
			cal.set(Calendar.YEAR, year);
			
			// Adds one hour whenever the parsed instant has no DST offset in the default time
			// zone.
			int dst = cal.get(Calendar.DST_OFFSET);
			
			if (dst == 0)
				cal.add(Calendar.HOUR_OF_DAY, 1);
		}
		
		return cal.getTimeInMillis();
		
	}
	
	// ------------------------------------------------------------- //
	// Main Method
	// ------------------------------------------------------------- //
	
	public static void main(String[] args) {
		
		Calendar cal = Calendar.getInstance();
		
		try {
			
			String sDate = "January 17, 12:51 AM CET";
			
			long time = convertDateMonthFirst(sDate);
			
			System.out.println("Converted: " + time);
			
			sDate = sDate.replaceAll(" on", "");
			
			Date date = FORMAT.parse(sDate);
			
			cal.setTime(date);
		
		} catch (ParseException e) {

		}

		System.out.println("Year: " + cal.get(Calendar.YEAR));
		System.out.println("Month: " + (cal.get(Calendar.MONTH) + 1));
		System.out.println("Date: " + cal.get(Calendar.DATE));
		System.out.println("Hour: " + cal.get(Calendar.HOUR));
		System.out.println("Minute: " + cal.get(Calendar.MINUTE));
		
		System.out.println("Current Time:\t" + System.currentTimeMillis());
		System.out.println("Create Time:\t" + cal.getTimeInMillis());
	}

	
}
