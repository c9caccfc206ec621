/*
 * Decides whether the share action is offered by reading the "ShareFunctionEnabled" flag from the
 * raw "zclicker_settings" resource. Sharing counts as enabled when the flag is missing.
 */
package jp.co.velralio.tamago.clicker.view.dialog;

import android.content.Context;

import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.CustomizableSettingsUtils;

public class ActionDialogUtils {

    private static final String TAG = "ActionDialogUtils";

    public static boolean isPostToSNSEnabled(Context context) {

        // A null context counts as enabled without reading the settings.
        if (context == null) {
            return true;
        }
        boolean shareFunctionEnabled;
        String rawJsonText =
                (String) ResourceUtils.readRawResource(context, "zclicker_settings");
        shareFunctionEnabled = CustomizableSettingsUtils.getCustomizableBoolean(rawJsonText,
                "ShareFunctionEnabled", true);

        return shareFunctionEnabled;

    }
}
