/*
 * Exposes the RVSInfo table as a content provider on top of BaseProvider; the table holds type
 * strings, each with its own auto-incremented id, and Page rows point to these through rvsInfoId.
 * The overridden getters pass table name, projection, MIME types and match codes to BaseProvider.
 * onCreate derives the static URI and MIME fields from the app package and registers the URI
 * patterns. The UNIQUE constraint on type makes inserting a second row with an existing type fail.
 */
package jp.co.velralio.tamago.clicker.model.db.provider;

import android.content.UriMatcher;
import android.net.Uri;

public class RVSInfoProvider extends BaseProvider {
    /**
     * テーブル名
     */
    public static final String TABLE_NAME = "RVSInfo";

    /**
     * テーブル列：ID
     */
    public static final String COL_ID = "id";

    /**
     * テーブル列：リバース種別
     */
    public static final String COL_TYPE = "type";

    /**
     * テーブル作成用のSQLスクリプトを返します。
     */
    public static final String CREATE_SCRIPT = String.format("CREATE TABLE %s(%s INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, %s VARCHAR NOT NULL UNIQUE);",
            TABLE_NAME, COL_ID, COL_TYPE);

    /**
     * プロジェクション(id, type)を返します。
     */
    public static final String[] PROJECTION = { COL_ID, COL_TYPE };

    /**
     * Filled by onCreate; this and the next four fields stay empty or null before that call.
     */
    public static String packageName = "";
    public static String authority = "";
    public static Uri contentUri = null;
    public static String contentType = "";
    public static String contentItemType = "";

    private static final int URIMATCHER_LIST = 1;

    private static final int URIMATCHER_ID = 2;

    /**
     * Patterns are added only in onCreate; before then every URI matches as NO_MATCH.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    protected UriMatcher getUriMatcher() {
        return URI_MATCHER;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String[] getProjection() {
        return PROJECTION;
    }

    @Override
    protected String getContentType() {
        return contentType;
    }

    @Override
    protected String getContentItemType() {
        return contentItemType;
    }

    @Override
    protected int getListUriMatch() {
        return URIMATCHER_LIST;
    }

    @Override
    protected int getIdUriMatch() {
        return URIMATCHER_ID;
    }

    @Override
    public boolean onCreate() {
        packageName = getContext().getPackageName();
        authority = packageName + ".provider." + RVSInfoProvider.class.getSimpleName();
        contentUri = Uri.parse("content://" + authority + "/" + TABLE_NAME);
        contentType = "vnd.android.cursor.dir/" + packageName + TABLE_NAME;
        contentItemType = "vnd.android.cursor.item/" + packageName + TABLE_NAME;

        URI_MATCHER.addURI(authority, TABLE_NAME, URIMATCHER_LIST);
        // RVSInfo/2 maps to URIMATCHER_ID because # matches exactly one numeric segment; a
        // non-numeric segment gets NO_MATCH.
        URI_MATCHER.addURI(authority, TABLE_NAME + "/#", URIMATCHER_ID);
        return true;
    }
}
