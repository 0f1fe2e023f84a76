package com.obrabex.android.utilities;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obrabex.android.weather.activities.ErrorActivity;

/**
 * No logging method writes anything; callers still build the message strings. An error reported
 * with a Context as its caller opens the error report with the error's stack trace.
 */
public class JLog {

	// Logging is switched off; the logging methods below write nothing.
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
		if (caller instanceof Context) {
			Intent errorIntent = new Intent((Context) caller, ErrorActivity.class);
			errorIntent.setAction(ExceptionHelper.getFullMessage(t));
			errorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			((Context) caller).startActivity(errorIntent);
		}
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
