package jp.co.velralio.tamago.clicker.controller.rvs;

import java.util.HashMap;
import java.util.Map;

import jp.co.velralio.tamago.clicker.controller.util.StringUtils;

/**
 * Splits the RVS URL given by a URL scheme into the API server and the database ID.
 * <p/>
 * The URL is "[scheme]://host[:port][/path]/[database ID]"; one or more leading schemes are
 * dropped, as are a query and a fragment. For example "clicker://127.0.0.1:8443/DB1" gives the
 * server "127.0.0.1:8443" and the database "DB1". When the URL does not give both, the default RVS
 * server is used with the database ID of the INI file, and the key "didDefaultToRVSFromINI" is
 * added to the result.
 */
public class RVSRequestUrlParser {

    /**
     * RVS server used when no URL scheme gave one.
     */
    private static final String DEFAULT_API_SERVER = "rvs.example";

    private static final String KEY_API_SERVER = "apiServer";
    private static final String KEY_DATABASE_ID = "databaseID";
    private static final String KEY_DID_DEFAULT_TO_RVS_FROM_INI = "didDefaultToRVSFromINI";

    /**
     * A scheme with its separator, e.g. "clicker://", "https://" or "clicker:/".
     */
    private static final String SCHEME_PREFIX_PATTERN = "^[A-Za-z][A-Za-z0-9+.\\-]*:/+";

    private RVSRequestUrlParser() {
    }

    /**
     * @param url           RVS URL from the URL scheme; may be null or empty
     * @param iniDatabaseId database ID from the INI file
     * @return map with "apiServer" and "databaseID", plus "didDefaultToRVSFromINI" when the
     * default server and the INI database ID are used
     */
    public static Map<String, String> parseUrl(String url, String iniDatabaseId) {
        Map<String, String> result = new HashMap<String, String>();
        String apiServer = null;
        String databaseID = null;

        if (url != null) {
            String rest = url.trim();
            String stripped = rest.replaceFirst(SCHEME_PREFIX_PATTERN, "");
            while (!stripped.equals(rest)) {
                rest = stripped;
                stripped = rest.replaceFirst(SCHEME_PREFIX_PATTERN, "");
            }

            int end = rest.length();
            int query = rest.indexOf('?');
            int fragment = rest.indexOf('#');
            if (query >= 0) {
                end = query;
            }
            if (fragment >= 0 && fragment < end) {
                end = fragment;
            }
            rest = rest.substring(0, end);
            while (rest.endsWith("/")) {
                rest = rest.substring(0, rest.length() - 1);
            }

            int slash = rest.lastIndexOf('/');
            if (slash > 0) {
                apiServer = rest.substring(0, slash);
                databaseID = rest.substring(slash + 1);
            }
        }

        if (StringUtils.isValidString(apiServer) && StringUtils.isValidString(databaseID)) {
            result.put(KEY_API_SERVER, apiServer);
            result.put(KEY_DATABASE_ID, databaseID);
        } else {
            result.put(KEY_API_SERVER, DEFAULT_API_SERVER);
            result.put(KEY_DATABASE_ID, iniDatabaseId);
            result.put(KEY_DID_DEFAULT_TO_RVS_FROM_INI, Boolean.TRUE.toString());
        }

        return result;
    }
}
