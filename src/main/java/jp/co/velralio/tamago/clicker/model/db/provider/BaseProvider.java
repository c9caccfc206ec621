/*
 * Gives table-backed content providers one shared CRUD path. Query, insert, update and delete
 * first check the URI against the subclass's matcher and accept only the list code. They then get
 * a database from the DatabaseHelper singleton and run the call on the subclass's table, passing
 * selection, arguments and sort order straight to SQLite. Subclasses supply the table name,
 * matcher, match codes and MIME types through the abstract getters. getType maps the list code to
 * the directory type and the id code to the item type.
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

public abstract class BaseProvider extends ContentProvider {
	
    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Only the list URI passes this check; an id URI such as .../Campaign/5 is refused too, so
        // callers pick single rows through the selection instead.
        if(getUriMatcher().match(uri) != getListUriMatch()) {
            throw new IllegalArgumentException(DatabaseConstants.ERR_URL_INVALID + uri);
        }
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        SQLiteDatabase db;
        try{
            db = dbHelper.getReadableDatabase();
        } catch (SQLiteException sqlex) {
            throw new SQLiteException(sqlex.getMessage());
        }
        // Passing null for groupBy and having returns the matching rows ungrouped, and a null
        // projection returns every column.
        return db.query(getTableName(), projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        UriMatcher uriMatcher = getUriMatcher();
        int match = uriMatcher.match(uri);
        if(match == getListUriMatch()){
            return getContentType();
        }else if(match == getIdUriMatch()){
            return getContentItemType();
        }else{
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if(getUriMatcher().match(uri) != getListUriMatch()) {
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
            // Every SQLiteConstraintException is rethrown with the same ERR_INSERT_FKEY message,
            // whichever constraint failed.
            rowId = db.insertOrThrow(getTableName(), "", values);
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if(getUriMatcher().match(uri) != getListUriMatch()) {
            throw new IllegalArgumentException(DatabaseConstants.ERR_URL_INVALID + uri);
        }
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        SQLiteDatabase db;
        try{
            db = dbHelper.getWritableDatabase();
        } catch(SQLiteException sqlex) {
            throw new SQLiteException(sqlex.getMessage());
        }
        // Returns the number of rows removed; a null selection deletes every row in the table.
        return db.delete(getTableName(), selection, selectionArgs);
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        if(getUriMatcher().match(uri) != getListUriMatch()) {
			throw new IllegalArgumentException(DatabaseConstants.ERR_URL_INVALID + uri);
		}
		
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
		SQLiteDatabase db;
		try {
			db = dbHelper.getWritableDatabase();
		} catch(SQLiteException sqlex) {
			throw new SQLiteException(sqlex.getMessage());
		}

        int rows = 0;

        // Returns the count of rows changed; as with delete, a null selection applies the values
        // to every row.
        rows = db.update(getTableName(), values, selection, selectionArgs);
		return rows;
    }
    
    /**
     * These hooks are read on each request, so a subclass must have filled its matcher and types
     * in onCreate before the first call arrives.
     */
    protected abstract String getTableName();
    
    protected abstract UriMatcher getUriMatcher();
    
    protected abstract int getListUriMatch();
    
    protected abstract int getIdUriMatch();
    
    protected abstract String getContentType();
    
    protected abstract String getContentItemType();
    
    protected abstract String[] getProjection();
}
