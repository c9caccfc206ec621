/*
 * Picks the text for the device language out of strings encoded as "[[LANG]]text|[[LANG]]text".
 * parseWording splits on "|[[", checks that each segment starts with a bracketed code from the
 * supported list (two-letter ISO codes plus Chinese variants), and fills a map from upper-cased
 * code to text, plus entries for the first language and its text; any bad segment empties the map
 * and fails. getCurrentLang turns the default Locale into the same upper-case form, mapping
 * Chinese locales to ZH-HANS or ZH-HANT and old Hebrew, Indonesian and Yiddish codes to the new
 * ones. getLocalizedWording joins the two, falling back to the first segment's text or to the
 * unchanged input.
 */
package jp.co.velralio.tamago.clicker.controller.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;

public final class LocalizationUtils {

    private static final String TAG = LocalizationUtils.class.getSimpleName();

    /// Private constants.
    private static final String FIRST_LOCALIZED_WORDING = "FIRST_LOCALIZED_WORDING";
    private static final String FIRST_VALID_LANG = "FIRST_VALID_LANG";
    /**
     * Anchored at the start: a segment must begin with "[[", letters or hyphens, then "]]".
     */
    private static final String LANG_PATTERN = "^\\[\\[([A-Za-z\\-]+)\\]\\]";
    /**
     * split consumes the "[[" along with the bar, so parseWording puts it back on every segment
     * after the first.
     */
    private static final String LANG_DELIMITER = "\\|\\[\\[";

    /// Chinese language
    private static final String CHINESE_BASE_LANG_CODE = "zh";

    /// Chinese language codes returned from RVS
    private static final String RVS_SIMPLIFIED_CHINESE = "ZH-HANS";
    private static final String RVS_TRADITIONAL_CHINESE = "ZH-HANT";
    private static final String RVS_MAINLAND_CHINESE = "ZH-CN";
    private static final String RVS_HONGKONG_CHINESE = "ZH-HK";
    private static final String RVS_MACAO_CHINESE = "ZH-MO";
    private static final String RVS_TAIWAN_CHINESE = "ZH-TW";
    private static final String RVS_SINGAPORE_CHINESE = "ZH-SG";

    /// Chinese country codes (for Android only)
    private static final List<String> CHINESE_SIMPLIFIED_COUNTRY_CODES = Arrays.asList("CN", "SG", "HANS");

    /// Hebrew, Indonesian and Yiddish
    private static final String HEBREW_OLD_LANG_CODE = "IW";
    private static final String HEBREW_NEW_LANG_CODE = "HE";
    private static final String INDONESIAN_OLD_LANG_CODE = "IN";
    private static final String INDONESIAN_NEW_LANG_CODE = "ID";
    private static final String YIDDISH_OLD_LANG_CODE = "JI";
    private static final String YIDDISH_NEW_LANG_CODE = "YI";

    /**
     * Built once at class load and used by parseWording to reject unknown codes.
     */
    private static final List<String> sSupportedLang = populateSupportedLang();

    private static LocalizationUtils _instance = null;

    /**
     * Per-instance flag, only stored and read through the accessors at the end.
     */
    private boolean isLocaleChanged = false;

    /// Private constructor.
    private LocalizationUtils() {

    }

    /// Public static methods.
    public static String getCurrentLang() {

        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage().toUpperCase(locale);
        // Exact matches for zh_CN and zh_TW; other Chinese locales go through the country and
        // script test below.
        if (locale.equals(Locale.SIMPLIFIED_CHINESE)) {
            return RVS_SIMPLIFIED_CHINESE;
        } else if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
            return RVS_TRADITIONAL_CHINESE;
        } else if (locale.toString().startsWith(CHINESE_BASE_LANG_CODE)) {
            String countryCode = locale.getCountry().toUpperCase();
            String scriptCode = AppUtils.isDeviceRunningLollipopAndAbove()
                    ? locale.getScript().toUpperCase() : "";
            if (!scriptCode.isEmpty()) {
                countryCode = scriptCode;
            }
            if (CHINESE_SIMPLIFIED_COUNTRY_CODES.contains(countryCode)) {
                return RVS_SIMPLIFIED_CHINESE;
            }
            // Any other Chinese locale, including plain "zh" with an empty country, is treated as
            // traditional.
            return RVS_TRADITIONAL_CHINESE;
        } else if (lang.equals(HEBREW_OLD_LANG_CODE)) {
            return HEBREW_NEW_LANG_CODE;
        } else if (lang.equals(INDONESIAN_OLD_LANG_CODE)) {
            return INDONESIAN_NEW_LANG_CODE;
        }
        if (lang.equals(YIDDISH_OLD_LANG_CODE)) {
            lang = YIDDISH_NEW_LANG_CODE;
        }
        return lang;
    }

    /**
     * Returns the code of the first segment, or null for null or unparseable text.
     */
    public static String getFirstValidLang(final String encodedText) {

        if (null == encodedText) {
            return null;
        }

        Map<String, String> langMap = new HashMap<String, String>();
        boolean ok = parseWording(encodedText, langMap);
        if (!ok) {
            return null;
        }

        return langMap.get(FIRST_VALID_LANG);
    }

    public static String getLocalizedWording(final String encodedText) {

        String currentLang;
        Map<String, String> langMap = new HashMap<String, String>();

        /// Parse wording.
        boolean ok = parseWording(encodedText, langMap);
        if (!ok) {
            /// Not encoded, return as it is.
            return encodedText;
        }

        // Example: for "[[EN]]Hello|[[FR]]Bonjour" a French device gets "Bonjour", and a German
        // one falls back to "Hello". Null input fails parsing and is returned as null.
        currentLang = getCurrentLang();

        if (!langMap.containsKey(currentLang)) {
            /// Current language wording not found or invalid.
            return langMap.get(FIRST_LOCALIZED_WORDING);
        }

        /// Return localized wording.
        return langMap.get(currentLang);
    }
    /**
     * Check the ISO-639-1 language code and if it exist in the encoded string
     * @param lang a language represented by ISO 639-1 in uppercase
     * @param encodedText a string of encoded text
     * @return true if lang is in encode string, otherwise false
     */
    public static boolean isLangInLocalizedTitle (final String lang, final String encodedText)
    {
        if (null == encodedText || null == lang ) {
            return false;
        }
        if (encodedText.isEmpty() || lang.isEmpty()) {
            return false;
        }
        Map<String, String> languageMap = new HashMap<String, String>();
        /// Parse wording.
        boolean ok = parseWording(encodedText, languageMap);
        if (!ok) {
            return false;
        }
        Set<String> set = languageMap.keySet();
        return set.contains(lang);
    }

    /// Private methods.

    private static boolean parseWording(final String encodedText, Map<String, String> outputMap) {

        if ((null == encodedText) || (null == outputMap)) {
            return false;
        }

        boolean langFound = false;
        boolean isFirstLangString = true;
        boolean isValidLang = true;

        /// Splits wording by languages.
        String[] langStringArray = encodedText.split(LANG_DELIMITER);

        // Example: "[[en]]Hi|[[fr]]Salut" splits into "[[en]]Hi" and "fr]]Salut"; the second is
        // rebuilt as "[[fr]]Salut".
        for (String langString : langStringArray) {
            /// Rebuild code to get a valid string if begin language token is found.
            if (!isFirstLangString) {
                // The first segment is not prefixed, so the whole text must start with "[[" to
                // parse.
                langString = "[[".concat(langString);
            }

            /// Find language.
            Pattern pattern = Pattern.compile(LANG_PATTERN);
            Matcher matcher = pattern.matcher(langString);
            // Plain text such as "Hello" fails here, which is how callers detect unencoded text.
            // An empty string splits to one empty segment and fails too.
            if (!matcher.find()) {
                outputMap.clear();
                return false;
            }

            /// Get language.
            String lang = matcher.group(1).toUpperCase(Locale.getDefault());

            /// Get wording.
            String wording = langString.substring(matcher.group(0).length());

            /// Check if language is in supported list.
            isValidLang = sSupportedLang.contains(lang);

            if (!isValidLang) {
                outputMap.clear();
                return false;
            }

            // With duplicate codes the first text is kept and later ones are dropped.
            if (!outputMap.containsKey(lang)) {
                /// Add to map.
                outputMap.put(lang, wording);
                // isFirstLangString turns false only here, so the FIRST_ entries come from the
                // first segment added to the map.
                if (isValidLang && isFirstLangString) {
                    /// Add first language string to map.
                    outputMap.put(FIRST_VALID_LANG, lang);
                    outputMap.put(FIRST_LOCALIZED_WORDING, wording);
                    isFirstLangString = false;
                }
            }

            /// Lang string found.
            langFound = true;
        }

        return langFound;
    }

    public static List<String> populateSupportedLang() {

        List<String> list = new ArrayList<String>();
        // Only two-letter codes are kept and upper-cased; the seven Chinese codes are then
        // appended so RVS values also validate.
        String[] languages = Locale.getISOLanguages();

        /// Add two-letter ISO languages.
        for (String lang : languages) {

            /// Add to list.
            if (2 == lang.length()) {
                list.add(lang.toUpperCase());
            }
        }

        /// Add Language Variants.
        list.add(RVS_SIMPLIFIED_CHINESE);
        list.add(RVS_TRADITIONAL_CHINESE);

        ///Add Region Variants.
        list.add(RVS_MAINLAND_CHINESE);
        list.add(RVS_HONGKONG_CHINESE);
        list.add(RVS_MACAO_CHINESE);
        list.add(RVS_SINGAPORE_CHINESE);
        list.add(RVS_TAIWAN_CHINESE);

        return list;
    }

    /**
     * Lazily created shared instance that carries the isLocaleChanged flag.
     */
    public static LocalizationUtils sharedInstance() {
        if (_instance == null) {
            _instance = new LocalizationUtils();
        }
        return _instance;
    }

    public final boolean isLocaleChanged() {
        return isLocaleChanged;
    }

    public final void setLocaleChanged(boolean isLocaleChanged) {
        this.isLocaleChanged = isLocaleChanged;
    }
}
