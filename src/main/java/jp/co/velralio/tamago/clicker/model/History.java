package jp.co.velralio.tamago.clicker.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Locale;

import jp.co.velralio.tamago.clicker.controller.util.image.BmpCacheInterface;

/**
 * Model class for managing a preview history instances.
 */
final public class History implements Parcelable, BmpCacheInterface {

    // identifier of the history
    private int id;

    // associated page identifier
    private int pageId;

    // capture date
    private Date captureDate;

    /**
     * Creates a history entry.
     * 
     * @param id History identifier
     * @param pageId Associated page identifier
     * @param captureDate Capture date
     */
    public History(int id, int pageId, Date captureDate) {
        // The Date is stored by reference, so later changes to that object show through
        // getCaptureDate.
        this.id = id;
        this.pageId = pageId;
        this.captureDate = captureDate;
    }

    /**
     * @param parcel History wrapper from the stream
     */
    private History(Parcel parcel) {
        id = parcel.readInt();
        pageId = parcel.readInt();
        // Paired with writeValue in writeToParcel, which lets a null capture date survive the
        // round trip.
        captureDate = (Date)parcel.readValue(Date.class.getClassLoader());
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getCacheKey() {
        // The key depends only on pageId, so every history of the same page shares one cache key;
        // pageId 12 gives "history_12".
        return String.format(
                Locale.getDefault(),
                "history_%d",
                getPageId());
    }

    /** @return Capture date */
    public final Date getCaptureDate() {
        return captureDate;
    }

    /** @return History identifier */
    public final int getId() {
        return id;
    }

    /** @return Page identifier */
    public final int getPageId() {
        return pageId;
    }

    /**
     * Sets the capture date.
     * 
     * @param captureDate Capture date
     */
    public final void setCaptureDate(Date captureDate) {
        this.captureDate = captureDate;
    }

    /**
     * Sets the identifier of the history object.
     * 
     * @param id Identifier value
     */
    public final void setId(int id) {
        this.id = id;
    }

    /**
     * Sets the identifier of the page related to this preview.
     * 
     * @param pageId Page identifier
     */
    public final void setPageId(int pageId) {
        this.pageId = pageId;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        if (dest == null) {
            return;
        }
        // Write order id, pageId, captureDate must match the parcel constructor.
        dest.writeInt(id);
        dest.writeInt(pageId);
        dest.writeValue(captureDate);
    }

    /** Factory class for creating the History */
    public static final Parcelable.Creator<History> CREATOR = new Parcelable.Creator<History>() {
        /**
         * Generates a history based on the information from the parcel.
         * 
         * @param parcel Parcel
         * @return Class
         */
        public final History createFromParcel(Parcel parcel) {
            return new History(parcel);
        }

        /**
         * Creates an array of histories.
         * 
         * @param size Size of the array
         * @return An instance of the object
         */
        public final History[] newArray(int size) {
            return new History[size];
        }
    };
}
