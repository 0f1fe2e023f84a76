/*
 * Extra-small widget receiver: it passes its own class to the shared base, so the base's saved
 * style and started service use this class, and wraps enable in logging.
 */
package com.obrabex;

import android.content.Context;

import com.obrabex.android.utilities.JLog;

public class PWSWidgetProviderExtraSmall extends PWSWidgetProviderBase {
	
	private static final String TAG = "PWSWidgetProviderExtraSmall";
	
	public PWSWidgetProviderExtraSmall() {
		
		super(PWSWidgetProviderExtraSmall.class);
	}
	
	@Override
	public void onEnabled(Context context) {
		
		try {
			JLog.i(TAG, "entering onEnabled()...");
			
			super.onEnabled(context);
			
			JLog.i(TAG, "exiting onEnabled()...");
		} catch (Exception e) {
			JLog.e(TAG, "Error has occurred: ", e);
		}
	}
}
