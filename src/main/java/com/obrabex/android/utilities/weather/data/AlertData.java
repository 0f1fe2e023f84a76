package com.obrabex.android.utilities.weather.data;

/**
 * Alert from the Weather Underground
 * 
 */
public class AlertData {

	/**
	 * Description of the Alert
	 */
	private String alertText = null;
	
	/**
	 * The alert message description to further detail the alert message text.
	 */
	private String description = null;
	
	/**
	 * The epoch time the alert was created
	 */
	private String epochCreateTime = null;
	
	/**
	 * The expiration time of the alert 
	 */
	private String expirationTime = null;
	
	/**
	 * Has the alert been shown to the app
	 */
	private boolean beenSeen = false;
	
	/**
	 * boolean field to represent a warning.  If false this is an advisory.
	 */
	private boolean warning = false;

	/**
	 * All fields start null or false, and AlertsActivity builds a placeholder alert with only its
	 * text set, so description, creation time and expiration time may be null when read back.
	 */
	public boolean isWarning() {
		return warning;
	}

	public void setWarning(boolean warning) {
		this.warning = warning;
	}

	public boolean isBeenSeen() {
		return beenSeen;
	}

	public void setBeenSeen(boolean beenSeen) {
		this.beenSeen = beenSeen;
	}

	public String getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(String expirationTime) {
		this.expirationTime = expirationTime;
	}

	public String getAlertText() {
		return alertText;
	}

	public void setAlertText(String alertText) {
		this.alertText = alertText;
	}

	public String getEpochCreateTime() {
		return epochCreateTime;
	}

	public void setEpochCreateTime(String epochCreateTime) {
		this.epochCreateTime = epochCreateTime;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
}
