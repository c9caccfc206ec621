package jp.co.velralio.tamago.clicker.hostapp.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;

/**
 * This activity is responsible for launching Clicker. When it is not the root
 * of its task it is closed immediately; otherwise Clicker is started.
 */
public class LauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Goes back if the task already exists so another app
        // instance is not created
        if (!isTaskRoot()) {
            // The return keeps a second Clicker instance from being started on top of the existing
            // task.
            finish();
            return;
        }
        // Portrait is requested only on the path that goes on to start Clicker.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // launch Clicker
        ClickerSDK.startClicker(this, true);
    }
}
