/*
 * Serves rows of the Page table through a ContentProvider backed by the DatabaseHelper singleton.
 * Each row describes one document page with its title, server page id, thumbnail, recognition
 * point, size and revision, plus optional campaign and RVSInfo links. Besides the column names and
 * projection, the class keeps ALTER TABLE scripts: one adds gpsSettingFlag with default 0, and two
 * add campaignId and rvsInfoId as nullable references to Campaign(id) and RVSInfo(id). onCreate
 * must run before any other call, since it fills the public static URI and MIME fields and
 * registers the URI patterns. Insert, query, update and delete accept only the whole-table URI;
 * the single-row URI is recognised by getType alone.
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

public class PageProvider extends ContentProvider {

    /**
     * Filled in onCreate from the context's package name; it and the four fields below keep their
     * empty or null defaults until that call.
     */
    public static String packageName = "";

    public static String authority = "";

    public static Uri contentUri = null;

    public static String contentType = "";

    public static String contentItemType = "";

    /**
     * テーブル名
     */
    public static final String TABLE_NAME = "Page";

    /**
     * Primary key that PageDisableOption joins on through its pageId column.
     */
    public static final String COL_ID = "id";

    /**
     * テーブル列：文書名
     */
    public static final String COL_DOCNAME = "docName";

    /**
     * テーブル列：ページNo
     */
    public static final String COL_PAGENO = "pageNo";

    /**
     * テーブル列：ページタイトル
     */
    public static final String COL_PAGETITLE = "pageTitle";

    /**
     * テーブル列：サーバーページID
     */
    public static final String COL_SERVERPAGEID = "serverPageId";

    /**
     * テーブル列：サムネイル画像
     */
    public static final String COL_THUMBNAIL = "thumbnailImage";

    /**
     * テーブル列：認識ポイントX
     */
    public static final String COL_CENTER_X = "recogPointX";

    /**
     * テーブル列：認識ポイントY
     */
    public static final String COL_CENTER_Y = "recogPointY";

    public static final String COL_REVISION = "revision";

    public static final String COL_WIDTH = "width";

    public static final String COL_HEIGHT = "height";

    public static final String COL_MIMETYPE = "mimeType";

    public static final String COL_CAMPAIGN_ID = "campaignId";

    /**
     * テーブル列：撮影時GPS設定フラグ
     */
    public static final String COL_GPSSETTINGFLAG = "gpsSettingFlag";

    /**
     * テーブル列：リバース種別ID {@link RVSInfoProvider }
     */
    public static final String COL_RVSINFO_ID = "rvsInfoId";

    /**
     * IN用の項目名：pages
     */
    public static final String COL_PAGES = "pages";

    /**
     * IN用の項目名：DocumentName
     * 
     */
    public static final String COL_DOCUMENTNAME = "documentName";

    /**
     * IN用の項目名：Version
     */
    public static final String COL_VERSION = "version";

    /**
     * IN用の項目名：Date
     */
    public static final String COL_DATE = "date";

    /**
     * IN用の項目名：DocType
     */
    public static final String COL_DOCTYPE = "doctype";

    /**
     * IN用の項目名：ImageScale
     */
    public static final String COL_IMAGESCALE = "imagescale";

    /**
     * IN用の項目名：PageTitle
     */
    public static final String COL_PRINTDOCTITLE = "printdocTitle";

    /**
     * IN用の項目名：Editor
     */
    public static final String COL_EDITOR = "editor";

    /**
     * IN用の項目名：Printdoc
     */
    public static final String COL_PRINTDOC = "printdoc";

    /**
     * IN用の項目名：hash
     * 
     */
    public static final String COL_HASH = "hash";

    /**
     * プロジェクション(id, docName, pageTitle, serverPageId, thumbnailImage,
     * recogPointX, recogPointY, revision, width, gpsSettingFlag, campaignId, rvsInfoId, pageNo)を返します。
     */
    public static final String[] PROJECTION = { COL_ID, COL_DOCNAME, COL_PAGETITLE, COL_SERVERPAGEID, COL_THUMBNAIL,
            COL_CENTER_X, COL_CENTER_Y, COL_REVISION, COL_WIDTH, COL_GPSSETTINGFLAG, COL_CAMPAIGN_ID,
            COL_RVSINFO_ID, COL_PAGENO };

    /** 撮影時GPS設定フラグカラム追加用のSQLスクリプトを返します。 */
    public static final String ALTER_SCRIPT_GPSSETTING_FLAG = String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", // ALTER TABLE Page ADD COLUMN gpsSettingFlag INTEGER DEFAULT 0;
            TABLE_NAME, COL_GPSSETTINGFLAG);

    /** キャンペーンIDカラム追加用のSQLスクリプトを返します。 */
    public static final String ALTER_SCRIPT_CAMPAIGN = String.format(
            "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT NULL REFERENCES %s(%s)", // ALTER TABLE Page ADD COLUMN campaignId INTEGER DEFAULT NULL REFERENCES Campaign(id);
            TABLE_NAME, COL_CAMPAIGN_ID, "Campaign", "id");
    
    /** リバース種別ID追加用のSQLスクリプトを返します。 */
    public static final String ALTER_SCRIPT_RVS = String.format(
            "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT NULL REFERENCES %s(%s)",
            TABLE_NAME, COL_RVSINFO_ID, RVSInfoProvider.TABLE_NAME, RVSInfoProvider.COL_ID);

    /**
     * ContentProviderに対するUriリクエスト解析用
     */
    private static final UriMatcher URI_MATCHER;

    private static final int PAGE_LIST = 1;

    /**
     * Code for Page followed by a numeric id, e.g. Page/15; only getType answers it.
     */
    private static final int PAGE_ID = 2;

    /**
     * 静的定義の構築。
     */
    static {
        // The matcher starts with no patterns; onCreate adds them once the package name, and so
        // the authority, is known.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    }

    public PageProvider() {
    }

    @Override
    public boolean onCreate() {
        packageName = getContext().getPackageName();
        authority = packageName + ".provider." + PageProvider.class.getSimpleName();
        contentUri = Uri.parse("content://" + authority + "/" + TABLE_NAME);
        contentType = "vnd.android.cursor.dir/" + packageName + TABLE_NAME;
        // Package and table names are concatenated directly, giving e.g.
        // vnd.android.cursor.item/com.example.appPage.
        contentItemType = "vnd.android.cursor.item/" + packageName + TABLE_NAME;

        URI_MATCHER.addURI(authority, TABLE_NAME, PAGE_LIST);
        URI_MATCHER.addURI(authority, TABLE_NAME + "/#", PAGE_ID);
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int delCount = 0;

        // Any URI other than the list URI, including Page/15, falls to the default branch and
        // throws IllegalArgumentException.
        switch (URI_MATCHER.match(uri)) {
        case PAGE_LIST:
            final DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
            SQLiteDatabase db = null;
            try {
                db = databaseHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                // The exception is rethrown as a fresh SQLiteException that keeps only the message
                // text.
                throw new SQLiteException(e.getMessage());
            }
            // The caller's selection decides which rows go; with a null selection all Page rows
            // are deleted, and the return value is the count removed.
            delCount = db.delete(TABLE_NAME, selection, selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown or invalid URL " + uri);
        }
        return delCount;
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
        case PAGE_LIST:
            return contentType;

        case PAGE_ID:
            return contentItemType;

        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stays -1 unless insertOrThrow returns a row id, in which case ret is built from it;
        // otherwise the method returns null.
        long rowID = -1;
        Uri ret = null;
        switch (URI_MATCHER.match(uri)) {
        case PAGE_LIST:
            final DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
            SQLiteDatabase db = null;
            try {
                db = databaseHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                throw new SQLiteException(e.getMessage());
            }
            try {
                rowID = db.insertOrThrow(TABLE_NAME, "", values);
            } catch (SQLiteConstraintException e) {
                // Every constraint failure, whatever its cause, surfaces with this same fixed
                // message.
                throw new SQLiteConstraintException("Insert failed due to foreign key constraints.");
            }
            // For row id 15 the result is the list URI with /15 appended, which matches PAGE_ID
            // and so only works with getType here.
            if (rowID > -1) {
                // 成功時、インサートされた行を示すURIを返す。
                ret = ContentUris.appendId(uri.buildUpon(), rowID).build();
            }
            break;
        default:
            throw new IllegalArgumentException("Unknown or invalid URL " + uri);
        }
        return ret;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor cursor = null;

        switch (URI_MATCHER.match(uri)) {
        case PAGE_LIST:
            final DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
            SQLiteDatabase db = null;
            try {
                // Queries take a readable database, while delete, insert and update request a
                // writable one.
                db = databaseHelper.getReadableDatabase();
            } catch (SQLiteException e) {
                throw new SQLiteException(e.getMessage());
            }
            // Reads the bare Page table. A null projection returns all columns; PROJECTION lists
            // the thirteen columns callers can pass instead.
            cursor = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        default:
            throw new IllegalArgumentException("Unknown or invalid URL " + uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int updateCount = 0;

        switch (URI_MATCHER.match(uri)) {
        case PAGE_LIST:
            final DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
            SQLiteDatabase db = null;
            try {
                db = databaseHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                throw new SQLiteException(e.getMessage());
            }
            // Returns how many rows matched the selection and were changed; values holds the new
            // column values keyed by names such as COL_PAGETITLE.
            updateCount = db.update(TABLE_NAME, values, selection, selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown or invalid URL " + uri);
        }
        return updateCount;
    }

}
