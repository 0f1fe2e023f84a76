/*
 * Looks up weather stations near a query through a geo-lookup XML service and turns them into
 * PWInfo entries. These are personal stations, optionally airports, or a single entry carrying the
 * service's error title. init from URLDAO fills the inherited document, which getStations walks
 * with DOM tag lookups. The first airport with a usable ICAO code is found separately, and its
 * code and coordinates are copied onto every returned entry. Any exception, including a missing
 * pws or airport element, is logged and the call returns null.
 */
package com.obrabex.android.utilities.weather;

import com.obrabex.android.utilities.JLog;
import com.obrabex.android.utilities.weather.data.PWInfo;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StationLookupWeatherDAO extends URLDAO {
	private static final String TAG = "StationLookupWeatherDAO";
	private static final String URL = "http://api.wunderground.com/auto/wui/geo/GeoLookupXML/index.xml?query=";
	
	/**
	 * zip is appended to the URL as given; URLDAO.init only turns spaces into %20. includeMadis
	 * keeps station ids starting with M, and includeAirports appends every airport station after
	 * the personal ones.
	 */
	public PWInfo[] getStations(String zip, boolean includeAirports, boolean includeMadis) throws Exception {
		PWInfo [] displayResults = null;
		
		try {
			JLog.i(TAG, "Getting station data for value: " + zip);
			String city = null;
			String state = null;
			String distance = null;
			String neighborhood = null;
			String id = null;
			Node node = null;
			String airportCode = null;
			
			String arptLat = null;
			String arptLon = null;
			
			init(URL + zip);
			
			ArrayList<PWInfo> stationList = new ArrayList<PWInfo>();
			// Any wui_error element picks the error branch. Otherwise location, pws and airport
			// are all expected, and a missing one throws because item(0) is null.
			NodeList pwsSection = document.getElementsByTagName("wui_error");
			if (pwsSection.getLength() <= 0) {
				//no error
				Element location = (Element)document.getElementsByTagName("location").item(0);
				// getAttribute gives an empty string when the type attribute is absent; the value
				// is copied onto every entry.
				String locationType = location.getAttribute("type");
				
				JLog.i(TAG, "Location Type: " + locationType);
				
				NodeList pwsElements = document.getElementsByTagName("pws");
				
				Element pwsElement = (Element)pwsElements.item(0);
				NodeList pwsStations = pwsElement.getElementsByTagName("station");
				for (int i=0; i<pwsStations.getLength(); i++) {
					Element stationElement = (Element)pwsStations.item(i);
					// Each field is reset per station because the variables are shared across
					// iterations; without this, an empty element would inherit the previous
					// station's value.
					id = null;
					
					node = stationElement.getElementsByTagName("id").item(0).getFirstChild();
					if (node != null) {
						id = node.getNodeValue();
						// A station whose id element is empty has a null id and is kept even when
						// MADIS stations are skipped.
						if (!includeMadis) {
							// toUpperCase makes the check case-insensitive, so "m123" is skipped
							// too.
							if(id.toUpperCase().startsWith("M")){
								//skip MADIS stations
								continue;
							}
						}
					}
					
					distance = null;
					node = stationElement.getElementsByTagName("distance_mi").item(0).getFirstChild();
					if (node != null) {
						distance = trim(node.getNodeValue());
					}
					
					neighborhood = null;
					node = stationElement.getElementsByTagName("neighborhood").item(0).getFirstChild();
					if (node != null) {
						neighborhood = trim(node.getNodeValue());
					}
					
					city = null;
					node = stationElement.getElementsByTagName("city").item(0).getFirstChild();
					if (node != null) {
						city = trim(node.getNodeValue());
					}
					
					state = null;
					node = stationElement.getElementsByTagName("state").item(0).getFirstChild();
					if (node != null) {
						state = trim(node.getNodeValue());
					}
					
					// An empty neighborhood falls back to the label "city, state", such as
					// "Austin, TX".
					if ((neighborhood == null) || (neighborhood.length() == 0)) {
						neighborhood = city + ", " + state; 
					}
					
					PWInfo info = new PWInfo();
					info.setNeighborhood(neighborhood);
					info.setCity(city);
					info.setState(state);
					info.setDistance(distance);
					info.setId(id);
					info.setType(locationType);
					
					stationList.add(info);
				}
				
				Element airportSection = (Element)document.getElementsByTagName("airport").item(0);
				NodeList airportStations = airportSection.getElementsByTagName("station");//Use the first airport with a valid code
				for (int i=0; i<airportStations.getLength(); i++) {
					Element stationElement = (Element)airportStations.item(i);
					node = stationElement.getElementsByTagName("icao").item(0).getFirstChild();
					// Blank codes and "----" are passed over, and the loop stops at the first
					// usable airport. That airport's lat and lon elements must hold text, or
					// getNodeValue is called on a null node and the call fails.
					if ((node != null) && (node.getNodeValue().trim().length() != 0) && (!node.getNodeValue().equals("----"))) {
						airportCode = trim(node.getNodeValue());
						node = stationElement.getElementsByTagName("lat").item(0).getFirstChild();
						JLog.i(TAG, "Setting lat: " + node.getNodeValue());
						arptLat = trim(node.getNodeValue());
						node = stationElement.getElementsByTagName("lon").item(0).getFirstChild();
						JLog.i(TAG, "Setting lon: " + node.getNodeValue());
						arptLon = trim(node.getNodeValue());
						break;
					}
				}
				
				// Unlike the search above, every airport is added here, including ones with blank
				// or "----" codes; ids are the untrimmed ICAO text.
				if (includeAirports) {
					//Add all the airports
					NodeList arptSection = document.getElementsByTagName("airport");
					Element arptElement = (Element)arptSection.item(0);
					NodeList arptStations = arptElement.getElementsByTagName("station");
					for (int i=0; i<arptStations.getLength(); i++) {
						city = null;
						state = null;
						id = null;
						
						String lat = null;
						String lon = null;
						
						Element stationElement = (Element)arptStations.item(i);
						node = stationElement.getElementsByTagName("city").item(0).getFirstChild();
						if (node != null) {
							city = trim(node.getNodeValue());
						}
						
						node = stationElement.getElementsByTagName("state").item(0).getFirstChild();
						if (node != null) {
							state = trim(node.getNodeValue());
						}
						
						node = stationElement.getElementsByTagName("icao").item(0).getFirstChild();
						if (node != null) {
							id = node.getNodeValue();
						}
						
						node = stationElement.getElementsByTagName("lat").item(0).getFirstChild();
						if (node != null) {
							lat = node.getNodeValue();
						}
						
						node = stationElement.getElementsByTagName("lon").item(0).getFirstChild();
						if (node != null) {
							lon = node.getNodeValue();
						}
						
						// Airports always get the "city, state" label; no neighborhood element is
						// read for them.
						neighborhood = city + ", " + state; 
						
						PWInfo info = new PWInfo();
						info.setNeighborhood(neighborhood);
						info.setCity(city);
						info.setState(state);
						info.setId(id);
						info.setAirport(true);
						info.setType(locationType);
						// These per-airport coordinates are replaced by the closest airport's
						// coordinates in the final loop.
						info.setLat(lat);
						info.setLon(lon);
						
						stationList.add(info);
					}
				}
			} else {
				Element errorElement = (Element)pwsSection.item(0);
				NodeList titleList = errorElement.getElementsByTagName("title");
				
				String reason = null;
				if (titleList.getLength() > 0) {
					node = titleList.item(0).getFirstChild();
					if (node != null) {
						reason = node.getNodeValue();
						PWInfo info = new PWInfo();
						// The error title fills the neighborhood slot, wrapped in asterisks, with
						// the other fields empty. A missing or empty title adds nothing, and the
						// call returns null.
						info.setNeighborhood("** " + reason + " **");
						info.setCity("");
						info.setState("");
						info.setDistance("");
						info.setId("");
						// Gives the error entry an empty closest-airport code instead of null; its
						// lat and lon stay null.
						airportCode = "";
						stationList.add(info);
					}
				}
			}
			
			if (stationList.size() > 0) {
				displayResults = new PWInfo[stationList.size()];
				displayResults = stationList.toArray(displayResults);
				
				// Every entry, airports included, gets the closest airport's code and coordinates
				// from the search above.
				for (PWInfo result : displayResults) {
					result.setClosestAirport(airportCode);
					result.setLat(arptLat);
					result.setLon(arptLon);
				}
			}
		} catch (Exception e) {
			JLog.e(TAG, "An error has occurred: ", e);
		}
		
		return displayResults;
	}
	
	/**
	 * Collapses runs of two or more spaces into one, so "Oak  Park" becomes "Oak Park". Ends are
	 * not stripped, so "   x" becomes " x". Null becomes an empty string, though callers here pass
	 * only non-null text.
	 */
	private String trim(String input){
		return (input != null) ? input.replaceAll(" {2,}", " ") : "";
	}
	
	public static void main(String[] args) throws Exception {
		// Queries by a coordinate pair instead of a zip, with airports included and MADIS stations
		// skipped, and prints each entry's toString.
		PWInfo [] stations = new StationLookupWeatherDAO().getStations("71.326874,-77.6666718", true, false);
		for (PWInfo info : stations) {
			System.out.println("Record: [" + info + "]");
		}
	}
}
