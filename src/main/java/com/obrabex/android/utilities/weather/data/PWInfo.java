package com.obrabex.android.utilities.weather.data;

/**
 * A personal weather station or airport found near a location
 * 
 */
public class PWInfo {

	/**
	 * The station id, or the ICAO code of an airport
	 */
	private String id = null;
	
	/**
	 * The station's neighborhood
	 */
	private String neighborhood = null;
	
	/**
	 * The station's city
	 */
	private String city = null;
	
	/**
	 * The station's state
	 */
	private String state = null;
	
	/**
	 * The distance from the location in whole miles
	 */
	private String distance = null;
	
	/**
	 * The type of the location searched
	 */
	private String type = null;
	
	/**
	 * Is this station an airport
	 */
	private boolean airport = false;
	
	/**
	 * The latitude of the closest airport
	 */
	private String lat = null;
	
	/**
	 * The longitude of the closest airport
	 */
	private String lon = null;
	
	/**
	 * The code of the closest airport
	 */
	private String closestAirport = null;
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNeighborhood() {
		return neighborhood;
	}

	public void setNeighborhood(String neighborhood) {
		this.neighborhood = neighborhood;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isAirport() {
		return airport;
	}

	public void setAirport(boolean airport) {
		this.airport = airport;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public String getClosestAirport() {
		return closestAirport;
	}

	public void setClosestAirport(String closestAirport) {
		this.closestAirport = closestAirport;
	}

	@Override
	public String toString() {
		return id + ", " + neighborhood + ", " + city + ", " + state + ", " + distance + " mi, airport: " + airport + ", closest airport: " + closestAirport;
	}

}
