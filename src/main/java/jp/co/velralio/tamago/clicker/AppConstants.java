/*
 * Holds the program's shared constants in one place: preference keys, activity and permission
 * request codes, camera, GPS and rating-prompt limits, JSON keys for the settings file, URL
 * placeholder tags, log file names and byte-size formatting. The class has only static final
 * fields and one nested enum, so it holds no state and no call order applies. Many values come as
 * DEFAULT, MIN and MAX groups, and every such default lies within its own MIN and MAX. Changing
 * any key string cuts it off from values already saved or delivered under the old string.
 */
package jp.co.velralio.tamago.clicker;

/**
 * This class acts an interface for storing constant values in order to prevent accidental changes af these values
 */
public class AppConstants {

    /**
     * Global parameters
     */

    // package name of Clicker SDK
    public static final String CLICKER_SDK_PACKAGE_NAME = "jp.co.velralio.tamago.clicker";

    // file name for settings json
    public static final String CONST_SETTINGS_JSON = "zclicker_settings";

    // file name for version info
    public static final String CONST_VERSION_INFO_HTML = "zclicker_versioninfo";

    // set to true to completely destroy database on next app launch
    public static final boolean DATABASE_DESTROY_DB_ON_LAUNCH = false;

    // low storage threshold(remaining available storage space)
    public static final int CONST_LOW_STORAGE_THRESHOLD = 1024 * 1024; // 1MB

    /* URL-related */

    // string for empty URL
    public static final String CONST_UNSET_URL = " ";

    // string for unset string variable
    public static final String CONST_UNSET_STRING = null;

    // int for unset id variable
    public static final int CONST_UNSET_ID = Integer.MIN_VALUE;

    // emulator device id
    static final String CONST_EMULATOR_DEVICEID = "9774d56d682e549c";

    // Used default value on header for unset numeric type.
    public static final int CONST_UNSET_INT = 0;
    /**
     * Zero, like CONST_UNSET_INT, whereas CONST_UNSET_ID uses Integer.MIN_VALUE; code testing for
     * "unset" must compare against the matching constant for its type.
     */
    public static final double CONST_UNSET_DOUBLE = 0.0;

    // stack size
    public static final int CONST_STACK_MAX = 3;

    // Number of parts Bitmap Cache will be
    // divided into for disk-memory caching
    public static final int CONST_DEVICE_BMP_CACHE_PART = 16;

    // Number of parts View Cache will be
    // divided into for disk-memory caching
    public static final int CONST_DEVICE_VIEW_CACHE_PART = CONST_DEVICE_BMP_CACHE_PART;

    /**
     * Force update modes
     */

    public enum ForceUpdateMode {
        /**
         * Baseline constant of the three modes, and the one chosen by
         * DEFAULT_FORCE_UPDATE_ENABLED.
         */
        DEFAULT,
        /**
         * FORCED and OPTIONAL are the two non-default modes; the enum gives no ordering meaning
         * beyond declaration order, which ordinal() and compareTo would reflect.
         */
        FORCED,
        OPTIONAL,
    }

    /**
     * Default force-update mode, used alongside the KEY_SETTINGS_FORCE_UPDATE settings key.
     */
    public static final ForceUpdateMode DEFAULT_FORCE_UPDATE_ENABLED = ForceUpdateMode.DEFAULT;

    /**
     * Preference parameters
     */

    // preferences file name
    public static final String PREFS_NAME = "jp.co.velralio.tamago.clicker_preferences";

    // shower standalone preferences key
    public static final String PREF_IS_STANDALONE = "pref_is_standalone";

    // shower push notifications debug mode preferences key
    public static final String PREF_IS_NOTIF_DEBUG = "pref_is_notif_debug";

    // camera onboarding already shown flag preferences key
    public static final String PREF_CAMERA_ONBOARDING_ALREADY_SHOWN = "pref_camera_onboarding_already_shown";

    // location-related onboarding already shown flag preferences key
    public static final String PREF_LOCATION_ONBOARDING_ALREADY_SHOWN = "pref_location_onboarding_already_shown";

    // location-related error already shown flag preferences key
    public static final String PREF_LOCATION_SERVICES_ERROR_ALREADY_SHOWN = "pref_location_services_error_already_shown";

    // location services permission denial already shown flag preferences key
    public static final String PREF_LOCATION_SERVICES_PERMISSION_ALREADY_SHOWN = "pref_location_services_permission_already_shown";

    // RVS Logs onboarding already shown flag preferences key
    public static final String PREF_RVS_LOGS_ONBOARDING_ALREADY_SHOWN = "pref_rvs_logs_onboarding_already_shown";

    // dialog force display GPS preferences key
    public static final String PREF_DISPLAY_GPS_PERM_DIALOG = "pref_key_display_gps_perm_dialog";

    // gps preferences key
    public static final String PREF_GPS = "pref_key_gps";

    /**
     * A separate key from PREF_GPS ("pref_key_gps"); the two store independent values, so reading
     * one never sees a write to the other.
     */
    public static final String PREF_GPS_ENABLED = "pref_key_gps_enabled";

    // automatically open multiple items btn key
    public static final String PREF_AUTO_OPEN_LINKS = "pref_key_item_links";

    // makes sound upon launching an clickable item
    public static final String PREF_SOUNDS = "pref_key_item_sounds";

    // Preferred color of Customizable Font elements key
    public static final String PREF_CUSTOM_FONT_COLOR = "pref_key_custom_font_color";

    // database preferences key
    public static final String PREF_DB = "pref_key_db";

    // version-ups preferences key
    public static final String PREF_VERSION_UP = "pref_key_version_up";

    // current version code preferences key
    public static final String PREF_VERSION_CODE = "pref_key_version_code";

    /**
     * Preference key for the force-display-scan-tab flag; like the other PREF_ keys, its string
     * must stay fixed or previously saved values are lost.
     */
    public static final String PREF_SHOULD_FORCE_DISPLAY_SCAN_TAB = "pref_should_force_display_scan_tab";

    // QR detection setting flag
    public static final String PREF_QR_DETECTION_ENABLED = "pref_key_qr_detection_enabled";

    // Web Cookie settings flag for Web Views
    public static final String PREF_WEB_COOKIE_ENABLED = "pref_key_web_cookie_enabled";

    // Web Cookie retain on restart flag for Web Views
    public static final String PREF_WEB_COOKIE_RETAIN_ON_RESTART = "pref_web_cookie_retain_on_restart";

    /**
     * Preference key for the cleanup flag; stored under its own string, unrelated to
     * DATABASE_DESTROY_DB_ON_LAUNCH, which is a compile-time constant rather than a saved
     * preference.
     */
    public static final String PREF_SHOULD_CLEANUP_FLAG = "pref_should_cleanup_flag";

    // RVS log-related preferences
    public static final String PREF_RVS_LOG_APP_VERSION_NAME = "pref_rvs_log_app_version_name";
    /**
     * Paired with PREF_RVS_LOG_APP_VERSION_NAME as the two preference keys for RVS log data.
     */
    public static final String PREF_RVS_LOG_RECENT_REQUESTER = "pref_rvs_log_recent_requester";

    // Check flag for whether app will display Rationale for WRITE_EXTERNAL_STORAGE
    public static final String PREF_SHOULD_SHOW_STORAGE_RATIONALE = "pref_should_show_storage_rationale";

    // Check for how Backend Server is checking for push notifications
    public static final String PREF_RVS_SERVER_CHECKING_STATUS = "pref_rvs_server_checking_status";

    // Check for whether push notifications are enabled on the Backend Server
    public static final String PREF_RVS_SERVER_PUSH_ENABLED_STATUS = "pref_rvs_server_push_enabled_status";

    // preferences-related constants
    public static final String PREF_PUSHTAG_INITIAL_SETTINGS_ALREADY_SET = "pref_pushtag_initial_settings_already_set";
    /**
     * Saved and unsent push-tag lists use two distinct keys, so each list can be read or cleared
     * without touching the other.
     */
    public static final String PREF_PUSHTAG_SAVED_LIST = "pref_pushtag_saved_list";
    public static final String PREF_PUSHTAG_UNSENT_LIST = "pref_pushtag_unsent_list";
    /**
     * Preference key for the succeeding-run flag, grouped with the push-tag keys above.
     */
    public static final String PREF_SUCCEEDING_RUN = "pref_succeeding_run";

    // Push Notifications Integration keys
    public static final String PREF_GOOGLE_CLOUD_SENDER_ID = "pref_google_cloud_sender_id";
    /**
     * The app id and credential keys are stored next to the sender id; the credential constant's
     * string is "pref_notifications_secret_key", so that exact string is what preferences hold.
     */
    public static final String PREF_NOTIFICATIONS_APP_ID = "pref_notifications_app_id";
    /**
     * Note that the constant name and its stored string differ; look the value up by this
     * constant, not by a string built from its name.
     */
    public static final String PREF_NOTIFICATIONS_CREDENTIAL_ID = "pref_notifications_secret_key";

    // UUID preference key
    public static final String PREFS_UUID = "prefs_uuid";

    /**
     * Request & Result Code
     */
    public static final int REQUEST_CODE_UPDATE = 0x01;
    /**
     * Request codes 1 to 4 are distinct from each other, so an activity result can be routed by
     * request code alone.
     */
    public static final int REQUEST_CODE_PAGE = 0x02;
    public static final int REQUEST_CODE_RETAKE = 0x03;
    public static final int REQUEST_CODE_PAGEDONE = 0x04;
    /**
     * Result codes start at 0x100000 (1048576) and run to 0x100006, well clear of Android's
     * RESULT_CANCELED (0), RESULT_OK (-1) and RESULT_FIRST_USER (1), so they never match the
     * platform's own results.
     */
    public static final int RESULT_UPDATED = 0x100000;
    public static final int RESULT_PAGE_OK = 0x100001;
    public static final int RESULT_PAGE_FAIL = 0x100002;
    public static final int RESULT_PAGE_ERROR = 0x100003;
    public static final int RESULT_PAGE_NO_NET = 0x100004;
    public static final int RESULT_PAGE_SERVER_ERROR = 0x100005;
    /**
     * Last result code; a new one would take 0x100007 to keep the sequence unique.
     */
    public static final int RESULT_SWITCH_TO_SCAN_TAB = 0x100006;

    /**
     * Request constant for obtaining permissions
     */
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 1;
    /**
     * Permission request codes run 1 to 10 with no gaps or repeats, so each permission prompt can
     * be told apart in its result callback.
     */
    public static final int LOCATION_RETRIEVAL_PERMISSION_REQUEST_CODE = 2;
    public static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 3;
    public static final int WRITE_EXTERNAL_STORAGE_PERMISSION_LOG_CAPTURE_REQUEST_CODE = 4;
    public static final int GALLERY_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 5;
    public static final int WRITE_EXTERNAL_STORAGE_PERMISSION_MEDIA_REQUEST_CODE = 6;
    public static final int WRITE_EXTERNAL_STORAGE_PERMISSION_CALENDAR_REQUEST_CODE = 7;
    public static final int WRITE_EXTERNAL_STORAGE_PERMISSION_CONTACT_REQUEST_CODE = 8;
    public static final int WRITE_EXTERNAL_STORAGE_PERMISSION_PDF_REQUEST_CODE = 9;
    /**
     * Highest permission code in use; a new request would take 11 to stay unique among this group.
     */
    public static final int WRITE_EXTERNAL_STORAGE_PERMISSION_FILE_REQUEST_CODE = 10;

    /**
     * Camera parameters
     */

    public static final int CAMERA_CLICK_TOLERANCE = 900;
    /**
     * Name string and length limit for campaign and category values; 32 is the upper bound for the
     * category.
     */
    public static final String CAMPAIGN_NAME = "campaign";
    /**
     * Maximum category length, counted in characters if compared with String.length().
     */
    public static final int CATEGORY_MAX_LENGTH = 32;

    /**
     * Regex matching only the last dot of a name, since the lookahead demands one or more non-dot
     * characters up to the end. Splitting "photo.backup.jpg" with it yields "photo.backup" and
     * "jpg"; "README" has no dot and stays whole; "file." does not match, because nothing follows
     * the dot.
     */
    public static final String REGEX_FILE_EXT = "\\.(?=[^\\.]+$)";

    // target camera size
    public static final int CAMERA_TARGET_WIDTH = 480;
    /**
     * Target size 480 by 640 has the same 3:4 shape as ARCAMERA_RATIO_WIDTH and
     * ARCAMERA_RATIO_HEIGHT, since 480/640 reduces to 3/4.
     */
    public static final int CAMERA_TARGET_HEIGHT = 640;

    // target ratio of AR view
    public static final int ARCAMERA_RATIO_WIDTH = 3;
    /**
     * Ratio kept as two integers so a width can be scaled exactly, e.g. width 720 gives height 720
     * * 4 / 3 = 960.
     */
    public static final int ARCAMERA_RATIO_HEIGHT = 4;

    // camera focus restart and force capture thresholds
    public static final int RVS_CAMERA_FOCUS_RESTART_COUNT_THRESHOLD = 3;
    /**
     * Two focus-restart time thresholds, 400 after a find and 700 while still finding, so the
     * after-find case is the shorter one.
     */
    public static final int RVS_CAMERA_FOCUS_RESTART_TIME_THRESHOLD_AFTER_FIND = 400;
    public static final int RVS_CAMERA_FOCUS_RESTART_TIME_THRESHOLD_FINDING = 700;
    /**
     * Force-capture threshold, grouped with the focus-restart thresholds; units are not stated
     * beside these values.
     */
    public static final int RVS_CAMERA_FORCE_CAPTURE_THRESHOLD = 500;

    // auto-capture duration retry defaults
    public static final float DEFAULT_AUTOCAPTURE_MAX_DURATION = 10.0f;
    /**
     * Retry duration range is 0 to 180, and the default of 10 falls inside it; 0 is an allowed
     * minimum.
     */
    public static final float MIN_AUTOCAPTURE_MAX_DURATION = 0.0f;
    public static final float MAX_AUTOCAPTURE_MAX_DURATION = 180.0f;

    // auto-capture max count defaults
    public static final int DEFAULT_AUTOCAPTURE_MAX_COUNT = 4;
    /**
     * Retry count range is 1 to 10, with a default of 4; the minimum of 1 means at least one
     * attempt.
     */
    public static final int MIN_AUTOCAPTURE_MAX_COUNT = 1;
    public static final int MAX_AUTOCAPTURE_MAX_COUNT = 10;

    // defaults for RVS User Experience -related constants
    public static final String DEFAULT_LOG_SEND_PASSCODE = "2468";
    public static final String DEFAULT_LOG_CAPTURE_MODE_PASSCODE = "1357";
    /**
     * Both default passcodes are four characters long, matching this maximum length of 4.
     */
    public static final int RVS_LOG_PASSCODE_MAX_LENGTH = 4;
    /**
     * Delay before re-checking progress; the same value, 500, as
     * RVS_CAMERA_FORCE_CAPTURE_THRESHOLD and the two WebView delays, yet defined separately so
     * each can change alone.
     */
    public static final int RVS_CHECK_PROGRESS_DELAY = 500;

    // RVS URL defaults
    public static final String DEFAULT_URL = "about:blank";
    /**
     * Marker string "pdf" used next to DEFAULT_URL, which is the browser's blank page.
     */
    public static final String URL_PDF = "pdf";

    /**
     * A full custom-scheme URL, with the "://" included and no path after it.
     */
    public static final String URL_TRANSITION_TO_SCAN_TAB = "clicker-transition-to-scan-screen://";
    public static final String URL_TRANSITION_TO_ARVIEWER_REGEX = "clicker-ar:\\/\\/image\\?url=(.*)";

    // RVS Settings defaults
    public static final boolean DEFAULT_GPS_ENABLED = true;
    /**
     * Distance threshold range 10 to 500 with default 100, paired with the
     * KEY_SETTINGS_GPS_DISTANCE_THRESHOLD key, whose JSON string is "GPSMinAccuracy".
     */
    public static final float DEFAULT_GPS_DISTANCE_THRESHOLD = 100.0f;
    public static final float MIN_GPS_DISTANCE_THRESHOLD = 10.0f;
    public static final float MAX_GPS_DISTANCE_THRESHOLD = 500.0f;
    /**
     * Auto-update range 5 to 60, default 15.
     */
    public static final float DEFAULT_GPS_AUTO_UPDATE = 15.0f;
    public static final float MIN_GPS_AUTO_UPDATE = 5.0f;
    public static final float MAX_GPS_AUTO_UPDATE = 60.0f;
    /**
     * Info count is kept as a float (1 to 10, default 3), so code wanting a whole count has to
     * convert it.
     */
    public static final float DEFAULT_GPS_INFO_COUNT = 3.0f;
    public static final float MIN_GPS_INFO_COUNT = 1.0f;
    public static final float MAX_GPS_INFO_COUNT = 10.0f;
    /**
     * Wait-time default equals its minimum, 2, so any configured value lower than the default is
     * already out of range.
     */
    public static final float DEFAULT_GPS_WAIT_TIME = 2.0f;
    public static final float MIN_GPS_WAIT_TIME = 2.0f;
    public static final float MAX_GPS_WAIT_TIME = 10.0f;
    /**
     * Timeout range 30 to 180, default 90; the time threshold below ranges 5 to 60 with default
     * 10.
     */
    public static final float DEFAULT_GPS_TIMEOUT = 90.0f;
    public static final float MIN_GPS_TIMEOUT = 30.0f;
    public static final float MAX_GPS_TIMEOUT = 180.0f;
    public static final float DEFAULT_GPS_TIME_THRESHOLD = 10.0f;
    public static final float MIN_GPS_TIME_THRESHOLD = 5.0f;
    public static final float MAX_GPS_TIME_THRESHOLD = 60.0f;
    /**
     * -1000 lies outside both the latitude range (-90 to 90) and the longitude range (-180 to
     * 180), so a range check alone tells an unset coordinate from a real one.
     */
    public static final double DEFAULT_NEARINFO_UNSET_DOUBLE = -1000.0;
    /**
     * Latitude and longitude bounds match the standard geographic limits of ±90 and ±180 degrees.
     */
    public static final double NEARINFO_MIN_LAT = -90.0;
    public static final double NEARINFO_MAX_LAT = 90.0;
    public static final double NEARINFO_MIN_LONG = -180.0;
    public static final double NEARINFO_MAX_LONG = 180.0;
    /**
     * Radius range 100 to 1,000,000; no unit is given alongside these bounds.
     */
    public static final double NEARINFO_MIN_RAD = 100.0;
    public static final double NEARINFO_MAX_RAD = 1000000.0;
    /**
     * The four tab-bar defaults are all true, and each matches a KEY_SETTINGS_TAB_BAR_ key further
     * down.
     */
    public static final boolean DEFAULT_TAB_BAR_WITH_HOME = true;
    public static final boolean DEFAULT_TAB_BAR_WITH_HOWTO = true;
    public static final boolean DEFAULT_TAB_BAR_WITH_SETTINGS = true;
    public static final boolean DEFAULT_TAB_BAR_LAUNCH_CAMERA = true;
    /**
     * The push-tag defaults are all false; four of them pair with KEY_PUSHTAG_SETTINGS_ keys and
     * the first with PREF_PUSHTAG_INITIAL_SETTINGS_ALREADY_SET.
     */
    public static final boolean DEFAULT_PUSHTAG_INITIAL_SETTINGS_ALREADY_SET_FLAG = false;
    public static final boolean DEFAULT_PUSHTAG_SETTINGS_CANCELLED_FROM_BG = false;
    public static final boolean DEFAULT_PUSHTAG_SETTINGS_BG_MODE = false;
    public static final boolean DEFAULT_PUSHTAG_SETTINGS_SPINNER_DIALOG_HAS_OPENED = false;
    public static final boolean DEFAULT_PUSHTAG_SETTINGS_SPINNER_MANUAL_SET = false;
    /**
     * Cookie default is false while the privacy default is true; each pairs with its KEY_SETTINGS_
     * entry.
     */
    public static final boolean DEFAULT_WEB_COOKIE_ENABLED = false;
    public static final boolean DEFAULT_PRIVACY_ENABLED = true;

    // GUI-related constants
    public static final String ANIM_DURATION = "1000";
    public static final String ANIM_MAX_X_Y = "8";
    /**
     * Click thresholds: 1200 for hotspot links and 1000 for the camera tab; units are not given
     * beside these two.
     */
    public static final int HOTSPOT_LINK_CLICK_THRESHOLD = 1200;
    public static final int MAIN_TABS_CAMERA_CLICK_THRESHOLD = 1000;
    /**
     * Delays for URL loading and force-update progress, apart from the two WebView delays below,
     * which are documented as milliseconds.
     */
    public static final int ON_LOAD_URL_DELAY = 50;
    public static final int FORCE_UPDATE_PROGRESS_DELAY = 1500;
    public static final int WEBVIEW_CHECK_CONTENT_SCROLLABLE_DELAY = 500; // in milliseconds
    public static final int WEBVIEW_HIDE_ERROR_PAGE_DELAY = 500; // in milliseconds
    /**
     * Swipe tolerance 48 and animation duration 250; the alpha pair covers the range from 0 (fully
     * transparent) to 1 (fully opaque) for an Android View.
     */
    public static final int VIEW_SWIPE_TOLERANCE = 48;
    public static final int VIEW_SWIPE_ANIMATION_DURATION = 250;
    public static final float VIEW_SWIPE_ALPHA_0 = 0.0f;
    public static final float VIEW_SWIPE_ALPHA_1 = 1.0f;

    // screen size thresholds for phablet and tablet
    public static final int MIN_SCREEN_SIZE_PHABLET = 5;
    public static final int MIN_WIDTH_PHABLET = 480;
    public static final int MIN_WIDTH_TABLET = 600;

    /**
     * Application assets directory names
     */
    public static final String DIRECTORY_CLICKERSDK = "ClickerSDK";

    /**
     * Scheme names
     */
    public static final String EDITOR = "editor";
    public static final String HEIGHT = "height";
    public static final String IMAGESCALE = "imagescale";
    public static final String MIMETYPE = "mimetype";
    public static final String PRINTDOC = "printdoc";
    public static final String PRINTDOC_TITLE = "printdoc_title";
    public static final String DOC_NAME = "docname";
    public static final String DOCUMENTNAME = "documentname";
    public static final String DOCTYPE = "doctype";
    public static final String WIDTH = "width";
    public static final String DATE = "date";
    public static final String VERSION = "version";
    public static final String REVISION = "revision";
    public static final String DISABLE = "disable";
    public static final String HISTORY = "history";
    public static final String THUMBNAIL = "thumbnail";
    public static final String HASH = "hash";
    /**
     * Same string, "mimetype", as MIMETYPE, so both constants address the same key.
     */
    public static final String THUMBNAIL_MIMETYPE = "mimetype";
    public static final String THUMBNAIL_IMAGE = "image";

    /**
     * Disable Actions
     */
    public static final String PAGEDISABLE_URL = "url";
    public static final String PAGEDISABLE_TYPE = "type";
    public static final String PAGEDISABLE_COLLECTION = "collection";
    public static final String PAGEDISABLE_EXT = "external";
    public static final String PAGEDISABLE_OPTION = "option";
    /**
     * "(none)" including the parentheses, so it is a distinct string and not an empty or null
     * value.
     */
    public static final String PAGEDISABLE_EMPTY = "(none)";
    public static final String PAGEDISABLE_FACEBOOK = "facebook";
    public static final String PAGEDISABLE_TWITTER = "twitter";
    public static final String PAGEDISABLE_NORMALSCREEN = "normalscreen";

    /**
     * Hotspot Actions
     */
    public static final String HOTSPOTS = "hotspots";
    public static final String HOTSPOT_ID = "id";
    public static final String HOTSPOT_TITLE = "title";
    public static final String HOTSPOT_TYPE = "type";
    public static final String HOTSPOT_URL = "url";
    public static final String HOTSPOT_MAP_LAT = "map_lat";
    public static final String HOTSPOT_MAP_LONG = "map_long";
    /**
     * The map title keys mix underscore and camelCase ("map_topTitle"); matching is exact, so the
     * capital T matters.
     */
    public static final String HOTSPOT_MAP_TOPTITLE = "map_topTitle";
    public static final String HOTSPOT_MAP_BOTTOMTITLE = "map_bottomTitle";
    public static final String HOTSPOT_LINKS = "links";

    /**
     * Page Actions
     */
    public static final String PAGES = "pages";
    public static final String PAGE_ID = "id";
    public static final String PAGE_NO = "page_no";
    public static final String PAGE_TITLE = "title";

    /**
     * Recognized Action Types
     */
    public static final String LINK_TYPE = "TYPE";
    public static final String LINK_NEARINFO = "nearInfo";
    public static final String LINK_SERVERLINKID = "ID";
    public static final String LINK_URL = "URL";
    public static final String LINK_DESC = "DESC";

    /**
     * Hotspot Actions
     */
    public static final String HOTSPOT_RIGHT = "RIGHT";
    public static final String HOTSPOT_TOP = "TOP";
    public static final String HOTSPOT_LEFT = "LEFT";
    public static final String HOTSPOT_BOTTOM = "BOTTOM";

    /**
     * GPS Actions
     */
    public static final String NEARINFO_LAT = "gps_lat";
    public static final String NEARINFO_LONG = "gps_long";
    public static final String NEARINFO_RAD = "rad";

    // max decimal places of passed location info
    public static final int PASS_INFO_LAT_LONG_MAX_DECIMAL_PLACES = 6;
    /**
     * Accuracy keeps at most four decimal places, e.g. 7.12341 becomes 7.1234.
     */
    public static final int PASS_INFO_ACCURACY_MAX_DECIMAL_PLACES = 4;

    /**
     * Uppercase keys for the recognized X and Y positions.
     */
    public static final String RECOGX = "RECOGX";
    public static final String RECOGY = "RECOGY";

    // URLs information that will passed through JS methods. These supplants all current and future instances of [key] tags
    public static final String PASS_INFO_URL_DEVICE_TOKEN = "[dvtk]";
    public static final String PASS_INFO_URL_DEVICE_TOKEN_DEFAULT = "";
    /**
     * Language, accuracy, capture and coordinate tags follow the same bracket form; only the token
     * and the GPS capture tags have matching _DEFAULT constants.
     */
    public static final String PASS_INFO_URL_LANG = "[lang]";
    public static final String PASS_INFO_URL_ACCURACY = "[accuracy]";
    public static final String PASS_INFO_URL_GPS_CAPTURE = "[gpscapture]";
    public static final String PASS_INFO_URL_GPS_CAPTURE_DEFAULT = "";
    public static final String PASS_INFO_URL_LATITUDE = "[latitude]";
    public static final String PASS_INFO_URL_LONGITUDE = "[longitude]";

    /**
     * RVS database types
     */

    public static final String RVS_DB_TYPE_PUBLIC = "REF";
    public static final String RVS_DB_TYPE_CPCREATOR = "REG";
    /**
     * Prefix string tied to the REG database type.
     */
    public static final String RVS_DB_TYPE_CPCREATOR_PREFIX = "search";

    // additional URL information that needs to be passed through JS methods. These supplants all current and future instances of [key] tags
    public static final String PASS_INFO_URL_UIID = "[uiid]";
    public static final String PASS_INFO_URL_UIID_DEFAULT = "";

    /**
     * Logging-related constants
     */

    public static final String LOG_TAG_RVS = "RVS";
    /**
     * The %s is filled by String.format, with a timestamp in LOG_ZIP_DATE_FORMAT giving a name
     * such as RVSLogs_ followed by twelve digits and .zip.
     */
    public static final String LOG_ZIP_FILENAME = "RVSLogs_%s.zip";
    public static final String LOG_FILE_TEXT = "log.txt";
    public static final String LOG_FILE_RAW_RESPONSE = "rawresponse.data";
    public static final String LOG_FILE_REQUEST_BODY = "requestbody.data";
    public static final String LOG_FILE_QUERY_IMAGE = "queryimage.jpeg";
    /**
     * Read as a java.text.SimpleDateFormat pattern, this gives two digits each for month, day,
     * year, hour, minute and second; "kk" is hour 1 to 24, so midnight shows as 24, not 00.
     */
    public static final String LOG_ZIP_DATE_FORMAT = "MMddyykkmmss";

    /**
     * Settings and action related Keys
     */
    public static final String KEY_SETTINGS_AUTOCAPTURE_MAX_DURATION = "AutoCaptureRetryDurationLimit";
    public static final String KEY_SETTINGS_AUTOCAPTURE_MAX_COUNT = "AutoCaptureRetryMaxCount";
    public static final String KEY_SETTINGS_GPS_ENABLED = "GPSEnabled";
    /**
     * The constant name says distance threshold while its JSON string is "GPSMinAccuracy"; the
     * file must use the string.
     */
    public static final String KEY_SETTINGS_GPS_DISTANCE_THRESHOLD = "GPSMinAccuracy";
    public static final String KEY_SETTINGS_GPS_AUTO_UPDATE = "GPSAutoUpdate";
    public static final String KEY_SETTINGS_GPS_INFO_COUNT = "GPSInfoCount";
    /**
     * The JSON string "GPSInfoWaitBeforeRVSSend" is what DEFAULT_, MIN_ and MAX_GPS_WAIT_TIME
     * apply to.
     */
    public static final String KEY_SETTINGS_GPS_WAIT_TIME = "GPSInfoWaitBeforeRVSSend";
    public static final String KEY_SETTINGS_GPS_TIMEOUT = "GPSRetrievalTimeout";
    public static final String KEY_SETTINGS_GPS_TIME_THRESHOLD = "GPSTimeStampThreshold";
    public static final String KEY_SETTINGS_AUTO_OPEN_LINK_DEFAULT = "AutoOpenLinkDefaultSetting";
    public static final String KEY_SETTINGS_SHARE_FUNCTION_ENABLED = "ShareFunctionEnabled";
    public static final String KEY_SETTINGS_LOG_SEND_PASSCODE = "LogSendPasscode";
    public static final String KEY_SETTINGS_LOG_CAPTURE_MODE_PASSCODE = "LogCaptureModePasscode";
    public static final String KEY_SETTINGS_TAB_BAR_WITH_HOME = "TabBarWithHome";
    public static final String KEY_SETTINGS_TAB_BAR_WITH_HOWTO = "TabBarWithHowTo";
    public static final String KEY_SETTINGS_TAB_BAR_WITH_SETTINGS = "TabBarWithSettings";
    public static final String KEY_SETTINGS_TAB_BAR_LAUNCH_CAMERA = "TabBarLaunchCameraOnFirstLoad";
    /**
     * The four Appirater keys pair with the DEFAULT_, MIN_ and MAX_APPIRATER_ constants in the
     * settings block at the end.
     */
    public static final String KEY_SETTINGS_APPIRATER_ENABLED = "AppiraterEnabled";
    public static final String KEY_SETTINGS_APPIRATER_DAYS_BEFORE_REMINDING = "AppiraterDaysBeforeReminding";
    public static final String KEY_SETTINGS_APPIRATER_CAPTURE_COUNT = "AppiraterCaptureCount";
    public static final String KEY_SETTINGS_APPIRATER_INITIAL_PROMPT_DAYS = "AppiraterInitialPromptDays";
    public static final String KEY_SETTINGS_DATE_INCREMENT_SIZE = "DateIncrementFontSize";
    public static final String KEY_SETTINGS_DATE_DEFAULT_SIZE = "DateDefaultFontSize";
    public static final String KEY_SETTINGS_HOME_URL = "HomeURL";
    public static final String KEY_SETTINGS_HOWTO_URL = "HowToURL";
    public static final String KEY_SETTINGS_EXPANDED_LINK_SETTING = "ExpandedLinkSettings";
    public static final String KEY_SETTINGS_FAQ_URL = "FaqURL";
    public static final String KEY_SETTINGS_ABOUT_CLICKER_URL = "AboutClickerURL";
    public static final String KEY_SETTINGS_MANUAL_URL = "ManualURL";
    public static final String KEY_SETTINGS_CONTACT_SUPPORT_URL = "ContactSupportURL";
    public static final String KEY_SETTINGS_LEGAL_URL = "LegalURL";
    public static final String KEY_SETTINGS_PRIVACY_URL = "PrivacyPolicyURL";
    public static final String KEY_SETTINGS_EXT_URL_LIST = "HomeExtURLList";
    public static final String KEY_SETTINGS_FULLSCREEN_HOME = "EnableFullScreenInHome";
    public static final String KEY_SETTINGS_FULLSCREEN_INFO = "EnableFullScreenInHowTo";
    /**
     * One key per color channel, each paired with the 0 to 255 range in MIN_ and
     * MAX_CUSTOM_FONT_COLOR.
     */
    public static final String KEY_SETTINGS_CUSTOM_FONT_COLOR_RED = "CustomFontColorRed";
    public static final String KEY_SETTINGS_CUSTOM_FONT_COLOR_GREEN = "CustomFontColorGreen";
    public static final String KEY_SETTINGS_CUSTOM_FONT_COLOR_BLUE = "CustomFontColorBlue";
    /**
     * Unlike the capitalized settings keys, these action and push-tag keys are camelCase strings.
     */
    public static final String KEY_SETTING_URL = "settingUrl";
    public static final String KEY_LOADED_URL = "loadedUrl";
    public static final String KEY_ACTION_LINK = "link";
    public static final String KEY_ACTION_PDF = "isPDF";
    public static final String KEY_ACTION_CURRENT_URL = "currentUrl";
    public static final String KEY_ACTION_EXTERNAL_URL = "externalUrl";
    public static final String KEY_ACTION_BOOKMARKED = "isBookmarked";
    public static final String KEY_ACTION_EXT_ENABLED = "isExtAppEnabled";
    public static final String KEY_PUSHTAG_SETTINGS_CANCELLED_FROM_BG = "isCancelledFromBg";
    public static final String KEY_PUSHTAG_SETTINGS_BG_MODE = "onBackgroundMode";
    public static final String KEY_PUSHTAG_SETTINGS_SPINNER_DIALOG_HAS_OPENED = "spinnerDialogHasOpened";
    public static final String KEY_PUSHTAG_SETTINGS_SPINNER_MANUAL_SET = "spinnerManualSet";
    /**
     * Settings keys pick up again here, back in capitalized form.
     */
    public static final String KEY_SETTINGS_WEB_COOKIE_ENABLED = "WebCookieEnabled";
    public static final String KEY_SETTINGS_FORCE_UPDATE = "EnableForceAppUpdate";
    public static final String KEY_SETTINGS_SERVER_REPORT_EMAIL = "ServerReportEmail";
    public static final String KEY_SETTINGS_HOME_NAVIGATION_ALLOWED = "HomeNavigationAllowed";
    public static final String KEY_SETTINGS_HOWTO_NAVIGATION_ALLOWED = "HowToNavigationAllowed";
    public static final String KEY_SETTINGS_QR_DETECTION_SETTING = "QRDetectionSetting";
    public static final String KEY_SETTINGS_SHOW_HOME_OPEN_IN_EXT_BTN = "ShowHomeScreenOpenInExternalButton";
    public static final String KEY_SETTINGS_SHOW_HOWTO_OPEN_IN_EXT_BTN = "ShowHowToScreenOpenInExternalButton";
    public static final String KEY_SETTINGS_FULLSCREEN_PUSH = "EnablePushWebViewFullScreen";
    public static final String KEY_SETTINGS_PRIVACY_ENABLED = "PrivacyPolicyEnabled";
    /**
     * Key of the push-tag entry in the settings file.
     */
    public static final String KEY_SETTINGS_PUSH_TAG = "PushTags";

    // possible units of measurement for filesize
    public static final String UNIT_GB = "GB";
    public static final String UNIT_MB = "MB";
    public static final String UNIT_KB = "KB";

    /**
     * 1073741824.0 bytes; the leading 1024.0 makes the whole product double arithmetic.
     */
    public static final double FACTOR_GB = 1024.0 * 1024 * 1024;
    /**
     * 1048576, computed in int (which fits easily) and then widened to double.
     */
    public static final double FACTOR_MB = 1024 * 1024;
    /**
     * 1024 bytes, widened to double for division.
     */
    public static final double FACTOR_KB = 1024;

    // format for filesize
    public static final String FORMAT_BYTES = "%.2f %s";

    // format for percentage
    public static final String FORMAT_PERCENTAGE = "%d%%";

    // animation modes
    public static final int STOP_ANIMATION_MIDWAY = 0x0001;

    public static final int NO_ANIMATION = 0x0000;

    public static final int FULL_ANIMATION = 0x0002;

    /**
     * settings-related constants
     */

    public static final boolean DEFAULT_AUTO_OPEN_LINK_SETTING = true;
    /**
     * Rating-prompt defaults, each within its MIN and MAX range.
     */
    public static final boolean DEFAULT_APPIRATER_ENABLED = false;
    public static final float DEFAULT_APPIRATER_DAYS_BEFORE_REMINDING = 1f;
    /**
     * 0.04 of a day is 57.6 minutes (0.04 × 24 × 60).
     */
    public static final float MIN_APPIRATER_DAYS_BEFORE_REMINDING = 0.04f;
    public static final float MAX_APPIRATER_DAYS_BEFORE_REMINDING = 10f;
    /**
     * Capture count range 1 to 10, default 3.
     */
    public static final int DEFAULT_APPIRATER_CAPTURE_COUNT = 3;
    public static final int MIN_APPIRATER_CAPTURE_COUNT = 1;
    public static final int MAX_APPIRATER_CAPTURE_COUNT = 10;
    /**
     * Default equals the minimum, 0.
     */
    public static final float DEFAULT_APPIRATER_INITIAL_PROMPT_DAYS = 0f;
    public static final float MIN_APPIRATER_INITIAL_PROMPT_DAYS = 0f;
    public static final float MAX_APPIRATER_INITIAL_PROMPT_DAYS = 10f;
    public static final boolean DEFAULT_HOME_FULLSCREEN_ENABLED = false;
    public static final boolean DEFAULT_INFO_FULLSCREEN_ENABLED = false;
    public static final boolean DEFAULT_PUSH_FULLSCREEN_ENABLED = false;
    /**
     * Default font color is all zero channels, which is black in RGB; each channel is kept within
     * 0 to 255.
     */
    public static final int DEFAULT_CUSTOM_FONT_COLOR_RED = 0;
    public static final int DEFAULT_CUSTOM_FONT_COLOR_GREEN = 0;
    public static final int DEFAULT_CUSTOM_FONT_COLOR_BLUE = 0;
    public static final int MAX_CUSTOM_FONT_COLOR = 255;
    public static final int MIN_CUSTOM_FONT_COLOR = 0;
    public static final boolean DEFAULT_EXPANDED_LINK_SETTING = true;
    /**
     * QR detection is off by default, unlike the expanded-link and share defaults, which are on.
     */
    public static final boolean DEFAULT_QR_DETECTION_SETTING = false;
    public static final boolean DEFAULT_SHARE_FUNCTION_ENABLED = true;
    /**
     * Already-shown flags all default to false.
     */
    public static final boolean DEFAULT_LOCATION_SERVICES_PERMISSION_ALEADY_SHOWN_FLAG = false;
    public static final boolean DEFAULT_LOCATION_SERVICES_ERROR_ALEADY_SHOWN_FLAG = false;
    public static final boolean DEFAULT_ONBOARDING_ALREADY_SHOWN_FLAG = false;
    /**
     * Fallback address for the KEY_SETTINGS_SERVER_REPORT_EMAIL setting.
     */
    public static final String DEFAULT_SERVER_REPORT_EMAIL = "contact@mail.example";
    public static final String DEFAULT_EMAIL = "";
    /**
     * The open-in-external-button defaults are false and the navigation defaults are true for both
     * the home and how-to screens.
     */
    public static final boolean DEFAULT_SHOW_HOME_OPEN_IN_EXT_BTN = false;
    public static final boolean DEFAULT_SHOW_HOWTO_OPEN_IN_EXT_BTN = false;
    public static final boolean DEFAULT_HOWTO_NAVIGATION_ALLOWED = true;
    public static final boolean DEFAULT_HOME_NAVIGATION_ALLOWED = true;

}
