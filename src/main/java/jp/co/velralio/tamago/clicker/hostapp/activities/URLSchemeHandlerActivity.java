package jp.co.velralio.tamago.clicker.hostapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import jp.co.velralio.tamago.clicker.R;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;

/**
 * Responsible for SDK scheme (url) handling. This Activity starts when the
 * incoming url scheme has the following format; [Clicker scheme]://[some url].
 */
public class URLSchemeHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate but before setContentView, so the splash layout inflates with
        // this theme.
        this.setTheme(R.style.zclicker_DefaultTheme);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.zclicker_activity_splash);
        // Obtain handle to intent
        Intent intent = getIntent();
        // The intent must carry data, or this line throws.
        String urlScheme = intent.getData().toString();
        boolean urlSchemeProcessed = false;
        // Process the URL scheme only for a VIEW intent that has not been
        // relaunched from the history & recent app list
        boolean isLaunchedFromHistory = (intent.getFlags() &
                Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
        // Only a VIEW intent that is not a relaunch from recents is processed, so reopening the
        // task does not repeat the action.
        urlSchemeProcessed = Intent.ACTION_VIEW.equals(intent.getAction()) && !isLaunchedFromHistory
                ? ClickerSDK.processClickerURLScheme(this, urlScheme)
                : false;
        // If this is the top of the task stack or the URL scheme
        // has been handled, start Clicker; this activity always finishes
        if (isTaskRoot() || urlSchemeProcessed) {
            ClickerSDK.startClicker(this, true);
        }
        finish();
    }

}
