/*
 * Maps the stored colour preferences to a widget layout and to background and foreground colours.
 * THEME_TYPES holds a placeholder at index 0 and then three blocks of eleven layouts, for regular,
 * compact and extra-small widgets. getTheme picks a block from the widget class name and offsets
 * into it by the ColorPreference number. The colour methods read string arrays of colour values
 * through getSelectedItemValue, and getForegroundColor calls getBackgroundColor so the text colour
 * never equals the background.
 */
package com.obrabex.android.utilities;

import android.content.Context;
import android.graphics.Color;
import android.widget.ArrayAdapter;

import com.obrabex.R;
import com.obrabex.android.weather.activities.PWSConfig;

/**
 * This class contains various utility methods for processing theme selection
 * info.
 *
 */
public class ThemeHelper {


    private static final String TAG = "ThemeHelper";
	
	/**
	 * Indices 1–11 are regular, 12–22 compact and 23–33 extra-small, each in the same colour
	 * order; index 0 is never used by getTheme, which turns a preference of 0 into 1.
	 */
	public static final int[] THEME_TYPES = { -1, R.layout.main_white, R.layout.main_black, R.layout.main_red, 
		R.layout.main, R.layout.main_green, R.layout.main_yellow, R.layout.main_orange, R.layout.main_purple, 
		R.layout.main_light_gray, R.layout.main_dark_gray, R.layout.main_clear,
		R.layout.compact_main_white, R.layout.compact_main_black, R.layout.compact_main_red, 
		R.layout.compact_main, R.layout.compact_main_green, R.layout.compact_main_yellow, R.layout.compact_main_orange, R.layout.compact_main_purple,
		R.layout.compact_main_light_gray, R.layout.compact_main_dark_gray, R.layout.compact_main_clear,
		R.layout.xsmall_main_white, R.layout.xsmall_main_black, R.layout.xsmall_main_red, R.layout.xsmall_main, R.layout.xsmall_main_green,
		R.layout.xsmall_main_yellow, R.layout.xsmall_main_orange, R.layout.xsmall_main_purple, R.layout.xsmall_main_light_gray,
		R.layout.xsmall_main_dark_gray, R.layout.xsmall_main_clear
     }; 
	

	/**
	 * Determine the main view ID for the passed in configuration class.
	 * 
	 * @param context
	 * @param widgetClz
	 * @return
	 */
    public static int getTheme(Context context, Class<?> widgetClz) {

        // If anything throws before the block default below is assigned, for example a null
        // widgetClz, this raw value 1 is returned rather than a layout id.
        int theme = 1;
        
        try {
            
            JLog.i(TAG, "entering getTheme()...");
    
            String colorPrefInd = PWSConfig.getPref(context, "ColorPreference");
            
            // Both tests match substrings of the fully qualified class name;
            // "PWSWidgetProviderExtraSmall" does not contain "PWSWidgetProviderSmall", so at most
            // one of the two is true.
            boolean compact = widgetClz.getName().indexOf("PWSWidgetProviderSmall") != -1;
            boolean xsmall = widgetClz.getName().indexOf("PWSWidgetProviderExtraSmall") != -1;
            
            // With no colour stored, colour 1 (white) of this size's block.
            theme = THEME_TYPES[compact ? 12 : xsmall ? 23 : 1];
            
            if (colorPrefInd != null && colorPrefInd.length() != 0) {
    
                try {
                    
                    JLog.i(TAG, "Theme Color Ind: " + colorPrefInd);
                    
                    // Example: preference "3" on a compact widget gives 3 + 11 = 14, and
                    // THEME_TYPES[14] is compact_main_red.
                    theme = Integer.parseInt(colorPrefInd);
                    
                    if (theme == 0)
                        theme = 1;
                    
                    if (compact)
                        theme += 11;
                    else if (xsmall)
                        theme += 22;
                    
                    JLog.i(TAG, "Theme set using index: " + theme);
                    
                    // Valid preference values run from 0 to 11; any other number indexes outside
                    // the array and ends in the outer catch, which leaves theme holding the
                    // computed index.
                    theme = THEME_TYPES[theme];
                    
                    JLog.i(TAG, "Theme set to: " + theme);
                    
                } catch (NumberFormatException e) {
                    
                    // A non-numeric preference selects the regular clear layout, whatever the
                    // widget size.
                    theme = R.layout.main_clear;
                    JLog.i(TAG, "Theme set to exception default: " + theme);
                }
                
            }
    
        } catch (Exception e) {
            
            JLog.e(TAG, "An error has occurred: ", e);
            
        }

        return theme;
    }
    
    /**
     * Gets the value associated with the passed in index of the passed
     * in array ID.
     * 
     * @param context
     * @param selectedIndex
     * @param arrayValuesID
     * @return
     */
    public static int getSelectedItemValue(Context context, int selectedIndex, int arrayValuesID) {

        String s = null;
        
        try {

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, arrayValuesID, 
                    android.R.layout.simple_spinner_item);
            
            // Indexes past the end of the array throw here and are logged, which leaves s as null.
            s = adapter.getItem(selectedIndex).toString();
            
        } catch (Exception e) {

            JLog.e(TAG, "An error has occurred: ", e);
            
        }

        // Color.parseColor accepts forms such as #RRGGBB or a colour name and throws
        // IllegalArgumentException for anything else; that exception is not caught in this method.
        return Color.parseColor(s);
        
    }
    
    /**
     * Gets the background color preference.
     * 
     * @param context
     * @return
     */
    public static int getBackgroundColor(Context context) {

        String colorPrefInd = PWSConfig.getPref(context, "ColorPreference");
        
        // Entry 2 of color_value_list is the default when the preference is empty or non-numeric,
        // and a stored 0 is also mapped to 2.
        int selectedColor = 2;
        
        int color = 0;
        
        if (colorPrefInd != null && colorPrefInd.length() != 0) {
            
            try {
                
                selectedColor = Integer.parseInt(colorPrefInd);
                
                if (selectedColor == 0) {
                    
                    selectedColor = 2;
                    color = ThemeHelper.getSelectedItemValue(context, selectedColor, R.array.color_value_list);
                    
                } else if (selectedColor == 11) {
                    
                    // Value 11 uses a fixed colour instead of reading entry 11 from the array.
                    color = Color.parseColor("#3399CC");
                    
                } else {
                    
                    color = ThemeHelper.getSelectedItemValue(context, selectedColor, R.array.color_value_list);
                }
                
            } catch (NumberFormatException e) {
                color = ThemeHelper.getSelectedItemValue(context, selectedColor, R.array.color_value_list);
            }

        } else {
            color = ThemeHelper.getSelectedItemValue(context, selectedColor, R.array.color_value_list);
        }
        
        return color;
    }
    
    public static int getForegroundColor(Context context) {
        
        int color = 0;
        
        try {
            
            String fontPrefInd = PWSConfig.getPref(context, "FontColorPreference");
            
            // Font entry 1 is the default for an empty or non-numeric preference.
            int selectedColor = 1;
            
            if (fontPrefInd != null && fontPrefInd.length() != 0) {
                
                try {
                    
                    selectedColor = Integer.parseInt(fontPrefInd);
                    
                } catch (NumberFormatException e) {
                    
                    selectedColor = 1;
                }
    
            } 
        
            color = ThemeHelper.getSelectedItemValue(context, selectedColor, R.array.font_color_value_list);
            
            int backgroundColor = getBackgroundColor(context);

            // On a clash the neighbouring entry is taken: index 3 steps down to 2, and index 0
            // steps up to 1.
            if (color == backgroundColor) {

                if (selectedColor > 0) {
                    selectedColor -= 1;
                } else {
                    selectedColor += 1;
                }
                
                color = ThemeHelper.getSelectedItemValue(context, selectedColor, R.array.font_color_value_list);
            
            }
            
        } catch (Exception e) {
            // Failures from either colour lookup are caught here and leave color at 0, a fully
            // transparent colour value.
            JLog.e(TAG, "An error has occurred: ", e);
        }
        
        return color;
        
    }

}
