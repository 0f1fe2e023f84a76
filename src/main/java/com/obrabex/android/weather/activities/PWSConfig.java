package com.obrabex.android.weather.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.obrabex.PWSWidgetProviderBase;
import com.obrabex.R;
import com.obrabex.android.utilities.Alert;
import com.obrabex.android.utilities.JLog;
import com.obrabex.android.utilities.weather.CurrentWeatherDAO;
import com.obrabex.android.utilities.weather.StationLookupWeatherDAO;
import com.obrabex.android.utilities.weather.data.CurrentData;
import com.obrabex.android.utilities.weather.data.PWInfo;
import com.obrabex.services.UpdateService;

import java.util.Iterator;
import java.util.Map;

/**
 * The purpose of this class is to provide a configuration screen when the
 * widget is created.
 * 
 */
public class PWSConfig extends Activity implements Runnable {

  private static final String TAG = "PWSConfig";
  public static final String WIDGET_ACTION = "ZipCollector";

  private EditText m_zipCode = null;
  private ScrollView scrollView = null;
  private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
  private Context ctx = null;
  private String[] fields = null;
  private ProgressDialog pd = null;

  View.OnClickListener mOnClickListener = new View.OnClickListener() {
    public void onClick(View v) {
      
      try {
      
        Context context = PWSConfig.this;
  
        // Listeners are told apart by view type: a CheckBox is the location-service box, a
        // ToggleButton is the GPS button, and any other view is the OK button. Another CheckBox or
        // ToggleButton wired to this listener would fall into the wrong branch.
        if (v instanceof CheckBox) {
          
          CheckBox gpsCB = (CheckBox)v;
          if (gpsCB.isChecked()) {
            
            
            // The GPS toggle is usable only while the location-service box is checked. Checking
            // the box also requires the network provider, and the box is unchecked again when that
            // provider is off.
            ToggleButton gpsButton = (ToggleButton)findViewById(R.id.gpsbutton);
            gpsButton.setEnabled(true);
            LocationManager lmgr = (LocationManager)PWSConfig.this.getSystemService(Context.LOCATION_SERVICE);
            if (!lmgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
              
              // Let user know that he/she needs to enable the network provider on their device
              String msg = "Using this feature requires the 'network' provider on your phone to be enabled.  ";
              msg += "Please enable it and then try again.";
              Alert.showOKDialog(context, "No Location Provider", msg);
              gpsCB.setChecked(false);
              gpsButton.setEnabled(false);
            }
          }
          else {
            
            ToggleButton gpsButton = (ToggleButton)findViewById(R.id.gpsbutton);
            // Unchecking location service also clears and disables GPS, so GPS is never left on
            // without it.
            gpsButton.setChecked(false);
            gpsButton.setEnabled(false);
          }
        }
        else if (v instanceof ToggleButton) {
          
          ToggleButton gpsButton = (ToggleButton)v;
          if (gpsButton.isChecked()) {
            
            LocationManager lmgr = (LocationManager)PWSConfig.this.getSystemService(Context.LOCATION_SERVICE);
            // GPS stays on only if the device's GPS provider is enabled. Otherwise the toggle is
            // reset after the alert.
            if (!lmgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
              
              // Let user know that he/she needs to enable the gps provider on their device
              String msg = "Using this feature requires the 'gps' provider on your phone to be enabled.  ";
              msg += "Please enable it and then try again.";
              Alert.showOKDialog(context, "No Location Provider", msg);
              gpsButton.setChecked(false);
            }
            else {
              String title = "GPS Usage Info";
              String msg = "1. Using GPS provides better accuracy.\n2. Altitude is provided as a benefit.\n3. Uses more battery life than network provider.\n4. May not work while in buildings.\n";
              Alert.showOKDialog(context, title, msg);              
            }
          }
        }
        else {
        
          boolean directStation = false;
          String zip = m_zipCode.getText().toString();
          JLog.i(TAG, "Chosen zip code: " + zip);
          
          if ((zip == null) || (zip.trim().length() == 0)) {
            
            Alert.showOKDialog(PWSConfig.this, "Missing Required Field", "A location must be provided.");
            // The entry field is at the top of the scroll view, so scroll up before focusing it.
            scrollView.fullScroll(View.FOCUS_UP);
            m_zipCode.requestFocus();
          }
          else {
            
            // A single field that is not an integer is taken as a station code. A single integer
            // is a zip code. Input with a comma (for example "37.1,-122.2") is never a direct
            // station.
            fields = m_zipCode.getText().toString().split("\\,");
            
            if (fields.length == 1) {
              
              // See if it's a station code that has just been entered
              try {
                // Parsed only to test whether it is numeric; the value is discarded.
                Integer.parseInt(fields[0]);
                directStation = false;
              } catch(NumberFormatException e) {
                directStation = true;
              }            
            }
            
            // put the new value in the shared preferences
            savePref(context, "pwszip", zip);
            
            // put the new temperature value in the shared preferences
            CheckBox cb = (CheckBox)findViewById(R.id.temp_pref);
            savePref(context, "Temperature_Preference", String.valueOf(cb.isChecked()));
            
            // put the new pressure value in the shared preferences
            cb = (CheckBox)findViewById(R.id.pressure_pref);
            savePref(context, "Pressure_Preference", String.valueOf(cb.isChecked()));
            
            // put the new precip value in the shared preferences
            cb = (CheckBox)findViewById(R.id.precip_pref);
            savePref(context, "Precip_Preference", String.valueOf(cb.isChecked()));
            
            // put the new speed value in the shared preferences
            cb = (CheckBox)findViewById(R.id.speed_pref);
            savePref(context, "SpeedPreference", String.valueOf(cb.isChecked()));
            
            // put the new arpt setting in the shared preferences
            cb = (CheckBox)findViewById(R.id.include_arpt_pref);
            savePref(context, "IncludeArptPref", String.valueOf(cb.isChecked()));
            
            // put the new madis setting in the shared preferences
            cb = (CheckBox)findViewById(R.id.include_madis_pref);
            savePref(context, "IncludeMadisPref", String.valueOf(cb.isChecked()));
            
            // put the new location service setting in the shared preferences
            cb = (CheckBox)findViewById(R.id.auto_sync);
            boolean useLocSvc = cb.isChecked();
            savePref(context, "UseLocSvc", String.valueOf(useLocSvc));
            
            // put the new gps setting in the shared preferences
            ToggleButton gpsButton = (ToggleButton)findViewById(R.id.gpsbutton);
            savePref(context, "UseGPSPref", String.valueOf(gpsButton.isChecked()));
            
            // put the new time formatting setting in the shared preferences
            cb = (CheckBox)findViewById(R.id.mil_time_pref);
            savePref(context, "ShowMilTimePref", String.valueOf(cb.isChecked()));
            
            // put the show alerts setting in the shared preferences
            cb = (CheckBox)findViewById(R.id.alert_checkbox);
            savePref(context, "ShowAlertsPref", String.valueOf(cb.isChecked()));
            
            // put the new color position in shared preferences
            Spinner spinner = (Spinner)findViewById(R.id.color_spinner);
            int colorPrefInd = spinner.getSelectedItemPosition();
            
            // position 0 is the auto theme
            if (colorPrefInd == 0) {
              JLog.i(TAG, "Setting auto theme");
              savePref(context, "AutoThemeEnabled", "true");
            }
            else {
              JLog.i(TAG, "Not Setting auto theme");
              savePref(context, "AutoThemeEnabled", "false");
            }
            JLog.i(TAG, "Chosen color: " + colorPrefInd);
            savePref(context, "ColorPreference", String.valueOf(colorPrefInd));
            
            // The font color is saved only for a non-auto theme. With the auto theme, the stored
            // font color is left unchanged.
            if (colorPrefInd != 0) {
              
              // put the new font color position in shared preferences
              spinner = (Spinner)findViewById(R.id.font_color_spinner);
              int fontColorPrefInd = spinner.getSelectedItemPosition();
              savePref(context, "FontColorPreference", String.valueOf(fontColorPrefInd));
            }
            
            spinner = (Spinner)findViewById(R.id.update_spinner);
            int updatePref = spinner.getSelectedItemPosition();
            JLog.i(TAG, "Selected update spinner position: " + updatePref);
            savePref(context, "UpdateIntervalPreference", String.valueOf(updatePref));
            // The position comes from the update spinner, which uses upd_list. upd_value_list must
            // have the same length and order, or the wrong interval is read or the index goes out
            // of range.
            final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(PWSConfig.this, R.array.upd_value_list, android.R.layout.simple_spinner_item);
            String updVal = adapter.getItem(updatePref).toString();
            // the update interval value is in minutes
            int interval = (int)(Float.parseFloat(updVal) * 60000.0F);
            UpdateService.updatePrefs(interval);
            
            // Every config view must be read before this point. After the layout switch,
            // findViewById no longer finds them.
            PWSConfig.this.setContentView(R.layout.station_list_layout);     
            
            if (directStation) {
              // This dialog is dismissed by the handler once the background fetch has finished.
              pd = ProgressDialog.show(
                  PWSConfig.this, "", "Populating Station Info From the Weather Underground...", true);
              
              // Current weather is fetched asynchronously
              new Thread(PWSConfig.this).start();
            }
            else {              
              savePref(context, "DirStation", "false");
            }
            
            if (!directStation) { 
              
              Bundle b = new Bundle();
              b.putString("ZIP_CODE", zip);
              Intent i = new Intent(PWSConfig.this.ctx, StationList.class);
              i.putExtras(b);
              ((Activity)PWSConfig.this.ctx).startActivityForResult(i, 2);
              
              // indicate completion of the activity
              Intent resultValue = new Intent();
              resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
              setResult(RESULT_OK, resultValue);
            }            
  
            // Check our global prefs and see what style we're using
            String action = "com.obrabex.pws.action.UPDATE";
            // A stored widget style replaces the default update action. An empty value from
            // getPref keeps the default.
            String widgetStyle = getPref(PWSConfig.this, "PWSWidgetStyle");
            if (widgetStyle != null && widgetStyle.length() != 0) {
              action = widgetStyle;
            }
            
            // update widget
            if (!directStation) {
              
              // not a direct station entry
              context.startService(new Intent(action).setPackage(getPackageName()));
              
              // indicate completion of the activity
              Intent resultValue = new Intent();
              resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
              setResult(RESULT_OK, resultValue);
              
              // finish the activity
              finish();
            }
          }
        }
      } 
      catch (NumberFormatException e) {
        JLog.e(TAG, "An error has occurred: ", e);
      }
    }

  };
  
  /**
   * Created while the activity is constructed on the main thread, so handleMessage runs there.
   * That is where the dialog can be dismissed and the activity finished.
   */
  private Handler handler = new Handler() {
    
    @Override
    public void handleMessage(Message msg) {
      
      // pd is always shown before the worker thread starts, so it is set when this message
      // arrives.
      pd.dismiss();      
      // Message 1: the station lookup failed, and the user is told so
      if (msg.what == 1) {
        Alert.showToastMessage(ctx, "Station " + fields[0].toUpperCase()
            + " could not be looked up at the Weather Underground.", true);
      }
      
      // Check our global prefs and see what style we're using
      String action = "com.obrabex.pws.action.UPDATE";
      String widgetStyle = getPref(PWSConfig.this, "PWSWidgetStyle");
      if (widgetStyle != null && widgetStyle.length() != 0) {
      action = widgetStyle;
      }
      
      // update widget
      PWSConfig.this.startService(new Intent(action).setPackage(getPackageName()));
      
      // indicate completion of the activity
      Intent resultValue = new Intent();
      resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
      PWSConfig.this.setResult(RESULT_OK, resultValue);
      
      // finish the activity
      PWSConfig.this.finish();
    }
  };

  @Override
  public void onCreate(Bundle icicle) {
    
    try {
      
      super.onCreate(icicle);
      JLog.i(TAG, "entering...");
      this.ctx = this;
      // Canceled is the result until OK is pressed, so leaving the screen any other way reports
      // the widget configuration as canceled.
      setResult(RESULT_CANCELED);
      setContentView(R.layout.config_layout);
  
      m_zipCode = (EditText)findViewById(R.id.entry);
      scrollView = (ScrollView)findViewById(R.id.config_scroll);
      JLog.i(TAG, "Edit Text Field: " + m_zipCode);
      (findViewById(R.id.ok)).setOnClickListener(mOnClickListener);
      (findViewById(R.id.auto_sync)).setOnClickListener(mOnClickListener);
      (findViewById(R.id.gpsbutton)).setOnClickListener(mOnClickListener);
      
      // Add a listener so we know when the color has changed
      ((Spinner)findViewById(R.id.color_spinner)).setOnItemSelectedListener(
          new AdapterView.OnItemSelectedListener() {
  
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
          // Position 0 is the auto theme, which picks colors itself, so the font color choice is
          // disabled.
          int colorPos = parent.getSelectedItemPosition();
          if (colorPos == 0) {            
            ((Spinner)findViewById(R.id.font_color_spinner)).setEnabled(false);
            findViewById(R.id.font_title).setEnabled(false);
          }
          else {
            ((Spinner)findViewById(R.id.font_color_spinner)).setEnabled(true);
            findViewById(R.id.font_title).setEnabled(true);
          }
        }
  
        public void onNothingSelected(AdapterView<?> parent) {
          // so long as there is always something selected
        }
      });
  
      // Find the widget id from the intent. 
      Intent intent = getIntent();
      Bundle extras = intent.getExtras();
  
      if (extras != null) {
        
        mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 
            AppWidgetManager.INVALID_APPWIDGET_ID);
      }
  
      // If they gave us an intent without the widget id, just bail.
      if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
        
        finish();
      }
  
      // restore the previously entered location
      if (m_zipCode != null) {
  
        String zipString = getPref(this, "pwszip");
  
        // "N/A" marks a location that was never set. In that case the field is left empty.
        if ((zipString != null) && (!zipString.equals("N/A"))) {
          
          // For a direct station, pwszip holds "lat,lon", so the station code the user typed is
          // shown instead.
          boolean isDirectStation = Boolean.parseBoolean(getPref(this, "DirStation"));
          if (isDirectStation) {
            
            String station = getPref(this, "station_id");
            m_zipCode.setText(station);
          }
          else {
            m_zipCode.setText(zipString);
          }
        }
      }
  
      boolean temp, baro, precip, speed;
      
      String pref = "Temperature_Preference";
      // The value is true only for "true" in any case. A missing preference comes back as "" and
      // reads as false.
      temp = Boolean.parseBoolean(getPref(this, pref));
      CheckBox cb = (CheckBox)findViewById(R.id.temp_pref);
      cb.setChecked(temp);
      
      pref = "Pressure_Preference";
      baro = Boolean.parseBoolean(getPref(this, pref));
      cb = (CheckBox)findViewById(R.id.pressure_pref);
      cb.setChecked(baro);
      
      pref = "Precip_Preference";
      precip = Boolean.parseBoolean(getPref(this, pref));
      cb = (CheckBox)findViewById(R.id.precip_pref);
      cb.setChecked(precip);
  
      pref = "SpeedPreference";
      speed = Boolean.parseBoolean(getPref(this, pref));
      cb = (CheckBox)findViewById(R.id.speed_pref);
      cb.setChecked(speed);
      
      pref = "UseLocSvc";
      boolean useLocSvc = Boolean.parseBoolean(getPref(this, pref));
      cb = (CheckBox)findViewById(R.id.auto_sync);
      
      cb.setChecked(useLocSvc);
      ToggleButton gpsButton = (ToggleButton)findViewById(R.id.gpsbutton);
      // Mirrors the click handler: GPS is usable only while location service is checked.
      gpsButton.setEnabled(useLocSvc);
  
      pref = "UseGPSPref";
      boolean useGpsPref = Boolean.parseBoolean(getPref(this, pref));
      gpsButton = (ToggleButton)findViewById(R.id.gpsbutton);
      gpsButton.setChecked(useGpsPref);
      
      pref = "IncludeArptPref";
      boolean includeArptPref = Boolean.parseBoolean(getPref(this, pref));
      cb = (CheckBox)findViewById(R.id.include_arpt_pref);      
      cb.setChecked(includeArptPref);
      
      pref = "IncludeMadisPref";
      boolean includeMadisPref = Boolean.parseBoolean(getPref(this, pref));
      cb = (CheckBox)findViewById(R.id.include_madis_pref);
      cb.setChecked(includeMadisPref);
  
      pref = "ShowMilTimePref";
      boolean showMilTime = Boolean.parseBoolean(getPref(this, pref));
      cb = (CheckBox)findViewById(R.id.mil_time_pref);
      cb.setChecked(showMilTime);
      
      pref = "ShowAlertsPref";
      boolean showAlerts = Boolean.parseBoolean(getPref(this, pref));
      cb = (CheckBox)findViewById(R.id.alert_checkbox);
      cb.setChecked(showAlerts);
      
      String colorPrefInd = getPref(this, "ColorPreference");
      
      Spinner spinner = (Spinner)findViewById(R.id.color_spinner);
      final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
          this, R.array.color_list, android.R.layout.simple_spinner_item);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      JLog.i(TAG, "Color Pos Pref: " + colorPrefInd);
      spinner.setAdapter(adapter);
      
      String fontColorPrefInd = getPref(this, "FontColorPreference");
      
      spinner = (Spinner)findViewById(R.id.font_color_spinner);
      
      if (spinner.isEnabled()) {
        
        final ArrayAdapter<CharSequence> fontColorAdapter = ArrayAdapter.createFromResource(
            this, R.array.font_color_list, android.R.layout.simple_spinner_item);
        fontColorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(fontColorAdapter);
        
        int selection = 0;
        if (fontColorPrefInd != null && fontColorPrefInd.trim().length() != 0) {
          selection = Integer.parseInt(fontColorPrefInd);
        }
        spinner.setSelection(selection);
      }
      
      String updIntervalPrefInd = getPref(this, "UpdateIntervalPreference");
      
      spinner = (Spinner)findViewById(R.id.update_spinner);
      final ArrayAdapter<CharSequence> updIntervalAdapter = ArrayAdapter.createFromResource(
          this, R.array.upd_list, android.R.layout.simple_spinner_item);
      updIntervalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      JLog.i(TAG, "Update Interval: " + updIntervalPrefInd);
      spinner.setAdapter(updIntervalAdapter);
      // Position 2 is the default update interval when none has been stored.
      int selection = 2;
      if (updIntervalPrefInd != null && updIntervalPrefInd.trim().length() != 0) {
        // The stored value is a spinner position, not minutes.
        selection = Integer.parseInt(updIntervalPrefInd);
      }
      spinner.setSelection(selection);
      
      boolean autoThemeEnabled = Boolean.parseBoolean(getPref(this, "AutoThemeEnabled"));
      if (autoThemeEnabled) {
        // The auto theme is always shown as position 0, whatever ColorPreference holds.
        colorPrefInd = "0";
      }
  
      if (colorPrefInd != null && colorPrefInd.length() != 0) {
        ((Spinner)findViewById(R.id.color_spinner)).setSelection(Integer.parseInt(colorPrefInd), true);
      }
      
      findViewById(R.id.entry).requestFocus();
      JLog.i(TAG, "exiting...");    
    }
    catch (NumberFormatException e) {
      JLog.e(TAG, "An error has occurred: ", e);
    }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * Saves a preference value with the given name and key
   * @param context - the context of the calling object
   * @param key - the string that represents a key into the preferenes
   * @param text - the value of the preference
   */
  public static void savePref(Context context, String key, String text) {
    
    // Every read and write goes through the one-time migration check first, so old values are
    // moved before they can be overwritten.
    try {
      // Read old values (if any) from normal prefs and then store in persistent prefs
      if (!persistentPrefsConfigured(context)) {          
        initPrefs(context);
      }

      SharedPreferences prefs = context.getSharedPreferences("PWSPrefsFile", 0);
      SharedPreferences.Editor editor = prefs.edit();
      JLog.d(TAG, "Saving: " + text);
      editor.putString(key, text);
      // commit() writes synchronously; its result is not checked.
      editor.commit();  
    }
    catch (Exception e) {
      JLog.e(TAG, "An error has occurred: ", e);
    }
  }
  
  /**
   * One-time migration of the older preferences into the persistent preference store.
   * The digits (the widget id) are stripped from each old key.
   * 
   * @param context - the context of the calling object
   * @return - boolean success/failure
   */
  private static boolean initPrefs(Context context) {
    
    SharedPreferences.Editor persistentPrefsEditor = null;
    
    try {
      
      JLog.i(TAG, "Initializing persistent prefs");
      // The return at the end commits whatever was put, including after an exception.
      persistentPrefsEditor = context.getSharedPreferences("PWSPrefsFile", 0).edit();
      
      // get the ids of the existing widgets
      AppWidgetManager mgr = AppWidgetManager.getInstance(context);
      
      SharedPreferences prefs = null;
      if (PWSWidgetProviderBase.m_instanceClass != null) {
  
        ComponentName name = new ComponentName(context, PWSWidgetProviderBase.m_instanceClass);
        int[] appIds = mgr.getAppWidgetIds(name);
        
        if (appIds == null || appIds.length == 0) {
          
          JLog.i(TAG, "Widget ID is null");
        }
        
        int appId = appIds[0];
        prefs = context.getSharedPreferences("com.obrabex.PWSPrefs", 0);
      }        
      
      JLog.i(TAG, "Prefs: " + prefs);
      
      // With nothing to migrate, the store is still marked as initialized so the migration is not
      // attempted again.
      if (prefs == null) {
        
        persistentPrefsEditor.putString("PERS_PREF_INITED", "true");
        return persistentPrefsEditor.commit();
      }
                
      Map<String, ?> prefsMap = prefs.getAll();
      Iterator<? extends Map.Entry<String, ?>> iter = prefsMap.entrySet().iterator();
      while (iter.hasNext()) {
        
        Map.Entry<String, ?> entry = iter.next();
        String oldKey = entry.getKey();
        
        StringBuilder sb = new StringBuilder();
        // Digits are dropped from the key: "Temperature_Preference42" becomes
        // "Temperature_Preference". Keys from several widgets collapse into one, and the last
        // entry iterated wins. Map order is unspecified.
        for (int i = 0; i < oldKey.length(); i++) {
          
          if (!Character.isDigit(oldKey.charAt(i))) {            
            sb.append(oldKey.charAt(i));
          }
        }
        
        JLog.i(TAG, "Original Pref Key: " + oldKey);
        JLog.i(TAG, "New Pref Key: " + sb.toString());
        String prefValue = (String)entry.getValue();
        JLog.i(TAG, "Original Pref Value: " + prefValue);
        
        persistentPrefsEditor.putString(sb.toString(), prefValue);
      }
  
      // Set preference to indicate that we've migrated our preferences to our permanent store
      persistentPrefsEditor.putString("PERS_PREF_INITED", "true");
      // The old store is cleared only after the new one has been committed. A failed commit
      // therefore keeps the old values for a later attempt.
      if (persistentPrefsEditor.commit()) {
        
        prefs.edit().clear().commit();
      }  
    }
    catch (Exception e) {
      JLog.e(TAG, "An error has occurred: ", e);
    }
    
    return persistentPrefsEditor.commit();
  }
  
  /**
   * The purpose of this method is to determine whether or not we've moved the preferences
   * to a new permanent location.
   * 
   * @param context
   * @return true if they have, false otherwise.
   */
  private static boolean persistentPrefsConfigured(Context context) {
    
    boolean retVal = false;
    
    try {
      
      SharedPreferences prefs = context.getSharedPreferences("PWSPrefsFile", 0);
      
      // Only the presence of the marker is checked; its value is ignored.
      if ((prefs != null) && (prefs.getString("PERS_PREF_INITED", null) != null)) {
        retVal = true;        
      }
      else {
        JLog.i(TAG, "Persistent prefs not configured");
      }
    }
    catch (Exception e) {
      JLog.e(TAG, "An error has occurred: ", e);
      // On error this reports "configured", so callers skip the migration instead of retrying it
      // on every access.
      return true;
    }
    
    return retVal;
  }
  
  /**
   * Returns the value of the preference corresponding to the
   * supplied key.
   * 
   * @param context
   * @param key - the string that serves as a key to the preference value desired
   * @return the value of the preference expressed as a string
   */
  public static String getPref(Context context, String key) {
    
    String pref = null;
    
    try {
      
      JLog.d(TAG, "entering...");
      
      if (!persistentPrefsConfigured(context)) {
        
        initPrefs(context);
      }
      
      SharedPreferences prefs = context.getSharedPreferences("PWSPrefsFile", 0);
      JLog.d(TAG, "Retrieving preference with key: " + key);
      pref = prefs.getString(key, null);
      JLog.d(TAG, "Preference retrieved: " + pref);
    }
    catch (Exception e) {
      JLog.e(TAG, "An error has occurred: ", e);
    }
    
    // Never returns null. A missing key or an error gives "", and callers test the length.
    return ((pref == null) ? "" : pref);
  }

  public void run() {
    
    // Gives this new thread a Looper. A second prepare() on the same thread would throw, but each
    // fetch runs on a fresh thread.
    Looper.prepare();
    CurrentWeatherDAO dao = new CurrentWeatherDAO();
    boolean lookedUp = false;
    
    try {
      
      // The station code is upper-cased, and the same upper-cased form is stored as station_id.
      CurrentData[] data = dao.getDetails(fields[0].toUpperCase(), false, false, false, false, false);

      savePref(this, "station_id", fields[0].toUpperCase());
      // A station typed in is looked up as a personal station.
      savePref(this, "UsingAirport", "false");
      
      // Entry 13 holds the position as "<lat> and <lon>", for example "37.1 and -122.2" giving lat
      // "37.1" and lon "-122.2".
      CurrentData field = data[13];
      String sLat_lon = field.getData();
      JLog.i(TAG, "lat/lon: " + sLat_lon);
      String[] lat_lonFields = sLat_lon.split(" and ");
      String lat = lat_lonFields[0];
      String lon = lat_lonFields[1];
      savePref(this, "CurrentArptLat", lat);
      savePref(this, "CurrentArptLon", lon);
      savePref(this, "CurrentLocation", lat + "/" + lon);
      // Stored as "lat,lon" so a later save splits it into two fields and treats it as a location,
      // not a station.
      savePref(this, "pwszip", lat + "," + lon);
      
      CurrentData cityField = data[0];
      String sCityKey = cityField.getData();
      savePref(this, "CurrentCityKey", sCityKey);
      // Set only after the position has been parsed. If the fetch fails, DirStation keeps its
      // previous value.
      savePref(this, "DirStation", "true");
      
      StationLookupWeatherDAO sDAO = new StationLookupWeatherDAO();
      // The first station returned supplies the closest airport and the type. With none returned,
      // both keep their earlier values.
      PWInfo[] info = sDAO.getStations(lat + "," + lon, true, true);
      if ((info != null) && (info.length > 0)) {
        
        String arptCode = info[0].getClosestAirport();
        savePref(this, "CurrentTypeKey", info[0].getType());
        
        JLog.i(TAG, "Saving airport code: " + arptCode);
        savePref(this, "AirportCode", arptCode);
      }
      lookedUp = true;
    }
    catch(Exception e) {
      System.out.println("Problem getting current data for direct station entry:");
      e.printStackTrace();
      return;
    }
    finally {
      
      // Sent even when the fetch fails or returns early, so the dialog is always dismissed and the
      // activity always finishes; a failed lookup sends 1, so the user hears of it.
      handler.sendEmptyMessage(lookedUp ? 0 : 1);
    }
  }
}
