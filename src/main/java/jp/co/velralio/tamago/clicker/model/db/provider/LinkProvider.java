/*
 * Content provider for the Link table. onCreate derives the authority, URIs and MIME types from
 * the package name and registers list and item patterns, and the data methods accept only the list
 * URI. Queries start from hotspots, inner-join their links and then left-join the category and
 * near-info tables, so each link row can carry optional category, location and saved-URL data.
 * Inserts, updates and deletes affect the Link table only, through the DatabaseHelper singleton.
 */
package jp.co.velralio.tamago.clicker.model.db.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import jp.co.velralio.tamago.clicker.controller.db.DatabaseHelper;

/**
 * LinkContentProvider
 */
public class LinkProvider extends ContentProvider {

    public final static String TABLE_NAME = "Link";

    /**
     * Empty until onCreate, then packageName + ".provider.LinkProvider".
     */
    public static String authority = "";

    /**
     * Intended columns for query: the link fields plus the category order and saved URL, the
     * hotspot's pageId and numOrder, the category name, and near-info latitude, longitude and
     * radius. query passes the caller's projection through unchanged, so null selects every joined
     * column.
     */
    public static final String[] PROJECTION = new String[] {
            String.format("l.%s", LinkProvider.COL_ID),
            String.format("l.%s", LinkProvider.COL_URL),
            String.format("l.%s", LinkProvider.COL_TYPE),
            String.format("l.%s", LinkProvider.COL_TITLE),
            String.format("l.%s", LinkProvider.COL_ICON),
            String.format("l.%s", LinkProvider.COL_SERVERLINKID),
            String.format("lc.%s", LinkCategoryProvider.COL_ORDER),
            String.format("h.%s", HotspotProvider.COL_PAGE_ID),
            String.format("h.%s", HotspotProvider.COL_NUM),
            String.format("c.%s", "name"),
            String.format("ni.%s", "latitude"),
            String.format("ni.%s", "longitude"),
            String.format("ni.%s", "radius"),
            String.format("lc.%s", LinkCategoryProvider.COL_SAVEDURL)
    };

    @Override
    public boolean onCreate() {
        // authority and URIs depend on the package name, known only once a context exists
        packageName = getContext().getPackageName();
        authority = packageName + ".provider." + LinkProvider.class.getSimpleName();
        contentUri = Uri.parse("content://" + authority + "/" + TABLE_NAME);
        // The package name and the table name are concatenated directly, so package a.b yields
        // vnd.android.cursor.dir/a.bLink. The item type swaps in the cursor.item prefix.
        contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + packageName + TABLE_NAME;
        contentItemType = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + packageName + TABLE_NAME;
        URI_MATCHER.addURI(authority, TABLE_NAME, LINK_LIST);
        // '#' matches only digits, so Link/8 maps to LINK_ID.
        URI_MATCHER.addURI(authority, TABLE_NAME + "/#", LINK_ID);
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        // Only LINK_LIST is served. Link/8 matches LINK_ID, which only getType handles, and so
        // throws here.
        switch (URI_MATCHER.match(uri)) {
            case LINK_LIST:
                DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
                SQLiteDatabase db = null;
                try {
                    db = databaseHelper.getReadableDatabase();
                } catch (SQLiteException e) {
                    // The new exception keeps only the message, not the original cause or stack
                    // trace.
                    throw new SQLiteException(e.getMessage());
                }
                // Only Hotspot to Link is an inner join, so every row needs an existing hotspot.
                // The LEFT JOINs keep links that lack LinkCategory, Category or NearInfo rows and
                // fill those columns with null. A link with several matches repeats: 2
                // LinkCategory rows × 1 NearInfo row gives 2 rows. Shared names such as id need an
                // alias prefix in selection and sortOrder.
                Cursor cursor = db
                        .query(String
                                .format(
                                        "%s h JOIN %s l ON (h.%s = l.%s) LEFT JOIN %s lc ON (l.%s = lc.%s) LEFT JOIN %s c ON (lc.%s = c.%s) LEFT JOIN %s ni ON (l.%s = ni.%s) ",
                                        HotspotProvider.TABLE_NAME, TABLE_NAME,
                                        HotspotProvider.COL_ID, COL_HOTSPOT_ID,
                                        LinkCategoryProvider.TABLE_NAME, COL_ID,
                                        LinkCategoryProvider.COL_LINK_ID, "Category",
                                        LinkCategoryProvider.COL_CATEGORY_ID, "id",
                                        "NearInfo", COL_ID, "linkId"),
                                        projection, selection, selectionArgs, null, null, sortOrder);
                return cursor;
            default:
                throw new IllegalArgumentException("Unknown or invalid URL " + uri);
        }
    }

    @Override
    public String getType(final Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case LINK_LIST:
                return contentType;
            case LINK_ID:
                return contentItemType;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        // Inserts only through the list URI, and the new ID is appended to it.
        if (URI_MATCHER.match(uri) != LINK_LIST) {
            throw new IllegalArgumentException("Unknown or invalid URL " + uri);
        }
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        SQLiteDatabase db = null;
        try {
            db = databaseHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            throw new SQLiteException(e.getMessage());
        }
        long rowID = -1;
        try {
            rowID = db.insertOrThrow(TABLE_NAME, "", values);
        } catch (SQLiteConstraintException e) {
            // Any constraint failure is reported with this fixed foreign-key message in place of
            // the database's own text.
            throw new SQLiteConstraintException("Insert failed due to foreign key constraints.");
        }
        if (rowID > -1) {
            return ContentUris.appendId(uri.buildUpon(), rowID).build();
        }
        return null;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        if (URI_MATCHER.match(uri) != LINK_LIST) {
            throw new IllegalArgumentException("Unknown or invalid URL " + uri);
        }
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        SQLiteDatabase db = null;
        try {
            db = databaseHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            throw new SQLiteException(e.getMessage());
        }
        int count = 0;
        // Deletes from Link alone, so selection cannot use the h, lc, c or ni aliases. A null
        // selection removes every row.
        count = db.delete(TABLE_NAME, selection, selectionArgs);
        return count;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        if (URI_MATCHER.match(uri) != LINK_LIST) {
            throw new IllegalArgumentException("Unknown or invalid URL " + uri);
        }
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        SQLiteDatabase db = null;
        try {
            db = databaseHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            throw new SQLiteException(e.getMessage());
        }
        int count = 0;
        // Updates only the Link table. A null selection changes every row, and the count of
        // changed rows is returned.
        count = db.update(TABLE_NAME, values, selection, selectionArgs);
        return count;
    }

    /**
     * Column names
     */
    public static final String COL_ID = "id";

    public static final String COL_TYPE = "linkType";

    public static final String COL_TITLE = "titleDesc";

    public static final String COL_URL = "url";

    public static final String COL_ICON = "makerIcon";

    /**
     * Joined to Hotspot.id here and in the LinkCategory and LinkDisableOption providers' queries.
     */
    public static final String COL_HOTSPOT_ID = "hotspotId";

    public static final String COL_SERVERLINKID = "serverLinkId";

    public static final String UC = "Link_uc";

    public static final String INDEX1 = "Link_FKIndex1";

    /*
     * URI match codes
     */
    private static final int LINK_LIST = 1;

    private static final int LINK_ID = 2;

    /**
     * Built with NO_MATCH as the root code, so unregistered URIs give -1 and are rejected.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    public static Uri contentUri = null;

    public static String contentType = "";

    public static String contentItemType = "";

    public static String packageName = "";
}
