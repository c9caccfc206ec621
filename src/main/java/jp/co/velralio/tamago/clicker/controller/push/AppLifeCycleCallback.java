package jp.co.velralio.tamago.clicker.controller.push;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Set;

/**
 * This class is used to test whether the application is running in the background and is not showing any activity.
 * <p/> Use AppLifeCycleCallback.sharedInstance().isBackground() to test if the app is running in the background.
 */
public class AppLifeCycleCallback implements Application.ActivityLifecycleCallbacks {
    /**
     * These are the values stored in the activities map. isBackground() compares against the
     * literal 1, so RUNNING must stay 1.
     */
    public static int RUNNING = 1;
    public static int STOPPED = 0;
    private static final String TAG = "AppLifeCycleCallback";

    private static AppLifeCycleCallback _instance;
    /**
     * Keyed by local class name, so two instances of the same activity class share one entry. The
     * entry stays RUNNING while any instance of that class is started.
     */
    HashMap<String, Integer> activities = new HashMap<>();

    /**
     * Number of started instances per local class name.
     */
    private final HashMap<String, Integer> startedCounts = new HashMap<>();

    /**
     * Make this a singleton
     */
    private AppLifeCycleCallback() {
    }

    /**
     * Returns the singleton instance.
     *
     * @return The singleton.
     */
    public static AppLifeCycleCallback sharedInstance() {
        if (_instance == null) {
            _instance = new AppLifeCycleCallback();
        }
        return _instance;
    }

    /**
     * Returns all activities in this application and their state.
     *
     * @return A HashMap of all local classes inside this app and their status (stopped, running).
     */
    public HashMap<String, Integer> getActivities() {
        return activities;
    }

    /**
     * Detects if there is any activity of apps running in the foreground.
     *
     * @return true if no activity from this app currently running in the foreground
     */
    public boolean isBackground() {
        // An empty map, before any activity has started, counts as background.
        Set<String> keys = activities.keySet();

        for (String k : keys) {
            // Values are only ever RUNNING or STOPPED, written by the start and stop callbacks
            // below. That means get() never returns null for a key taken from keySet().
            if (activities.get(k) == 1) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only start and stop events change the map. Entries are never removed, so stopped
        // activities remain as STOPPED.
        String name = activity.getLocalClassName();
        Integer count = startedCounts.get(name);
        startedCounts.put(name, count == null ? 1 : count + 1);
        activities.put(name, RUNNING);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        String name = activity.getLocalClassName();
        Integer count = startedCounts.get(name);
        int remaining = (count == null || count <= 1) ? 0 : count - 1;
        startedCounts.put(name, remaining);
        activities.put(name, remaining > 0 ? RUNNING : STOPPED);
    }

}
