/*
 * Binds the Campaign table to BaseProvider's shared CRUD path and holds the table's schema. The
 * schema has an autoincrement id, campaign id and name strings, and a client id declared as
 * referencing Client with ON DELETE CASCADE; each campaign id and name pair must be unique.
 * onCreate derives the authority, content URI and MIME types from the app package name and
 * registers the two URI patterns that the base class matches against.
 */
package jp.co.velralio.tamago.clicker.model.db.provider;

import android.content.UriMatcher;
import android.net.Uri;

import jp.co.velralio.tamago.clicker.model.db.DatabaseConstants;

public class CampaignProvider extends BaseProvider {
    private static final int URIMATCHER_LIST = 1;
    private static final int URIMATCHER_ID = 2;
    public static final String TABLE_NAME = "Campaign";
    public static final String COL_ID = "id";
    public static final String COL_CAMPAIGN = "campaignId";
    public static final String COL_NAME = "name";
    public static final String COL_CLIENT_ID = "clientid";

    /**
     * These static values stay empty, or null for contentUri, until onCreate runs, and every
     * instance shares them.
     */
    public static String packageName = "";
    public static String authority = "";
    public static Uri contentUri = null;
    public static String contentType = "";
    public static String contentItemType = "";

    //SQL statements
    public static final String CREATE_SCRIPT = String.format("CREATE TABLE %s(%s INTEGER " +
            "NOT NULL PRIMARY KEY AUTOINCREMENT, %s VARCHAR NOT NULL," +
            "%s VARCHAR NOT NULL, %s INTEGER NOT NULL," +
            "FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE," +
            "UNIQUE(%s,%s))",
			TABLE_NAME, COL_ID, COL_CAMPAIGN, COL_NAME, COL_CLIENT_ID,
            COL_CLIENT_ID, ClientProvider.TABLE_NAME, ClientProvider.COL_ID,
            COL_CAMPAIGN, COL_NAME);

    public static final String[] PROJECTION = new String[] {
        COL_ID, COL_CAMPAIGN, COL_NAME, COL_CLIENT_ID    
    };
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    public boolean onCreate() {
        packageName = getContext().getPackageName();
        authority = packageName + "." + DatabaseConstants.PROVIDER + CampaignProvider.class.getSimpleName();
        String s = CampaignProvider.class.getSimpleName();
        contentUri = Uri.parse(DatabaseConstants.CONTENT_STR + authority +"/"+ TABLE_NAME);
        // No separator is inserted between package and table, so for com.example the directory
        // type reads vnd.android.cursor.dir/com.exampleCampaign.
        contentType = DatabaseConstants.VND_DIR + packageName + TABLE_NAME;
        contentItemType = DatabaseConstants.VND_ITEM + packageName + TABLE_NAME;
        URI_MATCHER.addURI(authority, TABLE_NAME, URIMATCHER_LIST);
        // The # wildcard matches only a numeric last segment, so Campaign/12 maps to URIMATCHER_ID
        // while Campaign/abc matches nothing.
        URI_MATCHER.addURI(authority, TABLE_NAME + "/#", URIMATCHER_ID);
        return true;
    }

    @Override
    protected String getContentItemType() {
        return contentItemType;
    }

    @Override
    protected String getContentType() {
        return contentType;
    }

    @Override
    protected int getIdUriMatch() {
        return URIMATCHER_ID;
    }

    @Override
    protected int getListUriMatch() {
        return URIMATCHER_LIST;
    }

    @Override
    protected String[] getProjection() {
        return PROJECTION;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected UriMatcher getUriMatcher() {
        return URI_MATCHER;
    }
}
