/*
 * Holds the data for one link (id, title, type, URL, hotspot, page, category, icon bytes, disable
 * options and regional info) and turns it into icon resources and share-disable decisions.
 * Building a Link from a LinkType first maps the type onto an RVSLinkType with convertLinkType. It
 * then runs the URL through RVSLinkUrlParser, which may replace the type, the URL and the icon
 * identifier. The RVSLinkType constructors instead map the type by position and skip parsing. The
 * icon identifier drives the static bar and list drawable lookups, while the disable options, the
 * SNS setting and placeholders in the URL feed isDisabledAll. Parcel writing and reading must keep
 * the same field order, and equality rests on the id alone.
 */
package jp.co.velralio.tamago.clicker.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.co.velralio.tamago.clicker.controller.rvs.RVSConstants.RVSLinkType;
import jp.co.velralio.tamago.clicker.controller.rvs.RVSLinkUrlParser;
import jp.co.velralio.tamago.clicker.controller.util.LocalizationUtils;
import jp.co.velralio.tamago.clicker.controller.util.image.BmpCacheInterface;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;
import jp.co.velralio.tamago.clicker.view.dialog.ActionDialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data bean for a link.
 */
public final class Link implements Parcelable, BmpCacheInterface {

    private final static String TAG = Link.class.getSimpleName();

    /**
     * Sole basis of equals and hashCode, so two links with the same id are equal whatever their
     * other fields hold.
     */
    private final int id;

    private final String title;

    private final LinkType type;

    /**
     * Either the URL given to a constructor or, when RVSLinkUrlParser returns one, its parsed URL.
     * It must be non-null for getTrimmedUrl and both icon lookups, which call trim() on it.
     */
    private final String url;

    /**
     * Changed only through setSavedUrl and carried through the Parcel; nothing in this class
     * derives it from url.
     */
    private String savedUrl;

    private final int hotspotNum;

    /**
     * Integer.MIN_VALUE for the constructors that take no page id until setPageId is called; it
     * also forms the cache key.
     */
    private int pageId;

    private String category;

    /**
     * Raw icon bytes. The Parcel stores them as a length followed by the bytes, so an empty array
     * is read back as null.
     */
    private byte[] makerIcon;

    /**
     * Chosen in the LinkType constructor from the parser or the icon table. It stays null for
     * links built through the RVSLinkType constructors, which makes both icon lookups return 0.
     */
    private String iconIdentifier;

    /**
     * Starts as an empty list so the Parcel constructor has a list to read into. The other
     * constructors replace it with their argument, which may be null, so every reader checks for
     * null first.
     */
    private List<DisableOption> disableOptions = new ArrayList<DisableOption>();

    // Array used when reading a link type from a Parcel.
    private static final LinkType[] LINK_TYPES = LinkType.values();

    /**
     * Rebuilds a Link through the private Parcel constructor.
     */
    public static final Creator<Link> CREATOR = new Creator<Link>() {

        @Override
        public Link createFromParcel(Parcel parcel) {
            return new Link(parcel);
        }

        @Override
        public Link[] newArray(int size) {
            return new Link[size];
        }
    };

    /**
     * Regional information. A null value marks a normal link, and a non-null value makes the link
     * regional only when its own isValid holds.
     */
    private NearInfo nearInfo;

    /**
     * Written and read as a single byte in the Parcel; only setNear changes it after construction.
     */
    private boolean isNear = false;

    private String serverLinkId;

    /**
     * Constant order matters. Parcels store the ordinal, LinkType.values() is indexed by
     * RVSLinkType ordinals, and convertLinkType treats ordinals at or beyond the RVSLinkType count
     * as types that RVSLinkType lacks.
     */
    public static enum LinkType {
        INFO, YOUTUBE, MULTIMEDIA, PHONE, MAP, TWEET, EMAIL, EXTERNAL, CAMERA, OTHER, CALENDAR, CONTACT, SHOPPING, PDF, SMS, TWITTER, FACEBOOK, APPSTORE, PLAYSTORE, SAFARI, INSTAGRAM
    }
    /**
     * Types for which isDisabledAll always counts sharing as disabled; filled by the first static
     * block at the end of the class.
     */
    private final static List<LinkType> sShareDisabledlinkTypes = new ArrayList<LinkType>();

    /**
     * Public, mutable list filled once by the last static block when the class loads.
     */
    public final static List<LinkType> sRetrieveLongUrlLinkTypes = new ArrayList<LinkType>();

    /**
     * A constructor.
     *
     * @param id       id for a link
     * @param title    title for a link
     * @param type     type for a link
     * @param url      url for a link
     * @param hotspotNum    hotspot number for a link
     * @param pageId    page id for a link
     */
    public Link(int id, String title, RVSLinkType type, String url,
            int hotspotNum, int pageId, String serverLinkId,
            List<DisableOption> disableOptions, NearInfo nearInfo) {
        this.id = id;
        this.title = title;
        this.hotspotNum = hotspotNum;
        this.pageId = pageId;
        // Picks the LinkType at the same position as the given RVSLinkType. The URL is kept as
        // given and no parser runs, so iconIdentifier stays null.
        this.type = null == type ? null : LinkType.values()[type.ordinal()];
        this.url = url;
        this.serverLinkId = serverLinkId;
        this.disableOptions = disableOptions;
        this.nearInfo = nearInfo;
    }

    /**
     * A constructor.
     *
     * @param id       id for a link
     * @param title    title for a link
     * @param type     type for a link
     * @param url      url for a link
     * @param hotspotNum    hotspot number for a link
     * @param serverLinkId    server link id
     */
    public Link(int id, String title, RVSLinkType type, String url,
            int hotspotNum, String serverLinkId, List<DisableOption> disableOptions,
            NearInfo nearInfo) {
        // Passes Integer.MIN_VALUE as the page id; it keeps that value until setPageId is called.
        this(id, title, type, url, hotspotNum, Integer.MIN_VALUE, serverLinkId,
                disableOptions, nearInfo);
    }

    /**
     * A constructor.
     *
     * @param id       id for a link
     * @param title    title for a link
     * @param type     type for a link
     * @param url      url for a link
     * @param hotspotNum    hotspot number for a link
     */
    public Link(int id, String title, RVSLinkType type, String url,
            int hotspotNum, List<DisableOption> disableOptions) {
        this(id, title, type, url, hotspotNum, Integer.MIN_VALUE, null, disableOptions, null);
    }

    /**
     * A constructor.
     *
     * @param id       id for a link
     * @param title    title for a link
     * @param type     type for a link
     * @param url      url for a link
     * @param hotspotNum    hotspot number for a link
     */
    public Link(int id, String title, LinkType type, String url, int hotspotNum) {
        // The seven-argument call resolves to the LinkType constructor that takes a disable-option
        // list, passing null. Such links therefore get false from isDisableIntWebAll and
        // isFullscreen.
        this(id, title, type, url, hotspotNum, Integer.MIN_VALUE, null);
    }

    /**
     * A constructor.
     *
     * @param id       id for a link
     * @param title    title for a link
     * @param type     type for a link
     * @param url      url for a link
     * @param hotspotNum    hotspot number for a link
     */
    public Link(int id, String title, LinkType type, String url,
            int hotspotNum, int pageId, String serverLinkId,
            List<DisableOption> disableOptions, NearInfo nearInfo) {
        this.id = id;
        this.title = title;
        this.hotspotNum = hotspotNum;
        this.pageId = pageId;
        String iconIdentifier = null;
        this.disableOptions = disableOptions;

        RVSLinkUrlParser parser = null;

        try {
            // convertLinkType folds types that RVSLinkType lacks onto one it has, for example PDF
            // onto RVS_INFO, so the parser always receives a valid RVSLinkType.
            int linkTypeNumber = convertLinkType(url, type);
            parser = new RVSLinkUrlParser(url,
                    RVSLinkType.values()[linkTypeNumber]);
        } catch (Exception e) {
            // Any exception here is swallowed and leaves parser null, including the
            // NullPointerException that convertLinkType raises for a null type. One of the
            // fallback branches below then decides the type and URL.
            e.getLocalizedMessage();
            parser = null;
        }

        // A null type keeps the URL unparsed and leaves iconIdentifier null.
        if (null == type) {
            this.type = null;
            this.url = url;
        } else if (null != parser) {
            LinkType parsedType = parser.getParsedType();
            // The parser's type and URL win when it returns them; otherwise the given type and URL
            // are kept. A null parser icon leaves iconIdentifier null.
            this.type = null == parsedType ? LinkType.values()[type
                    .ordinal()] : parsedType;
            this.url = null == parser.getParsedUrl() ? url : parser
                    .getParsedUrl();
            if (null != parser.getIconIdentifier()) {
                iconIdentifier = parser.getIconIdentifier();
            }
        } else {
            this.type = LinkType.values()[type.ordinal()];
            this.url = url;
            // Without a parser, the icon comes from RVS_ICON_SET_IDENTIFIER, indexed by the
            // LinkType ordinal rather than the converted RVSLinkType ordinal.
            iconIdentifier = RVSLinkUrlParser.RVS_ICON_SET_IDENTIFIER[type
                    .ordinal()];
        }

        this.iconIdentifier = iconIdentifier;
        this.serverLinkId = serverLinkId;
        this.nearInfo = nearInfo;
    }

    /**
     * A constructor.
     *
     * @param id       id for a link
     * @param title    title for a link
     * @param type     type for a link
     * @param url      url for a link
     * @param hotspotNum    hotspot number for a link
     */
    public Link(int id, String title, LinkType type, String url,
            int hotspotNum, int pageId, List<DisableOption> disableOptions) {
        this(id, title, type, url, hotspotNum, pageId, null,
                disableOptions, null);
    }

    /**
     * A constructor by Parcel for Parcelable.
     *
     * @param parcel  a parcel reader
     */
    private Link(Parcel parcel) {
        // Reads fields in exactly the order writeToParcel writes them. Changing one side without
        // the other misreads every later field.
        id = parcel.readInt();
        title = parcel.readString();
        // The type comes back from its stored ordinal through the cached LINK_TYPES array.
        type = LINK_TYPES[parcel.readInt()];
        url = parcel.readString();
        hotspotNum = parcel.readInt();
        pageId = parcel.readInt();

        int arraySize = parcel.readInt();
        // A length of 0 means no icon bytes were written, so makerIcon stays null. Otherwise the
        // array is allocated at that size, because readByteArray fills an array that already
        // exists.
        if (0 < arraySize) {
            makerIcon = new byte[arraySize];
            parcel.readByteArray(makerIcon);
        }

        category = parcel.readString();
        savedUrl = parcel.readString();
        // readList appends into the empty list created by the field initializer.
        parcel.readList(disableOptions, DisableOption.class.getClassLoader());
        iconIdentifier = parcel.readString();
        nearInfo = parcel.readParcelable(NearInfo.class.getClassLoader());
        isNear = parcel.readByte() == 1;
        serverLinkId = parcel.readString();
    }

    /**
     * Getter of the link id
     *
     * @return link id
     */
    public int getId() {
        return id;
    }

    /**
     * Getter of the link title
     *
     * @return link title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Getter of the localized link title
     *
     * @return localized link title
     */
    public String getLocalizedTitle() {
        // Delegates to LocalizationUtils, passing the stored title as input.
        return LocalizationUtils.getLocalizedWording(title);
    }

    /**
     * Getter of the link hotspot number
     *
     * @return link hotspot number
     */
    public int getHotspotNum() {
        return hotspotNum;
    }

    /**
     * Get page id
     *
     * @return pageId
     */
    public int getPageId() {
        return pageId;
    }

    /**
     * Set page id
     *
     * @param pageId page id
     */
    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    /**
     * Getter of the link type
     *
     * @return link type
     */
    public LinkType getType() {
        return type;
    }

    /**
     * Getter of the link url
     *
     * @return link url
     */
    public String getUrl() {
        return url;
    }

    /**
     * Getter of the trimmed link url
     *
     * @return trimmed link url
     */
    public String getTrimmedUrl() {
        // Trims whitespace at both ends of the returned copy; the stored url is unchanged.
        return url.trim();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write an instance of the Link to Parcel.
     *
     * @param parcel Parcel object to write an instance of the Link.
     * @param flags  flags for writing parcel
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // A null parcel makes this write nothing.
        if (null == parcel) {
            return;
        }

        parcel.writeInt(id);
        parcel.writeString(title);
        // type must be non-null here because its ordinal is written; the Parcel constructor maps
        // it back through LINK_TYPES.
        parcel.writeInt(type.ordinal());
        parcel.writeString(url);
        parcel.writeInt(hotspotNum);
        parcel.writeInt(pageId);
        // The length prefix lets the reader size its array. A null or empty icon writes only 0 and
        // no bytes, so both read back as null.
        if (null == makerIcon || 0 == makerIcon.length) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(makerIcon.length);
            parcel.writeByteArray(makerIcon);
        }
        parcel.writeString(category);
        parcel.writeString(savedUrl);
        parcel.writeList(disableOptions);
        parcel.writeString(iconIdentifier);
        parcel.writeParcelable(nearInfo, flags);
        parcel.writeByte((byte)(isNear ? 1 : 0));
        parcel.writeString(serverLinkId);
    }

    /**
     * Display or not link.
     *
     * @param link link object
     * @return display or not link
     */
    public static boolean displayLink(Link link) {
        // Hides APPSTORE links and any link whose icon identifier is apple, whatever its type; a
        // null link is hidden too.
        return (link != null
                && link.getType() != LinkType.APPSTORE
                && (!"apple".equals(link.getIconIdentifier())));
    }

    /**
     * Returns a linkBarResId which is used for displaying a link icon.
     *
     * @param link link object
     * @return link bar resource id
     */
    public static int getLinkBarResId(Context context, Link link) {
        if (null == link) {
            return 0;
        }

        // The result is 0 for a null link or a null icon identifier. The custom-icon fallback also
        // returns 0 for types it does not cover.
        String iconIdentifier = link.getIconIdentifier();

        if (null == iconIdentifier) {
            return 0;
        }

        int resId = 0;
        String resourceId = null;
        // Maps each icon identifier to a link-bar drawable name. Any identifier not listed here
        // gets the external icon.
        if (iconIdentifier.equals("web")) {
            resourceId = "zclicker_link_bar_web";
        } else if (iconIdentifier.equals("youtube")) {
            resourceId = "zclicker_link_bar_youtube";
        } else if (iconIdentifier.equals("multimedia")
                || iconIdentifier.equals("video")
                || iconIdentifier.equals("music")) {
            resourceId = "zclicker_link_bar_multimedia";
        } else if (iconIdentifier.equals("phone")) {
            resourceId = "zclicker_link_bar_phone";
        } else if (iconIdentifier.equals("maps")) {
            resourceId = "zclicker_link_bar_googlemaps";
        } else if (iconIdentifier.equals("frame")) {
            resourceId = "zclicker_link_bar_camera";
        } else if (iconIdentifier.equals("twitter")
                || iconIdentifier.equals("twitter")) {
            resourceId = "zclicker_link_bar_twitter";
        } else if (iconIdentifier.equals("email")) {
            resourceId = "zclicker_link_bar_email";
        } else if (iconIdentifier.equals("shopping")) {
            resourceId = "zclicker_link_bar_shopping";
        } else if (iconIdentifier.equals("pdf")) {
            resourceId = "zclicker_link_bar_pdf";
        } else if (iconIdentifier.equals("facebook")) {
            resourceId = "zclicker_link_bar_facebook";
        } else if (iconIdentifier.equals("sms")) {
            resourceId = "zclicker_link_bar_sms";
        } else if (iconIdentifier.equals("google")) {
            resourceId = "zclicker_link_bar_playstore";
        } else if (iconIdentifier.equals("instagram")) {
            resourceId = "zclicker_link_bar_instagram";
        } else if (iconIdentifier.equals("custom1")) {
            // Custom icons try their own drawable first, and a 0 result counts as not found and
            // falls back by link type. For example, custom2 with type OTHER and no custom drawable
            // ends as zclicker_link_bar_external.
            resId = ResourceUtils.getResourceId(context,
                    "zclicker_link_bar_custom1", ResourceType.DRAWABLE);
            if (0 == resId) {
                resId = getResourceIDForCustomIcon(context, link.getType(),
                        true);
            }
        } else if (iconIdentifier.equals("custom2")) {
            resId = ResourceUtils.getResourceId(context,
                    "zclicker_link_bar_custom2", ResourceType.DRAWABLE);
            if (0 == resId) {
                resId = getResourceIDForCustomIcon(context, link.getType(),
                        true);
            }
        } else if (iconIdentifier.equals("custom3")) {
            resId = ResourceUtils.getResourceId(context,
                    "zclicker_link_bar_custom3", ResourceType.DRAWABLE);
            if (0 == resId) {
                resId = getResourceIDForCustomIcon(context, link.getType(),
                        true);
            }
        } else if (iconIdentifier.equals("icalendar")) {
            resourceId = "zclicker_link_bar_calendar";
        } else if (iconIdentifier.equals("vcard")) {
            resourceId = "zclicker_link_bar_contact";
        } else {
            resourceId = "zclicker_link_bar_external";
        }

        // The custom branches leave resourceId null, so the resId they found is not overwritten
        // here.
        if (null != resourceId) {
            resId = ResourceUtils.getResourceId(context, resourceId,
                    ResourceType.DRAWABLE);
        }

        // A link without a URL is shown with the web icon
        if (link.getUrl().trim().isEmpty()) {
            // This check runs last, so a blank URL overrides every identifier, custom icons
            // included.
            resId = ResourceUtils.getResourceId(context, "zclicker_link_bar_web", ResourceType.DRAWABLE);
        }
        return resId;
    }


    /**
     * Fallback for custom identifiers. Only INFO, OTHER, EXTERNAL and MULTIMEDIA map to a
     * drawable, and any other type returns 0. isLinkBar chooses the bar set over the list set.
     */
    private static int getResourceIDForCustomIcon(Context context, LinkType type, boolean isLinkBar) {
        int resId = 0;
        String resourceId = null;
        if (isLinkBar) {
            if (type.equals(LinkType.INFO)) {
                resourceId = "zclicker_link_bar_web";
            } else if (type.equals(LinkType.OTHER) || type.equals(LinkType.EXTERNAL)) {
                resourceId = "zclicker_link_bar_external";
            } else if (type.equals(LinkType.MULTIMEDIA)) {
                resourceId = "zclicker_link_bar_multimedia";
            }
        } else {
            if (type.equals(LinkType.INFO)) {
                resourceId = "zclicker_link_list_web";
            } else if (type.equals(LinkType.OTHER) || type.equals(LinkType.EXTERNAL)) {
                resourceId = "zclicker_link_list_external";
            } else if (type.equals(LinkType.MULTIMEDIA)) {
                resourceId = "zclicker_link_list_multimedia";
            }
        }
        if (null != resourceId) {
            resId = ResourceUtils.getResourceId(context, resourceId,
                    ResourceType.DRAWABLE);
        }

        return resId;
    }


    /**
     * Returns a linkResId which is used for displaying a link icon.
     *
     * @param link link object
     * @return link resource id
     */
    public static int getLinkResId(Context context, Link link) {
        if (null == link) {
            return 0;
        }

        int resId = 0;
        String iconIdentifier = link.getIconIdentifier();

        // Unlike the bar lookup, a null type also returns 0 here, before the identifier is
        // examined.
        if (link.getType() == null || iconIdentifier == null) {
            return 0;
        }

        String resourceId = null;
        // Uses the same identifier table as getLinkBarResId but with list drawables, and again
        // sends unknown identifiers to the external icon.
        if (iconIdentifier.equals("web")) {
            resourceId = "zclicker_link_list_web";
        } else if (iconIdentifier.equals("youtube")) {
            resourceId = "zclicker_link_list_youtube";
        } else if (iconIdentifier.equals("multimedia")
                || iconIdentifier.equals("video")
                || iconIdentifier.equals("music")) {
            resourceId = "zclicker_link_list_multimedia";
        } else if (iconIdentifier.equals("phone")) {
            resourceId = "zclicker_link_list_phone";
        } else if (iconIdentifier.equals("maps")) {
            resourceId = "zclicker_link_list_googlemaps";
        } else if (iconIdentifier.equals("twitter")
                || iconIdentifier.equals("twitter")) {
            resourceId = "zclicker_link_list_twitter";
        } else if (iconIdentifier.equals("email")) {
            resourceId = "zclicker_link_list_email";
        } else if (iconIdentifier.equals("frame")) {
            resourceId = "zclicker_link_list_camera";
        } else if (iconIdentifier.equals("shopping")) {
            resourceId = "zclicker_link_list_shopping";
        } else if (iconIdentifier.equals("pdf")) {
            resourceId = "zclicker_link_list_pdf";
        } else if (iconIdentifier.equals("facebook")) {
            resourceId = "zclicker_link_list_facebook";
        } else if (iconIdentifier.equals("sms")) {
            resourceId = "zclicker_link_list_sms";
        } else if (iconIdentifier.equals("google")) {
            resourceId = "zclicker_link_list_playstore";
        } else if (iconIdentifier.equals("instagram")) {
            resourceId = "zclicker_link_list_instagram";
        } else if (iconIdentifier.equals("custom1")) {
            // As in the bar lookup, a missing custom drawable falls back to the list icon for the
            // link type, or 0 for uncovered types.
            resId = ResourceUtils.getResourceId(context,
                    "zclicker_link_list_custom1", ResourceType.DRAWABLE);
            if (0 == resId) {
                resId = getResourceIDForCustomIcon(context, link.getType(),
                        false);
            }
        } else if (iconIdentifier.equals("custom2")) {
            resId = ResourceUtils.getResourceId(context,
                    "zclicker_link_list_custom2", ResourceType.DRAWABLE);
            if (0 == resId) {
                resId = getResourceIDForCustomIcon(context, link.getType(),
                        false);
            }
        } else if (iconIdentifier.equals("custom3")) {
            resId = ResourceUtils.getResourceId(context,
                    "zclicker_link_list_custom3", ResourceType.DRAWABLE);
            if (0 == resId) {
                resId = getResourceIDForCustomIcon(context, link.getType(),
                        false);
            }
        } else if (iconIdentifier.equals("icalendar")) {
            resourceId = "zclicker_link_list_calendar";
        } else if (iconIdentifier.equals("vcard")) {
            resourceId = "zclicker_link_list_contact";
        } else {
            resourceId = "zclicker_link_list_external";
        }

        if (null != resourceId) {
            resId = ResourceUtils.getResourceId(context, resourceId,
                    ResourceType.DRAWABLE);
        }

        // A link without a URL is shown with the web icon
        if (link.getUrl().trim().isEmpty()) {
            // Runs last, so a blank URL always ends with the list web icon.
            resId = ResourceUtils.getResourceId(context, "zclicker_link_list_web", ResourceType.DRAWABLE);
        }
        return resId;
    }

    /**
     * Set category of link.
     *
     * @param category category of link.
     */
    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * True if category of link is not null, other case is false.
     *
     * @return boolean.
     */
    public boolean hasCategory() {
        return (null != category);
    }

    /**
     * Get category of link.
     *
     * @return category of link.
     */
    public String getCategory() {
        return category;
    }

    /**
     * Get baseType of link.
     *
     * @return baseType.
     */
    public LinkType getBaseType() {
        // Maps the type through convertLinkType and back by position. Types that RVSLinkType
        // covers return themselves, while SMS, for example, becomes the LinkType at RVS_PHONE's
        // position.
        int linkTypeNumber = convertLinkType(url, type);
        return LinkType.values()[linkTypeNumber];
    }

    /**
     * Get cache key.
     *
     * @return cache key.
     */
    @Override
    public String getCacheKey() {
        // Keyed by page id rather than link id, so links sharing a page id share one cache key.
        // For example, pageId 12 gives link_12, and the default Integer.MIN_VALUE gives
        // link_-2147483648.
        return String.format(Locale.getDefault(),
                "link_%d", getPageId());
    }

    /**
     * Set the icon data.
     *
     * @param iconByteArray icon data
     */
    public void setMakerIcon(byte[] iconByteArray) {
        // Stores the array reference as given.
        makerIcon = iconByteArray;
    }

    /**
     * Get the icon data.
     *
     * @return byte[]
     */
    public byte[] getMakerIcon() {
        return makerIcon;
    }

    /**
     * Checks whether the URL carries a bracketed placeholder, first from the fixed set, then from
     * the keys of the push-tag JSON object saved in preferences. A URL ending in ?u=[UIID] matches
     * [uiid] because both sides are lower-cased with the default locale.
     */
    public static boolean hasPassInfoInUrl(Context context, String urlString) {
        boolean hasPass = false;

        final String[] PASS_VARIABLE_NAMES = { "[uiid]", "[dvtk]", "[gpscapture]", "[longitude]",
                "[latitude]", "[accuracy]", "[lang]" };

        Locale locale = Locale.getDefault();
        String lowerCaseUrlString = urlString.toLowerCase(locale);

        for (String PASS_VARIABLE_NAME : PASS_VARIABLE_NAMES) {
            if (lowerCaseUrlString.contains(PASS_VARIABLE_NAME.toLowerCase(locale))) {
                hasPass = true;
                break;
            }
        }

        // Preferences are read only when no fixed placeholder matched.
        if (!hasPass) {
            List<String> check = new ArrayList<String>();
            // A null context skips the saved tags, so only the fixed placeholders count.
            if (null != context) {
                SharedPreferences sp = SharedPreferencesUtils.getSharedPref(context);
                if (null != sp) {
                    String strObj = sp.getString("pref_pushtag_saved_list", "");
                    JSONObject param = null;
                    try {
                        // A missing or malformed stored value makes the JSONObject constructor
                        // throw. The exception is ignored, and no tags are added.
                        param = new JSONObject(strObj);
                        Iterator<String> it = param.keys();
                        while (it.hasNext()) {
                            String tag = it.next();
                            check.add("[" + tag + "]");
                        }
                    } catch (JSONException e) {
                        // Do nothing
                    }
                }
            }
            for (String tag : check) {
                if (lowerCaseUrlString.contains(tag.toLowerCase(locale))) {
                    hasPass = true;
                    break;
                }
            }
        }

        return hasPass;
    }

    public boolean hasPassInfoInUrl(Context context) {
        // Instance form, checking this link's url.
        return hasPassInfoInUrl(context, url);
    }

    /**
     * Set the disable options.
     *
     * @param disableOptions List<DisableOption>
     */
    public void setDisableOptions(List<DisableOption> disableOptions) {
        this.disableOptions = disableOptions;
    }

    /**
     * Get the disable options.
     *
     * @return List<DisableOption>
     */
    public List<DisableOption> getDisableOptions() {
        return disableOptions;
    }

    /**
     * Is external dlink disabled
     *
     * @param context a context
     * @return boolean
     */
    public boolean isDisableIntWebAll(Context context) {
        // Returns true only when an external option exists and isDisabledAll also holds; a null
        // list means nothing is disabled.
        if (disableOptions == null) {
            return false;
        }
        boolean containsInt = false;
        // Find an "external" disable option
        for (DisableOption option : disableOptions) {
            if ("external".equals(option.getDisableType())) {
                containsInt = true;
                break;
            }
        }

        return containsInt && isDisabledAll(context);
    }

    /**
     * Is this link disabled
     *
     * @param context a context
     * @return true if a "collection" option is set and sharing is disabled
     */
    public boolean isDisabledAll(Context context) {
        // Starts true when posting to SNS is disabled.
        boolean disableAll = !ActionDialogUtils.isPostToSNSEnabled(context);

        // Phone, SMS, email, tweet and camera links always count as share-disabled.
        if (sShareDisabledlinkTypes.contains(this.type)) {
            disableAll = true;
        }
        boolean collectionDisable = false;

        if (disableOptions != null) {
            for (DisableOption disableOption : disableOptions) {
                // A collection option is required for a true result. A facebook option adds to
                // disableAll only when it is valid and carries no option value. The loop does not
                // stop early, so every option is checked.
                if ("collection".equals(disableOption.getDisableType())) {
                    collectionDisable = true;
                } else if ("facebook".equals(disableOption.getDisableType())
                        && disableOption.isValidOption() && disableOption.getOption() == null) {
                    disableAll = true;
                }
            }
        }

        // A placeholder or saved tag in the URL also counts. For example, with SNS enabled, type
        // INFO, options [collection] and a URL containing [lang], the result is true; the same
        // link without collection gives false.
        disableAll = hasPassInfoInUrl(context) || disableAll;

        return collectionDisable && disableAll;
    }

    public boolean isFullscreen(Context context) {
        if (null == disableOptions) {
            return false;
        }
        boolean fullscreen = false;
        // Returns true as soon as a normalscreen option appears; a null list returns false.
        for (DisableOption option : disableOptions) {
            if ("normalscreen".equals(option.getDisableType())) {
                fullscreen = true;
                break;
            }
        }
        return fullscreen;
    }

    public String getIconIdentifier() {
        return iconIdentifier;
    }

    public boolean isNormalLink() {
        return nearInfo == null;
    }

    public boolean isRegionalLink() {
        // A link with a non-null but invalid nearInfo is neither normal nor regional, so
        // isDisplayable returns false for it.
        return nearInfo != null && nearInfo.isValid();
    }

    public NearInfo getNearInfo() {
        return nearInfo;
    }

    public void setNearInfo(NearInfo nearInfo) {
        this.nearInfo = nearInfo;
    }

    public boolean isNear() {
        return isNear;
    }

    public void setNear(boolean isNear) {
        this.isNear = isNear;
    }

    public String getServerLinkId() {
        return serverLinkId;
    }

    public void setServerLinkId(String serverLinkId) {
        this.serverLinkId = serverLinkId;
    }

    public boolean isDisplayable() {
        return isNormalLink() || isRegionalLink();
    }

    @Override
    public boolean equals(Object object) {
        // Compares ids only, matching hashCode, so lists and sets treat links with the same id as
        // one.
        return object instanceof Link && (id == ((Link) object).getId());
    }

    @Override
    public int hashCode() {
        return id;
    }

    public void setSavedUrl(String savedUrl) {
        this.savedUrl = savedUrl;
    }

    public String getSavedUrl() {
        return savedUrl;
    }

    private static int convertLinkType(String url, LinkType type) {
        // Returns an RVSLinkType ordinal. LinkType ordinals below the RVSLinkType count pass
        // through unchanged, and higher ones fold onto RVS_INFO, RVS_PHONE, RVS_PLACE or
        // RVS_OTHER, so INSTAGRAM at or past that count yields RVS_INFO's ordinal. A null type
        // throws NullPointerException here.
        int linkTypeNumber = type.ordinal();

        if (linkTypeNumber >= RVSLinkType.values().length) {
            if ((linkTypeNumber == LinkType.SHOPPING.ordinal())
                    || (linkTypeNumber == LinkType.PDF.ordinal())
                    || (linkTypeNumber == LinkType.TWITTER.ordinal())
                    || (linkTypeNumber == LinkType.FACEBOOK.ordinal())
                    || (linkTypeNumber == LinkType.INSTAGRAM.ordinal())) {
                linkTypeNumber = RVSLinkType.RVS_INFO.ordinal();
            } else if (linkTypeNumber == LinkType.SMS.ordinal()) {
                linkTypeNumber = RVSLinkType.RVS_PHONE.ordinal();
            } else if ((linkTypeNumber == LinkType.APPSTORE.ordinal())
                    || (linkTypeNumber == LinkType.PLAYSTORE.ordinal())
                    || (linkTypeNumber == LinkType.SAFARI.ordinal())
                    || (linkTypeNumber == LinkType.CALENDAR.ordinal())
                    || (linkTypeNumber == LinkType.CONTACT.ordinal())) {
                linkTypeNumber = RVSLinkType.RVS_PLACE.ordinal();
            } else {
                linkTypeNumber = RVSLinkType.RVS_OTHER.ordinal();
            }
        }

        return linkTypeNumber;
    }

    static {
        // isDisabledAll reads this list through contains.
        sShareDisabledlinkTypes.add(LinkType.PHONE);
        sShareDisabledlinkTypes.add(LinkType.SMS);
        sShareDisabledlinkTypes.add(LinkType.EMAIL);
        sShareDisabledlinkTypes.add(LinkType.TWEET);
        sShareDisabledlinkTypes.add(LinkType.CAMERA);
    }

    static {
        sRetrieveLongUrlLinkTypes.add(LinkType.INFO);
        sRetrieveLongUrlLinkTypes.add(LinkType.SHOPPING);
        sRetrieveLongUrlLinkTypes.add(LinkType.PDF);
        sRetrieveLongUrlLinkTypes.add(LinkType.TWITTER);
        sRetrieveLongUrlLinkTypes.add(LinkType.FACEBOOK);
        sRetrieveLongUrlLinkTypes.add(LinkType.INSTAGRAM);
        sRetrieveLongUrlLinkTypes.add(LinkType.YOUTUBE);
        sRetrieveLongUrlLinkTypes.add(LinkType.MULTIMEDIA);
        sRetrieveLongUrlLinkTypes.add(LinkType.MAP);
        sRetrieveLongUrlLinkTypes.add(LinkType.EXTERNAL);
        sRetrieveLongUrlLinkTypes.add(LinkType.APPSTORE);
        sRetrieveLongUrlLinkTypes.add(LinkType.PLAYSTORE);
        sRetrieveLongUrlLinkTypes.add(LinkType.SAFARI);
        sRetrieveLongUrlLinkTypes.add(LinkType.CALENDAR);
        sRetrieveLongUrlLinkTypes.add(LinkType.CONTACT);
    }
}
