/*
 * Holds one favorite station's current readings as eight display strings, each null until its
 * setter runs. The setters store the value as given, with no parsing, range check or unit
 * conversion, so any units or formatting must already be in the string.
 */
package com.obrabex.android.utilities.weather.data;

/**
 * Current weather of one favorite station
 * 
 */
public class FavoriteData {

	/**
	 * The station's neighborhood
	 */
	private String neighborhood = null;
	
	/**
	 * The current temperature
	 */
	private String temperature = null;
	
	/**
	 * The dewpoint
	 */
	private String dewPoint = null;
	
	/**
	 * The relative humidity
	 */
	private String humidity = null;
	
	/**
	 * The barometric pressure
	 */
	private String pressure = null;
	
	/**
	 * The wind direction
	 */
	private String windDir = null;
	
	/**
	 * The wind speed
	 */
	private String windSpeed = null;
	
	/**
	 * The rainfall today
	 */
	private String dailyRain = null;
	
	/**
	 * Returns null if setNeighborhood was never called, so code that labels a row from it must
	 * handle that case.
	 */
	public String getNeighborhood() {
		return neighborhood;
	}

	public void setNeighborhood(String neighborhood) {
		this.neighborhood = neighborhood;
	}

	public String getTemperature() {
		return temperature;
	}

	/**
	 * Accepts any string, including null or empty, and no check relates it to the dewpoint or
	 * humidity values.
	 */
	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}

	public String getDewPoint() {
		return dewPoint;
	}

	public void setDewPoint(String dewPoint) {
		this.dewPoint = dewPoint;
	}

	public String getHumidity() {
		return humidity;
	}

	public void setHumidity(String humidity) {
		this.humidity = humidity;
	}

	public String getPressure() {
		return pressure;
	}

	public void setPressure(String pressure) {
		this.pressure = pressure;
	}

	public String getWindDir() {
		return windDir;
	}

	public void setWindDir(String windDir) {
		this.windDir = windDir;
	}

	public String getWindSpeed() {
		return windSpeed;
	}

	public void setWindSpeed(String windSpeed) {
		this.windSpeed = windSpeed;
	}

	public String getDailyRain() {
		return dailyRain;
	}

	public void setDailyRain(String dailyRain) {
		this.dailyRain = dailyRain;
	}

}
