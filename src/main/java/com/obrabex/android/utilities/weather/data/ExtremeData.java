package com.obrabex.android.utilities.weather.data;

/**
 * Daily temperature extremes from a station's history
 * 
 */
public class ExtremeData {

	/**
	 * The maximum temperature
	 */
	private String high = null;
	
	/**
	 * The minimum temperature
	 */
	private String low = null;
	
	/**
	 * The average temperature
	 */
	private String average = null;
	
	public String getHigh() {
		return high;
	}

	public void setHigh(String high) {
		this.high = high;
	}

	public String getLow() {
		return low;
	}

	public void setLow(String low) {
		this.low = low;
	}

	public String getAverage() {
		return average;
	}

	public void setAverage(String average) {
		this.average = average;
	}

}
