/*
 * Sends a broadcast of a main intent with the home category, shows the stub string as a long
 * toast, and finishes at once; onStart is overridden to do nothing.
 */
package com.obrabex.android.weather.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.obrabex.R;

public class StubActivity extends Activity {

	
    protected void onCreate(Bundle savedInstanceState) {
              
    	sendBroadcast(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
		Toast.makeText(this, R.string.stub, Toast.LENGTH_LONG).show();
		finish();
        super.onCreate(savedInstanceState);
		
    
    }
    
    protected void onStart() {
    }
}
