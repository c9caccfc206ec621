/*
 * Serves PageDisableOption rows through a ContentProvider; each row holds a disableType and option
 * value keyed to a Page row by pageId. Every call opens the database through the DatabaseHelper
 * singleton. onCreate must run first: it builds the authority, content URI and MIME strings from
 * the app package and registers the list and single-row patterns in the shared UriMatcher. Insert,
 * update and delete act on the bare table, while query reads from a join with Page so the page's
 * docName can be returned next to each option. Only the list URI is accepted for data operations;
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

public class PageDisableOptionProvider extends ContentProvider {

    /**
     * This and the four fields below are filled by onCreate and keep their empty or null defaults
     * until then.
     */
    public static String packageName = "";

    public static String authority = "";

    public static Uri contentUri = null;

    public static String contentType = "";

    public static String contentItemType = "";

    /**
     * テーブル名
     */
    public static final String TABLE_NAME = "PageDisableOption";

    /**
     * ユニーク制約
     */
    public static final String UC = TABLE_NAME + "_uc";

    /**
     * テーブル列：ID
     */
    public static final String COL_ID = "id";

    /**
     * テーブル列：ページID
     */
    public static final String COL_PAGE_ID = "pageId";

    /**
     * テーブル列：禁止機能種別
     */
    public static final String COL_TYPE = "disableType";

    /**
     * テーブル列：禁止機能情報
     */
    public static final String COL_OPTION = "option";

    /**
     * プロジェクション(id, option, disableType, docName)を返します。
     */
    public static final String[] PROJECTION = { String.format("pdo.%s", COL_ID), String.format("pdo.%s", COL_OPTION),
            String.format("pdo.%s", COL_TYPE), String.format("p.%s", PageProvider.COL_DOCNAME) };

    /**
     * テーブル
     */
    public static final String TABLES = String.format("%s pdo JOIN %s p ON pdo.%s = p.%s", TABLE_NAME, PageProvider.TABLE_NAME,
            COL_PAGE_ID, PageProvider.COL_ID);

    /**
     * 挿入／参照／更新／削除が可能な一覧URI。
     */
    private static final int PAGEDISABLEOPTION_LIST = 1;

    /**
     * 単一行URI（型の取得のみ可能）。
     */
    private static final int PAGEDISABLEOPTION_ID = 2;

    /**
     * ContentProviderに対するUriリクエスト解析用
     */
    private static final UriMatcher URI_MATCHER;

    /**
     * 静的定義の構築
     */
    static {
        // static initialize for UriMatcher
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    }

    public PageDisableOptionProvider() {
    }

    @Override
    public boolean onCreate() {
        packageName = getContext().getPackageName();
        authority = packageName + ".provider." + PageDisableOptionProvider.class.getSimpleName();
        contentUri = Uri.parse("content://" + authority + "/" + TABLE_NAME);
        contentType = "vnd.android.cursor.dir/" + packageName + TABLE_NAME;
        contentItemType = "vnd.android.cursor.item/" + packageName + TABLE_NAME;

        URI_MATCHER.addURI(authority, TABLE_NAME, PAGEDISABLEOPTION_LIST);
        // A numeric last segment such as PageDisableOption/4 gives PAGEDISABLEOPTION_ID; anything
        // else under the authority gives NO_MATCH.
        URI_MATCHER.addURI(authority, TABLE_NAME + "/#", PAGEDISABLEOPTION_ID);
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int delCount = 0;

        // Single-row URIs and unmatched URIs both reach the default branch and throw, so rows can
        // only be deleted through the list URI with a selection.
        switch (URI_MATCHER.match(uri)) {
        case PAGEDISABLEOPTION_LIST:
            final DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
            SQLiteDatabase db = null;
            try {
                db = databaseHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                // The failure is rethrown as a new SQLiteException carrying only the original
                // message.
                throw new SQLiteException(e.getMessage());
            }
            // Returns the number of deleted rows; a null selection removes every row in the table.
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
        case PAGEDISABLEOPTION_LIST:
            return contentType;

        case PAGEDISABLEOPTION_ID:
            return contentItemType;

        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Starts at -1 so that ret stays null unless the insert yields a row id.
        long rowID = -1;
        Uri ret = null;
        switch (URI_MATCHER.match(uri)) {
        case PAGEDISABLEOPTION_LIST:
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
                // Any constraint failure from the insert is replaced by an exception with this
                // fixed message, whichever constraint was broken.
                throw new SQLiteConstraintException("Insert failed due to foreign key constraints.");
            }
            // A row id of 12 turns .../PageDisableOption into .../PageDisableOption/12, a URI that
            // getType reports as contentItemType but that the other operations reject.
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
        case PAGEDISABLEOPTION_LIST:
            final DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
            SQLiteDatabase db = null;
            try {
                db = databaseHelper.getReadableDatabase();
            } catch (SQLiteException e) {
                throw new SQLiteException(e.getMessage());
            }
            // The join is read here instead of the bare table. Projection, selection and sortOrder
            // must therefore use the pdo and p aliases for columns such as id that exist in both
            // tables. PROJECTION is written that way, yielding pdo.id, pdo.option, pdo.disableType
            // and p.docName.
            cursor = db.query(TABLES, projection, selection, selectionArgs, null, null, sortOrder);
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
        case PAGEDISABLEOPTION_LIST:
            final DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
            SQLiteDatabase db = null;
            try {
                db = databaseHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                throw new SQLiteException(e.getMessage());
            }
            // Changes only PageDisableOption itself, never the joined Page table, and returns the
            // number of changed rows.
            updateCount = db.update(TABLE_NAME, values, selection, selectionArgs);
            break;

        default:
            throw new IllegalArgumentException("Unknown or invalid URL " + uri);
        }
        return updateCount;
    }
}
