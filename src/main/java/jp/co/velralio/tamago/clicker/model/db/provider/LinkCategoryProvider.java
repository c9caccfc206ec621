/*
 * Serves the LinkCategory table through a content provider. onCreate builds the authority, URIs
 * and MIME types from the package name and registers list and item patterns on a static matcher.
 * Queries read a four-table join of hotspots, links, link-category rows and categories, while
 * inserts, deletes and updates act on LinkCategory alone. Every data method accepts only the list
 * URI and opens the database through the DatabaseHelper singleton. The static fields hold real
 * values only after onCreate.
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

public class LinkCategoryProvider extends ContentProvider {

    public final static String TABLE_NAME = "LinkCategory";

    /**
     * Empty until onCreate, then packageName + ".provider.LinkCategoryProvider".
     */
    public static String authority = "";

    /**
     * Column set for callers to pass to query. query does not substitute it for a null projection,
     * and a null projection returns every column of all four joined tables. The prefixes h, l, lc
     * and c are the aliases used in query's join.
     */
    public static final String[] PROJECTION = new String[] {
            String.format("l.%s", LinkProvider.COL_ID),
            String.format("l.%s", LinkProvider.COL_URL),
            String.format("l.%s", LinkProvider.COL_TYPE),
            String.format("l.%s", LinkProvider.COL_TITLE),
            String.format("l.%s", LinkProvider.COL_ICON),
            String.format("lc.%s", LinkCategoryProvider.COL_ORDER),
            String.format("h.%s", HotspotProvider.COL_PAGE_ID),
            String.format("h.%s", HotspotProvider.COL_NUM),
            String.format("c.%s", "name"),
            String.format("lc.%s", LinkCategoryProvider.COL_SAVEDURL)
    };

    /**
     * SQL that adds the savedUrl column to an existing LinkCategory table. It is only built here,
     * not executed, and expands to ALTER TABLE LinkCategory ADD COLUMN savedUrl VARCHAR.
     */
    public static final String ALTER_SCRIPT_SAVEDURL_COLUMN = String.format(
            "ALTER TABLE %s ADD COLUMN %s VARCHAR", TABLE_NAME,
            LinkCategoryProvider.COL_SAVEDURL);

    @Override
    public boolean onCreate() {
        // authority and URIs depend on the package name, known only once a context exists
        packageName = getContext().getPackageName();
        authority = packageName + ".provider." + LinkCategoryProvider.class.getSimpleName();
        contentUri = Uri.parse("content://" + authority + "/" + TABLE_NAME);
        // Package name and table name are joined with no separator, so package a.b gives
        // vnd.android.cursor.dir/a.bLinkCategory. The item type uses the cursor.item prefix
        // instead.
        contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + packageName + TABLE_NAME;
        contentItemType = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + packageName + TABLE_NAME;
        URI_MATCHER.addURI(authority, TABLE_NAME, LINKCAT_LIST);
        // '#' matches only digits, so LinkCategory/5 maps to LINKCAT_ID and a non-numeric segment
        // matches nothing.
        URI_MATCHER.addURI(authority, TABLE_NAME + "/#", LINKCAT_ID);
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        // Only the list code reaches the database. LinkCategory/5 matches LINKCAT_ID, which only
        // getType handles, so here it throws.
        switch (URI_MATCHER.match(uri)) {
            case LINKCAT_LIST:
                DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
                SQLiteDatabase db = null;
                try {
                    db = databaseHelper.getReadableDatabase();
                } catch (SQLiteException e) {
                    // Only the message of the original exception is carried over; its cause and
                    // stack trace are not.
                    throw new SQLiteException(e.getMessage());
                }
                // Every join is an inner join, so a link appears once for each category it belongs
                // to. Links with no LinkCategory row, or whose catId matches no Category row, are
                // left out. Selection and sortOrder must use the h, l, lc and c aliases for shared
                // names such as id.
                Cursor cursor = db
                        .query(String
                                .format("%s h JOIN %s l ON (h.%s = l.%s) JOIN %s lc ON (l.%s = lc.%s) JOIN %s c ON (lc.%s = c.%s) ",
                                        HotspotProvider.TABLE_NAME,
                                        LinkProvider.TABLE_NAME,
                                        HotspotProvider.COL_ID,
                                        LinkProvider.COL_HOTSPOT_ID,
                                        TABLE_NAME,
                                        LinkProvider.COL_ID,
                                        COL_LINK_ID,
                                        "Category",
                                        COL_CATEGORY_ID,
                                        "id"), projection, selection, selectionArgs,
                                null, null, sortOrder);
                return cursor;
            default:
                throw new IllegalArgumentException("Unknown or invalid URL " + uri);
        }
    }

    @Override
    public String getType(final Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case LINKCAT_LIST:
                return contentType;
            case LINKCAT_ID:
                return contentItemType;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        // Only the list URI is accepted. The generated row ID is appended to it on success.
        if (URI_MATCHER.match(uri) != LINKCAT_LIST) {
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
            // Every constraint failure is reported with this fixed foreign-key message, which
            // replaces the database's own wording.
            throw new SQLiteConstraintException("Insert failed due to foreign key constraints.");
        }

        if (rowID > -1) {
            return ContentUris.appendId(uri.buildUpon(), rowID).build();
        }
        return null;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        if (URI_MATCHER.match(uri) != LINKCAT_LIST) {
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
        // The statement targets LinkCategory only, not the join, so selection can name only its
        // own columns such as linkId or catId. A null selection removes every row. Returns the
        // count deleted.
        count = db.delete(TABLE_NAME, selection, selectionArgs);
        return count;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        if (URI_MATCHER.match(uri) != LINKCAT_LIST) {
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

        // Like delete, this works on LinkCategory alone and treats a null selection as every row.
        // The result is the number of rows changed.
        count = db.update(TABLE_NAME, values, selection, selectionArgs);
        return count;
    }

    /**
     * Column names
     */
    public static final String COL_ID = "id";

    public static final String COL_LINK_ID = "linkId";

    /**
     * Matched against Category.id in query's join.
     */
    public static final String COL_CATEGORY_ID = "catId";

    public static final String COL_ORDER = "ord";

    /**
     * Added to existing tables by ALTER_SCRIPT_SAVEDURL_COLUMN.
     */
    public static final String COL_SAVEDURL = "savedUrl";

    public static final String UC = "LinkCategory_uc";

    public static final String INDEX1 = "LinkCategory_FKIndex1";

    public static final String INDEX2 = "LinkCategory_FKIndex2";

    /*
     * URI match codes
     */
    private static final int LINKCAT_LIST = 1;

    private static final int LINKCAT_ID = 2;

    /**
     * Built with NO_MATCH as the root code, so unregistered URIs give -1 and are rejected.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    public static Uri contentUri = null;

    public static String contentType = "";

    public static String contentItemType = "";

    public static String packageName = "";
}
