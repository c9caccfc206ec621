/*
 * Lists the possible outcomes of reading the asset configuration and turns each one into the
 * preference entries that readINIFile stores: a shared title resource name plus a message resource
 * name for that case.
 */
package jp.co.velralio.tamago.clicker.sdk.ini;

import java.util.HashMap;
import java.util.Map;

public enum INIParserError {
    NO_ERROR,
    ERROR_INI_DNE,
    ERROR_READ_IO,
    ERROR_READ_DECRYPTION,
    ERROR_READ_JSON,
    ERROR_DATA_MISSING;

    public static final String INI_ERROR_TITLE_ID = "ini_error_title_id";
    public static final String INI_ERROR_MSG_ID   = "ini_error_msg_id";


    /**
     * NO_ERROR gives an empty map, IO and JSON failures share one message, and every other
     * constant gives the title plus its own message; the default branch is reached by no current
     * constant.
     */
    public final Map<String, String> details() {
        Map<String, String> details = new HashMap<>();
        details.put(INI_ERROR_TITLE_ID, "zclicker_ids_lbl_title_ini");

        String msgId;
        switch (this) {
            case NO_ERROR:
                details.clear();
                return details;
            case ERROR_INI_DNE:
                msgId = "zclicker_ids_err_msg_ini_dne";
                break;
            case ERROR_DATA_MISSING:
                msgId = "zclicker_ids_err_msg_ini_data_missing";
                break;
            case ERROR_READ_DECRYPTION:
                msgId = "zclicker_ids_err_msg_ini_decryption";
                break;
            case ERROR_READ_IO:
            case ERROR_READ_JSON:
                msgId = "zclicker_ids_err_msg_ini_invalid";
                break;
            default:
                return details;
        }
        details.put(INI_ERROR_MSG_ID, msgId);
        return details;
    }
}
