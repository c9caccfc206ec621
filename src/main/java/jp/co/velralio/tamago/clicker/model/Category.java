package jp.co.velralio.tamago.clicker.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.controller.util.image.BmpCacheInterface;

/**
 * Representation of a category which holds a predefined number of page ids
 */
final public class Category implements Parcelable, BmpCacheInterface {

    // identifier of the category
    int id;

    // name of the category
    String name;

    // order for showing the category
    int order;

    // collection of Ids from pages in a category
    int[] pageIds = new int[AppConstants.CONST_STACK_MAX];

    // number of pages stored in a category
    int size;

    /**
     * Creates a category
     * 
     * @param id Category Identifier
     * @param name Category name
     */
    public Category(int id, String name) {
        // This constructor leaves order at 0.
        this.id = id;
        this.name = name;
        this.size = 0;
        // -1 marks each of the three page slots as empty.
        for (int i = 0; i < pageIds.length; ++i) {
            pageIds[i] = -1;
        }
    }

    /**
     * Creates a category
     * 
     * @param id Category Identifier
     * @param name Category name
     * @param order Order of the category
     */
    public Category(int id, String name, int order) {
        this.id = id;
        this.name = name;
        this.order = order;
        this.size = 0;
        for (int i = 0; i < pageIds.length; ++i) {
            pageIds[i] = -1;
        }
    }

    /**
     * @param parcel Category wrapper from the stream
     */
    private Category(Parcel parcel) {
        // Field order must match writeToParcel: id, name, order, size, then the three page ids.
        id = parcel.readInt();
        name = parcel.readString();
        order = parcel.readInt();
        size = parcel.readInt();
        // Both directions rely on pageIds always holding exactly three entries.
        for (int i = 0; i < pageIds.length; ++i) {
            pageIds[i] = parcel.readInt();
        }
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * @param o Other object to be compared to the category
     * @return True if the objects represent the same category
     */
    @Override
    public final boolean equals(Object o) {
        // Only ids are compared, so two categories with the same id are equal whatever their name,
        // order or pages.
        boolean isEqual = false;
        if (o instanceof Category) {
            Category category = (Category)o;
            isEqual = id == category.getId();
        }
        return isEqual;
    }

    /**
     * @return Hash code consistent with equals, based on the category id
     */
    @Override
    public final int hashCode() {
        return id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getCacheKey() {
        // "News" with pages 5, -1, -1 gives "category_News_5_-1_-1". A null name appears as
        // "null".
        return String.format(
                Locale.getDefault(),
                "category_%s_%d_%d_%d",
                name,
                pageIds[0],
                pageIds[1],
                pageIds[2]);
    }

    /** @return Category Identifier */
    public final int getId() {
        return id;
    }

    /** @return Category name */
    public final String getName() {
        return name;
    }

    /** @return Order of this category */
    public final int getOrder() {
        return order;
    }

    /**
     * Queries the id of a page given the position of the page in the stack
     * 
     * @param index Index
     * @return the Id of a page given an index
     */
    public final int getPageId(int index) {
        // Valid indexes are 0 to 2; any other index throws ArrayIndexOutOfBoundsException.
        return pageIds[index];
    }

    /** @return Category stack size */
    public final int getSize() {
        return size;
    }

    /**
     * Sets the name of a category
     * 
     * @param name Category name
     */
    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the order of this category
     * 
     * @param order Order of the category
     */
    public final void setOrder(int order) {
        this.order = order;
    }

    /**
     * Assigns the identification for a page on the given position in the
     * category stack
     * 
     * @param index Position of the page in the stack
     * @param pageId Identification
     */
    public final void setPageId(int index, int pageId) {
        pageIds[index] = pageId;
    }

    /**
     * Number of pages associated to the category
     * 
     * @param size
     */
    public final void setSize(int size) {
        // Not checked against the three page slots.
        this.size = size;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        if (dest == null) {
            return;
        }
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(order);
        dest.writeInt(size);
        for (int i = 0; i < pageIds.length; ++i) {
            dest.writeInt(pageIds[i]);
        }
    }

    /** Factory class for creating the Category */
    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        /**
         * Generates a category class based on the information from the parcel
         * 
         * @param parcel Parcel
         * @return Class
         */
        public final Category createFromParcel(Parcel parcel) {
            return new Category(parcel);
        }

        /**
         * Creates an array of categories
         * 
         * @param size Size of the array
         * @return An instance of the object
         */
        public final Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
