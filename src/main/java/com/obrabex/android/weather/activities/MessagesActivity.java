/*
 * Shows a list of new features: a bold heading, one numbered row per entry of
 * Constants.NEW_FEATURES_TXT, and an OK button that closes the screen. After the table is built it
 * saves a preference flag as true.
 */
package com.obrabex.android.weather.activities;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obrabex.Constants;
import com.obrabex.R;
import com.obrabex.android.utilities.JLog;

public class MessagesActivity extends Activity {

	private static final String TAG = "MessagesActivity";
	
	/**
	 * Set on the OK button; it only closes the activity.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		
		public void onClick(View v) {
		
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.messages);

			TableLayout tl = (TableLayout) findViewById(R.id.msglayout);
			tl.setShrinkAllColumns(true);

			TableRow tr = new TableRow(this);
			TableRow.LayoutParams params = new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL;

			TextView text = new TextView(this);
			text.setLayoutParams(params);
			text.setText("Version: 1.5.2 Changes");
			text.setTextSize(20);
			text.setPadding(0, 0, 0, 10);
			text.setTypeface(Typeface.DEFAULT_BOLD);
			tr.addView(text);
			tr.setLayoutParams(new TableRow.LayoutParams(
					TableRow.LayoutParams.FILL_PARENT,
					TableRow.LayoutParams.WRAP_CONTENT));

			tl.addView(tr, new TableLayout.LayoutParams(
					TableLayout.LayoutParams.FILL_PARENT,
					TableLayout.LayoutParams.WRAP_CONTENT));

			// Numbering starts at 1, so the first entry reads '1.  ' followed by its text.
			for (int i = 0; i < Constants.NEW_FEATURES_TXT.length; i++) {

				tr = new TableRow(this);
				text = new TextView(this);
				text.setTextSize(16);
				// Feature rows use fixed white text, while the heading keeps the default color.
				text.setTextColor(Color.WHITE);
				params = new TableRow.LayoutParams(
						TableRow.LayoutParams.WRAP_CONTENT,
						TableRow.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.LEFT;
				text.setLayoutParams(params);
				text.setText((i + 1) + ".  " + Constants.NEW_FEATURES_TXT[i]);
				text.setPadding(0, 0, 0, 20);
				tr.addView(text);
				tr.setLayoutParams(new TableRow.LayoutParams(
						TableRow.LayoutParams.FILL_PARENT,
						TableRow.LayoutParams.WRAP_CONTENT));

				tl.addView(tr, new TableLayout.LayoutParams(
						TableLayout.LayoutParams.FILL_PARENT,
						TableLayout.LayoutParams.WRAP_CONTENT));
			}

			// Adding ACK
			Button okButton = new Button(this);
			okButton.setOnClickListener(listener);
			okButton.setText("OK");
			okButton.setWidth(100);

			tr = new TableRow(this);
			params = new TableRow.LayoutParams(
			TableRow.LayoutParams.WRAP_CONTENT,
			TableRow.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL;

			okButton.setLayoutParams(params);
			tr.addView(okButton);
			tr.setLayoutParams(new TableRow.LayoutParams(
			TableRow.LayoutParams.FILL_PARENT,
			TableRow.LayoutParams.WRAP_CONTENT));
			// This is the last view added. The flag below is saved only if building got this far,
			// because any earlier exception jumps to the catch and leaves the flag unset.
			tl.addView(tr, new TableLayout.LayoutParams(
					TableLayout.LayoutParams.FILL_PARENT,
					TableLayout.LayoutParams.WRAP_CONTENT));
			
			// Set so you only see this once...
			PWSConfig.savePref(MessagesActivity.this,"1.5.2NewFeaturesShown", "true");

		} catch (Exception e) {
			JLog.e(TAG, "An error has occurred: ", e);
		}

	}

}
