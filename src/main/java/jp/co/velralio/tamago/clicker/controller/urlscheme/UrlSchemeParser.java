/*
 * Splits an incoming URL into a map of named fields. Everything before the first "/custom?", found
 * regardless of case, becomes the server URL; the rest is read as &-separated key=value pairs for
 * caller, screen and backButtonTitle, where the first stored value of each key wins. Missing
 * fields are filled with empty strings, and a caller that cannot be opened, an unknown screen
 * value or a back button title that fails to decode adds the isInvalidScheme marker set to "true".
 * Without a "/custom?" part the map holds only the server URL.
 */
package jp.co.velralio.tamago.clicker.controller.urlscheme;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.velralio.tamago.clicker.controller.util.url.URLUtils;

public class UrlSchemeParser {

    private final static String TAG = UrlSchemeParser.class.getSimpleName();

    public UrlSchemeParser() {
    }

    public static Map<String, String> splitCustomUrl(final Context context, final String customUrl) {

        // Null input gives null rather than an empty map; UrlSchemeManager treats that as "nothing
        // to apply".
        if (null == context || null == customUrl) {
            return null;
        }

        Map<String, String> fields = new HashMap<String, String>();
        String lowCaseCustomUrl = customUrl.toLowerCase(Locale.US);
        int index = lowCaseCustomUrl.indexOf(UrlSchemeConstants.CUSTOM);

        if (index >= 0) {
            /// Store RVS server URL.
            fields.put(UrlSchemeConstants.RVS_SERVER_URL, customUrl.substring(0, index));

            String queriesString = customUrl.substring(index + UrlSchemeConstants.CUSTOM.length());
            String[] queries = queriesString.split("&");

            boolean callerFailed = false;
            boolean screenFailed = false;
            boolean buttonTitleFailed = false;
            for (String query : queries) {

                // Only the first two parts are used, so "caller=x=y" yields "x". "caller=" splits
                // to a single part, as trailing empty strings are dropped, and is ignored.
                String[] splitQuery = query.split("=");
                if (splitQuery.length >= 2) {

                    String queryKey = splitQuery[0].trim();
                    String queryValue = splitQuery[1].trim();
                    if (queryKey.isEmpty() || queryValue.isEmpty()) {
                        continue;
                    }

                    // A caller is stored only when it passes the check, so a later caller pair is
                    // still tried after a failed one.
                    if (queryKey.equalsIgnoreCase(UrlSchemeConstants.CALLER) &&
                            !fields.containsKey(UrlSchemeConstants.CALLER)) {
                        try {
                            /// key=value
                            String decodedValue = URLDecoder.decode(queryValue, "UTF-8");
                            String decodedCaller = decodedValue.trim();
                            if (decodedCaller.isEmpty()) {
                                continue;
                            }
                            // Overwritten by each caller pair that is tried, so the flag reflects
                            // the last attempt; a later caller that opens clears an earlier
                            // failure.
                            callerFailed =
                                    !URLUtils.canOpenUrl(context, decodedCaller);
                            if (!callerFailed) {
                                /// Add caller URL.
                                fields.put(UrlSchemeConstants.CALLER, decodedCaller);
                            }

                        } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
                            ex.getLocalizedMessage();
                            callerFailed = true;
                        }
                    } else if (queryKey.equalsIgnoreCase(UrlSchemeConstants.SCREEN) &&
                            !fields.containsKey(UrlSchemeConstants.SCREEN)) {

                        // "scan" is stored as "camera" and "collection" as itself, matched
                        // ignoring case; a later valid screen pair clears an earlier failure.
                        if (queryValue.equalsIgnoreCase(UrlSchemeConstants.SCREEN_SCAN)) {
                            /// Add name of screen to display.
                            fields.put(UrlSchemeConstants.SCREEN, "camera");
                            screenFailed = false;

                        } else if (queryValue.equalsIgnoreCase(UrlSchemeConstants.SCREEN_COLLECTION)) {
                            /// Add name of screen to display.
                            fields.put(UrlSchemeConstants.SCREEN, "collection");
                            screenFailed = false;

                        } else {
                            screenFailed = true;
                        }

                    } else if (queryKey.equalsIgnoreCase(UrlSchemeConstants.BACK_BUTTON_TITLE) &&
                            !fields.containsKey(UrlSchemeConstants.BACK_BUTTON_TITLE)) {
                        // Only a decode error counts as a failure; a title that is empty after
                        // trimming is simply not stored. Once set, the flag stays true even if a
                        // later title decodes.
                        try {
                            String decodedValue = URLDecoder.decode(queryValue, "UTF-8");
                            String buttonTitle = decodedValue.trim();
                            if (!buttonTitle.isEmpty()) {
                                /// Add back button title.
                                fields.put(UrlSchemeConstants.BACK_BUTTON_TITLE, buttonTitle);
                            }

                        } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
                            ex.getLocalizedMessage();
                            buttonTitleFailed = true;
                        }
                    }
                }
            }
            // Empty defaults make UrlSchemeManager overwrite earlier caller, screen and title
            // values with "".
            if (!fields.containsKey(UrlSchemeConstants.CALLER)) {
                fields.put(UrlSchemeConstants.CALLER, "");
            }
            if (!fields.containsKey(UrlSchemeConstants.SCREEN)) {
                fields.put(UrlSchemeConstants.SCREEN, "");
            }
            if (!fields.containsKey(UrlSchemeConstants.BACK_BUTTON_TITLE)) {
                fields.put(UrlSchemeConstants.BACK_BUTTON_TITLE, "");
            }
            if (!(callerFailed || screenFailed || buttonTitleFailed)) {
                return fields;
            }
            // The parsed fields stay in the map beside the marker, so UrlSchemeManager still
            // applies them and also raises the error flag.
            fields.put(UrlSchemeConstants.IS_INVALID_SCHEME, Boolean.TRUE.toString());
        } else {
            /// No custom part: the whole URL is the RVS server URL.
            fields.put(UrlSchemeConstants.RVS_SERVER_URL, customUrl);
        }

        return fields;
    }
}
