package com.obrabex.android.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * This is a handy utility class that handles the annoyting showing and
 * dispatching of alert messages.
 *
 */
public class Alert {

    private static final String TAG = "Alert";

    // Choice indicators
    public static final int YES_CHOICE = 1;
    public static final int NO_CHOICE = 2;
    public static final int CANCEL_CHOICE = 3;

	/**
	 * Shared by both confirm dialogs. It is reset to -1 before each dialog is shown, so -1 means
	 * no button handler has run yet.
	 */
	private static int choice = -1;
	
	
	// ------------------------------------------------------------- //
	// Public Methods
	// ------------------------------------------------------------- //

	
	/**
	 * Shows a basic title/description dialog
	 * 
	 * @param context
	 * @param title
	 * @param message
	 */
	public static final void showOKDialog(Context context, String title, String message) {
		
      AlertDialog.Builder ad = new AlertDialog.Builder(context);
      // The handler does nothing. The button click alone dismisses the dialog.
      ad.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface arg0, int arg1) {
       
         }
      });
      ad.setMessage(message);
      ad.setTitle(title);
      ad.show();
      
	}
	
	/**
	 * Shows a basic toast message
	 * 
	 * @param context
	 * @param message
	 * @param longDisplay
	 */
	public static final void showToastMessage(Context context, final String message, final boolean longDisplay) {
		
		new Runnable() {

			@Override
			public void run() {
				Toast.makeText(context.getApplicationContext(), message, longDisplay == true ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
			
		}.run();
	}
	
	/**
	 * Shows a yes/no confirm dialog, returns a value indicating the user's
	 * decision.
	 * 
	 * @param context
	 * @param title
	 * @param message
	 * @return YES_CHOICE, NO_CHOICE
	 */
	public static int showYesNoConfirmDialog(Context context, String title, String message) {
		
		// Clear the result of any earlier dialog so a stale YES or NO is not returned.
		choice = -1;
    	    
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        ad.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface arg0, int arg1) {
              choice = YES_CHOICE;
           }
        });
        
        ad.setNegativeButton("No", new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface arg0, int arg1) {
        	   choice = NO_CHOICE;
           }
        });

        ad.setMessage(message);
        ad.setTitle(title);
        ad.show();
        
        // The result is read as soon as show() returns, before any later click changes choice.
        JLog.i(TAG, "Choice made: " + choice);
        
        return choice;
        
	}
    
	/**
	 * Shows a yes/no/cancel confirm dialog, returns a value indicating the user's
	 * decision.
	 * 
	 * @param context
	 * @param title
	 * @param message
	 * @return YES_CHOICE, NO_CHOICE, CANCEL_CHOICE
	 */
    public static int showYesNoCancelConfirmDialog(Context context, String title, String message) {
		
		// Same reset as the yes/no dialog. Both methods write the same static field.
		choice = -1;
        
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        ad.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				choice = YES_CHOICE;
			}

        });
        
        // The neutral button serves as Cancel and sits between Yes and No.
        ad.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				choice = CANCEL_CHOICE;
			}

        });
        
        ad.setNegativeButton("No", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				choice = NO_CHOICE;
			}

        });
        
        ad.setMessage(message);
        ad.setTitle(title);
        ad.show();
        
        return choice;
        
	}

}
