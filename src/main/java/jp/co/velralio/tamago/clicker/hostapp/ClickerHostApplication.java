/*
 * Sets up the Clicker SDK when the application process starts: initializeClicker runs first, then
 * notification setup with the push application, credential and sender ids read from string
 * resources.
 */
package jp.co.velralio.tamago.clicker.hostapp;

import android.app.Application;

import jp.co.velralio.tamago.clicker.R;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;

public class ClickerHostApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ClickerSDK.initializeClicker(this);
        // The push service's credentials of this host app
        ClickerSDK.initializeNotifications(this, getString(R.string.zclicker_push_application_id),
                getString(R.string.zclicker_push_credential_id), getString(R.string.zclicker_push_sender_id), false);
    }

}
