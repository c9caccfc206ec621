/*
 * Stand-in for the push SDK's ClientV4 class: this device's registration as a push client (id,
 * application id and device token), kept in shared preferences.
 */
package com.growthpush.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.growthpush.GrowthPush;

/**
 * This device's push client: created by {@link GrowthPush#requestRegistrationId()} and read back
 * with {@link #load()}.
 */
public class ClientV4 {

    private static final String PREFERENCES_NAME = "growthpush_client";
    private static final String KEY_ID = "id";
    private static final String KEY_APPLICATION_ID = "applicationId";
    private static final String KEY_TOKEN = "token";

    private final String id;
    private final String applicationId;
    private final String token;

    public ClientV4(String id, String applicationId, String token) {
        this.id = id;
        this.applicationId = applicationId;
        this.token = token;
    }

    /**
     * @return the stored client, or null if this device has not registered yet
     * @throws IllegalStateException if GrowthPush has not been initialised
     */
    public static ClientV4 load() {
        SharedPreferences preferences = getPreferences();
        String id = preferences.getString(KEY_ID, null);
        String applicationId = preferences.getString(KEY_APPLICATION_ID, null);
        String token = preferences.getString(KEY_TOKEN, null);
        if (id == null || applicationId == null || token == null) {
            return null;
        }
        return new ClientV4(id, applicationId, token);
    }

    /**
     * Stores the client in place of any stored one.
     *
     * @param client the client
     * @throws IllegalStateException if GrowthPush has not been initialised
     */
    public static void save(ClientV4 client) {
        getPreferences().edit()
                .putString(KEY_ID, client.id)
                .putString(KEY_APPLICATION_ID, client.applicationId)
                .putString(KEY_TOKEN, client.token)
                .commit();
    }

    private static SharedPreferences getPreferences() {
        Context context = GrowthPush.getInstance().getContext();
        if (context == null) {
            throw new IllegalStateException("GrowthPush is not initialized");
        }
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the client id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the push application id the client belongs to
     */
    public String getApplicationId() {
        return applicationId;
    }

    /**
     * @return the device token that push messages are addressed to
     */
    public String getToken() {
        return token;
    }
}
