/*
 * Acts as the shared app-widget receiver for the three widget sizes, holding one time listener and
 * one screen on/off listener in static fields so every size uses the same pair. Enable and update
 * broadcasts rebuild both listeners and, when the CONFIGURED preference reads "true", start a
 * service whose action is the concrete subclass's class name. Screen-on rebuilds the time listener
 * and starts that service; screen-off drops it. The disabled path tears both down only once no
 * widget of any size remains. The registered flags must stay in step with the real registrations,
 * because the unregister paths test them first.
 */
package com.obrabex;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.obrabex.android.utilities.JLog;
import com.obrabex.android.utilities.PWSBroadcastListener;
import com.obrabex.android.weather.activities.PWSConfig;

public abstract class PWSWidgetProviderBase extends AppWidgetProvider {
	
	private static final String TAG = "PWSWidgetBase";
	
	public static final String ACTION_WIDGET_RECEIVER = "ActionWidgetReceiver";
	public static final String DETAIL_WIDGET_RECEIVER = "DetailWidgetReceiver";
	
    /**
     * Matches the minute tick plus time and timezone changes; it is filled in the static block
     * below and passed to every registration of the shared time listener.
     */
    public static final IntentFilter pwsListenerFilter = new IntentFilter();
    /**
     * Screen on/off broadcasts arrive only through a runtime registration, which is why this
     * provider registers itself with this filter and handles them in onReceive.
     */
    public static final IntentFilter pwsScreenListenerFilter;
    /**
     * Overwritten by every constructor and by every onReceive, so it holds the class of whichever
     * size was most recently created or received a broadcast.
     */
    public static Class<?> m_instanceClass = null;
    
    private static PWSBroadcastListener pwsReceiver = null;
    private static BroadcastReceiver screenReceiver = null;
    /**
     * Each is set true only right after a registration and false right after an unregister;
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    private static boolean pwsListenerRegistered = false;
    private static boolean screenListenerRegistered = false;
    
    public static boolean refreshRequested = false;
    public static PWSWidgetProviderBase lastParent = null;
    
    static {
    	
		pwsListenerFilter.addAction(Intent.ACTION_TIME_TICK);
    	pwsListenerFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
    	pwsListenerFilter.addAction(Intent.ACTION_TIME_CHANGED);
    	
    	pwsScreenListenerFilter = new IntentFilter();
    	pwsScreenListenerFilter.addAction(Intent.ACTION_SCREEN_ON);
    	pwsScreenListenerFilter.addAction(Intent.ACTION_SCREEN_OFF);
    }
	
	/**
	 * Each subclass passes its own class, so the shared static field names the size being built.
	 */
	public PWSWidgetProviderBase(Class<?> instance) {
		
		JLog.i(TAG, "entering <init>");
		JLog.i(TAG, "Class instance: " + instance.getName());
		
		PWSWidgetProviderBase.m_instanceClass = instance;
		
		JLog.i(TAG, "exiting <init>");
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			JLog.i(TAG, "entering onReceive()...");
			JLog.i(TAG, "Received Intent: " + intent.getAction());
			
			// getClass() gives the runtime subclass, e.g. PWSWidgetProviderSmall, not this base
			// class.
			m_instanceClass = this.getClass();
			
			if (intent.getAction() != null && intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)) {
				
				// ENABLED comes again when a widget of another size is added: the receivers
				// registered for the first are dropped before the static references are replaced.
				if (pwsListenerRegistered) {
					pwsReceiver.unRegister(context);
					pwsListenerRegistered = false;
				}
				if (screenListenerRegistered) {
					context.getApplicationContext().unregisterReceiver(screenReceiver);
					screenListenerRegistered = false;
				}
				
				//register broadcast receivers!!!
				this.setPWSBroadcastReceiver(new PWSBroadcastListener(context, this));
				// Registering through the application context keeps the listener alive beyond this
				// broadcast, since a manifest receiver's own context may not register receivers.
				context.getApplicationContext().registerReceiver(pwsReceiver, pwsListenerFilter);
				
				//set the screen receiver
				screenReceiver = this;
				// The provider itself is the screen receiver, so screen on/off intents come back
				// into this method's later branches.
				context.getApplicationContext().registerReceiver(screenReceiver, pwsScreenListenerFilter);
				
				pwsListenerRegistered = true;
				screenListenerRegistered = true;
				
				// parseBoolean gives false for null or any text but "true", so an unconfigured
				// widget starts no service.
				if (Boolean.parseBoolean(PWSConfig.getPref(context, Constants.CONFIGURED))) {
					JLog.i(TAG, "Class: " + this.getClass().getName());
					// The action is the subclass's class name, such as
					// "com.obrabex.PWSWidgetProvider", and setPackage limits the match to this
					// app.
					context.startService(new Intent(this.getClass().getName()).setPackage(context.getPackageName()));
				}
				
				//Specific to this class
				PWSConfig.savePref(context, Constants.WIDGET_STYLE, this.getClass().getName());
				
			} else if (intent.getAction() != null && intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) {
				// This override never calls super.onReceive, so AppWidgetProvider's own dispatch
				// does not run and the disabled callback is invoked here directly.
				this.onDisabled(context);
				
			} else if (intent.getAction() != null && intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
				//refresh those broadcast receivers!!!
				this.refreshReceivers(context);
				
				// Same gate as the enable branch: the service starts only once CONFIGURED is
				// "true".
				if (Boolean.parseBoolean(PWSConfig.getPref(context, Constants.CONFIGURED))) {
					JLog.i(TAG, "Class: " + this.getClass().getName());
					context.startService(new Intent(this.getClass().getName()).setPackage(context.getPackageName()));
				}
				
				//Specific to this class
				PWSConfig.savePref(context, Constants.WIDGET_STYLE, this.getClass().getName());
				
			} else if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				// The old listener is unregistered first so that two time listeners are never live
				// at once.
				if (pwsListenerRegistered) {
					JLog.i(TAG, "Unregistering PWS Listener");
					pwsReceiver.unRegister(context);
					pwsListenerRegistered = false;
				}
				
				this.setPWSBroadcastReceiver(new PWSBroadcastListener(context, this));
				
				JLog.i(TAG, "Registering PWS Listener");
				context.getApplicationContext().registerReceiver(pwsReceiver, pwsListenerFilter);
				pwsListenerRegistered = true;
				
				// Unlike the enable and update branches, this start is not gated on CONFIGURED.
				context.startService(new Intent(this.getClass().getName()).setPackage(context.getPackageName()));
				
			} else if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				//unregister the pws receiver
				if (pwsListenerRegistered) {
					// With the time listener gone, no minute ticks are handled while the screen is
					// off.
					JLog.i(TAG, "Unregistering PWS Listener");
					pwsReceiver.unRegister(context);
					// Leaving the field null lets onUpdate create a fresh listener object later.
					this.setPWSBroadcastReceiver(null);

					pwsListenerRegistered = false;
				}
			}
			
			JLog.i(TAG, "exiting onReceive()");
			
		} catch (Exception e) {
			JLog.e(TAG, "Error has occurred: ", e);
			
			//This is a last ditch effort to save my clean up handlers
			this.cleanUp(context);
		}
	}
	
	/**
	 * Each unregister is tried on its own, so one failure does not skip the other, and both flags
	 * are cleared either way; the screen listener is then registered again on the application
	 * context so screen on/off still arrives.
	 */
	private void cleanUp(Context context) {
		try {
			context.unregisterReceiver(pwsReceiver);
			
		} catch (Exception e) {
			JLog.w(TAG, "Problem during cleanup");
			
		} finally {
			pwsListenerRegistered = false;
		}
		
		try {
			context.unregisterReceiver(screenReceiver);
			
		} catch (Exception e) {
			JLog.w(TAG, "Problem during cleanup");
			
		} finally {
			screenListenerRegistered = false;
			
			screenReceiver = this;
			context.getApplicationContext().registerReceiver(screenReceiver, pwsScreenListenerFilter);
			
			screenListenerRegistered = true;
		}
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		try {
			JLog.i(TAG, "entering onDeleted()...");
	
			super.onDisabled(context);
			
			if (pwsReceiver != null) {

				pwsReceiver.unRegister(context);
				pwsListenerRegistered = false;
			}
			
			context.unregisterReceiver(screenReceiver);
			screenListenerRegistered = false;
			
			JLog.i(TAG, "exiting onDeleted()...");
		} catch (Exception e) {
			JLog.e(TAG, "Error has occurred: ", e);
		}		
	}
	
	@Override
	public void onDisabled(Context context) {
		try {
			JLog.i(TAG, "entering onDisabled()...");
	
			super.onDisabled(context);
			
			// The receivers are shared by the three sizes, so they stay while a widget of
			// another size is still placed.
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			// Example: removing the last small widget while a standard one remains gives an id
			// array of length 1 for PWSWidgetProvider, so the method returns and both listeners
			// stay.
			for (Class<?> size : new Class<?>[] {PWSWidgetProvider.class, PWSWidgetProviderSmall.class, PWSWidgetProviderExtraSmall.class}) {
				if (manager.getAppWidgetIds(new ComponentName(context, size)).length > 0) {
					return;
				}
			}
			
			// The field is null after a screen-off, so that case skips the unregister.
			if (pwsReceiver != null) {

				pwsReceiver.unRegister(context);
				pwsListenerRegistered = false;
			}
			
			if (screenListenerRegistered) {
				context.unregisterReceiver(screenReceiver);
				screenListenerRegistered = false;	
			}
			
			JLog.i(TAG, "exiting onDisabled()...");
		} catch (Exception e) {
			JLog.e(TAG, "Error has occurred: ", e);
		}
	}
	
	/*
	 * open for inheritance
	 */
	@Override
	public void onEnabled(Context context) {
		
		try {
			JLog.i(TAG, "entering onEnabled()...");
			
			super.onEnabled(context);
			
			//Remember which widget style is in use
			if (this.getClass().getName().indexOf(PWSWidgetProviderExtraSmall.class.getSimpleName()) != -1) {
				PWSConfig.savePref(context, Constants.WIDGET_STYLE, PWSWidgetProviderExtraSmall.class.getName());
				
			} else {
				if (this.getClass().getName().indexOf(PWSWidgetProviderSmall.class.getSimpleName()) != -1) {
					PWSConfig.savePref(context, Constants.WIDGET_STYLE, PWSWidgetProviderSmall.class.getName());
					
				} else {
					PWSConfig.savePref(context, Constants.WIDGET_STYLE, PWSWidgetProvider.class.getName());
					
				}
			}
			
			// Any earlier time listener is dropped before the shared field is replaced, so the old
			// one is not left registered without a reference.
			if (pwsListenerRegistered) {
				pwsReceiver.unRegister(context);
				
				pwsListenerRegistered = false;
			}
			
	    	//register broadcast receivers!!!
			this.setPWSBroadcastReceiver(new PWSBroadcastListener(context, this));
			context.getApplicationContext().registerReceiver(pwsReceiver, pwsListenerFilter);
			
			pwsListenerRegistered = true;
			
			//set the screen receiver
			screenReceiver = this;
			context.registerReceiver(screenReceiver, pwsScreenListenerFilter);
			
			screenListenerRegistered = true;
			
			JLog.i(TAG, "exiting onEnabled()...");
		} catch (Exception e) {
			JLog.e(TAG, "Error has occurred: ", e);
		}
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		try {
			JLog.i(TAG, "entering onUpdate()...");
			
			super.onUpdate(context, appWidgetManager, appWidgetIds);
			
			// Only creates the listener object when none exists; it does not register it.
			if (pwsReceiver == null) {
				this.setPWSBroadcastReceiver(new PWSBroadcastListener(context, this));
			}
			
			JLog.i(TAG, "exiting onUpdate()...");
		} catch (Exception e) {
			JLog.e(TAG, "Error has occurred: ", e);
		}
	}
	
	/**
	 * Rebuilds the screen listener unconditionally, then the time listener, which is registered
	 * only while the screen is on, matching the screen-off branch. For example, an update that
	 * arrives with the screen off leaves the time listener unregistered until the next screen-on.
	 */
	public void refreshReceivers(Context context) {
		//rebuild the broadcast receivers
    	JLog.i(TAG, "Refreshing Broadcast Receiver");
    	
    	if (screenListenerRegistered) {
    		context.getApplicationContext().unregisterReceiver(screenReceiver);
    		
    		screenListenerRegistered = false;
    	}
    	
		screenReceiver = this;
		context.getApplicationContext().registerReceiver(screenReceiver, pwsScreenListenerFilter);
		
		screenListenerRegistered = true;
		
    	if (pwsListenerRegistered) {
			pwsReceiver.unRegister(context);
			
			pwsListenerRegistered = false;
    	}

    	PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    	
    	//only register this receiver if the screen is on!
    	if (power.isScreenOn()) {
    		//recreate the broadcast receiver
    		this.setPWSBroadcastReceiver(new PWSBroadcastListener(context, this));
    		context.getApplicationContext().registerReceiver(pwsReceiver, PWSWidgetProviderBase.pwsListenerFilter);
    		
    		pwsListenerRegistered = true;
    	}
		
		JLog.i(TAG, "Broadcast Receiver refresh complete");		
	}

	/**
	 * Writes the static field, so a call from any instance replaces the listener for all sizes.
	 */
	public void setPWSBroadcastReceiver(PWSBroadcastListener pwsReceiver) {
		PWSWidgetProviderBase.pwsReceiver = pwsReceiver;
	}
}
