/*
 * Serves the RecentItem table, with columns for a page id and a last capture date, as a content
 * provider with its own copy of the CRUD flow instead of extending BaseProvider. Each query,
 * insert, update and delete accepts only the list URI, fetches a database from the DatabaseHelper
 * singleton and passes the caller's selection through unchanged. onCreate must run before any
 * request, because it fills the static authority, content URI and MIME types and registers both
 * URI patterns in the matcher.
 */
package jp.co.velralio.tamago.clicker.model.db.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import jp.co.velralio.tamago.clicker.controller.db.DatabaseHelper;
import jp.co.velralio.tamago.clicker.model.db.DatabaseConstants;

public class HistoryProvider extends ContentProvider {
    private static final int HISTORY_LIST = 1;
    private static final int HISTORY_ID = 2;

    /**
     * onCreate writes these statics and every instance shares them; contentUri stays null until
     * then.
     */
    public static Uri contentUri;
    public static String contentType = "";
    public static String contentItemType = "";
    public static String packageName = "";
    public static String authority = "";

    /**
     * The table is RecentItem rather than History, so every URI for this provider ends in
     * /RecentItem.
     */
    public static final String TABLE_NAME = "RecentItem";
    public static final String COL_ID = "id";
    public static final String COL_PAGE_ID = "pageId";
    public static final String COL_CAPTURE_DATE = "lastCaptureDate";
    /**
     * Evaluates to RecentItem_FKIndex1.
     */
    public static final String INDEX1 = TABLE_NAME + DatabaseConstants.INDEX1_STR;
    public static final String[] PROJECTION = new String[] {
            COL_ID, COL_PAGE_ID, COL_CAPTURE_DATE
    };
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    public boolean onCreate() {
        packageName = getContext().getPackageName();
        authority = packageName + "." + DatabaseConstants.PROVIDER
                + HistoryProvider.class.getSimpleName();
        String s = HistoryProvider.class.getSimpleName();
        contentUri = Uri.parse(DatabaseConstants.CONTENT_STR + authority + "/" + TABLE_NAME);
        contentType = DatabaseConstants.VND_DIR + packageName + TABLE_NAME;
        // No separator joins package and table, so the item type is
        // vnd.android.cursor.item/com.exampleRecentItem.
        contentItemType = DatabaseConstants.VND_ITEM + packageName + TABLE_NAME;
        URI_MATCHER.addURI(authority, TABLE_NAME, HISTORY_LIST);
        URI_MATCHER.addURI(authority, TABLE_NAME + "/#", HISTORY_ID);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Even RecentItem/9 is refused here; only the bare table path passes.
        if (URI_MATCHER.match(uri) != HISTORY_LIST) {
            throw new IllegalArgumentException(DatabaseConstants.ERR_URL_INVALID + uri);
        }
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        SQLiteDatabase db;
        try {
            db = dbHelper.getReadableDatabase();
        } catch (SQLiteException sqlex) {
            throw new SQLiteException(sqlex.getMessage());
        }
        return db.query(TABLE_NAME, projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        int match = URI_MATCHER.match(uri);
        // A URI that was never registered yields NO_MATCH, which falls to the default branch and
        // throws.
        switch (match) {
            case HISTORY_LIST:
                return contentType;
            case HISTORY_ID:
                return contentItemType;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (URI_MATCHER.match(uri) != HISTORY_LIST) {
            throw new IllegalArgumentException(DatabaseConstants.ERR_URL_INVALID + uri);
        }
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException sqlex) {
            throw new SQLiteException(sqlex.getMessage());
        }
        long rowId = -1;
        try {
            // A constraint violation is rethrown with the foreign-key message, whichever
            // constraint broke.
            rowId = db.insertOrThrow(TABLE_NAME, "", values);
        } catch (SQLiteConstraintException e) {
            throw new SQLiteConstraintException(DatabaseConstants.ERR_INSERT_FKEY);
        }
        // The new id is appended to the request URI, so row 15 gives .../RecentItem/15.
        if (rowId > -1) {
            return ContentUris.appendId(uri.buildUpon(), rowId)
                    .build();
        }
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        if (URI_MATCHER.match(uri) != HISTORY_LIST) {
            throw new IllegalArgumentException(DatabaseConstants.ERR_URL_INVALID + uri);
        }
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException sqlex) {
            throw new SQLiteException(sqlex.getMessage());
        }
        // Returns the number of rows changed; a null selection applies the values to every row.
        return db.update(TABLE_NAME, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (URI_MATCHER.match(uri) != HISTORY_LIST) {
            throw new IllegalArgumentException(DatabaseConstants.ERR_URL_INVALID + uri);
        }
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException sqlex) {
            throw new SQLiteException(sqlex.getMessage());
        }
        // Returns the number of rows removed; a null selection clears the whole table.
        return db.delete(TABLE_NAME, selection, selectionArgs);
    }
}
