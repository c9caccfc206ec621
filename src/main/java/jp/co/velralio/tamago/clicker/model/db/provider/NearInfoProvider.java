/*
 * Exposes the NearInfo table as a content provider on top of BaseProvider; each row holds a
 * latitude, longitude and radius tied by linkId to a Link row. The overridden getters hand
 * BaseProvider the table name, projection, MIME types and match codes. onCreate fills the public
 * static URI and MIME fields from the app package and registers the two URI patterns. Those static
 * fields hold empty strings or null until onCreate has run, so anything reading contentUri must
 * wait for the provider to be created.
 */
package jp.co.velralio.tamago.clicker.model.db.provider;

import android.content.UriMatcher;
import android.net.Uri;

public class NearInfoProvider extends BaseProvider {

    /**
     * テーブル名
     */
    public static final String TABLE_NAME = "NearInfo";

    /**
     * テーブル列：ID
     */
    public static final String COL_ID = "id";

    /**
     * テーブル列：緯度
     */
    public static final String COL_LAT = "latitude";

    /**
     * テーブル列：経度
     */
    public static final String COL_LONG = "longitude";

    /**
     * テーブル列：半径
     */
    public static final String COL_RAD = "radius";

    /**
     * テーブル列：リンクID
     */
    public static final String COL_LINK_ID = "linkId";

    /**
     * プロジェクション(id, latitude, longitude, radius, linkId)を返します。
     */
    public static final String[] PROJECTION = { COL_ID, COL_LAT, COL_LONG, COL_RAD, COL_LINK_ID };

    /**
     * テーブル作成用のSQLスクリプトを返します。
     */
    public static final String CREATE_SCRIPT = String.format(
            "CREATE TABLE %s(%s INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, %s DOUBLE NOT NULL, %s DOUBLE NOT NULL, %s DOUBLE NOT NULL, %s INTEGER NOT NULL, "
                    + "FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE)", TABLE_NAME, COL_ID, COL_LAT, COL_LONG, COL_RAD, COL_LINK_ID,
            COL_LINK_ID, "Link", "id");

    private static final int URIMATCHER_LIST = 1;

    /**
     * Match code for a single row: the table path followed by a numeric id, such as NearInfo/7.
     */
    private static final int URIMATCHER_ID = 2;

    /**
     * Holds no patterns until onCreate adds them, so every URI matches as NO_MATCH before that
     * call.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    public static String packageName = "";
    public static String authority = "";
    public static Uri contentUri = null;
    public static String contentType = "";
    public static String contentItemType = "";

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
        authority = packageName + ".provider." + NearInfoProvider.class.getSimpleName();
        contentUri = Uri.parse("content://" + authority + "/" + TABLE_NAME);
        // Package and table name are joined with no separator, e.g.
        // vnd.android.cursor.dir/com.example.appNearInfo.
        contentType = "vnd.android.cursor.dir/" + packageName + TABLE_NAME;
        contentItemType = "vnd.android.cursor.item/" + packageName + TABLE_NAME;

        URI_MATCHER.addURI(authority, TABLE_NAME, URIMATCHER_LIST);
        URI_MATCHER.addURI(authority, TABLE_NAME + "/#", URIMATCHER_ID);
        return true;
    }
}
