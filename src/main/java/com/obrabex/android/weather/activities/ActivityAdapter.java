package com.obrabex.android.weather.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obrabex.android.utilities.EmailHelper;
import com.obrabex.android.utilities.JLog;

/**
 * Abstract base class for driving the retrieval of weather data and displaying
 * to the users in their desired fashion.
 * 
 */
public abstract class ActivityAdapter extends Activity implements Runnable {

	private static final String TAG = "ActivityAdapter";
	
	protected Handler handler = null;
	
	protected ProgressDialog pd = null;
	
	/**
	 * Stays INVALID_APPWIDGET_ID unless a subclass reads it from the launch extras.
	 */
	protected int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	
	/**
	 * Pass the results on to the handler, logging any error it raises.
	 * @param message The results of  processing.
	 */
	protected void dispatchResultHandling(Message message) {
		// Throwable is caught so that any error while building the screen is logged here rather
		// than thrown back to the caller.
		try {
			handleResults(message);
		} catch (Throwable t) {
			JLog.e(TAG,
					"An error occurred handling results: ", t);
		}
	}
	
	/**
	 * Ask the user whether diagnostic data may be e-mailed to the developer.
	 * @param ctx The context used to send the e-mail.
	 * @param message The diagnostic data to send.
	 */
	protected void reportDiagnostic(final Context ctx, final String message) {
		// The dialog is tied to this activity, while the e-mail is sent through ctx. "No" does
		// nothing beyond the dialog's own dismissal.
		final AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface arg0, int arg1) {
						EmailHelper.sendEmail(ctx, message);
					}
				});

		ad.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface arg0, int arg1) {
					}
				});

		ad.setMessage("An error has occurred.  Can diagnostic data be sent to the developer?");
		ad.setTitle("Send Email");
		ad.show();
	}
	
	/**
	 * Determine if the text is empty or not.
	 * @param text The text to examine.
	 * @return Is this string empty or not.
	 */
	protected boolean isEmpty(String text) {
		// Null, "" and whitespace-only text such as "   " all count as empty.
		boolean empty = true;
		if(text != null && text.trim().length() > 0) {
			empty = false;
		}
		return empty;
	}
	

	/**
	 * Notify the user of an error message.
	 * 
	 * @param tl
	 *            The calling table layout view.
	 */
	protected void showNoResponseMessage(TableLayout tl) {
		// This row uses fixed colors rather than the theme. A failure is logged and swallowed, and
		// nothing is added to the table if it happens before the final addView.
		try {
			final TableRow tr = new TableRow(this);
			tr.setLayoutParams(new TableRow.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			tr.setBackgroundColor(Color.rgb(51, 153, 255));

			final TextView value = new TextView(this);
			value.setMaxLines(3);
			value.setTextColor(Color.BLACK);
			value.setTextSize(14);

			final TableRow.LayoutParams params = new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			params.leftMargin = 10;

			value.setLayoutParams(params);
			value.setText("An error has occurred.  The Weather Underground data feed may be down.  Please try again later.");
			tr.addView(value);

			tl.addView(tr, new TableLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		} catch (Exception e) {
			JLog.e(TAG, "An error has occurred: ", e);
		}
	}
	
	/**
	 * An abstract method to drive the handling of results from a worker thread.
	 * @param message The message with results included.
	 */
	protected abstract void handleResults(Message message); 
	
}
