package jp.co.velralio.tamago.clicker.controller.util.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;

/**
 * Utility class for getting and setting shared preferences.
 */
public final class SharedPreferencesUtils {
    /**
     * Default constructor.
     */
    private SharedPreferencesUtils() {
    }

    /**
     * Gets the custom font color integer value from the app shared preference file.
     *
     * @param context Activity context.
     * @return Integer value of the font color, or black color integer if none was retrieved.
     */
    public static int getCustomFontColor(final Context context) {
        final SharedPreferences sharedPref = getSharedPref(context);
        int color = Color.rgb(0, 0, 0);

        if (null != sharedPref) {
            color = sharedPref.getInt("pref_key_custom_font_color", color);
        }

        // If the device detected an inverted mode,
        // make sure we revert the RGB value back to it's "true" color.
        // Example - if user selected black as the font color,
        //           we must set it to white first if the device is running reversed mode
        if (AppUtils.isDeviceRunningDarkMode(context)) {
            final int rgb = 0x00FFFFFF;
            final int alpha = 0xFF000000;
            int invertedColor = (~color) & rgb;
            invertedColor = invertedColor | alpha;
            color = invertedColor;
        }

        return color;
    }

    /**
     * Gets the app shared preference file.
     *
     * @param context Activity context.
     * @return SharedPreferences
     */
    public static SharedPreferences getSharedPref(final Context context) {
        if (context == null) {
            return null;
        }

        return context.getSharedPreferences(
                "jp.co.velralio.tamago.clicker_preferences",
                Context.MODE_PRIVATE);
    }

}
