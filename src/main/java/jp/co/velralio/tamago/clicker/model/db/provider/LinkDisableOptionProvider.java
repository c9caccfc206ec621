/*
 * Content provider for the LinkDisableOption table. onCreate fixes the authority, the list and
 * item URIs and the MIME types from the package name, and registers them on a static matcher. Each
 * data method then rejects any URI but the list one. Reads run against the TABLES join, which
 * follows each option through its link and hotspot to the owning Page so the document name comes
 * back with it. Writes go straight to LinkDisableOption.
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
 * Provider for LinkDisableOption table.
 */
public class LinkDisableOptionProvider extends ContentProvider {

    public final static String TABLE_NAME = "LinkDisableOption";

    public static String authority = "";

    /**
     * Intended column set for query. It is not applied when projection is null. p.docName comes
     * from the Page at the end of the join chain.
     */
    public static final String[] PROJECTION = new String[] {
            String.format("ldo.%s", LinkDisableOptionProvider.COL_ID),
            String.format("ldo.%s", LinkDisableOptionProvider.COL_OPTION),
            String.format("ldo.%s", LinkDisableOptionProvider.COL_TYPE),
            String.format("p.%s", "docName")
    };

    /**
     * Expands to LinkDisableOption ldo JOIN Link l ON (ldo.linkId = l.id) JOIN Hotspot h ON
     * (l.hotspotId = h.id) JOIN Page p ON (h.pageId = p.id). Because the joins are inner, an
     * option appears only if its link, that link's hotspot and that hotspot's page all exist.
     */
    public static final String TABLES = String
            .format(
                    "%s ldo JOIN %s l ON (ldo.%s = l.%s) JOIN %s h ON (l.%s = h.%s) JOIN %s p ON (h.%s = p.%s)",
                    TABLE_NAME, LinkProvider.TABLE_NAME,
                    LinkDisableOptionProvider.COL_LINK_ID, LinkProvider.COL_ID,
                    HotspotProvider.TABLE_NAME, LinkProvider.COL_HOTSPOT_ID, HotspotProvider.COL_ID,
                    "Page", HotspotProvider.COL_PAGE_ID,
                    "id");

    @Override
    public boolean onCreate() {
        // authority and URIs depend on the package name, known only once a context exists
        packageName = getContext().getPackageName();
        authority = packageName + ".provider." + LinkDisableOptionProvider.class.getSimpleName();
        contentUri = Uri.parse("content://" + authority + "/" + TABLE_NAME);
        // No separator sits between package and table, so package a.b yields
        // vnd.android.cursor.dir/a.bLinkDisableOption. The item type differs only by its
        // cursor.item prefix.
        contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + packageName + TABLE_NAME;
        contentItemType = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + packageName + TABLE_NAME;
        URI_MATCHER.addURI(authority, TABLE_NAME, LINKDISABLEOPTION_LIST);
        // '#' accepts only a numeric segment, so LinkDisableOption/3 maps to the item code.
        URI_MATCHER.addURI(authority, TABLE_NAME + "/#", LINKDISABLEOPTION_ID);
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        // Only the list code is served. The item code is recognized by getType alone, so an item
        // URI throws here.
        switch (URI_MATCHER.match(uri)) {
            case LINKDISABLEOPTION_LIST:
                DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
                SQLiteDatabase db = null;
                try {
                    db = databaseHelper.getReadableDatabase();
                } catch (SQLiteException e) {
                    // The new exception keeps the message but not the original cause or stack
                    // trace.
                    throw new SQLiteException(e.getMessage());
                }
                // Selection must qualify shared names such as id with ldo, l, h or p. Filtering by
                // document, for example, uses p.docName = ? with the name in selectionArgs.
                Cursor cursor = db.query(TABLES, projection, selection, selectionArgs, null, null,
                        sortOrder);
                return cursor;
            default:
                throw new IllegalArgumentException("Unknown or invalid URL " + uri);
        }
    }

    @Override
    public String getType(final Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case LINKDISABLEOPTION_LIST:
                return contentType;
            case LINKDISABLEOPTION_ID:
                return contentItemType;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        // Inserts only through the list URI, and the new ID is appended to it.
        if (URI_MATCHER.match(uri) != LINKDISABLEOPTION_LIST) {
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
            // All constraint violations are reported with this fixed foreign-key text in place of
            // the database's own message.
            throw new SQLiteConstraintException("Insert failed due to foreign key constraints.");
        }
        if (rowID > -1) {
            return ContentUris.appendId(uri.buildUpon(), rowID).build();
        }
        return null;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        if (URI_MATCHER.match(uri) != LINKDISABLEOPTION_LIST) {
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
        // Deletes from LinkDisableOption only, so selection cannot use the join aliases. A null
        // selection removes every row.
        count = db.delete(TABLE_NAME, selection, selectionArgs);
        return count;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        if (URI_MATCHER.match(uri) != LINKDISABLEOPTION_LIST) {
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
        // Updates LinkDisableOption only. A null selection changes every row, and the result is
        // the number of rows changed.
        count = db.update(TABLE_NAME, values, selection, selectionArgs);
        return count;
    }

    /**
     * Column names
     */
    public static final String COL_ID = "id";

    public static final String COL_LINK_ID = "linkId";

    public static final String COL_OPTION = "option";

    /**
     * Stored as disableType, so cursors return that name rather than "type".
     */
    public static final String COL_TYPE = "disableType";

    public static final String UC = "LinkDisableOption_uc";

    /*
     * URI match codes
     */
    private static final int LINKDISABLEOPTION_LIST = 1;

    private static final int LINKDISABLEOPTION_ID = 2;

    /**
     * Starts from NO_MATCH, so any URI not added in onCreate gives -1 and is rejected.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    public static Uri contentUri = null;

    public static String contentType = "";

    public static String contentItemType = "";

    public static String packageName = "";
}
