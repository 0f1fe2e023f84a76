package com.obrabex.android.utilities;

import com.obrabex.android.utilities.weather.data.AlertData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class WxAlertHelper {
	
	private static final String TAG = "WxAlertHelper";
	/**
	 * Keys are the epoch followed directly by the alert description. removeAlert expects this full
	 * combined key.
	 */
	private static final Map<String, AlertData> ALERT_CACHE = new HashMap<String, AlertData>();
	
	/**
	 * Clear the cache.
	 * 
	 */
	public static void clear() {
		
		ALERT_CACHE.clear();
		
	}
	
	/**
	 * Removes expired alerts from the cache.
	 * 
	 */
	public static void expirationCheck() {
		
		try {

			long current = System.currentTimeMillis();
			
			Set<Map.Entry<String,AlertData>> set = ALERT_CACHE.entrySet();
			
			Iterator<Map.Entry<String,AlertData>> iter = set.iterator();
			
			while (iter.hasNext()) {
				
				Map.Entry<String,AlertData> entry = iter.next();
				
				AlertData alertData = entry.getValue();
				
				// Expiration times are epoch milliseconds stored as text. A non-numeric one stops
				// the sweep there, and later entries are left unchecked.
				long exp = Long.parseLong(alertData.getExpirationTime());
				
				if (current >= exp) {
					JLog.i(TAG, "Removing expired alert");
					iter.remove();
				}
				
			}
			
		} catch (NumberFormatException e) {
			
			JLog.e(TAG, "An error has occurred: ", e);
			
		}
		
	}
	
	/**
	 * Checks to see if this alert has been seen.
	 * 
	 * @param epoch
	 * @param description
	 * @return
	 */
	public static boolean isNewAlert(String epoch, String description) {
		
		boolean val = false;
		
		try {
			
			JLog.i(TAG, "entering");
			
			// Expired alerts are dropped first, so one seen earlier but since expired counts as
			// new again.
			expirationCheck();
			
			JLog.i(TAG, "Epoch: " + epoch);
			
			AlertData data = ALERT_CACHE.get(epoch + description);
			
			// True when the alert is not cached or not yet marked seen. Returns false if anything
			// threw.
			val = data == null || data.isBeenSeen() == false;
			
			JLog.i(TAG, "isNewAlert: " + val);
			
		} catch (Exception e) {
			
			JLog.e(TAG, "An error has occurred: ", e);
			
		}
		
		return val;
		
	}

	/**
	 * Adds the alert to the cache.
	 * 
	 * @param epoch
	 * @param alert
	 */
	public static void addAlert(String epoch, AlertData alert) {
		
		// The key uses the alert's own description. Callers of isNewAlert and markAlert must pass
		// that same text to match it.
		ALERT_CACHE.put(epoch + alert.getDescription(), alert);
		
	}
	
	/**
	 * Removes the alert from the cache.
	 * 
	 * @param key
	 */
	public static void removeAlert(String key) {
		
		ALERT_CACHE.remove(key);
		
	}
	
	/**
	 * Marks the alert as having been seen.
	 * 
	 * @param epoch
	 * @param description
	 */
	public static void markAlert(String epoch, String description) {
		
		AlertData data = ALERT_CACHE.get(epoch + description);
		
		// Alerts not in the cache, or already expired, are ignored.
		if (data != null) {
			
			data.setBeenSeen(true);
			
		}
		
	}

}
