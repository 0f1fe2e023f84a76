package com.obrabex.android.utilities;

import android.util.Log;

/**
 * Every logging method discards its arguments. Callers still build the message strings, but
 * nothing is written.
 */
public class JLog {

	// Logging is switched off; the logging methods below do nothing.
	private static final boolean LOGGABLE = false;
	
	public static void d(String tag, String msg) {
		
	}
	
	public static void i(String tag, String msg, Object caller) {
		
	}
	
	public static void i(String tag, String msg) {
		i(tag, msg, null);
	}
	
	public static void w(String tag, String msg) {
		
	}
	
	public static void e(String tag, String msg, Throwable t, Object caller) {
		
	}
	
	public static void e(String tag, String msg, Throwable t) {
		e(tag, msg, t, null);
	}
	
	public static void e(String tag, String msg) {
		
	}
	
	private static boolean isLoggable(String tag, int level) {
		
		return level >= Log.DEBUG;
		
	}
	
}
