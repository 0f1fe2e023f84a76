package com.obrabex.android.utilities.weather.data;

/**
 * One labelled row of current conditions from the Weather Underground
 * 
 */
public class CurrentData {

	/**
	 * The row label, such as "Temperature: "
	 */
	private String label = null;
	
	/**
	 * The value shown beside the label
	 */
	private String data = null;
	
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

}
