/*
 * Helpers that readINIFile calls in order: choose an asset name, read and decrypt that asset into
 * a JSONObject, then reduce it to four trimmed strings. They report failure as an empty name, a
 * null map, or thrown exceptions that the caller turns into error codes.
 */
package jp.co.velralio.tamago.clicker.sdk.ini;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jp.co.velralio.tamago.clicker.controller.util.security.CryptoUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class INIParserUtils {

    private static final String TAG = INIParserUtils.class.getSimpleName();
    /**
     * Matches names such as "CAS12.ini" in any letter case: one or more digits between "CAS" and
     * ".ini" and nothing else, so "CAS.ini" and "xCAS1.ini" both fail.
     */
    private static final String INI_FILENAME_FORMAT = "^CAS\\d+\\.ini$";


    /**
     * Sorts the caller's array in place, ignoring case, and returns the first match; the sort is
     * by text, so {"CAS2.ini", "cas10.ini"} picks "cas10.ini" because '1' sorts before '2'.
     * Returns "" when nothing matches.
     */
    public static String getFirstValidINIFromList(String[] fileList) {
        try {
            Arrays.sort(fileList, String.CASE_INSENSITIVE_ORDER);
            final Pattern iniPattern = Pattern.compile(INI_FILENAME_FORMAT, Pattern.CASE_INSENSITIVE);

            for (String inputStr : fileList) {
                if (iniPattern.matcher(inputStr).find()) {
                    return inputStr;
                }
            }
        } catch (PatternSyntaxException e) {

        }
        return "";
    }


    public static Map<String, String> mapFromJSON(JSONObject jsonObject) {
        String pushNotification;
        String moduleId;
        String dbId;
        String dbType;

        try {
            // PushNotification is read with get and String.valueOf, so a numeric value such as 10
            // is accepted and becomes "10"; a missing key throws and returns null.
            pushNotification = String.valueOf(jsonObject.get(INIParser.INI_PUSH_NOTIFICATION));
            moduleId = jsonObject.getString(INIParser.INI_MODULE_ID);
            dbId     = jsonObject.getString(INIParser.INI_DB_ID);
            dbType   = jsonObject.getString(INIParser.INI_DB_TYPE);
        } catch (JSONException e) {
            return null;
        }

        moduleId = moduleId.trim();
        dbId     = dbId.trim();
        dbType   = dbType.trim();
        pushNotification = pushNotification.trim();

        // Values that are empty or contain only whitespace count as missing, so the caller reports
        // them as ERROR_DATA_MISSING.
        if (moduleId.isEmpty() || dbId.isEmpty()
                || dbType.isEmpty() || pushNotification.isEmpty()) {
            return null;
        }

        Map<String, String> data = new HashMap<>();
        data.put(INIParser.INI_MODULE_ID, moduleId);
        data.put(INIParser.INI_DB_TYPE,   dbType);
        data.put(INIParser.INI_DB_ID, dbId);
        data.put(INIParser.INI_PUSH_NOTIFICATION, pushNotification);
        return data;
    }

    /**
     * Reads the whole asset into memory, closes the stream even when a read fails, then decrypts
     * the bytes; a JSONException propagates when the decrypted text is not a JSON object.
     */
    public static JSONObject readAsJSON(Context context, String filename) throws IOException, JSONException {
        InputStream iniFile = context.getAssets().open(filename);
        ByteArrayOutputStream encryptedData = new ByteArrayOutputStream();

        try {
            int nextByte;
            while ((nextByte = iniFile.read()) != -1) {
                encryptedData.write(nextByte);
            }
        } finally {
            iniFile.close();
        }
        encryptedData.flush();

        String jsonContents = CryptoUtils.decrypt(encryptedData.toByteArray(), CryptoUtils.AlgoType.INI_FILE);
        return new JSONObject(jsonContents);
    }

}
