/*
 * Exposes the PageCaptureLocation table as a content provider on top of BaseProvider; each row
 * stores a latitude, longitude and accuracy with the page id it belongs to. Table name,
 * projection, MIME types and match codes reach BaseProvider through the overridden getters.
 * onCreate derives the authority, content URI and MIME strings from the app package and registers
 * the list and single-row patterns. Until onCreate runs, the public static fields keep their empty
 * or null defaults.
 */
package jp.co.velralio.tamago.clicker.model.db.provider;

import android.content.UriMatcher;
import android.net.Uri;

public class PageCaptureLocationProvider extends BaseProvider {

    /**
     * テーブル名
     */
    public static final String TABLE_NAME = "PageCaptureLocation";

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
     * テーブル列：精度
     */
    public static final String COL_ACC = "accuracy";

    /**
     * テーブル列：ページID
     */
    public static final String COL_PAGE_ID = "pageId";

    /**
     * プロジェクション(id, latitude, longitude,accuracy,pageId)を返します。
     */
    public static final String[] PROJECTION = { COL_ID, COL_LAT, COL_LONG, COL_ACC, COL_PAGE_ID };

    /**
     * テーブル作成用のSQLスクリプトを返します。
     */
    public static final String CREATE_SCRIPT = String.format(
            "CREATE TABLE %s(%s INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, %s DOUBLE NOT NULL, %s DOUBLE NOT NULL, %s DOUBLE NOT NULL, %s INTEGER NOT NULL)",
            TABLE_NAME, COL_ID, COL_LAT, COL_LONG, COL_ACC, COL_PAGE_ID,
            COL_PAGE_ID, PageProvider.TABLE_NAME, PageProvider.COL_ID);

    private static final int URIMATCHER_LIST = 1;

    /**
     * Code returned for the table path plus a numeric id segment, e.g. PageCaptureLocation/3.
     */
    private static final int URIMATCHER_ID = 2;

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
        // The authority ends in the class's simple name, e.g.
        // com.example.app.provider.PageCaptureLocationProvider for package com.example.app.
        authority = packageName + ".provider." + PageCaptureLocationProvider.class.getSimpleName();
        contentUri = Uri.parse("content://" + authority + "/" + TABLE_NAME);
        contentType = "vnd.android.cursor.dir/" + packageName + TABLE_NAME;
        contentItemType = "vnd.android.cursor.item/" + packageName + TABLE_NAME;

        URI_MATCHER.addURI(authority, TABLE_NAME, URIMATCHER_LIST);
        // # accepts digits only, so PageCaptureLocation/3 maps to URIMATCHER_ID while a
        // non-numeric segment maps to NO_MATCH.
        URI_MATCHER.addURI(authority, TABLE_NAME + "/#", URIMATCHER_ID);
        return true;
    }
}
