package com.obrabex.android.utilities;

import android.content.Context;
import android.content.Intent;

public class EmailHelper {

	private final static String DEST_EMAIL = "support@example.com";
	private final static String TAG = "EmailHelper";
	/**
	 * Sends an email
	 * 
	 * @param ctx
	 * @param text
	 */
	public final static void sendEmail(Context ctx, String text) {
		
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        
        i.setType("text/plain");
        
        i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{DEST_EMAIL});
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, "PWS Widget Error");
        i.putExtra(android.content.Intent.EXTRA_TEXT, text);
        
        // Required because ctx may not be an Activity, and starting an activity from a
        // non-Activity context needs a new task; the chooser is what gets started, so it carries
        // the flag too.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // Failures, such as no app handling ACTION_SEND, are logged and swallowed.
        try {
            ctx.startActivity(Intent.createChooser(i, "Send mail...").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable t) {
            JLog.e(TAG, "Error sending email: ", t);
        }
        
	}
	
}
