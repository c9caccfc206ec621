/*
 * Holds one numbered rectangular region of a page, with its list of links and optional map, title,
 * type and url strings, and passes it between Android components as a Parcelable. The shorter
 * constructors chain into the full one, which fills unspecified strings with
 * AppConstants.CONST_UNSET_STRING. The link flag is set only by its setter or by the Parcel
 * constructor. writeToParcel and the private Parcel constructor must handle the fields in exactly
 * the same order, and CREATOR is how the platform rebuilds instances. setPageId also pushes the
 * new page ID down to every Link currently held.
 */
package jp.co.velralio.tamago.clicker.model;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.AppConstants;

/**
 * ホットスポットを表すクラスです。
 */
public final class Hotspot implements Parcelable {

    private final int num; // ホットスポットの番号。
    private final Rect area; // ホットスポットの領域。
    /**
     * Defaults to false, since no public constructor assigns it.
     */
    private boolean withAvailableLinks; // 連携可能の有無
    /**
     * Starts as an empty list, so setPageId and writeToParcel can iterate over it even when a
     * constructor receives a null list.
     */
    private List<Link> links = new ArrayList<Link>(); // ホットスポットに紐づけるリンクのリスト
    private int pageId; // ホットスポットが存在するページのID。
    private String mapBottomTitle;
    private String mapLat;
    private String mapLong;
    private String mapTopTitle;
    private String title;
    private String type;
    private String url;

    // parcelable
    public static final Creator<Hotspot> CREATOR = new Creator<Hotspot>() {
        // Called by the platform with a Parcel that was filled by writeToParcel.
        public Hotspot createFromParcel(Parcel in) {
            return new Hotspot(in);
        }

        public Hotspot[] newArray(int size) {
            return new Hotspot[size];
        }
    };

    public Hotspot(final int num, final Rect area, final int pageId) {
        // Passes a null list, so the full constructor keeps the default empty list.
        this(num, area, null, pageId);
    }

    public Hotspot(final int num, final Rect area, final List<Link> linkList, final int pageId) {
        // All seven strings start as CONST_UNSET_STRING until their setters are called.
        this(num, area, linkList, pageId, AppConstants.CONST_UNSET_STRING, AppConstants.CONST_UNSET_STRING, AppConstants.CONST_UNSET_STRING, AppConstants.CONST_UNSET_STRING, AppConstants.CONST_UNSET_STRING, AppConstants.CONST_UNSET_STRING, AppConstants.CONST_UNSET_STRING);
    }

    public Hotspot(final int num, final Rect area, final List<Link> linkList, final int pageId,
                   final String mapBottomTitle, final String mapLat, final String mapLong, final String mapTopTitle,
                   final String title, final String type, final String url) {
        this.num = num;
        this.area = area;
        // A non-null list is stored by reference, so later changes the caller makes to that list
        // show up in this hotspot.
        if (linkList != null) {
            this.links = linkList;
        }
        this.pageId = pageId;
        this.mapBottomTitle = mapBottomTitle;
        this.mapLat = mapLat;
        this.mapLong = mapLong;
        this.mapTopTitle = mapTopTitle;
        this.title = title;
        this.type = type;
        this.url = url;
    }

    /**
     * Reads the fields in writeToParcel's order: num, area, links, pageId, the seven strings, then
     * the flag byte. Changing the order on one side only shifts every later field.
     */
    private Hotspot(final Parcel in) {
        num = in.readInt();
        // Pairs with writeValue, which writes a type tag before the Rect, so a null area also
        // comes back as null.
        area = (Rect) in.readValue(Rect.class.getClassLoader());
        links = new ArrayList<Link>();
        // Elements are appended to a fresh list. Link's class loader is needed to rebuild each
        // element.
        in.readList(links, Link.class.getClassLoader());
        pageId = in.readInt();
        mapBottomTitle = in.readString();
        mapLat = in.readString();
        mapLong = in.readString();
        mapTopTitle = in.readString();
        title = in.readString();
        type = in.readString();
        url = in.readString();
        // Only a byte of 1 reads as true. Any other value gives false.
        withAvailableLinks = in.readByte() == 1;
    }

    /**
     * @return the area
     */
    public final Rect getArea() {
        return area;
    }

    /**
     * @return the links
     */
    public final List<Link> getLinks() {
        // Returns the internal list itself, so edits made through it change what setPageId updates
        // and what writeToParcel writes.
        return links;
    }

    public final String getMapBottomTitle() {
        return mapBottomTitle;
    }

    public final String getMapLat() {
        return mapLat;
    }

    public final String getMapLong() {
        return mapLong;
    }

    public final String getMapTopTitle() {
        return mapTopTitle;
    }

    /**
     * @return the num
     */
    public final int getNum() {
        return num;
    }

    /**
     * @return the pageId
     */
    public final int getPageId() {
        return pageId;
    }

    public final String getTitle() {
        return title;
    }

    public final String getType() {
        return type;
    }

    public final String getUrl() {
        return url;
    }

    public final boolean isWithAvailableLinks() {
        return withAvailableLinks;
    }

    /**
     * リンクのリストを設定します。
     *
     * @param links the links to set
     */
    public final void setLinks(final List<Link> links) {
        // Replaces the list without touching page IDs, so call setPageId afterwards if the new
        // links must share this hotspot's page.
        this.links = links;
    }

    /**
     * @param mapBottomTitle
     *            the mapBottomTitle to set
     */
    public final void setMapBottomTitle(final String mapBottomTitle) {
        this.mapBottomTitle = mapBottomTitle;
    }

    /**
     * @param mapLat
     *            the mapLat to set
     */
    public final void setMapLat(final String mapLat) {
        this.mapLat = mapLat;
    }

    /**
     * @param mapLong
     *            the mapLong to set
     */
    public final void setMapLong(final String mapLong) {
        this.mapLong = mapLong;
    }

    /**
     * @param mapTopTitle
     *            the mapTopTitle to set
     */
    public final void setMapTopTitle(final String mapTopTitle) {
        this.mapTopTitle = mapTopTitle;
    }

    /**
     * ページIDを設定します。また、リストに含まれる各リンクにも同じページIDを設定します。
     *
     * @param pageId the pageId to set
     */
    public final void setPageId(final int pageId) {
        // For example, setPageId(5) on a hotspot holding two links sets the page ID to 5 on the
        // hotspot and on both links, keeping them in agreement.
        this.pageId = pageId;
        for (Link link : links) {
            link.setPageId(pageId);
        }
    }

    /**
     * @param title
     *            the title to set
     */
    public final void setTitle(final String title) {
        this.title = title;
    }

    /**
     * @param type
     *            the type to set
     */
    public final void setType(final String type) {
        this.type = type;
    }

    /**
     * @param url
     *            the url to set
     */
    public final void setUrl(final String url) {
        this.url = url;
    }

    /**
     * @param withAvailableLinks
     *            the withAvailableLinks to set
     */
    public final void setWithAvailableLinks(final boolean withAvailableLinks) {
        this.withAvailableLinks = withAvailableLinks;
    }

    // parcelable

    @Override
    public final int describeContents() {
        // Zero means the contents hold no file descriptors.
        return 0;
    }

    @Override
    public final void writeToParcel(final Parcel dest, final int flags) {
        // With a null destination, nothing is written.
        if (dest == null) {
            return;
        }
        dest.writeInt(num);
        dest.writeValue(area);
        dest.writeList(links);
        dest.writeInt(pageId);
        dest.writeString(mapBottomTitle);
        dest.writeString(mapLat);
        dest.writeString(mapLong);
        dest.writeString(mapTopTitle);
        dest.writeString(title);
        dest.writeString(type);
        dest.writeString(url);
        // The boolean is stored as a single byte, 1 or 0, which the Parcel constructor compares
        // with 1.
        dest.writeByte((byte) (withAvailableLinks ? 1 : 0));
    }

}
