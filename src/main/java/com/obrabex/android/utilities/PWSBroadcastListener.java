/*
 * Starts a service, named by the parent widget provider's class name, for every broadcast it
 * receives, whatever the action. The constructor only stores that provider; unRegister detaches
 * the receiver from the application context and then clears the provider's reference to it with
 * setPWSBroadcastReceiver(null).
 */
package com.obrabex.android.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obrabex.PWSWidgetProviderBase;

public class PWSBroadcastListener extends BroadcastReceiver {
   
   private static final String TAG = "PWSBroadcastListener";
   
   private PWSWidgetProviderBase parent = null;

   public PWSBroadcastListener(Context context, PWSWidgetProviderBase parent) {
      
      super();
      
      try {
         
         JLog.i(TAG, "Initializing the PWSBroadcastListener");
         
         this.parent = parent;
            
         JLog.i(TAG, "Initialization Complete");
         
      } catch (Exception e) {
         
         JLog.e(TAG, "Error has occurred: ", e);
         
      }

   }
   
   public void unRegister(Context context) {
      
      try {
         // This throws if the receiver was never registered on the application context; the catch
         // then skips clearing the parent's reference.
         context.getApplicationContext().unregisterReceiver(this);
         
         parent.setPWSBroadcastReceiver(null);
         
      } catch (Exception e) {
         JLog.e(TAG, "Error has occurred: ", e);
      }
      
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      
      try {

         JLog.i(TAG, "Received Broadcast: " + intent.getAction());

         // The intent action is the provider's fully qualified class name, and setPackage limits
         // resolution to this app's own package.
         context.startService(new Intent(parent.getClass().getName()).setPackage(context.getPackageName()));

         JLog.i(TAG, "Service start complete.");
         
      } catch (Throwable t) {
         
         JLog.e(TAG, "An occurred during onReceive(): ", t);
         
      }

   }
   
   
}
