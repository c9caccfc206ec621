/*
 * Static tracing hooks keyed by DebugKey. Every method returns at once without touching its
 * arguments, so calls can come in any order, even with null contexts or keys, and nothing is
 * recorded. The two tables map a key to a start timestamp and to a label, and they are shared
 * statically by all callers.
 */
package jp.co.velralio.tamago.clicker.debug;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.View;

import java.util.Hashtable;

import lib.ch.boye.httpclientandroidlib.params.HttpParams;

/**
 * Debug tracing hooks. All methods are no-ops in this build.
 */
@SuppressLint("SdCardPath")
public class DebugTrace {

    static final String TAG = "b";
    // key associated to a timestamp
    static Hashtable<DebugKey, Long> startTimes = new Hashtable<DebugKey, Long>();
    // key associated to a label
    static Hashtable<DebugKey, String> labels = new Hashtable<DebugKey, String>();

    public static void reset() {
        return;
    }

    public static void init(Application application) {
    }

    public static void start(Context context) {
        return;
    }

    public static void logEvent(Context context, DebugKey key) {
    }

    public static void logEventWithLabel(Context context, DebugKey key, String message) {
        return;
    }

    public static void logMessage(String message) {
        return;
    }

    /**
     * Pairs with end by key in name only: both return at once, so an unmatched begin or end has no
     * effect.
     */
    public static void begin(Context context, DebugKey key, String label) {
        return;
    }

    public static void end(Context context, DebugKey key) {
        return;
    }

    public static void log(String message) {
        return;
    }

    public static void trace(Context context, DebugKey key) {
        return;
    }

    /**
     * Leaves the given HTTP parameters unchanged.
     */
    public static void configureHttpParams(HttpParams params) {
        return;
    }

    public static void stop() {
        return;
    }

    public static void flush(Context applicationContext) {
        return;
    }

    public static void clear() {
        return;
    }

    /**
     * Adds nothing to the activity or the view.
     */
    public static void attachView(Activity activity, View view) {
        return;
    }
}
