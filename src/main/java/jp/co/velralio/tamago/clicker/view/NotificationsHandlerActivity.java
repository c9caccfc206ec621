package jp.co.velralio.tamago.clicker.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import com.growthpush.GrowthPush;
import com.growthpush.handler.ReceiveHandler;

import jp.co.velralio.tamago.clicker.controller.push.NotificationsReceiveHandler;
import jp.co.velralio.tamago.clicker.controller.util.StringUtils;

/**
 * Translucent, title-less activity that hands an opened push notification to the
 * NotificationsReceiveHandler callback and then closes.
 */
public class NotificationsHandlerActivity extends FragmentActivity {

    /**
     * Check if the class in GrowthPush is an instance of the Custom NotificationsReceiveHandler class,
     * if so, return the callback.
     *
     * @return Callback instance
     */
    private NotificationsReceiveHandler.Callback getCallback() {
        ReceiveHandler rh = GrowthPush.getInstance().getReceiveHandler();
        // Returns null when GrowthPush has no receive handler or one of another type.
        if (rh != null && rh instanceof NotificationsReceiveHandler) {
            return ((NotificationsReceiveHandler) GrowthPush.getInstance().getReceiveHandler()).getCallback();
        }
        return null;
    }

    /**
     * Pass the intent to the receive handler's callback if it carries a valid message, then finish.
     */
    protected void handleReceive() {
        final Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        final Bundle extras = intent.getExtras();
        if (extras == null) {
            finish();
            return;
        }
        String message = extras.getString("message");
        // Each early return also finishes this activity; the callback runs only with a valid
        // "message" extra.
        if (!StringUtils.isValidString(message)) {
            finish();
            return;
        }
        if (getCallback() != null) {
            getCallback().onOpen(this, intent);
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(android.R.style.Theme_Translucent);

        handleReceive();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent because handleReceive reads getIntent().
        setIntent(intent);

        handleReceive();
    }

}
