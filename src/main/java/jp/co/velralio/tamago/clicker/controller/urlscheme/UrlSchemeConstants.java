/*
 * Shared keys and values for the URL scheme parser and manager: names of the parsed fields, the
 * accepted screen values, the invalid-scheme marker and the separator before the query part.
 */
package jp.co.velralio.tamago.clicker.controller.urlscheme;

public class UrlSchemeConstants {
    public static final String IS_INVALID_SCHEME = "isInvalidScheme";

    public static final String SCREEN_COLLECTION = "collection";
    public static final String SCREEN_SCAN = "scan";

    public static final String BACK_BUTTON_TITLE = "backButtonTitle";
    public static final String CALLER = "caller";
    /**
     * The parser searches a lower-cased copy of the URL for this marker, so it must stay lower
     * case to match.
     */
    public static final String CUSTOM = "/custom?";
    public static final String RVS_SERVER_URL = "rvsServerUrl";
    public static final String SCREEN = "screen";
}
