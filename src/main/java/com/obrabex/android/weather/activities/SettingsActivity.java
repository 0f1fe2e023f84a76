/*
 * Lets the user configure the weather widget. onCreate fills the form from stored preferences. The
 * click listener checks the location entry, writes every setting back through PWSConfig, resets
 * the update period and starts the update service. An entry that is one token and not an integer
 * is treated as a station id; any other entry opens a station list, unless location service is on.
 * A station id is looked up on a worker thread (run), which saves the station's coordinates and
 * nearest airport and then posts to handler, which starts the service and closes the activity.
 * fields, pd and ctx are the state these three share.
 */
package com.obrabex.android.weather.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obrabex.R;
import com.obrabex.android.utilities.Alert;
import com.obrabex.android.utilities.JLog;
import com.obrabex.android.utilities.ThemeHelper;
import com.obrabex.android.utilities.weather.CurrentWeatherDAO;
import com.obrabex.android.utilities.weather.StationLookupWeatherDAO;
import com.obrabex.android.utilities.weather.data.CurrentData;
import com.obrabex.android.utilities.weather.data.PWInfo;
import com.obrabex.services.UpdateService;

/**
 * Activity that lets the user configure the widget settings.
 */
public class SettingsActivity extends Activity implements Runnable {
    private final static String TAG = "SettingsActivity";
    public final static String WIDGET_ACTION = "SettingsConfigure";

    /**
     * Location entry. It can hold a zip, a comma-separated coordinate pair or a station id, and it
     * is read on every OK click.
     */
    private EditText m_zipCode = null; // desired zip code
    private ScrollView scrollView = null;
    private Context ctx = null;
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries a widget id. It is returned
     * in the result that is set when the station list is opened.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * The stored pwszip value, shown in the entry unless a direct station is configured.
     */
    private String currentLocationEntry = null;
    /**
     * -1 until the colour spinner first reports a selection. After that it holds that first
     * position, which a duplicate-colour choice is reverted to.
     */
    private int currentColorPosition = -1;
    /**
     * Same sentinel rule as currentColorPosition, for the font colour spinner.
     */
    private int currentFontPosition = -1;
    /**
     * The entry split on commas by the click listener. run reads fields[0] on the worker thread
     * and handler reads it afterwards, so it must be set before the thread starts.
     */
    private String[] fields = null;
    /**
     * Shown just before the lookup thread starts and dismissed by handler.
     */
    private ProgressDialog pd = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception from here on is logged by the catch at the end and skips the rest of the
        // setup, so later views keep their layout defaults. For example, a stored index that is
        // not an integer stops setup at the parseInt that reads it.
        try {
            super.onCreate(savedInstanceState);
            JLog.i(TAG,
                    "entering...");

            // Kept for run and handler, which use it for preference access and toasts.
            ctx = this;
            setContentView(R.layout.settings);
            // The heading shows the package's version name after a fixed prefix. getPackageInfo
            // can throw NameNotFoundException, which the outer catch absorbs.
            String version = "PWS Widget ";
            version = version +
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.version_title)).setText(version);
            
            // Configure the look and feel
            findViewById(R.id.settings_scroll).setBackgroundColor(
                    ThemeHelper.getBackgroundColor(this));
            ((TextView) findViewById(R.id.station_separator)).setTextColor(
                    ThemeHelper.getForegroundColor(this));
            ((TextView) findViewById(R.id.ZipLabel)).setTextColor(
                    ThemeHelper.getForegroundColor(this));
            ((TextView) findViewById(R.id.location_separator)).setTextColor(
                    ThemeHelper.getForegroundColor(this));
            ((TextView) findViewById(R.id.appearance_separator)).setTextColor(
                    ThemeHelper.getForegroundColor(this));
            ((TextView) findViewById(R.id.theme_title)).setTextColor(
                    ThemeHelper.getForegroundColor(this));
            ((TextView) findViewById(R.id.font_title)).setTextColor(
                    ThemeHelper.getForegroundColor(this));
            ((TextView) findViewById(R.id.update_title)).setTextColor(
                    ThemeHelper.getForegroundColor(this));
            ((TextView) findViewById(R.id.unit_separator)).setTextColor(
                    ThemeHelper.getForegroundColor(this));
            ((CheckBox) findViewById(R.id.include_arpt_pref)).setTextColor(
                    ThemeHelper.getForegroundColor(this));
            ((CheckBox) findViewById(R.id.include_madis_pref)).setTextColor(
                    ThemeHelper.getForegroundColor(this));
            ((CheckBox) findViewById(R.id.auto_sync)).setTextColor(
                    ThemeHelper.getForegroundColor(this));
            ((CheckBox) findViewById(R.id.mil_time_pref)).setTextColor(
                    ThemeHelper.getForegroundColor(this));
            ((CheckBox) findViewById(R.id.temp_pref)).setTextColor(
                    ThemeHelper.getForegroundColor(this));
            ((CheckBox) findViewById(R.id.pressure_pref)).setTextColor(
                    ThemeHelper.getForegroundColor(this));
            ((CheckBox) findViewById(R.id.precip_pref)).setTextColor(
                    ThemeHelper.getForegroundColor(this));
            ((CheckBox) findViewById(R.id.speed_pref)).setTextColor(
                    ThemeHelper.getForegroundColor(this));

            // locate UI elements to receive values
            m_zipCode = (EditText) findViewById(R.id.entry);
            // Scrolled back to the top when an OK click finds the location empty.
            scrollView = (ScrollView) findViewById(R.id.settings_scroll);

            // find the widget id from the intent.
            Intent intent = getIntent();
            // getExtras returns null when the intent carries no extras, hence the check below.
            Bundle extras = intent.getExtras();

            // A missing EXTRA_APPWIDGET_ID key also yields the invalid default.
            if (extras != null) {
                mAppWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
            }

            // attach listeners
            findViewById(R.id.ok).setOnClickListener(mOnClickListener);
            // One listener serves the OK button, this checkbox and the GPS toggle, and onClick
            // tells them apart by view type. The OK button must therefore be neither a CheckBox
            // nor a ToggleButton, or its click would take the wrong branch.
            findViewById(R.id.auto_sync).setOnClickListener(mOnClickListener);
            findViewById(R.id.gpsbutton).setOnClickListener(mOnClickListener);

            // attach the item selected listener
            ((Spinner) findViewById(R.id.color_spinner))
                    .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent,
                                View view, int pos, long id) {
                            // The first callback fixes the fallback position, and nothing shown
                            // here updates it afterwards.
                            if (currentColorPosition == -1) {
                                currentColorPosition = pos;
                            }

                            // Position 0 is the automatic theme, so the font spinner and its title
                            // are disabled for it.
                            if (pos == 0) {
                                // Theme is automatic
                                ((Spinner) findViewById(R.id.font_color_spinner))
                                        .setEnabled(false);
                                findViewById(R.id.font_title).setEnabled(false);
                            } else {
                                // Check to make sure fore- and background colors
                                // aren't the same
                                ((Spinner) findViewById(R.id.font_color_spinner))
                                        .setEnabled(true);
                                findViewById(R.id.font_title).setEnabled(true);
                                // Compares the mapped colour values, not positions, because the
                                // two spinners use separate value lists. If the background would
                                // equal the current font colour, the user is warned and the
                                // spinner goes back to currentColorPosition.
                                if (ThemeHelper.getSelectedItemValue(
                                        SettingsActivity.this, pos,
                                        R.array.color_value_list) == 
                                        ThemeHelper.getSelectedItemValue(
                                            SettingsActivity.this,
                                            ((Spinner) findViewById(R.id.font_color_spinner))
                                                    .getSelectedItemPosition(),
                                            R.array.font_color_value_list)) {
                                    Alert.showOKDialog(SettingsActivity.this,
                                            "Duplicate Colors",
                                            "Duplicate Theme and Font color " +
                                                    "chosen.  Please choose " +
                                                    "another.");
                                    ((Spinner) findViewById(R.id.color_spinner))
                                            .setSelection(currentColorPosition,
                                                    true);
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }

                    });
            
            // attach the item selected listener
            ((Spinner) findViewById(R.id.font_color_spinner))
                    .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent,
                                View view, int pos, long id) {
                            // Same first-callback rule as the colour spinner's listener.
                            if (currentFontPosition == -1) {
                                currentFontPosition = pos;
                            }

                            // Skipped while the automatic theme keeps this spinner disabled, so no
                            // duplicate check runs then.
                            if (parent.isEnabled()) {
                                int otherSelected =
                                        ((Spinner) findViewById(R.id.color_spinner))
                                            .getSelectedItemPosition();
                                // Same value comparison as in the colour listener, from the font
                                // side; a clash reverts to currentFontPosition.
                                if (ThemeHelper.getSelectedItemValue(
                                        SettingsActivity.this, pos,
                                        R.array.font_color_value_list) == 
                                        ThemeHelper.getSelectedItemValue(
                                        SettingsActivity.this, otherSelected,
                                        R.array.color_value_list)) {
                                    Alert.showOKDialog(SettingsActivity.this,
                                            "Duplicate Colors",
                                            "Duplicate Theme and Font color " +
                                            "chosen.  Please choose " +
                                            "another.");
                                    ((Spinner) findViewById(R.id.font_color_spinner))
                                            .setSelection(currentFontPosition,
                                                    true);
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }

                    });
            
            // get PWS ZIPCODE as default text
            currentLocationEntry = PWSConfig.getPref(this, "pwszip");
            // Check if there is a custom station configured
            if (Boolean.parseBoolean(PWSConfig.getPref(this, "DirStation"))) {
                // When DirStation is true, the entry shows the saved station id instead of pwszip,
                // because after a station lookup pwszip holds coordinates.
                m_zipCode.setText(PWSConfig.getPref(this,
                        "station_id"));
            } else {
                m_zipCode.setText(currentLocationEntry);
            }
            
            // initialize components based on persisted values
            // Unit preferences
            boolean checked = Boolean.parseBoolean(PWSConfig.getPref(this, 
                    "Temperature_Preference"));
            ((CheckBox) findViewById(R.id.temp_pref)).setChecked(checked);
            // parseBoolean turns null or any string other than "true" (case ignored) into false,
            // so an unset preference leaves its box unchecked.
            checked = Boolean.parseBoolean(PWSConfig.getPref(this, 
                    "Pressure_Preference"));
            ((CheckBox) findViewById(R.id.pressure_pref)).setChecked(checked);
            checked = Boolean.parseBoolean(PWSConfig.getPref(this, 
                    "Precip_Preference"));
            ((CheckBox) findViewById(R.id.precip_pref)).setChecked(checked);
            checked = Boolean.parseBoolean(PWSConfig.getPref(this, 
                    "SpeedPreference"));
            ((CheckBox) findViewById(R.id.speed_pref)).setChecked(checked);
            
            // Update the auto-sync checkbox
            checked = Boolean.parseBoolean(PWSConfig.getPref(this, 
                    "UseLocSvc"));
            ((CheckBox)findViewById(R.id.auto_sync)).
                setChecked(checked);
            ((ToggleButton)findViewById(R.id.gpsbutton)).setEnabled(checked);
            
            // Update the GPS toggle button
            checked = Boolean.parseBoolean(PWSConfig.getPref(this,
                    "UseGPSPref"));
            ((ToggleButton)findViewById(R.id.gpsbutton)).
                setChecked(checked);
            
            // Update the airport/madis preferences
            checked = Boolean.parseBoolean(PWSConfig.getPref(this,
                    "IncludeArptPref"));
            ((CheckBox) findViewById(R.id.include_arpt_pref)).setChecked(checked);
            checked = Boolean.parseBoolean(PWSConfig.getPref(this,
                    "IncludeMadisPref"));
            ((CheckBox) findViewById(R.id.include_madis_pref)).setChecked(checked);
            
            // Update the milTime pref
            checked = Boolean.parseBoolean(PWSConfig.getPref(this,
                    "ShowMilTimePref"));
            ((CheckBox)findViewById(R.id.mil_time_pref)).setChecked(checked);
            
            // Update the alert pref
            checked = Boolean.parseBoolean(PWSConfig.getPref(this,
                    "ShowAlertsPref"));
            ((CheckBox)findViewById(R.id.alert_checkbox)).setChecked(checked);
            
            // populate the color spinner
            String colorPrefInd = PWSConfig.getPref(this,
                    "ColorPreference");
            // The colour spinner gets its adapter here, but its selection is applied further down,
            // after the automatic-theme override.
            Spinner spinner = (Spinner)findViewById(R.id.color_spinner);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.
                createFromResource(this, R.array.color_list,
                        android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.
                    simple_spinner_dropdown_item);
            JLog.i(TAG, "Color Pos Pref: " + colorPrefInd);
            spinner.setAdapter(adapter);
            
            // populate the font color spinner
            String fontInd = PWSConfig.getPref(this,
                    "FontColorPreference");
            Spinner fontSpinner = (Spinner)findViewById(R.id.font_color_spinner);
            
            // Only populate the font spinner when it is enabled
            if (fontSpinner.isEnabled()) {
                // This check runs before the colour selection below is applied, so it reflects the
                // spinner's state at this moment. If the spinner is disabled now, it gets no
                // adapter here.
                ArrayAdapter<CharSequence> fontAdapter = ArrayAdapter.
                    createFromResource(this, R.array.font_color_list,
                            android.R.layout.simple_spinner_item);
                fontAdapter.setDropDownViewResource(android.R.layout.
                        simple_spinner_dropdown_item);
                fontSpinner.setAdapter(fontAdapter);
                // An unset or blank preference selects position 0. Otherwise the stored number is
                // used directly as a position, so "3" selects the fourth entry.
                fontSpinner.setSelection(fontInd == null ||
                        fontInd.trim().length() == 0 ? 
                                0 : Integer.parseInt(fontInd));
            }
            
            // populate the update spinner
            String updateInterval = PWSConfig.getPref(this,
                    "UpdateIntervalPreference");
            Spinner updSpinner = (Spinner)findViewById(R.id.update_spinner);
            // The saved position indexes this list here and indexes upd_value_list in onClick.
            ArrayAdapter<CharSequence> updAdapter = ArrayAdapter.
                createFromResource(this, R.array.upd_list,
                        android.R.layout.simple_spinner_item);
            updAdapter.setDropDownViewResource(android.R.layout.
                    simple_spinner_dropdown_item);
            JLog.i(TAG, "Update Interval: " + updateInterval);
            updSpinner.setAdapter(updAdapter);
            // Same rule as the font spinner, but an unset interval defaults to position 2, the
            // third entry.
            updSpinner.setSelection(updateInterval == null ||
                    updateInterval.trim().length() == 0 ? 
                            2 : Integer.parseInt(updateInterval));
            
            // With AutoThemeEnabled true, the colour spinner is forced to position 0 whatever
            // ColorPreference holds, and the colour listener treats position 0 as automatic.
            if (Boolean.parseBoolean(PWSConfig.getPref(this,
                    "AutoThemeEnabled"))) {
                colorPrefInd = "0";
            }
            
            // A null or empty colour preference leaves the spinner on its adapter default.
            if (colorPrefInd != null &&
                    colorPrefInd.length() != 0) {
                spinner.setSelection(Integer.parseInt(colorPrefInd), true);
            }
            
            // Focus goes to the location entry last, after all state has been restored.
            findViewById(R.id.entry).requestFocus();
            JLog.i(TAG,
                    "exiting...");
        } catch (Exception e) {
            JLog.e(TAG, "An error has occurred: ", e);
        }
    }

    /**
     * Listener for the location checkbox, the GPS toggle and the OK button,
     * which saves the settings.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        // Three branches by view type: the location checkbox, the GPS toggle, and otherwise the OK
        // button, which validates and saves.
        public void onClick(View v) {
            try {
                // Stays false unless the entry is a single token that does not parse as an int.
                boolean directPWS = false;
                Context ctx = SettingsActivity.this;

                if (v instanceof CheckBox) {
                    CheckBox gpsCB = (CheckBox)v;
                    // Checking location service enables the GPS toggle. Unchecking it clears and
                    // disables the toggle, so GPS cannot stay selected without location service.
                    if (gpsCB.isChecked()) {
                        ((ToggleButton)findViewById(R.id.gpsbutton)).
                            setEnabled(true);
                        
                        LocationManager locationManager =
                                (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        // Location service needs a provider. If the network provider is off and
                        // the GPS toggle is not on, the user is told and the box is unchecked
                        // again.
                        if (!locationManager.
                                isProviderEnabled(LocationManager.NETWORK_PROVIDER) &&
                                !(((ToggleButton)findViewById(R.id.gpsbutton)).
                                        isChecked())) {
                            // This is a problem
                            Alert
                                    .showOKDialog(
                                            ctx,
                                            "No Location Provider",
                                            "Using this feature requires either "
                                                    + "the Network Provider or the GPS Provider on your "
                                                    + "phone to be enabled.  Please enable it  or choose " +
                                                    "the GPS option and then try again.");
                            // setChecked changes the state without firing this click listener
                            // again.
                            gpsCB.setChecked(false);
                        }
                        
                    } else {
                        ((ToggleButton)findViewById(R.id.gpsbutton)).
                            setChecked(false);
                        ((ToggleButton)findViewById(R.id.gpsbutton)).
                            setEnabled(false);
                    }
                    
                } else if (v instanceof ToggleButton) {
                    ToggleButton gpsTB = (ToggleButton)v;
                    // Only switching GPS on is checked; switching it off needs no action here.
                    if (gpsTB.isChecked()) {
                        LocationManager locationManager = 
                                (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        // If the GPS provider is not enabled, the toggle is switched back off. If
                        // it is enabled, an info dialog lists the trade-offs.
                        if (!locationManager.
                                isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            // This is a problem
                            Alert
                                    .showOKDialog(
                                            ctx,
                                            "No Location Provider",
                                            "Using this feature requires "
                                                    + "the 'gps' provider on your "
                                                    + "phone to be enabled.  Please enable it "
                                                    + "and then try again.");
                            gpsTB.setChecked(false);
                        } else {
                            Alert
                            .showOKDialog(
                                    ctx,
                                    "GPS Usage Info",
                                    "1. Using GPS provides better accuracy.\n" +
                                    "2. Altitude is provided as a benefit.\n" +
                                    "3. Uses more battery life than network " +
                                    "provider.\n" +
                                    "4. May not work while in buildings.\n");
                        }
                    }
                } else {
                    // a location is required
                    String loc = m_zipCode.getText()
                            .toString();
                    // A blank or whitespace-only entry goes to the else branch at the end, which
                    // shows an error and keeps the activity open.
                    if (loc != null && loc.trim().length() != 0) {
                        // Entries are split on commas: "12345" gives one field, and "12.3,-45.6"
                        // gives two.
                        fields = m_zipCode.getText().toString().split("\\,");
                        // Only a single field can be a direct station. If it parses as an int
                        // ("12345") it is a zip; otherwise ("ABC12") directPWS becomes true. Two
                        // or more fields always leave directPWS false.
                        if (fields.length == 1) {
                            try {
                                Integer.parseInt(fields[0]);
                                directPWS = false;
                            } catch (NumberFormatException nfe) {
                                // It's a direct station entry
                                directPWS = true;
                            }
                        } 
                        
                        // disable save button
                        ((Button) findViewById(R.id.ok)).setEnabled(false);
                        
                        // Save the unit preferences
                        CheckBox tempCheckBox =
                                   (CheckBox)findViewById(R.id.temp_pref); 
                        // Each checkbox is stored as the string "true" or "false", which is what
                        // onCreate reads back with parseBoolean.
                        PWSConfig.savePref(ctx, "Temperature_Preference", 
                            String.valueOf(tempCheckBox.isChecked()));
                        CheckBox pressureCheckBox =
                                   (CheckBox)findViewById(R.id.pressure_pref);
                        PWSConfig.savePref(ctx, "Pressure_Preference", 
                            String.valueOf(pressureCheckBox.isChecked()));
                        CheckBox precipCheckBox =
                                   (CheckBox)findViewById(R.id.precip_pref);
                        PWSConfig.savePref(ctx, "Precip_Preference", 
                            String.valueOf(precipCheckBox.isChecked()));
                        CheckBox speedCheckBox =
                                   (CheckBox)findViewById(R.id.speed_pref);
                        PWSConfig.savePref(ctx, "SpeedPreference", 
                            String.valueOf(speedCheckBox.isChecked()));
                        
                        // Save the airport and madis preferences
                        CheckBox includeArptCheckBox =
                                (CheckBox)findViewById(R.id.include_arpt_pref);
                        PWSConfig.savePref(ctx, "IncludeArptPref", 
                                String.valueOf(includeArptCheckBox.isChecked()));
                        CheckBox includeMadisCheckBox =
                                (CheckBox)findViewById(R.id.include_madis_pref);
                        PWSConfig.savePref(ctx, "IncludeMadisPref", 
                                String.valueOf(includeMadisCheckBox.isChecked()));
                        
                        // Save the useLocSvc pref
                        CheckBox autoSyncCheckBox =
                                   (CheckBox)findViewById(R.id.auto_sync);
                        // Kept in a local because it decides below whether the station list is
                        // opened.
                        boolean usingLocationService = autoSyncCheckBox.isChecked();
                        PWSConfig.savePref(ctx, "UseLocSvc", 
                                String.valueOf(usingLocationService));
                        
                        // Save the useGPS pref
                        ToggleButton gpsButton =
                                   (ToggleButton)findViewById(R.id.gpsbutton); 
                        PWSConfig.savePref(ctx, "UseGPSPref", 
                                String.valueOf(gpsButton.isChecked()));
                        
                        // Save the milTime pref
                        CheckBox milTimeCheckBox =
                                (CheckBox)findViewById(R.id.mil_time_pref);
                        PWSConfig.savePref(ctx, "ShowMilTimePref",
                                String.valueOf(milTimeCheckBox.isChecked()));
                        
                        // Save the alert pref
                        CheckBox alertCheckBox =
                                (CheckBox)findViewById(R.id.alert_checkbox);
                        PWSConfig.savePref(ctx, "ShowAlertsPref",
                                String.valueOf(alertCheckBox.isChecked()));
                        
                        JLog.i(TAG, "Chosen Loc: " + loc);
                        // The raw entry is saved as pwszip even when it is a station id; run later
                        // overwrites it with the station's coordinates.
                        PWSConfig.savePref(ctx, "pwszip", loc);
                        
                        Spinner spinner =
                                (Spinner)findViewById(R.id.color_spinner); 
                        
                        int selectedPos = spinner.getSelectedItemPosition();
                        // Position 0 turns the automatic theme on and any other position turns it
                        // off. ColorPreference stores the position either way.
                        if (selectedPos == 0) {
                            // Theme is automatic
                            JLog.i(TAG, "Turning on Auto Theme");
                            PWSConfig.savePref(ctx, "AutoThemeEnabled", 
                                "true");
                        } else {
                            // Selected manual theme
                            JLog.i(TAG, "Turning off Auto Theme");
                            PWSConfig.savePref(ctx, "AutoThemeEnabled", 
                                "false");
                        }
                        JLog.i(TAG, "Chosen color: " + selectedPos);
                        PWSConfig.savePref(ctx, "ColorPreference", 
                                String.valueOf(selectedPos));
                        
                        // Save the font color preference
                        if (selectedPos != 0) {
                            // The font colour is saved only for a manual theme, so choosing
                            // automatic keeps the previous font preference.
                            Spinner fontSpinner = (Spinner) findViewById(R.id.font_color_spinner); 
                            PWSConfig.savePref(ctx, "FontColorPreference", 
                                    String.valueOf(fontSpinner.getSelectedItemPosition()));
                        }
                        
                        // Every view is read before the layout is swapped below, because after
                        // setContentView, findViewById searches the new layout.
                        Spinner updSpinner =
                                (Spinner)findViewById(R.id.update_spinner); 
                        // selectedPos is reused for the update spinner, and the interval computed
                        // below depends on this value, not on the colour position.
                        selectedPos = updSpinner.getSelectedItemPosition();
                        JLog.i(TAG, "Selected update spinner position: " + selectedPos);
                        PWSConfig.savePref(ctx,
                                "UpdateIntervalPreference",
                                String.valueOf(selectedPos));
                        
                        // We are done in this activity
                        setContentView(R.layout.station_list_layout);
                        
                        // Only display a list of stations if we aren't using
                        // location service or direct station entry
                        if (!usingLocationService && !directPWS) {
                            // start a separate activity to list stations associated with
                            // zip
                            Bundle bundle = new Bundle();
                            // A zip, or a comma-separated pair while location service is off, is
                            // passed to StationList under the ZIP_CODE key.
                            bundle.putString("ZIP_CODE", loc);
    
                            Intent intent =
                                    new Intent(SettingsActivity.this.ctx,
                                            StationList.class);
                            intent.putExtras(bundle);
                            ((Activity) SettingsActivity.this.ctx)
                                    .startActivityForResult(intent, 2); // wait for result
    
                            // cause widget to be set because a zip code has
                            // likely been obtained
                            Intent resultValue = new Intent();
                            // The result carries the widget id, which is INVALID_APPWIDGET_ID if
                            // none was supplied.
                            resultValue.putExtra(
                                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                                    mAppWidgetId);
                            setResult(RESULT_OK, resultValue);
                        }
                        
                        
                        // For a station id, starting the service and finishing are left to
                        // handler, after run completes, and the progress dialog stays up until
                        // then.
                        if (directPWS) {
                            // Working on direct PWS entry
                            pd = ProgressDialog.show(SettingsActivity.this, "",
                                "Populating Station Info From the Weather Underground...",
                                true);
                            // run reads fields and ctx on the new thread; both were set on this
                            // thread before the thread starts.
                            new Thread(SettingsActivity.this).start();
                        } else {
                            // The current entry wasn't a station id
                            PWSConfig.savePref(ctx, "DirStation", "false");
                        }
                        
                        // Update the service as necessary
                        // reset the alarm
                        ArrayAdapter<CharSequence> arrayAdapter =
                               ArrayAdapter.
                                 createFromResource(SettingsActivity.this, 
                                         R.array.upd_value_list,
                                         android.R.layout.simple_spinner_item);
                        // The value is taken from upd_value_list at the position chosen in
                        // upd_list and treated as minutes: "15" gives 15 * 60000 = 900000 ms, and
                        // "0.5" gives 30000. A non-numeric value throws NumberFormatException,
                        // which is caught at the end of onClick.
                        int interval = (int)(Float.parseFloat(
                                arrayAdapter.getItem(selectedPos).
                                    toString()) * 60000);
                        
                        // Update the periodicity
                        UpdateService.updatePrefs(interval);
                        
                        // The intent action comes from the PWSWidgetStyle preference and falls
                        // back to a fixed update action when that was never set; handler makes the
                        // same choice.
                        String action  = PWSConfig.getPref(
                                SettingsActivity.this, "PWSWidgetStyle");
                        if (action == null) {
                            action = "com.obrabex.pws.action.UPDATE";
                        }
                        
                        // For a station id, the service start and finish happen in handler
                        // instead.
                        if (!directPWS) {
                            // setPackage limits the intent to a service in this app's own package.
                            ctx.startService(new Intent(action).setPackage(getPackageName()));
                            SettingsActivity.this.finish();
                        }
                    } else {
                        // Empty entry: warn, scroll to the top and focus the entry so the user can
                        // fill it in.
                        Alert.showOKDialog(SettingsActivity.this,
                                "Missing Required Field",
                                "A location must be provided.");
                        scrollView.fullScroll(ScrollView.FOCUS_UP);
                        m_zipCode.requestFocus();
                    }
                }
            } catch (NumberFormatException e) {
                // Only NumberFormatException is caught here; other exceptions propagate out of the
                // click.
                JLog.e(TAG, "An error has occurred: ", e);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from StationList, request code 2, get no handling beyond the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handler notified when the direct station lookup has finished; it
     * starts the update service and closes this activity. Message 1 means
     * the lookup failed, and the user is told so.
     */
    private Handler handler = new Handler() {
        // The handler is created when the activity is constructed on the main thread, so this runs
        // there even though run posts from a worker thread.
        @Override
        public void handleMessage(Message msg) {
            // pd is set here because run is the only sender, and it is started only after pd is
            // shown.
            pd.dismiss();
            if (msg.what == 1) {
                // fields[0] is the entry run looked up, so the toast names what the user typed,
                // upper-cased.
                Alert.showToastMessage(ctx, "Station " + fields[0].toUpperCase()
                        + " could not be looked up at the Weather Underground.", true);
            }
            
            String action  = PWSConfig.getPref(
                    SettingsActivity.this, "PWSWidgetStyle");
            if (action == null) {
                action = "com.obrabex.pws.action.UPDATE";
            }
            // The service is started whether or not the lookup succeeded.
            startService(new Intent(action).setPackage(getPackageName()));
            finish();
        }
    };
    
    /**
     * Looks up the directly entered station and saves its id, coordinates,
     * city and closest airport.
     */
    public void run() {
        // Gives this worker thread a Looper. Looper.prepare throws if called twice on one thread,
        // and each OK click here starts a new Thread.
        Looper.prepare();
        CurrentWeatherDAO dao = new CurrentWeatherDAO();
        // Set true only after every save has succeeded; the finally block turns it into message 0
        // or 1.
        boolean lookedUp = false;
        try {
            // The station id is upper-cased both for the lookup and for storage.
            CurrentData[] data =
                    dao.getDetails(fields[0].toUpperCase(), false, false,
                            false, false, false);

            // A failure after this point leaves station_id and UsingAirport already saved.
            PWSConfig.savePref(ctx, "station_id",
                    fields[0].toUpperCase());
            // A station typed in is looked up as a personal station.
            PWSConfig.savePref(ctx, "UsingAirport", "false");
            // Read the station's coordinates
            CurrentData field = data[13];
            // Entry 13 is expected to hold text with " and " between two parts: "37.7 and -122.4"
            // gives lat "37.7" and lon "-122.4". A shorter array, null data or a missing separator
            // throws, which ends the lookup as a failure.
            String sLat_lon = field.getData();
            JLog.i(TAG, "lat/lon: " + sLat_lon);
            String[] lat_lonFields = sLat_lon.split(" and ");
            String lat = lat_lonFields[0];
            String lon = lat_lonFields[1];
            PWSConfig.savePref(ctx, "CurrentArptLat", lat);
            PWSConfig.savePref(ctx, "CurrentArptLon", lon);
            // The coordinates are stored separately, as "lat/lon" and, in pwszip, as "lat,lon".
            // The comma form splits into two fields, so a later OK click does not take it for a
            // station id.
            PWSConfig.savePref(ctx, "CurrentLocation", lat + "/" + lon);
            PWSConfig.savePref(ctx, "pwszip", lat + "," +
                    lon);
            // The city key comes from the first entry of the result.
            PWSConfig.savePref(ctx, "CurrentCityKey", 
                    data[0].getData());

            // mark as direct station entry
            PWSConfig.savePref(ctx, "DirStation", "true");
            // lookup closest airport for the station
            StationLookupWeatherDAO sDAO = new StationLookupWeatherDAO();
            // The nearest-station query uses the same "lat,lon" text, with its two flags passed as
            // given.
            PWInfo[] info = sDAO.getStations(lat
                    + "," + lon,
                    true, true);

            // A null or empty station list skips the airport save but still counts as a successful
            // lookup.
            if (info != null && info.length > 0) {
                // Only the first station's closest airport and type are saved.
                String arptCode = info[0].getClosestAirport();
                PWSConfig.savePref(ctx, "CurrentTypeKey", 
                        info[0].getType());
                JLog.i(TAG, "Saving airport code: " + arptCode);
                PWSConfig.savePref(ctx, "AirportCode", arptCode);
            }
            lookedUp = true;
        } catch (Exception e) {
            // The failure goes to standard output rather than JLog. lookedUp stays false, so
            // handler shows the failure toast.
            System.out
                    .println("Problem getting current data for direct station entry:");
            e.printStackTrace();
        } finally {
            // Sent from finally so the progress dialog is always dismissed and the activity always
            // finishes, even when the lookup throws or returns too few entries; then the message
            // is 1, so the user hears of it.
            handler.sendEmptyMessage(lookedUp ? 0 : 1);
        }
    }
}
