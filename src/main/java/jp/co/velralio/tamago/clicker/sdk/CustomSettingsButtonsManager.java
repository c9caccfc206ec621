package jp.co.velralio.tamago.clicker.sdk;

import android.view.View;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.velralio.tamago.clicker.controller.util.StringUtils;

/**
 * Manager class which handles CRUD operations on custom buttons
 */

public final class CustomSettingsButtonsManager {

    private static final String TAG = CustomSettingsButtonsManager.class.getSimpleName();

    /**
     * Map which holds the LinkedHashMap with custom buttons and its On-click listeners
     * the key integer is used for indicating the section
     */
    private static Map<Integer, LinkedHashMap<String, View.OnClickListener>> customSettingsButtons = new HashMap<>();

    /**
     * Method which handles the add action of the custom button
     *
     * @param section       custom button section number
     * @param label         custom button text
     * @param clickListener custom button on click listener
     */
    public static void addCustomSettingsButton(int section, String label,
                                               View.OnClickListener clickListener) {

        //Section -1 is not accepted
        if (section == -1 || !StringUtils.isValidString(label)) {
            // Only -1 is rejected, so other negative section numbers are accepted. A label that
            // fails isValidString is dropped.
            return;
        }

        // Each section's map is created on first use. LinkedHashMap keeps buttons in insertion
        // order.
        LinkedHashMap<String, View.OnClickListener> buttons = customSettingsButtons.get(section);
        if (buttons == null) {
            buttons = new LinkedHashMap<>();
        }

        // Reusing a label replaces its listener but keeps its original position. A null listener
        // is stored as is.
        buttons.put(label, clickListener);
        // Required for a newly created section map. For an existing one it stores the same
        // instance again.
        customSettingsButtons.put(section, buttons);
    }

    /**
     * Method which returns the custom Settings buttons map
     *
     * @return Map of custom buttons where key = section, Map content represents linked hash map with button text = on click listener pair
     */
    public static Map<Integer, LinkedHashMap<String, View.OnClickListener>> getCustomSettingsButtons() {
        // This returns the live map, so changes made by the caller alter the stored buttons.
        return customSettingsButtons;
    }
}
