/*
 * Shows the weather alerts for the saved postal code. onCreate puts up a progress dialog and
 * starts run on a new thread. run asks the DAO whether any alert exists and fills the alerts
 * field, or stores a single placeholder when none do, then always sends an empty message to the
 * handler. handleResults reads that field rather than the message: it draws one row per alert,
 * clears the alert flag and notifications, and asks the widget service to refresh.
 */
package com.obrabex.android.weather.activities;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obrabex.R;
import com.obrabex.android.utilities.JLog;
import com.obrabex.android.utilities.ThemeHelper;
import com.obrabex.android.utilities.WxAlertHelper;
import com.obrabex.android.utilities.weather.AlertDAO;
import com.obrabex.android.utilities.weather.data.AlertData;

/**
 * The screen for displaying alerts to the users.
 * 
 */
public class AlertsActivity extends ActivityAdapter {
	
	private static final String TAG = "AlertsActivity";
	
	/**
	 * The widget action re-uses the alerts screen.
	 */
	public static final String WIDGET_ACTION = "AlertsDisplay";
	
	/**
	 * The pd.
	 */
	private ProgressDialog pd = null;
	
	/**
	 * The alert handler.
	 */
	private PWSHandler handler = null;
	
	/**
	 * The alert DAO.
	 */
	private AlertDAO dao = null;
	
	/**
	 * The alerts.
	 */
	private AlertData[] alerts = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.alerts);
			
			pd = ProgressDialog.show(this, "",
					"Retrieving Alerts from the Weather Underground", true);
			// dao and handler are created before the thread starts because run uses both; starting
			// the thread first could find them still null.
			dao = new AlertDAO();
			handler = new PWSHandler(this);
			
			final Thread thread = new Thread(this);
			thread.start();
		} catch (Exception e) {
			JLog.e(TAG, "An error has occurred: ", e);
		}
	}
	
	@Override
	protected void handleResults(final Message message) {
		try {
			pd.dismiss();
			
			boolean alt = false;
			
			// The layout is inflated again here so a fresh table takes the place of the one shown
			// by onCreate.
			setContentView(R.layout.alerts);
			final TableLayout tl = (TableLayout)findViewById(R.id.alertlayout);
			tl.setShrinkAllColumns(true);
			
			// alerts is null only when run failed before assigning it; when the area has no alerts
			// run still stores a placeholder, so that case takes the drawing path too.
			if (alerts != null && alerts.length > 0) {
				for (final AlertData alert : alerts) {
					final TableRow tr = new TableRow(this);
					tr.setBackgroundColor(ThemeHelper.getBackgroundColor(this));
					
					if (!alt) {
						tr.setBackgroundColor(
								ThemeHelper.getBackgroundColor(this));
						alt = true;
					} else {
						tr.setBackgroundColor(
								ThemeHelper.getBackgroundColor(this));
						alt = false;
					}
					
					final TextView alertView = new TextView(this);
					alertView.setTextSize(16);
					alertView.setTextColor(ThemeHelper.getForegroundColor(this));
					
					final TableRow.LayoutParams params = 
						new TableRow.LayoutParams(
								TableRow.LayoutParams.WRAP_CONTENT,
								TableRow.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER_HORIZONTAL;
					alertView.setLayoutParams(params);
					alertView.setText(alert.getAlertText());
					
					tr.addView(alertView);
					
					tr.setLayoutParams(new TableRow.LayoutParams(
							LayoutParams.FILL_PARENT, 
							LayoutParams.WRAP_CONTENT));
					
					tl.addView(tr, new TableLayout.LayoutParams(
							LayoutParams.FILL_PARENT, 
							LayoutParams.WRAP_CONTENT));
					// Each shown alert is passed on by its expiration time and description; the
					// placeholder alert built in run has neither set.
					WxAlertHelper.markAlert(alert.getExpirationTime(),
							alert.getDescription());
				}
				
				// Once the rows are drawn, the AlertKey preference is set to the text "false" and
				// every notification this app posted is cancelled.
				PWSConfig.savePref(this, "AlertKey", "false");	
				
				final NotificationManager mNotificationManager =
			         (NotificationManager) getSystemService(
			        		 NOTIFICATION_SERVICE);
				mNotificationManager.cancelAll();
				
				String widgetStyle = PWSConfig.getPref(this, "PWSWidgetStyle");
				// The service action defaults to the update action and is replaced by the
				// PWSWidgetStyle preference whenever that is set; setPackage keeps the intent
				// inside this app.
				String intent = "com.obrabex.pws.action.UPDATE";
				
				if (widgetStyle != null) {
					intent = widgetStyle;
				}
				
				this.startService(new Intent(intent).setPackage(getPackageName()));			
			} else {
				showNoResponseMessage(tl);
			}
		} catch (Exception e) {
			JLog.e(TAG, "An error has occurred: ", e);
		}
	} 
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() {
		try {
			// Looper.prepare gives this worker thread its own message queue; it may be called only
			// once per thread, which holds because onCreate starts a new thread each time.
			Looper.prepare();
			
			final String zipCode = PWSConfig.getPref(this, "pwszip");
			final boolean hasAlert = dao.hasAlert(zipCode);
			
			if (hasAlert) {
				alerts = dao.getAlertMessages(zipCode);
				JLog.i(TAG, "Alerts count: " + alerts.length);
			} else {
				final AlertData alert = new AlertData();
				alert.setAlertText("No Current Alerts for This Area");
				alerts = new AlertData[] {alert};
			}
			
		} catch (Exception e) {
			JLog.e(TAG, "Error pulling alert data: ", e);
		} finally {
			// Sent in finally so the UI side is signalled even when the DAO throws, letting
			// handleResults dismiss the dialog and fall back to the error row.
			handler.sendEmptyMessage(0);
		}
	}

}
