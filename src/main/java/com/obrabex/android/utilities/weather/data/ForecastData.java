package com.obrabex.android.utilities.weather.data;

/**
 * One forecast entry from the Weather Underground: a text day, a simple day or an astrology entry
 * 
 */
public class ForecastData {

	/**
	 * The day the entry is for
	 */
	private String weekday = null;
	
	/**
	 * Is this a text forecast day
	 */
	private boolean detailedForecast = false;
	
	/**
	 * The text forecast
	 */
	private String detailedText = null;
	
	/**
	 * The URL of the condition icon
	 */
	private String iconURL = null;
	
	/**
	 * The forecast conditions
	 */
	private String conditions = null;
	
	/**
	 * The forecast high
	 */
	private String highTemp = null;
	
	/**
	 * The forecast low
	 */
	private String lowTemp = null;
	
	/**
	 * Is this a moon, sunrise or sunset entry
	 */
	private boolean astrologyForecast = false;
	
	/**
	 * 1 is sunrise, 2 is sunset and 3 is the moon
	 */
	private int astrologyType = 0;
	
	/**
	 * The percentage of the moon illuminated
	 */
	private String percentIlluminated = null;
	
	/**
	 * The sunrise time
	 */
	private String sunrise = null;
	
	/**
	 * The sunset time
	 */
	private String sunset = null;
	
	public String getWeekday() {
		return weekday;
	}

	public void setWeekday(String weekday) {
		this.weekday = weekday;
	}

	public boolean isDetailedForecast() {
		return detailedForecast;
	}

	public void setDetailedForecast(boolean detailedForecast) {
		this.detailedForecast = detailedForecast;
	}

	public String getDetailedText() {
		return detailedText;
	}

	public void setDetailedText(String detailedText) {
		this.detailedText = detailedText;
	}

	public String getIconURL() {
		return iconURL;
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	public String getConditions() {
		return conditions;
	}

	public void setConditions(String conditions) {
		this.conditions = conditions;
	}

	public String getHighTemp() {
		return highTemp;
	}

	public void setHighTemp(String highTemp) {
		this.highTemp = highTemp;
	}

	public String getLowTemp() {
		return lowTemp;
	}

	public void setLowTemp(String lowTemp) {
		this.lowTemp = lowTemp;
	}

	public boolean isAstrologyForecast() {
		return astrologyForecast;
	}

	public void setAstrologyForecast(boolean astrologyForecast) {
		this.astrologyForecast = astrologyForecast;
	}

	public int getAstrologyType() {
		return astrologyType;
	}

	public void setAstrologyType(int astrologyType) {
		this.astrologyType = astrologyType;
	}

	public String getPercentIlluminated() {
		return percentIlluminated;
	}

	public void setPercentIlluminated(String percentIlluminated) {
		this.percentIlluminated = percentIlluminated;
	}

	public String getSunrise() {
		return sunrise;
	}

	public void setSunrise(String sunrise) {
		this.sunrise = sunrise;
	}

	public String getSunset() {
		return sunset;
	}

	public void setSunset(String sunset) {
		this.sunset = sunset;
	}

}
