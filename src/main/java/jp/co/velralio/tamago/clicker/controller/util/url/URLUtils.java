package jp.co.velralio.tamago.clicker.controller.util.url;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.velralio.tamago.clicker.controller.download.DownloadCalendarTask;
import jp.co.velralio.tamago.clicker.controller.download.DownloadContactTask;
import jp.co.velralio.tamago.clicker.controller.util.StringUtils;

/**
 * Utility class for URL and string operations.
 */
public final class URLUtils {

    /**
     * Prefix tests in processUrlProtocol compare against this exact text with startsWith, so the
     * check is case-sensitive.
     */
    public static final String SECURE_PROTOCOL = "https://";

    public static final String UNSECURE_PROTOCOL = "http://";

    // characters left unencoded when encoding a URL
    private static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";

    // tag marking a request for an external site
    private static final String EXT_TAG = "tag=[ext]";

    /**
     * Only static helpers; no instance is ever created.
     */
    private URLUtils() {
    }

    /**
     * Checks whether a URL is able to be opened or not
     * 
     * @param context Context
     * @param urlString URL to check
     * @return True if an activity can handle the URL
     */
    public static boolean canOpenUrl(Context context, String urlString) {
        // Null context, null URL and empty URL all return false without querying the package
        // manager.
        if (context != null && urlString != null && !urlString.isEmpty()) {
            PackageManager packageManager = context.getPackageManager();
            Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(urlString));
            List<ResolveInfo> list = packageManager.queryIntentActivities(browserIntent, 0);
            // True when at least one installed activity resolves a VIEW intent for the parsed URI.
            return list.size() > 0 ? true : false;
        }
        return false;
    }

    /**
     * Checks whether the URL should be opened by ARViewer or not.
     * 
     * @param url
     * @return if the URL should be opened in ARViewer, returns the final URL.
     *         Otherwise, null.
     */
    public static String checkUrlForArViewer(String url) {
        if (StringUtils.isValidString(url)) {
            final String scheme = "clicker-ar:\\/\\/image\\?url=";
            Pattern pattern = Pattern.compile(scheme + "(.*)", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(url);
            if (matcher.matches()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    /**
     * Returns the origin of the URL
     * 
     * @param url URL
     * @return the origin of the URL
     */
    public static String getBaseUrl(String url) {
        // Null gives "" rather than null.
        if (url == null) {
            return "";
        }
        try {
            java.net.URL aURL = new java.net.URL(url);
            return aURL.getProtocol() + "://" + aURL.getAuthority();
        } catch (Exception e) {
            // Text that java.net.URL cannot parse, such as a URL without a protocol, comes back
            // unchanged.
            return url;
        }
    }

    /**
     * Returns URL encoded string to avoid any exception while sending HTTP
     * requests. It will keep some needed special characters like #
     * 
     * @param url
     * @return the URL pre-encoded
     */
    public static String getDecodedUrl(String url) {
        try {
            // Letters, digits and ALLOWED_URI_CHARS stay as they are, and everything else is
            // percent-encoded, so a space becomes %20. Because '%' is kept, existing escapes are
            // not encoded twice. One trailing slash is then removed.
            String decodedUrl = Uri.encode(url, ALLOWED_URI_CHARS);
            return URLUtils.trimTrailingSlash(decodedUrl);
        } catch (Exception e) {
            return url;
        }
    }

    /**
     * Checks whether the URL is used to add a calendar event
     * 
     * @param url
     * @return True if the URL has a supported calendar extension
     */
    public static boolean isURLForCalendar(String url) {
        // Strings that StringUtils rejects return false before any extension lookup.
        if (!StringUtils.isValidString(url)) {
            return false;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return DownloadCalendarTask.SUPPORTED_DOWNLOAD_CALENDAR_EXT.contains(extension);
    }

    /**
     * Checks whether the URL is used to add a contact
     * 
     * @param url
     * @return True if the URL has a supported contact extension
     */
    public static boolean isURLForContact(String url) {
        if (!StringUtils.isValidString(url)) {
            return false;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return DownloadContactTask.SUPPORTED_DOWNLOAD_CONTACT_EXT.contains(extension);
    }

    /**
     * Check if the URL is pointing to a PDF file
     * 
     * @param url The URL to check
     * @return True, if URL is to a PDF file
     */
    public static boolean isURLForPDF(String url) {
        if (!StringUtils.isValidString(url)) {
            return false;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // The extension comes from the last path segment, and "PDF" also matches.
        return "pdf".equalsIgnoreCase(extension);
    }

    /**
     * Checks whether the URL scheme is used to go to the scan screen. This
     * scheme goes to the root screen of the scan tab.
     */
    public static boolean isURLForTransitionToScanTab(String url) {
        // Whole-string, case-insensitive match. A null url throws NullPointerException.
        return url.equalsIgnoreCase("clicker-transition-to-scan-screen://");
    }

    /**
     * Checks whether the string given might be a custom URL scheme: it is not
     * a valid web URL but some activity can open it.
     * 
     * @param context
     * @param string
     * @return True if it's probably a URL scheme
     */
    public static boolean isUrlSchemeCandidate(Context context, String string) {
        // Strings that URLUtil accepts as valid URLs never count, whatever can open them.
        if (context != null && StringUtils.isValidString(string) && !URLUtil.isValidUrl(string)) {
            return URLUtils.canOpenUrl(context, string);
        }
        return false;
    }

    /**
     * Checks if the given string is a valid URL
     * 
     * @param url a url string
     * @return true if the given string is a valid URL
     */
    public static boolean isValidUrl(String url) {
        boolean isValidUrl = true;
        try {
            // java.net.URL rejects unknown protocols and null. toURI also rejects syntax that URI
            // forbids, such as an unescaped space. Both cases end in false.
            URL javaUrl = new java.net.URL(url);
            javaUrl.toURI();
        } catch (Exception exception) {
            isValidUrl = false;
        }
        return isValidUrl;
    }

    /**
     * Checks if the given url is a valid URL and has a valid protocol
     * 
     * @param url a url string
     * @return true if the given string is a valid URL with valid protocol
     */
    public static boolean isValidUrlAndProtocol(String url) {
        // Besides parsing, the scheme must be http or https.
        return isValidUrl(url) && (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url));
    }

    /**
     * Checks if the url has a tag for external
     * 
     * @param url
     * @return True if the query part contains the external tag
     */
    public static boolean isWithExternalTag(String url) {
        if (!StringUtils.isValidStringTrimmed(url)) {
            return false;
        }
        // Only text from the first '?' onward is searched, so a tag in the path does not count.
        // "a/b?x=1&tag=[ext]" gives true.
        int index = url.indexOf("?");
        if (index < 0) {
            return false;
        }
        String subUrlString = url.substring(url.indexOf("?"));
        return subUrlString.contains(EXT_TAG);
    }

    /**
     * Appends the protocol to the URL if not exists
     * 
     * @param url The url point would like to process
     * @return URL A url string with the protocol
     */
    public static String processUrlProtocol(String url) {
        if (!url.startsWith(UNSECURE_PROTOCOL) && !url.startsWith(SECURE_PROTOCOL)) {
            url = UNSECURE_PROTOCOL + url;
        }
        return url;
    }

    /**
     * Returns the same string without the trailing slash
     * 
     * @param url
     * @return the same string without the trailing slash
     */
    public static String trimTrailingSlash(String url) {
        // At most one slash is removed, so "a//" becomes "a/". A null url throws.
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

}
