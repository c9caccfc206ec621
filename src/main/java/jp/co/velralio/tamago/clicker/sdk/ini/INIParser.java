/*
 * Reads a configuration file bundled in the app's assets, decrypts and parses it as JSON, and
 * caches either its four values or an error title and message in shared preferences. readINIFile
 * does the work: it clears earlier keys, picks the first asset name that matches the pattern,
 * hands it to INIParserUtils to read and map, then stores either the values or the details of the
 * INIParserError it hit. getContents, getError and hasValidINIFile only read back what readINIFile
 * stored, so readINIFile has to run first.
 */
package jp.co.velralio.tamago.clicker.sdk.ini;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.util.Pair;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class INIParser {

    /**
     * These names are both the JSON field names that mapFromJSON reads and the preference keys the
     * values are stored under.
     */
    public static final String INI_MODULE_ID = "ModuleID";
    public static final String INI_DB_ID = "DBID";
    public static final String INI_DB_TYPE = "DBType";
    public static final String INI_PUSH_NOTIFICATION = "PushNotification";

    private static final String TAG = INIParser.class.getSimpleName();
    /**
     * An empty path makes AssetManager.list return the names at the root of the assets folder.
     */
    private static final String ASSET_SEARCH_PATH = "";

    private static INIParser sINIParser;

    private INIParser() {

    }

    /**
     * The single instance is created on the first call and reused after that; the class holds no
     * state of its own beyond it.
     */
    public static INIParser getInstance() {
        if (sINIParser == null) {
            sINIParser = new INIParser();
        }

        return sINIParser;
    }


    /**
     * Removes all six keys so that a failed read cannot leave values from an earlier successful
     * read next to the new error; commit writes synchronously, so the getters see the cleared
     * state at once.
     */
    private void resetPrefs(Context activity) {
        SharedPreferences.Editor editor = SharedPreferencesUtils.getSharedPref(activity).edit();

        editor.remove(INI_MODULE_ID);
        editor.remove(INI_DB_ID);
        editor.remove(INI_DB_TYPE);
        editor.remove(INI_PUSH_NOTIFICATION);
        editor.remove(INIParserError.INI_ERROR_TITLE_ID);
        editor.remove(INIParserError.INI_ERROR_MSG_ID);

        editor.commit();
    }

    /**
     * On success writes the four mapped values; on error writes the title and message resource
     * names and forces PushNotification to "10" whatever the file held.
     */
    private void saveToPrefs(Context context, boolean error, Map<String, String> data) {
        SharedPreferences.Editor editor = SharedPreferencesUtils.getSharedPref(context).edit();

        if (!error) {
            editor.putString(INI_MODULE_ID, data.get(INI_MODULE_ID));
            editor.putString(INI_DB_ID,     data.get(INI_DB_ID));
            editor.putString(INI_DB_TYPE,   data.get(INI_DB_TYPE));

            editor.putString(INI_PUSH_NOTIFICATION, data.get(INI_PUSH_NOTIFICATION));
        } else {

            editor.putString(INIParserError.INI_ERROR_TITLE_ID, data.get(INIParserError.INI_ERROR_TITLE_ID));
            editor.putString(INIParserError.INI_ERROR_MSG_ID,   data.get(INIParserError.INI_ERROR_MSG_ID));

            editor.putString(INI_PUSH_NOTIFICATION, "10");

        }
        editor.commit();

    }


    public final boolean readINIFile(Context context) {
        if (context == null) {
            return false;
        }

        boolean success = false;
        // The reset has to come before the read, because only one branch of saveToPrefs runs
        // afterwards and each writes only its own keys.
        resetPrefs(context);

        INIParserError error;
        Map<String, String> valueMap = null;
        try {
            String[] inis = context.getAssets().list(ASSET_SEARCH_PATH);

            if (inis.length == 0) {
                error = INIParserError.ERROR_INI_DNE;
            } else {
                String iniFile = INIParserUtils.getFirstValidINIFromList(inis);

                // An empty name means no asset matched the expected file name pattern.
                if (iniFile.isEmpty()) {
                    error = INIParserError.ERROR_INI_DNE;
                } else {
                    JSONObject jsonObject = INIParserUtils.readAsJSON(context, iniFile);
                    valueMap = INIParserUtils.mapFromJSON(jsonObject);

                    // A null map means a required key was missing or blank after trimming.
                    if (valueMap == null) {
                        error = INIParserError.ERROR_DATA_MISSING;
                    } else {
                        error = INIParserError.NO_ERROR;
                        success = true;
                    }
                }
            }
        } catch (IOException ioE) {
            error = INIParserError.ERROR_READ_IO;
        } catch (SecurityException secE) {
            // A SecurityException raised while reading is reported as a decryption failure.
            error = INIParserError.ERROR_READ_DECRYPTION;
        } catch (JSONException e) {
            error = INIParserError.ERROR_READ_JSON;
        } catch(Exception ex) {
            // Any other exception is reported the same way as a missing file.
            error = INIParserError.ERROR_INI_DNE;
        }

        if (success) {
            saveToPrefs(context, false, valueMap);
        } else {
            saveToPrefs(context, true, error.details());
        }
        return success;
    }

    /**
     * Returns null for a null context or an empty key list; keys that were never stored map to ""
     * rather than being left out.
     */
    public final Map<String, String> getContents(Context context, String[] keys) {
        if (context == null || keys == null || keys.length == 0) {
            return null;
        }

        Map<String, String> contents = new HashMap<>();
        SharedPreferences sharedPref = SharedPreferencesUtils.getSharedPref(context);

        for (String key : keys) {
            contents.put(key, sharedPref.getString(key, ""));
        }

        return contents;
    }

    /**
     * Returns a pair only when both the title and the message are non-empty; a null context gives
     * a placeholder pair, so hasValidINIFile reports false in that case.
     */
    public final Pair<String, String> getError(Context context) {
        if (context == null) {
            return Pair.create("null context", "null context");
        }

        SharedPreferences sharedPref = SharedPreferencesUtils.getSharedPref(context);
        String title = sharedPref.getString(INIParserError.INI_ERROR_TITLE_ID, "");
        String msg = sharedPref.getString(INIParserError.INI_ERROR_MSG_ID, "");

        if (!title.isEmpty() && !msg.isEmpty()) {
            return Pair.create(title, msg);
        }
        return null;
    }

    /**
     * True only while no error pair is stored, which after readINIFile means the last read
     * succeeded.
     */
    public final boolean hasValidINIFile(Context context) {
        return getError(context) == null;
    }

}
