package jp.co.velralio.tamago.clicker.controller.util.link;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.co.velralio.tamago.clicker.controller.rvs.RVSLinkUrlParser;
import jp.co.velralio.tamago.clicker.controller.util.LocalizationUtils;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.url.URLUtils;
import jp.co.velralio.tamago.clicker.debug.DebugTrace;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDKFileProvider;

/**
 * Builds intents for each Link type. Most builders also record whether the url they used was empty
 * or openable, in isEmptyUrl and isValidUrl. Read isEmptyUrl() and isValidUrl() right after the
 * create call they should describe, because the next call overwrites them.
 */
public class LinkIntentFactory {

    public static final String DICT_SMS_BODY = "sms_body";

    public static final String DICT_TYPE = "TYPE";

    public static final String PREFIX_PHONE = "tel:";

    public static final String PREFIX_SMS = "sms:";

    public static final String PREFIX_STORE = "market://details?id=";

    public static final String PREFIX_YOUTUBE = "vnd.youtube:";

    public static final String CONTENT_AUDIO = "audio/*";

    public static final String CONTENT_CALENDAR = "text/calendar";

    public static final String CONTENT_CONTACT = "text/vcard";

    public static final String CONTENT_EMAIL = "message/rfc822";

    public static final String CONTENT_PDF = "application/pdf";

    public static final String CONTENT_TEXT = "text/plain";

    public static final String CONTENT_VIDEO = "video/*";

    public static final String DEFAULT_EMPTY_STR = "";

    static final String TAG = LinkIntentFactory.class.getSimpleName();

    /**
     * A list that contains all the different type of links that should be viewable inside
     * the Clicker cell.
     */
    public static final Link.LinkType[] typesViewableInternally = {
            Link.LinkType.SHOPPING, Link.LinkType.INFO, Link.LinkType.FACEBOOK,
            Link.LinkType.TWITTER, Link.LinkType.MULTIMEDIA, Link.LinkType.INSTAGRAM
    };

    /**
     * A list of link types that are opened in an internal viewer.
     */
    public static final Link.LinkType[] typesInternalViewer = {
            Link.LinkType.INFO, Link.LinkType.MULTIMEDIA, Link.LinkType.SHOPPING,
            Link.LinkType.TWITTER, Link.LinkType.FACEBOOK, Link.LinkType.INSTAGRAM
    };

    /**
     * Set by every string builder that gets past its null check. For email, phone, SMS and tweet
     * links parsed by RVSLinkUrlParser, it follows the parsed link_url, not the address, number or
     * text actually used.
     */
    private boolean isEmptyUrl;

    /**
     * Written only by the map, place, store, web and YouTube builders. Every other builder leaves
     * the value from an earlier call, which starts as true.
     */
    private boolean isValidUrl;

    private Class<?> arViewerClass;

    private Context mContext;

    private Class<?> mediaPlayerClass;

    private Class<?> webViewerClass;

    private Class<?> pdfViewerClass;

    /**
     * Creates a factory without internal viewer classes
     *
     * @param context
     *         the App context
     */
    public LinkIntentFactory(Context context) {
        // With all viewer classes null, multimedia and web links go to external apps through
        // ACTION_VIEW. The AR builder, and the PDF builder on Lollipop and above, still need a
        // non-null viewer class.
        this(context, null, null, null, null);
    }

    /**
     * Set the media player class and web viewer that will be used when creating new intents
     *
     * @param context
     *         the App context
     * @param webViewerClass
     *         the web viewer class
     * @param mediaPlayerClass
     *         the media player class
     * @param pdfViewerClass
     *         the pdf viewer class
     * @param arViewerClass
     *         the ar viewer class
     */
    public LinkIntentFactory(Context context, Class<?> webViewerClass, Class<?> mediaPlayerClass,
            Class<?> pdfViewerClass, Class<?> arViewerClass) {
        mContext = context;
        this.mediaPlayerClass = mediaPlayerClass;
        this.webViewerClass = webViewerClass;
        this.pdfViewerClass = pdfViewerClass;
        this.arViewerClass = arViewerClass;
        // Until a builder runs, the factory reports a valid, non-empty url.
        isValidUrl = true;
        isEmptyUrl = false;
    }

    /**
     * Check if the provided type from a Link is opened in an internal viewer
     *
     * @param type
     *         the type of Link to check
     * @return true if the type is opened in an internal viewer
     */
    public static boolean isOpenedInInternalViewer(Link.LinkType type) {
        // Only membership is tested, so the order of the array does not matter.
        return Arrays.asList(typesInternalViewer).contains(type);
    }

    /**
     * Check if the provided type from a Link is a displayable type
     *
     * @param type
     *         the type of Link to check
     * @return true if is a displayable type
     */
    public static boolean isViewableInternally(Link.LinkType type) {
        return Arrays.asList(typesViewableInternally).contains(type);
    }

    /**
     * @param contentUri
     *         the file uri to view
     * @return an intent to open a content uri tha is an AR file
     */
    public Intent createARIntent(File contentUri) {
        Intent intent = new Intent(mContext, arViewerClass);
        intent.setData(Uri.fromFile(contentUri));
        return intent;
    }


    /**
     * Returns an intent that will open a calendar component with the data specified.
     *
     * @param contentUri
     *         a file uri that will populate the component
     * @return an intent to create an event on the device
     */
    public Intent createCalendarIntent(File contentUri) {
        return ClickerSDKFileProvider.createIntentForExternalApp(mContext, contentUri,
                CONTENT_CALENDAR);
    }


    /**
     * @param contentUri
     *         a file uri that will populate the component
     * @return an intent to add a contact on the device
     */
    public Intent createContactIntent(File contentUri) {
        return ClickerSDKFileProvider
                .createIntentForExternalApp(mContext, contentUri, CONTENT_CONTACT);
    }

    /**
     * Returns an intent that will open a new email compose screen according to the uri specified.
     * Subject and body of email can be set inside uri.
     *
     * @param uri
     *         an mailto uri
     * @return an intent to send an email
     */
    public Intent createEmailIntent(String uri) {
        if (uri == null) {
            return null;
        }

        Intent intent = null;
        // A parseable link carries address, subject, text and link_url as separate values. Any
        // other string is taken as one raw address, with no subject or body.
        if (RVSLinkUrlParser.isParseable(uri)) {
            try {
                Map<String, String> values = RVSLinkUrlParser.parseEmailUrl(uri);
                String address = values.get("email_address");
                // A missing address still produces a compose screen, with an empty recipient.
                if (address == null) {
                    address = LinkIntentFactory.DEFAULT_EMPTY_STR;
                }
                final String addresses[] = {address};
                final String subject = values.get("email_subject");
                final String body = LocalizationUtils.getLocalizedWording(
                        values.get("text"));
                String url = values.get("link_url");
                // The empty flag follows link_url, not the address. An email link without link_url
                // reports empty even when it has an address.
                if (url == null || url.trim().isEmpty()) {
                    isEmptyUrl = true;
                } else {
                    isEmptyUrl = false;
                }
                intent = createEmailIntent(addresses, subject, body);
            } catch (Exception e) {
                // Any parse or build failure is logged, and the method then returns null.
                Log.e(TAG, "email intent failed", e);
            }
        } else {
            final String addresses[] = {uri};
            if (uri.trim().isEmpty()) {
                isEmptyUrl = true;
            } else {
                isEmptyUrl = false;
            }
            intent = createEmailIntent(addresses, null, null);
        }

        return intent;
    }

    /**
     * Returns an intent that will open a new email compose screen. The recipient emails, subject
     * and body of email can be set.
     *
     * @param recipientEmails
     *         the recipient emails
     * @param subject
     *         the subject
     * @param body
     *         the body
     * @return an intent to send an email
     */
    public Intent createEmailIntent(String[] recipientEmails, String subject, String body) {
        if (recipientEmails == null) {
            recipientEmails = new String[]{DEFAULT_EMPTY_STR};
        }

        if (subject == null) {
            subject = DEFAULT_EMPTY_STR;
        }

        if (body == null) {
            body = DEFAULT_EMPTY_STR;
        }

        StringBuilder uri = new StringBuilder();
        uri.append("mailto:");

        // Add all email addresses
        for (int i = 0; i < recipientEmails.length; i++) {
            uri.append(recipientEmails[i]);

            // Comma between addresses and none after the last. An empty array yields
            // "mailto:?subject=&body=".
            if (i != (recipientEmails.length - 1)) {
                uri.append(",");
            }
        }

        // Subject and body are appended URL encoded, but for spaces and line breaks, which stay
        // as given.
        uri.append("?subject=");
        uri.append(Uri.encode(subject, " \n"));

        uri.append("&body=");
        uri.append(Uri.encode(body, " \n"));

        // ACTION_SENDTO with a mailto uri offers only apps that handle the mailto scheme.
        return new Intent(Intent.ACTION_SENDTO, Uri.parse(uri.toString()));
    }

    /**
     * Returns an activated intent associated with each Link type. The given url is used instead of
     * a url from a link.
     *
     * @param link
     *         a clickable link object (see {@link Link})
     * @param url
     *         the url to be used in all links
     * @param objs
     *         the any other objects to be used in different types of links
     * @return an activated intent
     */
    public Intent createIntent(Link link, String url, Object... objs) {
        // This runs outside the try, so a null link throws instead of returning null.
        Link.LinkType type = link.getType();

        // Use link url if the given url is null
        if (url == null) {
            url = link.getUrl();
        }

        // Return no intent if url is null
        if ((url == null) || url.equals(DEFAULT_EMPTY_STR)) {
            // Only null and "" stop here. A url of spaces goes on to the builders.
            return null;
        }

        // url parsing
        DebugTrace.logMessage("original url: " + url);
        // Built-in tags such as [uiid] and [lang] are replaced before saved profile tags. A
        // profile tag spelled like a built-in one therefore never gets its saved value. replaceUrl
        // returns null unless mContext is an Activity. replacePushTagValueInUrl turns that null
        // into "", so the builders then receive an empty string.
        String replacedUrl = LinkUtils.replaceUrl(mContext, link, url);
        replacedUrl = LinkUtils.replacePushTagValueInUrl(mContext, replacedUrl);
        DebugTrace.logMessage("replaced url: " + replacedUrl);
        url = replacedUrl;

        try {
            // A null type, or any exception from a builder, lands in the catch below, and the
            // method returns null.
            switch (type) {
            case SMS:
                return createSmsIntent(url);
            case PHONE:
                return createPhoneCallIntent(url);
            case EMAIL:
                return createEmailIntent(url);
            case MAP:
                return createMapIntent(url);
            case YOUTUBE:
                return createYoutubeIntent(url);
            case PLAYSTORE:
                return createStoreIntent(url);
            case MULTIMEDIA:
                return createMultimediaIntent(url, link);
            case TWEET:
                return createTweetIntent(url);
            case INSTAGRAM:
                // Instagram urls count as valid only with an http or https scheme. The other web
                // types are checked with URLUtils.canOpenUrl.
                return createWebIntent(url, true, objs);
            case FACEBOOK:
            case TWITTER:
            case SHOPPING:
            case INFO:
            case PDF:
                return createWebIntent(url, false, objs);

            // Types without their own builder are opened as generic place urls.
            default:
                return createPlaceIntent(url);
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }

        return null;
    }

    /**
     * Returns an intent that will open an application that can view urls
     *
     * @param uri
     *         an https uri
     * @return an intent to open an url with a viewer
     */
    public Intent createMapIntent(String uri) {
        if (uri == null) {
            return null;
        }

        // If parsing throws, uri stays as passed in and is used directly.
        if (RVSLinkUrlParser.isParseable(uri)) {
            try {
                Map<String, String> values = RVSLinkUrlParser.parseMapUrl(uri);
                uri = values.get("link_url");
            } catch (Exception e) {
                e.getLocalizedMessage();
            }
        }

        if (uri.trim().isEmpty()) {
            isEmptyUrl = true;
        } else {
            isEmptyUrl = false;
        }

        // This only sets the flag. The intent is returned even when no app can open the uri.
        isValidUrl = URLUtils.canOpenUrl(mContext, uri);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        return intent;
    }


    /**
     * @param uri
     *         a file uri that will populate the component
     * @param link
     *         the link to display
     * @return an intent to view a file with the player installed on the device or internal if
     * implemented
     */
    public Intent createMultimediaIntent(String uri, Link link) {
        if (uri == null) {
            return null;
        }

        if (RVSLinkUrlParser.isParseable(uri)) {
            try {
                Map<String, String> values = RVSLinkUrlParser.parseAudioUrl(uri);
                uri = values.get("link_url");
            } catch (Exception e) {
                e.getLocalizedMessage();
            }
        }

        if (uri.trim().isEmpty()) {
            isEmptyUrl = true;
        } else {
            isEmptyUrl = false;
        }

        Intent intent = null;
        // Without an internal player, the uri goes to any app that handles ACTION_VIEW. link is
        // read only for the fullscreen extra of the internal player.
        if (mediaPlayerClass == null) {
            intent = new Intent(Intent.ACTION_VIEW);
        } else {
            intent = new Intent(mContext, mediaPlayerClass);
            intent.putExtra("fullscreen",
                    link.isFullscreen(mContext));
        }

        intent.setData(Uri.parse(uri));
        return intent;
    }

    /**
     * @param contentUri
     *         a file uri that will populate the component
     * @param extras
     *         the pdf link to display
     * @return an intent to view a pdf with the app installed on the device
     */
    public Intent createPdfIntent(File contentUri, Object... extras) {
        Intent intent = null;
        // On Lollipop and above the file opens in pdfViewerClass, and extras[0] must be the Link,
        // sent as "pdfLink". Below Lollipop the file goes to an external PDF app and extras are
        // ignored.
        if (AppUtils.isDeviceRunningLollipopAndAbove()) {
            intent = new Intent(mContext, pdfViewerClass);
            intent.setData(Uri.fromFile(contentUri));
            intent.putExtra("pdfLink", (Link) extras[0]);
        } else {
            intent = ClickerSDKFileProvider.createIntentForExternalApp(mContext, contentUri,
                    CONTENT_PDF);
        }
        return intent;
    }

    /**
     * Returns an intent that will open a phone dialer with the uri specified
     *
     * @param uri
     *         a tel uri or the standard international representation of the number
     * @return an intent to place phone call
     */
    public Intent createPhoneCallIntent(String uri) {
        if (uri == null) {
            return null;
        }

        // Parsed links dial the "number" value, while the empty flag still follows link_url.
        if (RVSLinkUrlParser.isParseable(uri)) {
            try {
                Map<String, String> values = RVSLinkUrlParser.parsePhoneUrl(uri);
                uri = values.get("number");
                String url = values.get("link_url");
                if (url == null || url.trim().isEmpty()) {
                    isEmptyUrl = true;
                } else {
                    isEmptyUrl = false;
                }
            } catch (Exception e) {
                e.getLocalizedMessage();
            }
        } else {
            if (uri.trim().isEmpty()) {
                isEmptyUrl = true;
            } else {
                isEmptyUrl = false;
            }
        }

        // setData replaces the uri given to the constructor. The dialer gets PREFIX_PHONE
        // followed by the value, e.g. "+81312345678" becomes "tel:+81312345678", unless the value
        // already starts with PREFIX_PHONE.
        // ACTION_DIAL only fills in the dialer; the user starts the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
        intent.setData(Uri.parse(uri.startsWith(PREFIX_PHONE) ? uri : PREFIX_PHONE + uri));
        return intent;
    }

    /**
     * Returns an intent that will open an application that can view urls
     *
     * @param uri
     *         an https uri
     * @return an intent to open an url with a viewer
     */
    public Intent createPlaceIntent(String uri) {
        if (uri == null) {
            return null;
        }

        if (RVSLinkUrlParser.isParseable(uri)) {
            try {
                Map<String, String> values = RVSLinkUrlParser.parsePlaceUrl(uri);
                uri = values.get("link_url");
            } catch (Exception e) {
                e.getLocalizedMessage();
            }
        }

        if (uri.trim().isEmpty()) {
            isEmptyUrl = true;
        } else {
            isEmptyUrl = false;
        }

        isValidUrl = URLUtils.canOpenUrl(mContext, uri);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        return intent;
    }

    /**
     * Returns an intent that will open send with content text
     *
     * @param content
     *         text
     * @return an intent to post content
     */
    public Intent createSharePostIntent(String content) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType(CONTENT_TEXT);
        sendIntent.putExtra(Intent.EXTRA_TEXT, content);
        // The chooser is shown on every share. content may be null or empty.
        return Intent.createChooser(sendIntent, null);
    }

    /**
     * Returns an intent that will open send with content text
     *
     * @param content
     *         text
     * @param link
     *         text put in front of the content
     * @return an intent to post content
     */
    public Intent createSharePostIntent(String content, String link) {
        String postContent = DEFAULT_EMPTY_STR;

        if ((content != null) && (link != null)) {

            // remove whitespaces
            content = content.trim();
            link = link.trim();

            // concatenate content and link
            if (!content.isEmpty() && !link.isEmpty()) {
                postContent = String.format("%s %s", link, content);
            } else if (content.isEmpty()) {
                postContent = link;
            } else {
                postContent = content;
            }
        }

        return createSharePostIntent(postContent);
    }

    /**
     * Returns an intent that will open a sms message composer with the uri and body specified
     *
     * @param uri
     *         a sms uri or the standard phone number to send
     * @param body
     *         the body of the message
     * @return an intent to send sms
     */
    public Intent createSmsIntent(String uri, String body) {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        // uri is parsed as given, and the body travels in the "sms_body" extra.
        smsIntent.setData(Uri.parse(uri));
        smsIntent.putExtra(DICT_SMS_BODY, body);
        return smsIntent;
    }

    /**
     * Returns an intent that will open a sms message composer with the uri and body specified
     *
     * @param uri
     *         a sms uri
     * @return an intent to send sms
     */
    public Intent createSmsIntent(String uri) {
        if (uri == null) {
            return null;
        }

        Intent intent = null;
        if (RVSLinkUrlParser.isParseable(uri)) {
            try {
                // SMS links share the phone url format. A missing or empty number gives the bare
                // "sms:" uri, with no recipient.
                Map<String, String> values = RVSLinkUrlParser.parsePhoneUrl(uri);
                String number = values.get("number");
                if ((number != null) && !number.isEmpty()) {
                    uri = number.startsWith(PREFIX_SMS) ? number : PREFIX_SMS + number;
                } else {
                    uri = PREFIX_SMS;
                }
                final String body = LocalizationUtils.getLocalizedWording(
                        values.get("text"));
                String url = values.get("link_url");
                if (url == null || url.trim().isEmpty()) {
                    isEmptyUrl = true;
                } else {
                    isEmptyUrl = false;
                }
                // A null or empty body is sent as "".
                intent = createSmsIntent(uri, (body == null || body.isEmpty()) ?
                        DEFAULT_EMPTY_STR :
                        body);
            } catch (Exception e) {
                e.getLocalizedMessage();
            }
        } else {
            if (uri.trim().isEmpty()) {
                isEmptyUrl = true;
            } else {
                isEmptyUrl = false;
            }
            // Raw input is treated as a number: "0312345678" becomes "sms:0312345678". An sms uri
            // is used as given.
            intent = createSmsIntent(uri.startsWith(PREFIX_SMS) ? uri : PREFIX_SMS + uri,
                    DEFAULT_EMPTY_STR);
        }

        return intent;
    }

    /**
     * Returns an intent that will open an application that can view urls
     *
     * @param uri
     *         an store url
     * @return an intent to open an url with a viewer
     */
    public Intent createStoreIntent(String uri) {
        if (uri == null) {
            return null;
        }

        if (RVSLinkUrlParser.isParseable(uri)) {
            try {
                // Store links are parsed with the place format.
                Map<String, String> values = RVSLinkUrlParser.parsePlaceUrl(uri);
                uri = values.get("link_url");
            } catch (Exception e) {
                e.getLocalizedMessage();
            }
        }

        if (uri.trim().isEmpty()) {
            isEmptyUrl = true;
        } else {
            isEmptyUrl = false;
        }

        isValidUrl = URLUtils.canOpenUrl(mContext, uri);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        return intent;
    }

    /**
     * Returns an intent that will open send with content text
     *
     * @param uri
     *         text
     * @return an intent to post content
     */
    public Intent createTweetIntent(String uri) {
        if (uri == null) {
            return null;
        }

        Intent intent = null;
        if (RVSLinkUrlParser.isParseable(uri)) {
            try {
                Map<String, String> values = RVSLinkUrlParser.parseTweetUrl(uri);
                // The localized text is passed as link and tweet_link as content.
                // createSharePostIntent puts link first, so the post reads text, a space, then
                // tweet_link.
                final String content = values.get("tweet_link");
                final String link = LocalizationUtils.getLocalizedWording(
                        values.get("text"));
                String url = values.get("link_url");
                if (url == null || url.trim().isEmpty()) {
                    isEmptyUrl = true;
                } else {
                    isEmptyUrl = false;
                }
                intent = createSharePostIntent(content, link);
            } catch (Exception e) {
                e.getLocalizedMessage();
            }
        } else {
            if (uri.trim().isEmpty()) {
                isEmptyUrl = true;
            } else {
                isEmptyUrl = false;
            }
            // Raw input is shared as the whole post, without trimming.
            intent = createSharePostIntent(uri);
        }

        return intent;
    }

    /**
     * @param uri
     *         an href uri that can be read by a browser
     * @param checkForHttp whether only http and https urls count as valid
     * @return an intent to open web page with an internal web viewer or installed browser
     */
    public Intent createWebIntent(String uri, boolean checkForHttp) {
        if (uri == null) {
            return null;
        }

        if (RVSLinkUrlParser.isParseable(uri)) {
            try {
                Map<String, String> values = RVSLinkUrlParser.parseInfoUrl(uri);
                uri = values.get("link_url");
            } catch (Exception e) {
                e.getLocalizedMessage();
            }
        }

        if (uri.trim().isEmpty()) {
            isEmptyUrl = true;
        } else {
            isEmptyUrl = false;
        }

        // With checkForHttp, only the scheme is checked and installed apps are not consulted.
        // Otherwise, valid means URLUtils.canOpenUrl accepts the uri.
        isValidUrl = checkForHttp ?
                URLUtil.isHttpsUrl(uri) || URLUtil.isHttpUrl(uri) :
                URLUtils.canOpenUrl(mContext, uri);

        Intent intent = null;
        // With no internal web viewer, the uri goes to any app that handles ACTION_VIEW, such as a
        // browser.
        if (webViewerClass == null) {
            intent = new Intent(Intent.ACTION_VIEW);
        } else {
            intent = new Intent(mContext, webViewerClass);
        }

        intent.setData(Uri.parse(uri));
        return intent;
    }


    /**
     * @param uri
     *         an href uri that can be read by a browser
     * @param checkForHttp whether only http and https urls count as valid
     * @param objs
     *         each object in the vararg list represents some extra data:
     *     <p/>
     *     objs[0] : Boolean singleLink : the boolean tells if the link is single or not objs[1]:
     *     List<Link> links : list of all links objs[2] : Integer linkIdx : the index of this link
     *     inside the list of links objs[3] : Boolean isFromBookmarks : the boolean tells
     *     if the link was opened from the bookmarks
     * @return an intent to open web page with an internal web viewer or installed browser
     */
    public Intent createWebIntent(String uri, boolean checkForHttp, Object... objs) {
        Intent intent = createWebIntent(uri, checkForHttp);

        // Extras are added only for exactly four objects. Fewer or more leave the plain web
        // intent.
        if ((objs != null) && (objs.length == 4)) {
            try {
                // A null element throws NullPointerException on unboxing. Only ClassCastException
                // is caught here, so that one reaches createIntent, which returns null.
                boolean isSingleLink = (boolean) objs[0];
                List<? extends Parcelable> links = (List<? extends Parcelable>) objs[1];
                int linkIdx = (Integer) objs[2];
                boolean isFromBookmarksActivity = (Boolean) objs[3];

                // This is put before the list cast, so a failing cast in the multi-link branch
                // still leaves it set.
                intent.putExtra("isFromBookmarks",
                        isFromBookmarksActivity);

                // Only the multi-link branch needs objs[1] to be an ArrayList. A single link sends
                // just links.get(linkIdx).
                if (!isSingleLink) {
                    intent.putParcelableArrayListExtra("links",
                            (ArrayList<? extends Parcelable>) links);
                    intent.putExtra("linkIdx", linkIdx);
                } else {
                    intent.putExtra("link", links.get(linkIdx));
                }

            } catch (ClassCastException e) {
            }
        }

        return intent;
    }

    /**
     * Returns an intent that will open an application that can view a youtube url
     *
     * @param uri
     *         an youtube url
     * @return an intent to view a video
     */
    public Intent createYoutubeIntent(String uri) {
        if (uri == null) {
            return null;
        }

        if (RVSLinkUrlParser.isParseable(uri)) {
            try {
                Map<String, String> values = RVSLinkUrlParser.parseVideoUrl(uri);
                uri = values.get("link_url");
            } catch (Exception e) {
                e.getLocalizedMessage();
            }
        }

        if (uri.trim().isEmpty()) {
            isEmptyUrl = true;
        } else {
            isEmptyUrl = false;
        }

        isValidUrl = URLUtils.canOpenUrl(mContext, uri);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        return intent;
    }

    public boolean isEmptyUrl() {
        return isEmptyUrl;
    }

    public boolean isValidUrl() {
        return isValidUrl;
    }

}
