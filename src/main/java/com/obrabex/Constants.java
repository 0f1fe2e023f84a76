/*
 * Collects fixed values used across the app: the version string with its release notes, the key
 * strings under which settings and state are saved and read, timing and location-update figures,
 * and integer slots for the parts of a weather reading. Every member is static final and set once
 * when the class loads.
 */
package com.obrabex;

import android.location.LocationManager;

public class Constants {
	
	/**
	 * Read from the running system at class load rather than written as a literal, so it matches
	 * the platform's own line ending.
	 */
	public static final String NL = System.getProperty("line.separator");
	
	public static final String VERSION = "1.5.2";
	/**
	 * Release notes for VERSION, one line per entry; the comma after the last entry is legal Java
	 * and adds no empty element.
	 */
	public static final String[] NEW_FEATURES_TXT = {		
		"Corrected problem where widget wasn't fully functional under ICS.",
		"Fixed some minor issues.",
		"More updates to come.",
		"Tested on Android 2.2, 2.3 and 4",
	};
	public static final String PREF_FILE = "PWSPrefsFile";
    public static final String PREFS_NAME = "com.obrabex.PWSPrefs";
    /**
     * Keys from here down are the strings under which values are saved; changing a key's text
     * leaves values saved under the old text unread.
     */
    public static final String ARPT_CODE = "AirportCode";
    public static final String LAT = "CurrentArptLat";
    public static final String LON = "CurrentArptLon";
    public static final String ALERT_KEY = "AlertKey";
    public static final String WARNING = "WarningKey";
    public static final String STATION_LOCATION = "StationLocationKey";
    public static final String FAV_KEY = "favKey";
    public static final String CITY = "CurrentCityKey";
    public static final String TYPE = "CurrentTypeKey";
    public static final String FAVORITES = "favorites";
    public static final String CURRENT_ALT = "CurrentAlt";
    public static final String CURRENT_LOCATION = "CurrentLocation";
    public static final String DIRECT_STATION = "DirStation";
    public static final String CONDITIONS_KEY = "ConditionsKey";
    /**
     * Network-based location is the default source rather than GPS.
     */
    public static final String DEFAULT_PROVIDER = LocationManager.NETWORK_PROVIDER;
    public static final String FIX_OBTAINTED = "FixObtainedFlag";
    public static final String FIX_ACCURACY = "FixAccuracy";
    public static final String USING_ARPT = "UsingAirport";
    public static final String USE_LOCATION_SVC = "UseLocSvc";
    public static final String STATION_PREF = "station_id";
    
    public static final String PRESSURE_PREFERENCE = "Pressure_Preference";
    public static final String PRECIP_PREFERENCE = "Precip_Preference";
    public static final String SPEED_PREFERENCE = "SpeedPreference";
    
    public static final String TEMPERATURE_PREFERENCE = "Temperature_Preference";
    public static final String UPDATE_INTERVAL = "UpdateIntervalPreference";
    
    public static final String USE_GPS = "UseGPSPref";
    public static final String USE_NETWORK = "UsgNetworkPref";
    public static final String SHOW_ALERTS = "ShowAlertsPref";
    public static final String COMPACT_VIEW_PREF = "ShowWindPref";
    public static final String SHOW_MIL_PREF = "ShowMilTimePref";
    public static final String INCLUDE_ARPT_PREF = "IncludeArptPref";
    public static final String INCLUDE_MADIS_PREF = "IncludeMadisPref";
    public static final String STATION_SET = "StationSet";
    public static final String COLOR_PREF = "ColorPreference";
    public static final String AUTO_THEME_ENABLED = "AutoThemeEnabled";
    public static final String FONT_COLOR_PREF = "FontColorPreference";
    /**
     * The key text embeds the same number as VERSION, so the flag it names belongs to that one
     * release; a key built for another version would start out unset.
     */
    public static final String NEW_FEATURES_SHOWN = "1.5.2NewFeaturesShown";
    public static final int PWS_ALERT = 39030;
    /**
     * The widget base reads this back with Boolean.parseBoolean, so only a stored "true" (in any
     * case) counts as configured, and a missing value counts as not configured.
     */
    public static final String CONFIGURED = "PWSConfiguredState";
    public static final String PERSISTENT_PREF_INIT = "PERS_PREF_INITED";
    /**
     * The widget base stores the fully qualified class name of the active widget size here, for
     * example "com.obrabex.PWSWidgetProviderSmall".
     */
    public static final String WIDGET_STYLE = "PWSWidgetStyle";
    public static final String NO_WIDGET_INSTANCE = "N/A";
    
    public static final String MAP_LAST_POINT = "MapLstPt";
    public static final String MAP_TRAFFIC_MODE = "MapTrfcMd";
    public static final String MAP_SATELLITE_MODE = "MapSatMd";
    
    public static final String ZIP_KEY = "pwszip";
    
    public static final int TIMEOUT = 8000;
    public static final int LEVEL = 3;
    /**
     * Fifteen minutes in milliseconds: 1000 × 60 × 15 = 900000.
     */
    public static final int MIN_GPS_TIME = 1000 * 60 * 15;
    public static final int MIN_GPS_DISTANCE = 0;
    /**
     * 300000 = 5 × 60 × 1000, which is five minutes if counted in milliseconds as MIN_GPS_TIME is.
     */
    public static final long CURRENT_CONDITIONS_UPD_INTERVAL = 300000;
    
    /**
     * Consecutive slots 0 through 13, fourteen in all; a new part takes 14, and renumbering an
     * existing one changes which slot every user of that constant reads.
     */
    public static final int 		CONDITION_CITY = 0;
    public static final int 		CONDITION_TEMP = 1;
    public static final int 		CONDITION_HUMIDITY = 2;
    public static final int 		CONDITION_WIND_SPD = 3;
    public static final int 		CONDITION_WIND_DIR = 4;
    public static final int 		CONDITION_WIND_GUST = 5;
    public static final int 		CONDITION_PRESSURE = 6;
    public static final int 		CONDITION_DEWPOINT = 7;
    public static final int 		CONDITION_HEAT_INX = 8;
    public static final int 		CONDITION_WIND_CHILL = 9;
    public static final int 		CONDITION_DAILY_RAIN = 10;
    public static final int 		CONDITION_LAST_UPD = 11;
    public static final int 		CONDITION_REPORTING_STATION = 12;
    public static final int			CONDITION_LATITUDE_LONGITUDE = 13;
 
    public static final String NO_RESPONSE_TXT = "An error has occurred.  The Weather Underground data feed may be down.  Please try again later.";
}
