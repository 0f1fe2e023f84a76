/*
 * Asks the user whether to e-mail an error report and acts on the answer. onCreate builds a
 * three-row table in code: a version title, the question, and Yes/No buttons. Both buttons share
 * one click listener that tells them apart by their view tags. The text handed to the e-mail
 * helper is the action string of the launching intent.
 */
package com.obrabex.android.weather.activities;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obrabex.R;
import com.obrabex.android.utilities.EmailHelper;
import com.obrabex.android.utilities.JLog;

public class ErrorActivity extends Activity
{
	
	private static final String TAG = "ErrorActivity";
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		
    	try
		{
    		super.onCreate(savedInstanceState);
    		setContentView(R.layout.error);
    		// The result stays cancelled because neither button path sets another before finish().
    		setResult(RESULT_CANCELED);
    		TableLayout tl = (TableLayout) findViewById(R.id.errorlayout);
    		tl.setShrinkAllColumns(true);
    		TableRow tr = new TableRow(this);
			TableRow.LayoutParams params = new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			TextView title = new TextView(this);
			title.setLayoutParams(params);
			title.setText("PWS Widget Version: 1.5.2");
			title.setTextSize(20);
			title.setPadding(0, 0, 0, 10);
			title.setTypeface(Typeface.DEFAULT_BOLD);
			tr.addView(title);
			tr.setLayoutParams(new TableRow.LayoutParams(
					TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
			tl.addView(tr, new TableLayout.LayoutParams(
					TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
    		tr = new TableRow(this);
    		params = new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			TextView message = new TextView(this);
			message.setLayoutParams(params);
			message.setText("An unexpected error has occurred.  Will " +
					"you allow this application to an email regarding this issue to the developer?");
			message.setTextSize(14);
			message.setPadding(0, 0, 0, 10);
			tr.addView(message);
			tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
			tl.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
    		tr = new TableRow(this);
    		Button yesButton = new Button(this);
    		// The buttons reuse the message row's centred layout params.
    		yesButton.setLayoutParams(params);
			Button noButton = new Button(this);
			noButton.setLayoutParams(params);
			yesButton.setText("Yes");
			noButton.setText("No");
			tr.addView(yesButton);
			// Tags, not the visible labels, are what onClick compares, so changing the button text
			// does not change behaviour.
			yesButton.setTag("Yes");
			tr.addView(noButton);
			noButton.setTag("No");
			yesButton.setOnClickListener(mOnClickListener);
			noButton.setOnClickListener(mOnClickListener);
			tl.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
    			
		}
		catch (Exception e)
		{
			JLog.e(TAG, "Error while working with previous error: ", e);
		}
		
	}
	
	View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		
        public void onClick(View v) 
        {
        	
        	try 
        	{
        		// A view without a tag yields null, which the check below treats the same as No.
        		String text = (String) v.getTag();
        		// The e-mail goes out only for Yes and only when the intent carries an action,
        		// since that action string is what sendEmail receives.
        		if (text != null && (text.equals("Yes")) && getIntent().getAction() != null)
            	{
        			EmailHelper.sendEmail(ErrorActivity.this, getIntent().getAction());
        	    }
			}
        	catch (Throwable t)
        	{
        		JLog.e(TAG, "An error has occurred: ", t);
        	}
        	finally
        	{
        		// In finally so the screen closes after either answer, including when sending
        		// throws.
        		ErrorActivity.this.finish(); 
        	}
            
        }
        
    };
    
}
