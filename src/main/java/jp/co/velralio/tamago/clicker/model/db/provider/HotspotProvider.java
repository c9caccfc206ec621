/*
 * Exposes the Hotspot table through a content provider. onCreate derives the authority, content
 * URI and MIME types from the package name and registers list and item patterns on a static
 * matcher. Each data method checks the URI against that matcher before opening the database from
 * the DatabaseHelper singleton. Reads return Page rows joined to their hotspots, while inserts,
 * deletes and updates touch only the Hotspot table. The public static URI and type fields are
 * empty or null until onCreate runs, so other code should read them only after the provider
 * exists.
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

public class HotspotProvider extends ContentProvider {

    public final static String TABLE_NAME = "Hotspot";

    /**
     * Empty until onCreate. It then becomes packageName + ".provider.HotspotProvider", so package
     * a.b gives a.b.provider.HotspotProvider.
     */
    public static String authority = "";

    /**
     * Default columns used by query when the caller passes null. In the join t1 is Page and t2 is
     * Hotspot, so the id here is the Page id and the hotspot's own id is not included. Each entry
     * is aliased back to its bare name so the cursor exposes plain names such as pageId.
     */
    private static final String[] sProjection = {
            String.format("t1.%s AS %s", "id", "id"),
            String.format("t1.%s AS %s", "docName", "docName"),
            String.format("t1.%s AS %s", "pageTitle", "pageTitle"),
            String.format("t1.%s AS %s", "serverPageId", "serverPageId"),
            String.format("t1.%s AS %s", "thumbnailImage", "thumbnailImage"),
            String.format("t1.%s AS %s", "recogPointX", "recogPointX"),
            String.format("t1.%s AS %s", "recogPointY", "recogPointY"),
            String.format("t2.%s AS %s", HotspotProvider.COL_NUM, HotspotProvider.COL_NUM),
            String.format("t2.%s AS %s", HotspotProvider.COL_PAGE_ID, HotspotProvider.COL_PAGE_ID),
            String.format("t2.%s AS %s", HotspotProvider.COL_RECT, HotspotProvider.COL_RECT)
    };

    @Override
    public boolean onCreate() {
        // authority and URIs depend on the package name, known only once a context exists
        packageName = getContext().getPackageName();
        authority = packageName + ".provider." + HotspotProvider.class.getSimpleName();
        contentUri = Uri.parse("content://" + authority + "/" + TABLE_NAME);
        // No separator is placed between the package name and the table name, so package a.b
        // yields vnd.android.cursor.dir/a.bHotspot. The item type differs only in its cursor.item
        // prefix.
        contentType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + packageName + TABLE_NAME;
        contentItemType = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + packageName + TABLE_NAME;
        // The '#' wildcard matches only a numeric segment, so Hotspot/7 maps to HOTSPOT_ID and
        // Hotspot/abc matches neither code.
        URI_MATCHER.addURI(authority, TABLE_NAME, HOTSPOT_LIST);
        URI_MATCHER.addURI(authority, TABLE_NAME + "/#", HOTSPOT_ID);
        return true;
    }

    @Override
    public Cursor query(final Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // A null projection would otherwise select every column of both joined tables, including
        // two columns named id.
        if (projection == null) {
            projection = sProjection;
        }
        // Only the list URI reaches the database. An item URI such as Hotspot/7 falls to the
        // exception, so a single row must be chosen through selection and selectionArgs on the
        // list URI.
        switch (URI_MATCHER.match(uri)) {
            case HOTSPOT_LIST:
                DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
                SQLiteDatabase db = null;
                try {
                    db = databaseHelper.getReadableDatabase();
                } catch (SQLiteException e) {
                    // The rethrown exception carries only the message, not the original cause or
                    // stack trace.
                    throw new SQLiteException(e.getMessage());
                }
                // The INNER JOIN yields one row per hotspot with its Page columns repeated. It
                // leaves out pages with no hotspot and hotspots whose pageId matches no page.
                // Selection and sortOrder apply to this joined query, so names present in both
                // tables, such as id, need the t1 or t2 prefix.
                Cursor cursor = db.query(
                        String.format("%s t1 INNER JOIN %s t2 ON t1.%s = t2.%s ", "Page",
                                TABLE_NAME, "id", COL_PAGE_ID),
                        projection, selection, selectionArgs, null, null, sortOrder);
                return cursor;
            default:
                throw new IllegalArgumentException("Unknown or invalid URL " + uri);
        }
    }

    @Override
    public String getType(final Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case HOTSPOT_LIST:
                return contentType;
            case HOTSPOT_ID:
                return contentItemType;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        // Rows can be inserted only through the list URI, and the new row ID is appended to that
        // same URI.
        if (URI_MATCHER.match(uri) != HOTSPOT_LIST) {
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
            // Any constraint violation is rethrown with this fixed message, which replaces the
            // database's own text.
            throw new SQLiteConstraintException("Insert failed due to foreign key constraints.");
        }

        if (rowID > -1) {
            return ContentUris.appendId(uri.buildUpon(), rowID).build();
        }
        return null;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        if (URI_MATCHER.match(uri) != HOTSPOT_LIST) {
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

        // Runs against the Hotspot table alone, not the join used by query, so selection may name
        // only Hotspot columns and needs no t2 prefix. A null selection deletes every row. The
        // result is the number of rows removed.
        count = db.delete(TABLE_NAME, selection, selectionArgs);

        return count;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        if (URI_MATCHER.match(uri) != HOTSPOT_LIST) {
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
        // As with delete, only Hotspot columns are valid in selection and a null selection updates
        // every row. The result is the count of changed rows.
        count = db.update(TABLE_NAME, values, selection, selectionArgs);
        return count;
    }

    /**
     * Column names
     */
    public static final String COL_ID = "id";

    public static final String COL_PAGE_ID = "pageId";

    public static final String COL_NUM = "numOrder";

    public static final String COL_RECT = "rectArea";

    public static final String COL_URL = "url";

    public static final String COL_TYPE = "type";

    public static final String COL_MAP_TOPTITLE = "mapTopTitle";

    public static final String COL_MAP_BOTTOMTITLE = "mapBottomTitle";

    public static final String COL_MAP_LAT = "mapLat";

    public static final String COL_MAP_LONG = "mapLong";

    public static final String COL_TITLE = "title";

    public static final String UC = "Hotspot_uc";

    public static final String INDEX1 = "Hotspot_FKIndex1";

    /**
     * URI match codes
     */
    private static final int HOTSPOT_LIST = 1;

    private static final int HOTSPOT_ID = 2;

    /**
     * The matcher starts with NO_MATCH as its root code, so any URI not registered in onCreate
     * makes match return -1 and lands in the default or rejecting branches.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    public static Uri contentUri = null;

    public static String contentType = "";

    public static String contentItemType = "";

    public static String packageName = "";
}
