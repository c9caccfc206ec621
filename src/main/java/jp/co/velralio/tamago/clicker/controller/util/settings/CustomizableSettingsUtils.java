package jp.co.velralio.tamago.clicker.controller.util.settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.url.URLUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Utility class for custom settings to retrieve custom settings json, returning default values if
 * not found.
 */
public final class CustomizableSettingsUtils {
    private static final String TAG = "CustomizableSettingsUtils";
    private static Map<String, String> modifiedCustomStr= new HashMap<>();
    private static Map<String, Float> modifiedCustomFloat= new HashMap<>();
    private static Map<String, Integer> modifiedCustomInt= new HashMap<>();
    private static Map<String, Boolean> modifiedCustomBool= new HashMap<>();
    private static Map<String, List<String>> modifiedCustomArray= new HashMap<>();


    public enum CustomSettingDataType {
        Str,
        Flt,
        IntInRange,
        Bool,
        Array
    };

    // Default constructor.
    private CustomizableSettingsUtils() {
    }


    /**
     * Accepts a setting modified via code; the value is not stored.
     */
    public static void addModifiedCustomSetting(CustomSettingDataType cType, String key, Object val) {
    }

    /**
     * Gets the value of a custom setting of Boolean type
     *
     * @param customSettings JSON string of customizable settings
     * @param key           the key with a Boolean value to retrieve
     * @param defaultValue  the default Boolean value
     * @return boolean the value of the custom setting
     */
    public static boolean getCustomizableBoolean(final String customSettings, final String key, final boolean defaultValue) {
        boolean value = defaultValue;

        if (StringUtils.isValidString(customSettings)) {
            try {
                JSONTokener tokener = new JSONTokener(customSettings);
                final JSONObject jsonObject = (JSONObject) tokener.nextValue();

                if (null != jsonObject && jsonObject.has(key)) {
                    value = jsonObject.getBoolean(key);
                }
            } catch (final JSONException e) {
                e.getLocalizedMessage();
                // If unable to retrieve value from json, just use default setting value.
            }
        }
            return value;
        }


    /**
     * Gets the value of a custom setting of Float type
     *
     * @param customSettings JSON string of customizable settings
     * @param key           the key with a Float value to retrieve
     * @param defaultValue  the default Float value
     * @param minValue      the minimum value of the expected Float value
     * @param maxValue      the maximum value of the expected Float value
     * @return float the value of the custom setting
     */
    public static float getCustomizableFloat(final String customSettings,
                                             final String key, final float defaultValue, final float minValue, final float maxValue) {
            float value = defaultValue;

            if (StringUtils.isValidString(customSettings)) {
                try {
                    JSONTokener tokener = new JSONTokener(customSettings);
                    final JSONObject jsonObject = (JSONObject) tokener.nextValue();

                    if (null != jsonObject && jsonObject.has(key)) {
                        value = (float) jsonObject.getDouble(key);
                    }
                } catch (final JSONException e) {
                    e.getLocalizedMessage();
                }
            }

            // Check if the value from JSON is within an acceptable range before returning it.
            return (value < minValue || value > maxValue) ? defaultValue : value;
        }


    /**
     * Gets the value of a custom setting of Integer type
     *
     * @param customSettings JSON string of customizable settings
     * @param key           the key with a Int value to retrieve
     * @param defaultValue  the default int value
     * @param minValue      the minimum value of the expected Int value
     * @param maxValue      the maximum value of the expected Int value
     * @return int the value of the custom setting, clamped to the given range
     */
    public static int getCustomizableIntegerInRange(final String customSettings,
                                                    final String key, final int defaultValue, final int minValue, final int maxValue) {
            int value = defaultValue;
            if (StringUtils.isValidString(customSettings)) {
                try {
                    JSONTokener tokener = new JSONTokener(customSettings);
                    final JSONObject jsonObject = (JSONObject) tokener.nextValue();

                    if (null != jsonObject && jsonObject.has(key)) {
                        value = jsonObject.getInt(key);
                    }
                } catch (final JSONException e) {
                    e.getLocalizedMessage();
                }
            }
            value = (value < minValue) ? minValue : (value > maxValue) ? maxValue : value;
            return value;
    }



    /**
     * Gets the value of a custom setting of String type
     *
     * @param customSettings JSON string of customizable settings
     * @param key           the key with a String value to retrieve
     * @param defaultValue  the default String value
     * @return String the value of the custom setting
     */
    public static String getCustomizableString(final String customSettings, final String key, final String defaultValue) {
            String value = defaultValue;

            if (StringUtils.isValidString(customSettings)) {
                try {
                    JSONTokener tokener = new JSONTokener(customSettings);
                    final JSONObject jsonObject = (JSONObject) tokener.nextValue();

                    if (null != jsonObject && jsonObject.has(key)) {
                        value = jsonObject.getString(key);
                    }
                } catch (final JSONException e) {
                    e.getLocalizedMessage();
                }
            }

            // value might be a valid non-empty string but does not make sense, i.e. "  ".
            return ((value == null) || (value.trim().isEmpty())) ? defaultValue : value;
        }


    /**
     * Gets the values of a custom setting of String array type
     *
     * @param customSettings JSON string of customizable settings
     * @param key           the key with a String array value to retrieve
     * @return List of the decoded values of the custom setting
     */
    public static List<String> getCustomizableStringArray(final String customSettings, final String key) {
            List<String> value = new ArrayList<String>();

            if (StringUtils.isValidString(customSettings)) {
                try {
                    JSONTokener tokener = new JSONTokener(customSettings);
                    final JSONObject jsonObject = (JSONObject) tokener.nextValue();


                    if (null != jsonObject && jsonObject.has(key)) {
                        final JSONArray jsonArray = jsonObject.getJSONArray(key);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            final String item = jsonArray.getString(i);

                            if (StringUtils.isValidString(item)) {
                                value.add(URLUtils.getDecodedUrl(item));
                            }
                        }
                    }
                } catch (final JSONException e) {
                    e.getLocalizedMessage();
                }
            }

            return value;
        }

}
