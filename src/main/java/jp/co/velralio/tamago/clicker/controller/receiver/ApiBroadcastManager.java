package jp.co.velralio.tamago.clicker.controller.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Relays intents to a single listener. Registration goes through LocalBroadcastManager, so only
 * intents sent inside this process, as sendLocalBroadcast does, reach onReceive.
 */
public class ApiBroadcastManager extends BroadcastReceiver {

    private static final String TAG = "ApiBroadcastManager";

    /*
     * API Actions Constants
     */
    public static final String ACTION_SHOW_ALERT_DIALOG_BROADCAST_ID =
            "ACTION_SHOW_ALERT_DIALOG_BROADCAST_ID";
    public static final String ACTION_SET_PROGRESS_INDICATOR_VISIBILITY =
            "ACTION_SET_PROGRESS_INDICATOR_VISIBILITY";
    public static final String ACTION_SHOW_ERROR_MESSAGE_IN_WEBVIEW =
            "ACTION_SHOW_ERROR_MESSAGE_IN_WEBVIEW";
    public static final String ACTION_SHOW_PROGRESS_DIALOG = "ACTION_SHOW_PROGRESS_DIALOG";
    public static final String ACTION_SET_URL = "ACTION_SET_URL";
    public static final String ACTION_ON_LOAD_URL_CANCELLED = "ACTION_ON_LOAD_URL_CANCELLED";

    /*
     * Action Extras Keys
     */
    public static final String EXTRA_PROGRESS_DIALOG_TITLE = "extra_progress_dialog_title";
    public static final String EXTRA_PROGRESS_DIALOG_MSG   = "extra_progress_dialog_msg";
    public static final String EXTRA_PROGRESS_DIALOG_BTN = "extra_progress_dialog_btn";

    public static final String EXTRA_SET_URL_TYPE = "key_set_url_type";
    public static final String EXTRA_SET_URL_STRING = "key_set_url_string";

    public static final String EXTRA_SET_PROGRESS_INDICATOR_WEBVIEW =
            "key_set_progress_indicator_webview";


    /**
     * Action Extras Values
     */
    public static final boolean DEFAULT_SET_PROGRESS_INDICATOR_VISIBILITY = false;


    /*
     * Private Members
     */
    private ApiBroadcastListener listener;
    /**
     * Guards both directions: registerReceiver adds this receiver at most once, and
     * unregisterReceiver calls through only while it is registered.
     */
    private boolean isReceiverRegistered = false;

    /**
     * Constructor
     */
    public ApiBroadcastManager() {
        super();
    }

    /**
     * Method to Broadcast the API Intent to App in the local process
     *
     * @param context The context
     * @param intent The intent to send to app
     */
    public static void sendLocalBroadcast(Context context, Intent intent) {
        // A null context or intent sends nothing and raises no error.
        if (context != null && intent != null) {
            new StringBuilder("[sendLocalBroadcast] Sending Intent Action: ").append(intent.getAction());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        new StringBuilder("[onReceive] Intent Action: ").append(intent.getAction());
        // With no listener set, received intents are dropped.
        if (listener != null) {
            listener.onApiBroadcastReceive(intent);
        }
    }

    /**
     * Method to register receiver. Once registered onReceive will be called
     * whenever a API Intent is received.
     *
     * @param context The context
     * @param filter The intent filter with actions to listen
     */
    public void registerReceiver(Context context, IntentFilter filter) {
        // A second call while registered is ignored, even with a different filter; unregister
        // first to change the actions listened to.
        if (context != null && filter != null && !isReceiverRegistered) {
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
            isReceiverRegistered = true;
        }
    }

    /**
     * Method to set the API Actions listener
     *
     * @param listener Api Broadcast listener to be set
     */
    public void setApiBroadcastListener(ApiBroadcastListener listener) {
        // Takes effect for the next intent received; passing null silences delivery without
        // unregistering.
        this.listener = listener;
    }

    /**
     * Method to unregister the Api Broadcast manager from listening to API Actions
     *
     * @param context The Valid Context
     */
    public void unregisterReceiver(Context context) {
        // A null context returns early and leaves the flag unchanged, so the receiver stays
        // registered.
        if (context == null) {
            return;
        }

        if (isReceiverRegistered) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            isReceiverRegistered = false;
        }
    }


    public static final String KEY_SHOW_ERROR_MESSAGE_WEBVIEW = "key_show_error_message_webview";
    public static final String KEY_ERROR_MESSAGE = "key_error_message";
    public static final String KEY_SET_PROGRESS_INDICATOR_VISIBILITY = "key_set_progress_indicator_visibility";



    /**
     * Interface for sending back the API Actions to listener
     */
    public interface ApiBroadcastListener {

        /**
         * Method to inform the actions back to listener
         *
         * @param intent
         */
        public void onApiBroadcastReceive(Intent intent);
    }
}
