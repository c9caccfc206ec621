/*
 * Stand-in for the push SDK's GrowthPush class: initialisation, registration of this device as a
 * push client (kept as a ClientV4 in shared preferences with a generated id and token), events and
 * tags (kept in shared preferences instead of being sent to the push service) and the handler that
 * push messages are handed to. A message arrives by whoever plays the push service's part handing
 * an Intent to getReceiveHandler().onReceive(...).
 */
package com.growthpush;

import android.content.Context;
import android.content.SharedPreferences;

import com.growthpush.handler.ReceiveHandler;
import com.growthpush.model.ClientV4;
import com.growthpush.model.Environment;

import java.util.UUID;

/**
 * Entry point of the push SDK, used through {@link #getInstance()}.
 */
public final class GrowthPush {

    /**
     * Preferences file that holds tracked events ("event." + name: times tracked) and tags
     * ("tag." + name: value).
     */
    private static final String PREFERENCES_NAME = "growthpush";
    private static final String KEY_EVENT_PREFIX = "event.";
    private static final String KEY_TAG_PREFIX = "tag.";

    private static final GrowthPush instance = new GrowthPush();

    /**
     * The application context; null until {@link #initialize} has run.
     */
    private Context context;
    private String applicationId;
    private ReceiveHandler receiveHandler;

    private GrowthPush() {
    }

    public static GrowthPush getInstance() {
        return instance;
    }

    /**
     * Sets up the SDK for the given application. The credential and environment select the push
     * service account; this stand-in reaches no service, so only the application id is kept.
     *
     * @param context any context of the app
     * @param applicationId the push application id
     * @param credentialId the push credential (secret key)
     * @param environment the push environment
     */
    public void initialize(Context context, String applicationId, String credentialId, Environment environment) {
        this.context = context.getApplicationContext();
        this.applicationId = applicationId;
    }

    /**
     * Registers this device as a push client of the initialised application. A client already
     * stored for that application is kept; otherwise a new one with a generated id and token is
     * stored. Does nothing before {@link #initialize}.
     */
    public void requestRegistrationId() {
        if (context == null) {
            return;
        }
        ClientV4 client = ClientV4.load();
        if (client == null || !applicationId.equals(client.getApplicationId())) {
            ClientV4.save(new ClientV4(UUID.randomUUID().toString(), applicationId,
                    UUID.randomUUID().toString()));
        }
    }

    /**
     * Records that the named event happened once more. Does nothing before {@link #initialize}.
     *
     * @param name the event name
     */
    public void trackEvent(String name) {
        if (context == null) {
            return;
        }
        SharedPreferences preferences = getPreferences();
        String key = KEY_EVENT_PREFIX + name;
        preferences.edit().putInt(key, preferences.getInt(key, 0) + 1).commit();
    }

    /**
     * Sets the named tag to the value. Does nothing before {@link #initialize}.
     *
     * @param name the tag name
     * @param value the tag value
     */
    public void setTag(String name, String value) {
        if (context == null) {
            return;
        }
        getPreferences().edit().putString(KEY_TAG_PREFIX + name, value).commit();
    }

    /**
     * @param receiveHandler the handler that push messages are handed to
     */
    public void setReceiveHandler(ReceiveHandler receiveHandler) {
        this.receiveHandler = receiveHandler;
    }

    /**
     * @return the handler that push messages are handed to, or null if none is set
     */
    public ReceiveHandler getReceiveHandler() {
        return receiveHandler;
    }

    /**
     * @return the application context, or null before {@link #initialize}
     */
    public Context getContext() {
        return context;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
