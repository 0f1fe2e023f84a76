/*
 * Passes messages handled on this handler's thread to the adapter given at construction, through
 * its handleResults method.
 */
package com.obrabex.android.weather.activities;

import android.os.Handler;
import android.os.Message;

public class PWSHandler extends Handler {

	private ActivityAdapter adapter = null;
	
	public PWSHandler(ActivityAdapter adapter) {
		super();
		this.adapter = adapter;
	}
	
	@Override
	public void handleMessage(Message msg) {
		this.adapter.handleResults(msg);
	}
}
