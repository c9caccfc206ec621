package jp.co.velralio.tamago.clicker.controller.util.link;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.db.PageCaptureLocationHelper;
import jp.co.velralio.tamago.clicker.controller.util.LocalizationUtils;
import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.NearInfo;
import jp.co.velralio.tamago.clicker.model.PageCaptureLocation;
import jp.co.velralio.tamago.clicker.sdk.NotificationsManager;
import jp.co.velralio.tamago.clicker.view.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that fill tags into link urls and classify lists of links.
 */
public final class LinkUtils {

    private static final String PUSH_TAG_REPLACEMENT_INFO = "[%s]";

    private static final String TAG = LinkUtils.class.getSimpleName();

    private LinkUtils() {
    }

    /**
     * Checks if given url contains a profile tag
     *
     * @param url
     *         the url
     * @param profileTagName
     *         the profile tag name
     * @return true if url contains tag
     */
    public static boolean checkProfileTagInUrl(String url, String profileTagName) {
        // Tags are bracketed names matched exactly, including case: "Name" looks for "[Name]". url
        // must not be null.
        String pushTagReplacementInfo = String.format(PUSH_TAG_REPLACEMENT_INFO, profileTagName);
        return url.contains(pushTagReplacementInfo);
    }

    /**
     * Returns the distance between two locations
     *
     * @param lat1
     *         latitude of the first location
     * @param lon1
     *         longitude of the first location
     * @param lat2
     *         latitude of the second location
     * @param lon2
     *         longitude of the second location
     * @return the distance between the two locations in meters
     */
    protected static double getDistance(double lat1, double lon1, double lat2, double lon2) {
        // Location.distanceBetween writes the distance in meters into result[0], as a float.
        float[] result = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, result);
        return result[0];
    }

    /**
     * Iterate through the list of links and check what links types exists.
     *
     * @param links
     *         the list of links
     * @param location
     *         the captured location
     * @param updateInfo
     *         true if near info must be updated for links that have near infos
     * @return a boolean array that indicates which type of link is inside the list.
     * The first element should be <code>true</code> if a regional
     * link has been found. The second element indicates if a normal link
     * has been found. The third element indicates if a displayable link has been found.
     * The fourth element indicates if a link which is close to the
     * captured location {@link LinkUtils#isNear(PageCaptureLocation, NearInfo)} has been found.
     */
    public static boolean[] inspectLinks(List<Link> links, PageCaptureLocation location,
            boolean updateInfo) {
        // Index 0 is regional, 1 normal, 2 displayable, 3 near. A null or empty list gives all
        // four false.
        boolean[] result = new boolean[4];

        // If links is null, there's nothing to do
        if (links == null) {
            return result;
        }

        boolean foundRegionalLink = false;
        boolean foundNormalLink = false;
        boolean foundLinkWithUrl = false;
        boolean foundNearLink = false;

        boolean near = false;

        // The loop never stops early. With updateInfo, every link needs its near flag set, even
        // after all four results are true.
        for (Link link : links) {

            // Update foundRegionalLink boolean:
            if (!foundRegionalLink && link.isRegionalLink()) {
                foundRegionalLink = true;
            }

            // Update foundNormalLink boolean:
            if (!foundNormalLink && link.isNormalLink()) {
                foundNormalLink = true;
            }

            // Update foundLinkWithUrl boolean:
            if (!foundLinkWithUrl && link.isDisplayable()) {
                foundLinkWithUrl = true;
            }

            // Check if link is near
            NearInfo nearInfo = link.getNearInfo();
            near = isNear(location, nearInfo);

            // Update linkNear in link
            if (updateInfo) {
                link.setNear(near);
            }

            // Update foundNearLink boolean:
            if (!foundNearLink && near) {
                foundNearLink = true;
            }
        }

        // Build result
        result[0] = foundRegionalLink;
        result[1] = foundNormalLink;
        result[2] = foundLinkWithUrl;
        result[3] = foundNearLink;

        return result;
    }

    /**
     * Check if a location is near the given link or not
     *
     * @param loc
     *         the captured location
     * @param nearInfo
     *         the near infos
     * @return true if location is near the nearInfo
     */
    protected static boolean isNear(PageCaptureLocation loc, NearInfo nearInfo) {
        // A null location, or missing or invalid near info, is never near. The radius is compared
        // with a distance in meters and is inclusive: 100 m away with a 100 m radius counts as
        // near.
        if (loc != null && nearInfo != null && nearInfo.isValid()) {
            double distance = getDistance(loc.getLatitude(), loc.getLongitude(),
                    nearInfo.getLatitude(), nearInfo.getLongitude());
            return distance <= nearInfo.getRadius();
        }

        return false;
    }

    /**
     * Replaces all push/profile tags in given url
     * Example:
     * [Subscriber ID] => 56465141
     * [Name] => Alex
     * <p/>
     * then:
     * host.example/clickerprofile/[Subscriber ID]?name=[Name]
     * becomes:
     * host.example/clickerprofile/56465141?name=Alex
     *
     * @param context
     *         the context
     * @param url
     *         the url that should be updated
     * @return the updated url (or "" if url is null)
     */
    public static String replacePushTagValueInUrl(Context context, String url) {
        // The param to return
        String linkUrl = url != null ? url : "";

        // Nothing to replace if neither context nor url is given
        if (context == null && url == null) {
            // With a context but no url, the lookup still runs on "".
            return linkUrl;
        }

        // Get the shared pref to retrieve the saved list of tags
        SharedPreferences sharedPref = SharedPreferencesUtils.getSharedPref(context);

        if (sharedPref == null) {
            return linkUrl;
        }

        // The pref holds a JSON object of tag names to values, e.g. {"Name":"Alex","Zip":"NONE"}.
        // The "" default is not valid JSON, so with nothing saved the JSONException below leaves
        // the url unchanged.
        String pushTagString = sharedPref
                .getString("pref_pushtag_saved_list",
                        "");
        try {
            JSONObject jObject = new JSONObject(pushTagString);

            Iterator<?> keys = jObject.keys();
            while (keys.hasNext()) {
                String profileTagName = (String) keys.next();
                // Values are cast to String. Each replaces every exact, case-sensitive "[name]",
                // unlike replaceString, which ignores case.
                String profileTagValue = (String) jObject.get(profileTagName);

                String pushTagReplacementInfo = String
                        .format(PUSH_TAG_REPLACEMENT_INFO, profileTagName);
                String valueToReplace = profileTagValue;
                // "NONE" removes the tag: "z=[Zip]" with Zip set to "NONE" becomes "z=".
                if ("NONE".equals(profileTagValue)) {
                    valueToReplace = "";
                }

                linkUrl = linkUrl.replace(pushTagReplacementInfo, valueToReplace);
            }

        } catch (JSONException e) {
        }

        return linkUrl;
    }

    /**
     * Replace all substring into a string with ignore case.
     *
     * @param oldstring
     *         the source string.
     * @param newstring
     *         the replace string.
     * @param replacestring
     *         the substring will replace.
     * @return the new string with substrings replace into replacement string.
     */
    public static String replaceString(String oldstring, String newstring, String replacestring) {

        // Parameters are source, replacement and tag, in that order. Any null returns the source
        // unchanged.
        if ((oldstring == null) || (newstring == null) || (replacestring == null)) {
            return oldstring;
        }

        // Matching ignores case, using the default locale. This pre-check uses replacestring as
        // passed; every caller here passes lowercase tags.
        String tempString = oldstring.toLowerCase(Locale.getDefault());
        if (!tempString.contains(replacestring)) {
            return oldstring;
        }

        int index = 0;
        int newLength = newstring.length();
        boolean loop = true;
        String myString = oldstring;

        while (loop && (index >= 0)) {
            replacestring = replacestring.toLowerCase(Locale.getDefault());
            int startIndex = myString.toLowerCase(Locale.getDefault()).indexOf(replacestring, index);
            int endIndex = startIndex + replacestring.length();
            // The search resumes after the inserted text, so a replacement that itself contains
            // the tag is not replaced again. Example: ("a[LANG]b[lang]", "en", "[lang]") gives
            // "aenben".
            index = startIndex + newLength;
            if (startIndex == -1) {
                loop = false;
            } else {
                myString =
                        myString.substring(0, startIndex) + newstring + myString.substring(endIndex,
                                myString.length());
            }
        }

        return myString;
    }

    /**
     * Inspect a link to find out if it needs some replace into url such as uiid, gps capture,
     * longitude, latitude, accuracy, current language(en/de/fr)
     *
     * @param context
     *         the context, which must be an activity.
     * @param link
     *         the link need to be introspected.
     * @return a string which store returned the open url. If we do not need to change url then
     * return url in link. Return null if cannot find an url
     */
    public static String replaceUrl(Context context, Link link) {
        // Only an Activity context is accepted. Any other context, or a null link, returns null.
        if ((context == null) || !(context instanceof Activity) || (link == null)) {
            return null;
        }

        String originalUrl = link.getUrl();

        return replaceUrl(context, link, originalUrl);
    }

    /**
     * Inspect a link to find out if it needs some replace into url such as uiid, gps capture,
     * longitude, latitude, accuracy, current language(en/de/fr)
     *
     * @param context
     *         the context, which must be an activity.
     * @param link
     *         the link need to be introspected.
     * @param url
     *         the url in which the tags are replaced.
     * @return a string which store returned the open url. If we do not need to change url then
     * return url in link. Return null if cannot find an url
     */
    public static String replaceUrl(Context context, Link link, String url) {
        // Same preconditions as above, plus a non-null url. Any failure returns null, not the url.
        if ((context == null) || !(context instanceof Activity) || (link == null) || (url
                == null)) {
            return null;
        }

        String urlReplace = url;
        String gpsCapture = "";
        String gpsLongiture = "";
        String gpsLatitude = "";
        String gpsAccuracy = "";

        // get UUID
        UUID deviceId = BookmarkClicker.getDeviceUUID();
        String uuid = "";
        if (deviceId != null) {
            uuid = deviceId.toString();
        }

        // get GPS capture
        PageCaptureLocation pageCaptureLocation = PageCaptureLocationHelper
                .getLocation(context, link.getPageId());

        // Negative accuracy is treated as no location, and all four GPS tags are replaced by empty
        // strings.
        if ((pageCaptureLocation != null) && (pageCaptureLocation.getAccuracy() >= 0.0)) {
            gpsCapture = pageCaptureLocation.toString();
            gpsLongiture = pageCaptureLocation.getLongitudeString();
            gpsLatitude = pageCaptureLocation.getLatitudeString();
            gpsAccuracy = pageCaptureLocation.getAccuracyString();
        }

        // Get current languages : en/de/fr
        String currentLang = LocalizationUtils.getCurrentLang();

        // Fall back to the first valid language of the link title if the current one is missing
        if (!LocalizationUtils.isLangInLocalizedTitle(currentLang, link.getTitle())) {
            String defaultTitle = LocalizationUtils.getFirstValidLang(link.getTitle());

            if (defaultTitle != null) {
                currentLang = defaultTitle;
            }
        }

        // Get Growth Push Device Token
        String growthPushDeviceToken =
                NotificationsManager.sharedInstance().getGrowthPushDeviceToken();

        // An invalid token becomes "", so [dvtk] is removed rather than left in the url.
        growthPushDeviceToken =
                StringUtils.isValidString(growthPushDeviceToken) ? growthPushDeviceToken :
                        "";

        // Replace the tags in the url
        urlReplace = replaceString(urlReplace, uuid, "[uiid]");
        urlReplace = replaceString(urlReplace, gpsCapture, "[gpscapture]");
        urlReplace = replaceString(urlReplace, gpsLongiture, "[longitude]");
        urlReplace = replaceString(urlReplace, gpsLatitude, "[latitude]");
        urlReplace = replaceString(urlReplace, gpsAccuracy, "[accuracy]");
        urlReplace = replaceString(urlReplace, currentLang, "[lang]");
        urlReplace = replaceString(urlReplace, growthPushDeviceToken, "[dvtk]");

        return urlReplace;
    }

    /**
     * Inspect a url to find out if it needs some replace into url such as uiid, gps capture,
     * longitude, latitude, accuracy, current language(en/de/fr)
     *
     * @param url
     *         the original url.
     * @return a string which store returned the open url. If we do not need to change url then
     * return url in link. Return null if cannot find an url
     */
    public static String replaceUrl(String url) {

        if (!StringUtils.isValidString(url)) {
            return null;
        }

        String urlReplace = url;
        String gpsCapture = "";
        String gpsLongiture = "";
        String gpsLatitude = "";
        String gpsAccuracy = "";

        // Get last location
        Location lastLocation = BaseActivity.getLocation();

        // If we have a valid last location
        if ((lastLocation != null) && (lastLocation.getAccuracy() >= 0.0)) {

            gpsLongiture = BaseActivity.getLongitudeString();
            gpsLatitude = BaseActivity.getLatitudeString();
            gpsAccuracy = BaseActivity.getAccuracyString();
            gpsCapture = String.format("%s,%s,%s", gpsLatitude, gpsLongiture, gpsAccuracy);
        }

        // get UUID
        UUID deviceId = BookmarkClicker.getDeviceUUID();
        String uuid = "";
        if (deviceId != null) {
            uuid = deviceId.toString();
        }

        // Get current languages : en/de/fr
        String currentLang = LocalizationUtils.getCurrentLang();

        // Get Growth Push Device Token
        String growthPushDeviceToken =
                NotificationsManager.sharedInstance().getGrowthPushDeviceToken();

        growthPushDeviceToken =
                StringUtils.isValidString(growthPushDeviceToken) ? growthPushDeviceToken :
                        "";

        // Replace the tags in the url
        urlReplace = replaceString(urlReplace, uuid, "[uiid]");
        urlReplace = replaceString(urlReplace, gpsCapture, "[gpscapture]");
        urlReplace = replaceString(urlReplace, gpsLongiture, "[longitude]");
        urlReplace = replaceString(urlReplace, gpsLatitude, "[latitude]");
        urlReplace = replaceString(urlReplace, gpsAccuracy, "[accuracy]");
        urlReplace = replaceString(urlReplace, currentLang, "[lang]");
        urlReplace = replaceString(urlReplace, growthPushDeviceToken, "[dvtk]");

        return urlReplace;
    }
}
