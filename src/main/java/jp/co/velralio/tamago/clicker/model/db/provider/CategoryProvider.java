/*
 * Exposes the Category table as a content provider that carries its own copy of the flow
 * BaseProvider shares with other tables. Each query, insert, update and delete must use the list
 * URI. Each then gets a database from the DatabaseHelper singleton and runs against Category with
 * the caller's selection. onCreate must run first, because it builds the authority, content URI
 * and MIME types from the package name and registers the list and numeric-id patterns in the
 * static matcher. Only getType acts on the id pattern.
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

public class CategoryProvider extends ContentProvider {
    private static final int CATEGORY_LIST = 1;

    private static final int CATEGORY_ID = 2;

    /**
     * Null until onCreate sets it; the other static strings start empty.
     */
    public static Uri contentUri;

    public static String contentType = "";

    public static String contentItemType = "";

    public static String packageName = "";

    public static String authority = "";

    public static final String TABLE_NAME = "Category";

    public static final String COL_NAME = "name";

    public static final String COL_ID = "id";

    /**
     * Evaluates to Category_uc, the suffix pattern DatabaseConstants gives for unique constraint
     * names.
     */
    public static final String UC = TABLE_NAME
            + DatabaseConstants.UC_STR;

    public static final String COL_ORDER = "ord";

    /**
     * Lists id, name and ord in that order; query uses the caller's projection argument, not this
     * array.
     */
    public static final String[] PROJECTION = new String[] {
            COL_ID, COL_NAME, COL_ORDER
    };

    /**
     * Starts with no patterns; match returns NO_MATCH (-1) for any URI not registered in onCreate.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    public boolean onCreate() {
        packageName = getContext().getPackageName();
        // For package com.example this yields com.example.provider.CategoryProvider, and
        // contentUri ends in /Category.
        authority = packageName + "." + DatabaseConstants.PROVIDER
                + CategoryProvider.class.getSimpleName();
        String s = CategoryProvider.class.getSimpleName();
        contentUri = Uri.parse(DatabaseConstants.CONTENT_STR + authority + "/" + TABLE_NAME);
        contentType = DatabaseConstants.VND_DIR + packageName + TABLE_NAME;
        contentItemType = DatabaseConstants.VND_ITEM + packageName + TABLE_NAME;
        URI_MATCHER.addURI(authority, TABLE_NAME, CATEGORY_LIST);
        URI_MATCHER.addURI(authority, TABLE_NAME + "/#", CATEGORY_ID);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // An id URI such as Category/3 also fails this check, so reads of one row go through the
        // selection.
        if (URI_MATCHER.match(uri) != CATEGORY_LIST) {
            throw new IllegalArgumentException(DatabaseConstants.ERR_URL_INVALID + uri);
        }
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        SQLiteDatabase db;
        try {
            db = dbHelper.getReadableDatabase();
        } catch (SQLiteException sqlex) {
            throw new SQLiteException(sqlex.getMessage());
        }
        // Null groupBy and having leave the rows ungrouped, and a null projection returns every
        // column.
        return db.query(TABLE_NAME, projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        int match = URI_MATCHER.match(uri);
        // A registered list path gives the directory type and a numeric id the item type; anything
        // else, including NO_MATCH, throws.
        switch (match) {
            case CATEGORY_LIST:
                return contentType;
            case CATEGORY_ID:
                return contentItemType;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (URI_MATCHER.match(uri) != CATEGORY_LIST) {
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
            // A UNIQUE or foreign-key violation surfaces with the foreign-key message; other SQL
            // exceptions pass through as thrown.
            rowId = db.insertOrThrow(TABLE_NAME, "", values);
        } catch (SQLiteConstraintException e) {
            throw new SQLiteConstraintException(DatabaseConstants.ERR_INSERT_FKEY);
        }

        if (rowId > -1) {
            return ContentUris.appendId(uri.buildUpon(), rowId)
                    .build();
        }
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        if (URI_MATCHER.match(uri) != CATEGORY_LIST) {
            throw new IllegalArgumentException(DatabaseConstants.ERR_URL_INVALID + uri);
        }

        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException sqlex) {
            throw new SQLiteException(sqlex.getMessage());
        }

        int rows = 0;
        // Returns the number of rows changed, which is 0 when the selection matches nothing; a
        // null selection updates every row.
        rows = db.update(TABLE_NAME, values, selection, selectionArgs);

        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (URI_MATCHER.match(uri) != CATEGORY_LIST) {
            throw new IllegalArgumentException(DatabaseConstants.ERR_URL_INVALID + uri);
        }
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException sqlex) {
            throw new SQLiteException(sqlex.getMessage());
        }
        // A null selection removes every row, and the count returned is the number deleted.
        return db.delete(TABLE_NAME, selection, selectionArgs);
    }
}
