package jp.co.velralio.tamago.clicker.debug;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;

/**
 * Responsible for SDK scheme (url) handling. This Activity starts when the
 * incoming url scheme has the following format; [Clicker scheme]://[some url].
 */
public class DebugURLSchemeHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is resolved by name at runtime and applied before setContentView so the splash
        // layout inflates with it.
        this.setTheme(ResourceUtils.getResourceId(this, "zclicker_DefaultTheme", ResourceType.STYLE));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(ResourceUtils.getResourceId(this, "zclicker_activity_splash", ResourceType.LAYOUT));
        // Obtain handle to intent
        Intent intent = getIntent();
        // The intent must carry data, or this line throws.
        String urlScheme = intent.getData().toString();
        boolean urlSchemeProcessed = false;
        // Process the URL scheme only for a VIEW intent that has not been
        // relaunched from the history & recent app list
        boolean isLaunchedFromHistory = (intent.getFlags() &
                Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
        // Relaunches from the recent apps list skip processing, so reopening the task does not
        // replay the scheme.
        urlSchemeProcessed = Intent.ACTION_VIEW.equals(intent.getAction()) && !isLaunchedFromHistory
                ? ClickerSDK.processClickerURLScheme(this, urlScheme)
                : false;
        // If this is the top of the task stack or the URL scheme
        // has been handled, start Clicker; this activity always finishes
        if (isTaskRoot() || urlSchemeProcessed) {
            ClickerSDK.startClicker(this, true);
        }
        // Finishes in every case, whether or not Clicker was started.
        finish();
    }

}
